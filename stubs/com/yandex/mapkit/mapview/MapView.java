// Stand-in for Yandex MapKit's MapView, a map renderer that no registry here serves: a plain view holding a Map.
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.yandex.mapkit.map.Map;

/**
 * Draws nothing, unlike MapKit's MapView, which renders the map.
 */
public class MapView extends View {
    private final Map map = new Map();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Map getMap() {
        return map;
    }
}
