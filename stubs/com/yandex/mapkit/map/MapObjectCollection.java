// Stand-in for Yandex MapKit's MapObjectCollection, which no registry here serves: keeps the placemarks added to the map.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public class MapObjectCollection {
    private final List<PlacemarkMapObject> placemarks = new ArrayList<>();

    /**
     * The point is ignored here, unlike MapKit, which places the placemark at it.
     */
    public PlacemarkMapObject addPlacemark(Point point) {
        PlacemarkMapObject placemark = new PlacemarkMapObject();
        placemarks.add(placemark);
        return placemark;
    }

    public List<PlacemarkMapObject> getPlacemarks() {
        return placemarks;
    }
}
