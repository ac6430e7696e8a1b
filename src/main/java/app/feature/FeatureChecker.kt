package app.feature

import android.app.Application
import android.content.Context
import app.settings.AppSettings
import com.zendelix.navigation.R

/**
 * Which paid features this build offers and whether the user may use them. Purchases themselves
 * are not available here (see stubs/): nobody is pro unless the account says so.
 */
object FeatureChecker {
    private var appContext: Context? = null

    @JvmStatic
    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    /** In-app purchases are switched on for this app. */
    @JvmStatic
    fun isPurchaseEnabled(context: Context): Boolean = context.resources.getBoolean(R.bool.in_app_purchases__enabled)

    @JvmStatic
    fun isProAvailable(context: Context): Boolean = isPurchaseEnabled(context)

    @JvmStatic
    fun isMembershipEnabled(context: Context): Boolean = isPurchaseEnabled(context)

    /** Paid features are free to use in this app because nothing is sold. */
    @JvmStatic
    fun isEnabled(context: Context): Boolean = !isPurchaseEnabled(context)

    /** The signed-in user has a pro membership. */
    @JvmStatic
    fun hasPremium(context: Context): Boolean {
        val app = (appContext ?: context.applicationContext) as? Application ?: return false
        return AppSettings.getInstance(app).value?.membership?.isProUser == true
    }

    /** A paid feature may be used: it is free here or the user is pro. */
    @JvmStatic
    fun isAvailable(context: Context): Boolean = isEnabled(context) || hasPremium(context)
}
