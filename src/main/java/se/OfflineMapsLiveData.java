package se;

import androidx.lifecycle.LiveData;

import re.OfflineMapsState;

/** The saved offline maps; emits again whenever the store changes. */
public class OfflineMapsLiveData extends LiveData<OfflineMapsState> {
    OfflineMapsLiveData(OfflineMapsState initial) {
        super(initial);
    }

    void update(OfflineMapsState state) {
        postValue(state);
    }
}
