/*
 * Creates a GoogleMap when the view is built and notifies one listener after the activity is
 * created, by which point getMap returns that map. The fragment's own view is an empty
 * FrameLayout.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;

/**
 * Holds the GoogleMap of a map screen and tells its listener once the map exists.
 */
public class CustomMapFragment extends Fragment {

    public interface OnMapReadyListener {
        void onMapReady();
    }

    private GoogleMap mMap;
    private OnMapReadyListener mListener;

    /**
     * The listener is set directly on the new instance; an instance made any other way has a null
     * listener, and onActivityCreated then notifies nobody.
     */
    public static CustomMapFragment newInstance(OnMapReadyListener listener) {
        CustomMapFragment f = new CustomMapFragment();
        f.mListener = listener;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap = new GoogleMap();
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mListener != null)
            mListener.onMapReady();
    }

    public GoogleMap getMap() {
        return mMap;
    }
}
