package com.zendelix.showcase.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * The compass button over the map. Its needle turns with the map's bearing (map rotation) or the
 * device heading (compass rotation).
 */
public class FabCompass extends FloatingActionButton {
    private int mMapRotation;
    private int mCompassRotation;

    public FabCompass(Context context) { this(context, null); }

    public FabCompass(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(android.R.drawable.ic_menu_compass);
    }

    /** The location is available to follow: location permission is granted. */
    public boolean isAvailable() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public int getFabSize() { return getSize(); }

    public void setMapRotation(int degrees) {
        mMapRotation = degrees;
        setRotation(mMapRotation + mCompassRotation);
    }

    public void setCompassRotation(int degrees) {
        mCompassRotation = degrees;
        setRotation(mMapRotation + mCompassRotation);
    }
}
