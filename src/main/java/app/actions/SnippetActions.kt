package app.actions

import androidx.fragment.app.Fragment
import app.navigation.FragmentUtils
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/** Opens the detail screen of [snippet] from [fragment]. */
fun openSnippet(fragment: Fragment, snippet: OoiSnippet) = FragmentUtils.openSnippet(fragment, snippet)
