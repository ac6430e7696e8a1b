package com.zendelix.sdk

/** The outcome of a request for Java callers: the value, or the exception that made it fail. */
class JavaResult<T>(val value: T?, val exception: Throwable?) {
    val isSuccess: Boolean get() = exception == null

    companion object {
        @JvmStatic
        fun <T> of(result: Result<T>): JavaResult<T> = JavaResult(result.getOrNull(), result.exceptionOrNull())
    }
}
