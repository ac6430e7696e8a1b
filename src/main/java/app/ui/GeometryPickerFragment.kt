/*
 * Shows a crosshair and OK/Cancel buttons over the map, and both the camera move and the reading
 * of the centre go through withMapController. OK turns the centre of the visible bounds into a
 * GeoJSON point; Cancel delivers null. deliver hands the result to the host, which is the target
 * fragment if set and the parent otherwise. finish then pops the picker if it is the top back
 * stack entry, notifies the host as child and close listener, and removes the fragment if it is
 * still there. The factory methods store the geometry type, an optional start point, a category id
 * and some flags.
 */
package app.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.BaseModuleFragment

/**
 * Lets the user pick a point on the map: the map shows through, a cross marks its centre, and
 * OK takes the centre. The result goes to the target or parent fragment's [GeometryPickerListener];
 * closing tells its BaseFragment.CloseRequestListener / ChildFragmentListener.
 */
class GeometryPickerFragment : BaseModuleFragment() {
    enum class GeometryType { POINT }

    /**
     * Both callbacks have empty defaults, so a host implements only the one it needs; deliver
     * calls both for the same result.
     */
    interface GeometryPickerListener {
        fun onGeometrySelected(fragment: GeometryPickerFragment, geoJson: GeoJson?) {}
        fun onGeometryPicked(fragment: GeometryPickerFragment, geoJson: GeoJson?) {}
    }

    /**
     * The target fragment takes priority over the parent; with neither, no listener is reached.
     */
    private fun listenerHost(): Fragment? = targetFragment ?: parentFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // The cross sits at the frame's centre, marking the point OK will take.
        val cross = ImageView(context).apply { setImageResource(android.R.drawable.ic_menu_mylocation) }
        val ok = Button(context).apply {
            setText(android.R.string.ok)
            setOnClickListener { pickCenter() }
        }
        val cancel = Button(context).apply {
            setText(android.R.string.cancel)
            // Cancel takes the same path as OK with a null result, so the host is still told and
            // the picker closed.
            setOnClickListener { deliver(null) }
        }
        val buttons = LinearLayout(context).apply {
            addView(cancel)
            addView(ok)
        }
        return FrameLayout(context).apply {
            addView(cross, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            addView(buttons, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        // The camera moves only on first creation and only when a start point was given; after a
        // restore the map keeps the user's position.
        if (savedInstanceState == null && args.containsKey(ARG_LAT)) {
            val position = CameraPosition.Builder().target(LatLng(args.getDouble(ARG_LAT), args.getDouble(ARG_LNG))).zoom(START_ZOOM).build()
            withMapController(ResultListener { MapSearchFragment.moveCamera(position, it) })
        }
    }

    /**
     * If the controller reports no visible bounds, nothing is delivered and the picker stays open.
     */
    private fun pickCenter() = withMapController(ResultListener { controller ->
        val center = controller.getVisibleBounds()?.center ?: return@ResultListener
        // GeoJSON orders longitude before latitude: a centre at latitude 48.1, longitude 11.5
        // becomes [11.5, 48.1].
        val coordinates = JsonNodeFactory.instance.arrayNode().add(center.longitude).add(center.latitude)
        deliver(GeoJson.builder().type(GeoJson.Type.POINT).coordinates(coordinates).build())
    })

    private fun deliver(geoJson: GeoJson?) {
        (listenerHost() as? GeometryPickerListener)?.run {
            // Selected is called before Picked; a host that is not a listener still gets the close
            // notices from finish.
            onGeometrySelected(this@GeometryPickerFragment, geoJson)
            onGeometryPicked(this@GeometryPickerFragment, geoJson)
        }
        // Runs whether or not the host listens, so every OK that finds a centre and every cancel
        // close the picker.
        finish()
    }

    private fun finish() {
        // Read before the back stack is popped, so the host is still known when it is notified.
        val host = listenerHost()
        // A picker on its host's back stack leaves it first, so the host sees itself without a picker.
        val manager = if (isAdded && !parentFragmentManager.isStateSaved) parentFragmentManager else null
        // Pops only when the top entry's name equals this fragment's tag, or its class name if
        // untagged, so another screen's entry is not popped.
        if (manager != null && manager.backStackEntryCount > 0 && manager.getBackStackEntryAt(manager.backStackEntryCount - 1).name == (tag ?: javaClass.name)) {
            manager.popBackStackImmediate()
        }
        (host as? BaseFragment.ChildFragmentListener)?.onChildFragmentClosed(this)
        (host as? BaseFragment.CloseRequestListener)?.onRequestClose(this)
        // Removes the fragment only if popping did not already take it out and state is not saved,
        // since committing a transaction after state save throws.
        if (isAdded && !parentFragmentManager.isStateSaved && parentFragmentManager.fragments.contains(this)) {
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
    }

    companion object {
        private const val ARG_TYPE = "geometry_type"
        private const val ARG_LAT = "lat"
        private const val ARG_LNG = "lng"
        private const val ARG_PARENT_ID = "parent_id"
        private const val ARG_EDITABLE = "editable"
        private const val ARG_MULTIPLE = "multiple"
        private const val ARG_ROUTING = "routing"
        private const val ARG_CATEGORY = "category_id"
        private const val START_ZOOM = 15.0

        /**
         * Shared arguments: the type name, the start point only when one is given, and the
         * category id, which is null without a category.
         */
        private fun args(type: GeometryType, point: ApiLocation?, category: Category?) = Bundle().apply {
            putString(ARG_TYPE, type.name)
            point?.let {
                putDouble(ARG_LAT, it.latitude)
                putDouble(ARG_LNG, it.longitude)
            }
            putString(ARG_CATEGORY, category?.id)
        }

        @JvmStatic
        fun newInstance(type: GeometryType, point: ApiLocation?, editable: Boolean = true, multiSelect: Boolean = false,
                        category: Category? = null): GeometryPickerFragment = GeometryPickerFragment().apply {
            arguments = args(type, point, category).apply {
                putBoolean(ARG_EDITABLE, editable)
                putBoolean(ARG_MULTIPLE, multiSelect)
            }
        }

        /**
         * Shares args with newInstance but adds the parent id with the multiple and routing flags
         * instead of editable.
         */
        @JvmStatic
        fun newPicker(type: GeometryType, point: ApiLocation?, parentId: String?, allowMultiple: Boolean = false,
                      allowRouting: Boolean = false, category: Category? = null): GeometryPickerFragment = GeometryPickerFragment().apply {
            arguments = args(type, point, category).apply {
                putString(ARG_PARENT_ID, parentId)
                putBoolean(ARG_MULTIPLE, allowMultiple)
                putBoolean(ARG_ROUTING, allowRouting)
            }
        }
    }
}
