// Stand-in for Google Maps for Android (com.google.android.gms.maps), which no registry serves for the
// support-library era: only the members this app calls. Nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
