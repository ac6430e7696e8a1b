/*
 * Settings screen for reachability, with a switch that turns the feature on or off, a hint that
 * opens an info dialog, and a credit line with a clickable link. The switch starts from the stored
 * ReachabilityPrefs value and writes a new value only while the device is online. Switching it on
 * while offline shows an error toast and flips the switch back off. The screen is tracked on
 * creation unless it is already tracked, and create supplies the module title.
 */
package app.ui

import android.app.Application
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.switchmaterial.SwitchMaterial
import com.zendelix.navigation.R
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseModuleFragment
import app.annotation.MarkerAnnotation
import app.detail.InfoDialog
import pe.ReachabilityPrefs
import se.DeviceSettings
import strings.AlertDialogFactory
import app.navigation.FragmentUtils
import app.binding.ViewBinder

class ReachabilityFragment : BaseModuleFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!isScreenTracked) {
            Analytics.track(Analytics.Screen.REACHABILITY)
        }
    }

    private var hintView: TextView? = null

    private var activeSwitch: SwitchMaterial? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = ViewBinder.inflate(com.zendelix.alpeadriatrail.R.layout.fragment_reachability_module, inflater, container).apply {
        setupToolbar(find(com.zendelix.alpeadriatrail.R.id.toolbar))

        // Tapping the hint shows the reachability info dialog with a dismiss action.
        hintView = find<TextView>(com.zendelix.alpeadriatrail.R.id.reachability_hint)?.apply {
            setOnClickListener {
                FragmentUtils.show(this@ReachabilityFragment, InfoDialog.Config(FragmentUtils.Type.REACHABILITY, InfoDialog.Action.DISMISS))
            }
        }

        // The credit line is set only when a context is present. The link span covers the last
        // linkText.length characters of the formatted text, so the link text must end that text;
        // for example, a 25-character text with a 10-character link text makes characters 15 to 25
        // clickable.
        find<TextView>(com.zendelix.alpeadriatrail.R.id.powered_by_traveltime).also { textView ->
            context?.getString(R.string.poweredBy)?.let {
                context?.getString(R.string.traveltime)?.let { linkText ->
                    AlertDialogFactory.text(requireContext(), R.string.poweredBy)
                            .withArg(linkText)
                            .build().let { attributedText ->
                                val spannableString = SpannableString(attributedText)
                                spannableString.setSpan(object : ClickableSpan() {
                                    override fun onClick(textView: View) {
                                        // The browser opens only when IntentFactory returns an
                                        // intent.
                                        IntentFactory.browse(context, "https://docs.traveltime.com/api/overview/introduction")?.let { intent ->
                                            startActivity(intent)
                                        }
                                    }
                                }, attributedText.length - linkText.length, attributedText.length, 0)

                                textView?.text = spannableString
                                // LinkMovementMethod is needed for the ClickableSpan to receive
                                // taps.
                                textView?.movementMethod = LinkMovementMethod.getInstance()
                            }
                }
            }
        }

        activeSwitch = find<SwitchMaterial>(com.zendelix.alpeadriatrail.R.id.reachability_active)?.apply {
            isChecked = ReachabilityPrefs(requireContext()).isActive()
        }

        activeSwitch?.setOnCheckedChangeListener { _, isActive ->
            if (DeviceSettings.getInstance((requireContext().applicationContext as Application)).connectivity.isOnline) {
                activeSwitch?.isChecked = isActive
                ReachabilityPrefs(requireContext()).setActive(isActive)
            } else if (isActive) {
                Toast.makeText(requireContext(), getString(R.string.reachability_error_general), Toast.LENGTH_SHORT).show()
                activeSwitch?.isChecked = false
            }
        }

        attachContainer(find(com.zendelix.alpeadriatrail.R.id.fragment_container))
    }.root()

    companion object {
        @JvmStatic
        @MarkerAnnotation
        fun create(): ReachabilityFragment {
            // The title resource is the only argument.
            return ReachabilityFragment().apply {
                this.arguments = Bundle().also {
                    it.putInt("module_title_id", R.string.reachability)
                }
            }
        }
    }
}
