// Stand-in for Yandex MapKit's PlacemarkMapObject, which no registry here serves: a placemark's text.
package com.yandex.mapkit.map;

public class PlacemarkMapObject {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
