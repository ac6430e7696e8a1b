/*
 * STAND-IN: replaces MapLibre's MapView, the native map renderer, which cannot be loaded here.
 * This view draws nothing (it only fills its space with the background colour). The camera,
 * style, markers and layers are kept and reported by MapBoxFragment.MapController.
 */
package com.zendelix.showcase.map;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class MapSurfaceView extends View {
    public MapSurfaceView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xDA));
        setContentDescription("map");
    }
}
