// Stand-in for Google Maps for Android (com.google.android.gms.maps), which no registry serves for the
// support-library era: only the members this app calls. Nothing is drawn.
// A marker added to a GoogleMap, holding the options it was added with.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
