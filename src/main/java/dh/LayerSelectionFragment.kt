package dh

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.dialog.BaseDialogFragment
import app.map.MapLayerPreferences
import app.settings.AppSettings
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.project.map.BaseMap
import se.MapSettingsManager

/**
 * Lets the user pick the base map. Maps of a pro feature are offered to pro members only; for an
 * offline download only maps without a pay feature (which may be saved) are offered.
 */
class LayerSelectionFragment : BaseDialogFragment() {

    private fun availableMaps(): List<BaseMap> {
        val app = requireActivity().application
        val isPro = AppSettings.getInstance(app).value?.membership?.isProUser == true
        val offlineOnly = requireArguments().getBoolean(ARG_OFFLINE_ONLY)
        return MapSettingsManager.getInstance(app).value?.baseMaps.orEmpty().filter { map ->
            (map.proFeature.isNullOrEmpty() || isPro) && (!offlineOnly || map.payFeature.isNullOrEmpty())
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val maps = availableMaps()
        val preferences = MapLayerPreferences.create(requireContext())
        val selected = MapSettingsManager.getInstance(requireActivity().application).value?.let { preferences.resolveBaseMap(it)?.name }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.maps)
            .setSingleChoiceItems(maps.map { it.name }.toTypedArray(), maps.indexOfFirst { it.name == selected }) { dialog, which ->
                preferences.saveBaseMap(maps[which])
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        private const val ARG_OFFLINE_ONLY = "offline_only"

        @JvmStatic
        fun newInstance(context: Context, offlineOnly: Boolean) = LayerSelectionFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_OFFLINE_ONLY, offlineOnly) }
        }
    }
}
