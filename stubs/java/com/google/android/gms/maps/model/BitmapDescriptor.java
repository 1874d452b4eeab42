// Stand-in for Google Maps for Android (com.google.android.gms.maps), which no registry serves for the
// support-library era: only the members this app calls. Nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
