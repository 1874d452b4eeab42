// Stand-in for Google Maps for Android (com.google.android.gms.maps), which no registry serves for the
// support-library era: only the members this app calls. Nothing is drawn.
// A camera move: to a target (keeping the zoom unless one is given) or to the centre of bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLng target;
    final Float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
