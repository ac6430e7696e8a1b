/*
 * Helpers for recognising and rethrowing throwables.
 */
package app.util

object ExceptionUtils {

    @JvmStatic
    fun isProcessCanceled(throwable: Throwable): Boolean {
        // The class hierarchy is walked by name, so subclasses match without that class being
        // loaded.
        var clazz: Class<*>? = throwable.javaClass
        while (clazz != null) {
            if (clazz.canonicalName == "com.intellij.openapi.progress.ProcessCanceledException")
                return true
            clazz = clazz.superclass
        }
        return false
    }

    @JvmStatic
    fun rethrowUnchecked(throwable: Throwable): RuntimeException {
        // This never returns. The return type lets callers write throw rethrowUnchecked(t).
        throw throwable
    }

}
