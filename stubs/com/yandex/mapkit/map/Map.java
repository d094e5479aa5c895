// Stand-in for Yandex MapKit's Map, which no registry here serves: holds the map's objects.
package com.yandex.mapkit.map;

public class Map {
    private final MapObjectCollection mapObjects = new MapObjectCollection();

    public MapObjectCollection getMapObjects() {
        return mapObjects;
    }
}
