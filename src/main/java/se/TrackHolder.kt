package se

import android.content.Context
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.Track

/** Holds the track being recorded for everyone observing it. */
open class TrackHolder(context: Context) : MutableLiveData<Track?>() {

    private val appContext = context.applicationContext

    /** The SDK client, e.g. for its configured logger. */
    fun sdk(): OAX = OAX(appContext)

    /** Replaces the track; may be called from any thread. */
    fun updateValue(track: Track?) {
        if (Looper.myLooper() == Looper.getMainLooper()) value = track else postValue(track)
    }
}
