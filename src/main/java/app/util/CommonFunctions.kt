/*
 * Shared singleton function objects for identity, always-true, always-null and do-nothing
 * callbacks. They are exposed as static fields and getters so Java code can reuse one instance of
 * each.
 */
package app.util

object CommonFunctions {

    @JvmField
    val identityFunction: (Any?) -> Any? = IdentityFunction

    @JvmField
    val returnTrueFunction: (Any?) -> Boolean = ReturnTrueFunction

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> getReturnTrueFunction(): (T) -> Boolean = returnTrueFunction as (T) -> Boolean

    @JvmField
    val returnNullFunction: (Any?) -> Any? = ReturnNullFunction

    @JvmField
    val ignoreFunction1: (Any?) -> Unit = IgnoreFunction1

    @JvmField
    val ignoreFunction2: (Any?, Any?) -> Unit = IgnoreFunction2

    @JvmField
    val ignoreFunction3: (Any?, Any?, Any?) -> Unit = IgnoreFunction3
    @JvmStatic
    fun getIgnoreFunction3(): (Any?, Any?, Any?) -> Unit = ignoreFunction3

    object IdentityFunction : (Any?) -> Any? {
        override fun invoke(any: Any?): Any? = any
    }

    object ReturnTrueFunction : (Any?) -> Boolean {
        override fun invoke(any: Any?): Boolean = true
    }

    object ReturnNullFunction : (Any?) -> Any? {
        override fun invoke(any: Any?): Any? = null
    }

    object IgnoreFunction1 : (Any?) -> Unit {
        override fun invoke(ignored: Any?) {}
    }

    object IgnoreFunction2 : (Any?, Any?) -> Unit {
        override fun invoke(ignored1: Any?, ignored2: Any?) {}
    }

    object IgnoreFunction3 : (Any?, Any?, Any?) -> Unit {
        override fun invoke(ignored1: Any?, ignored2: Any?, ignored3: Any?) {}
    }

}
