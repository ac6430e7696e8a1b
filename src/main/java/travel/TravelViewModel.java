package travel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

/** The route being planned in this activity, shared by the screens that show or edit it. */
public class TravelViewModel extends ViewModel {
    private final MutableLiveData<List<LatLng>> route = new MutableLiveData<>();

    public LiveData<List<LatLng>> getRoute() {
        return route;
    }

    public void setRoute(List<LatLng> points) {
        route.setValue(points);
    }

    public boolean hasRoute() {
        List<LatLng> points = route.getValue();
        return points != null && points.size() > 1;
    }
}
