package com.zendelix.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/** The SDK client; also a coroutine scope for work tied to nothing shorter-lived. */
open class OA(context: Context) : OABase(context), CoroutineScope {

    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default

    companion object {
        /** The configuration every client shares; set by the first client or by the app. */
        @JvmStatic
        @Volatile
        var sharedConfiguration: Configuration? = null
    }
}
