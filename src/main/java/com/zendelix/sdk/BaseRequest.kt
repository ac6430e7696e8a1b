package com.zendelix.sdk

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** A lazily executed SDK request: nothing is sent until sync(), syncResult() or async() runs it. */
abstract class BaseRequest<T> {

    /** Runs the request on the calling thread. */
    abstract fun syncResult(): Result<T>

    /** The value, or null when the request failed. */
    fun sync(): T? = syncResult().getOrNull()

    /** Runs the request on a worker thread and hands its value (null on failure) to the listener on the main thread. */
    fun async(listener: ResultListener<T>?) {
        EXECUTOR.execute {
            val result = syncResult()
            result.exceptionOrNull()?.let { OA.sharedConfiguration?.logger?.e(javaClass.simpleName, "request failed", it) }
            if (listener != null) MAIN.post { listener.onResult(result.getOrNull()) }
        }
    }

    companion object {
        private val EXECUTOR: ExecutorService = Executors.newCachedThreadPool { Thread(it, "sdk-request").apply { isDaemon = true } }
        private val MAIN by lazy { Handler(Looper.getMainLooper()) }

        /** A request whose execution runs [block]; a thrown exception makes it fail. */
        fun <T> of(block: () -> T): BaseRequest<T> = object : BaseRequest<T>() {
            override fun syncResult(): Result<T> = runCatching(block)
        }
    }
}

/** Maps the value of this request once it succeeded; failures pass through. */
fun <T, R> BaseRequest<T>.transform(transformation: (T) -> R): BaseRequest<R> =
    BaseRequest.of { transformation(syncResult().getOrThrow()) }
