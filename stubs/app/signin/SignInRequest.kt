// Stand-in for the sign-in request of the outside account providers (replaces the provider SDK's
// sign-in request). It only says why sign-in is asked for; the app answers it with its own login
// screen, no outside provider is contacted.
package signin

import app.navigation.FragmentUtils

sealed class SignInRequest {
    /** Sign-in is needed to use [feature]. */
    data class ForFeature(val feature: FragmentUtils.Feature) : SignInRequest()
}
