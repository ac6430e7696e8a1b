package se

import android.app.Application
import com.zendelix.sdk.OAX
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * A state flow of one loaded resource: null until [loadData] publishes a value. Loading starts
 * when the flow is first collected.
 */
abstract class ResourceLoader<T> private constructor(
    protected val application: Application,
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<T?>
) : StateFlow<T?> by state {

    constructor(application: Application, scope: CoroutineScope) : this(application, scope, MutableStateFlow(null))

    private var started = false

    /** Requests the resource and hands the result to [publish]. */
    protected abstract fun loadData()

    protected fun api(): OAX = OAX(application)

    protected fun publish(value: T?) {
        state.value = value
    }

    override suspend fun collect(collector: FlowCollector<T?>): Nothing {
        if (!started) {
            started = true
            scope.launch { loadData() }
        }
        state.collect(collector)
    }
}
