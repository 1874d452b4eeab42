// Stand-in for Google Maps for Android (com.google.android.gms.maps), which no registry serves for the
// support-library era: only the members this app calls. Nothing is drawn.
// The map keeps its markers and camera position. Camera updates apply at once (animations finish at
// once) and are reported to the camera listener; a listener set before the map's first report gets
// the initial position on the main looper, as a laid-out map reports it.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraListener;
    private boolean reported;

    public GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
        if (listener != null && !reported) {
            reported = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (cameraListener != null)
                        cameraListener.onCameraChange(cameraPosition);
                }
            });
        }
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.bounds != null ? update.bounds.getCenter() : update.target;
        cameraPosition = new CameraPosition(target, update.zoom != null ? update.zoom : cameraPosition.zoom);
        reported = true;
        if (cameraListener != null)
            cameraListener.onCameraChange(cameraPosition);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null)
            callback.onFinish();
    }
}
