package app.dialog;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapFragment;

import java.util.List;

import app.map.MapSettings;
import app.map.MapStyleOption;
import basemap.BaseMapVariant;

/**
 * Dialog that tells its parent fragment (or else its activity) when it is closed, and that can show
 * child dialogs of its own.
 */
public class BaseDialogFragment extends DialogFragment {

    /** Implemented by the parent to hear about closed dialogs. */
    public interface Listener {
        /** The dialog was closed; its tag tells which one. */
        default void onDialogResult(@NonNull BaseDialogFragment dialog) {}

        /** A child dialog of a dialog was closed. */
        default void onChildDismissed(@Nullable BaseDialogFragment fragment) {}
    }

    /** The host activity's map, for dialogs shown over it; does nothing without a host. */
    public class MapBox {
        @Nullable
        private BaseFragment.Host host() {
            return getActivity() instanceof BaseFragment.Host ? (BaseFragment.Host) getActivity() : null;
        }

        public void addListener(MapFragment.MapFragmentListener listener) {
            BaseFragment.Host host = host();
            if (host != null) host.registerMapListener(listener);
        }

        public void removeListener(MapFragment.MapFragmentListener listener) {
            BaseFragment.Host host = host();
            if (host != null) host.removeMapListener(listener);
        }

        /** Hands the map controller to [callback] once the map is ready. */
        public void whenReady(ResultListener<MapBoxFragment.MapController> callback) {
            BaseFragment.Host host = host();
            if (host != null) host.withMapBox(callback);
        }
    }

    private final MapBox mMapBox = new MapBox();

    @Override
    public void onAttach(@NonNull android.content.Context context) {
        super.onAttach(context);
        BaseFragment.attachRetained(this);
    }

    public MapBox getMapBox() { return mMapBox; }

    /** The navigator of the fragment that shows this dialog, else of the host's current module. */
    public BaseFragment.Navigator getNavigator() {
        Fragment parent = getParentFragment();
        if (parent instanceof BaseFragment) return ((BaseFragment) parent).navigator();
        BaseFragment current = getActivity() instanceof BaseFragment.Host
                ? ((BaseFragment.Host) getActivity()).getCurrentFragment() : null;
        return current != null ? current.navigator() : null;
    }

    public void showDialog(DialogFragment dialog, @Nullable String tag) { showChildDialog(dialog, tag); }

    // Map callbacks for dialogs that listen to the map (MapFragment.MapFragmentListener) and leave
    // these ones alone. A changed map layer is passed on as the base map now shown.
    public void onMapLayerChanged(MapFragment fragment, MapStyleOption option) {
        mMapBox.whenReady(controller -> {
            if (isAdded()) onMapLayerChanged(fragment, controller.getCurrentBaseMapVariant());
        });
    }

    public void onMapLayerChanged(MapFragment fragment, BaseMapVariant selectedMap) {}

    public void onMapLegendLoaded(MapFragment fragment, MapSettings mapSettings) {}

    public void onMapTapped(MapFragment fragment, LatLng location, List<OoiSnippet> snippets) {}

    public void onTrackingModeChanged(MapFragment fragment, MapStyleOption trackingMode) {}

    public void onSnippetsLongClick(MapFragment fragment, LatLng basePoint, List<OoiSnippet> snippets) {}

    /** The view's lifecycle owner while a view exists, else the dialog's own. */
    public LifecycleOwner getLifecycleOwner() { return getView() != null ? getViewLifecycleOwner() : this; }

    /** Shows [dialog] as a child of this dialog, unless one under [tag] is shown already. */
    public void showChildDialog(DialogFragment dialog, String tag) {
        if (isAdded() && !getChildFragmentManager().isStateSaved()
                && getChildFragmentManager().findFragmentByTag(tag) == null) {
            dialog.show(getChildFragmentManager(), tag);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        Fragment parent = getParentFragment();
        if (parent instanceof BaseDialogFragment && parent instanceof Listener) {
            ((Listener) parent).onChildDismissed(this);
        } else if (parent instanceof Listener) {
            ((Listener) parent).onDialogResult(this);
        } else if (getActivity() instanceof Listener) {
            ((Listener) getActivity()).onDialogResult(this);
        }
    }
}
