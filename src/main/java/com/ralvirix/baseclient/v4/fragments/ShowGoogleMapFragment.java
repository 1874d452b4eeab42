/*
 * Shows a map with a marker at the point from AtcodeManager and, when the user's coordinates are
 * already known, a second marker for the user, then moves the camera to show them. onCreateView
 * adds a CustomMapFragment and tries to read its map at once; if that map is not there yet,
 * onMapReady repeats the same marker and camera work once the child fragment reports readiness.
 * User coordinates come only through the CustomLocationManager delegate callback, which fills
 * coordX, coordY and hasUserPoint. Both drawing paths read those fields when they run, and later
 * coordinates are stored but not drawn here.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.location.CustomLocationManager;
import com.ralvirix.baseclient.v4.location.LocationManagerDelegate;
import com.ralvirix.libs.utils.AtcodeManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The LocationListener methods are empty, so user position reaches this class only through
 * locationManagerFinshedWithCoords.
 */
public class ShowGoogleMapFragment extends BaseFragment implements LocationManagerDelegate, LocationListener, CustomMapFragment.OnMapReadyListener {

    protected GoogleMap mGoogleMap;
    View mView;

    /**
     * Set to true only by the location delegate callback. coordX holds latitude and coordY holds
     * longitude, and both stay 0 until then.
     */
    protected boolean hasUserPoint = false;
    protected double coordX;
    protected double coordY;
    /**
     * Child map fragment created in setUpMap and read again in onMapReady to fetch the map once it
     * exists.
     */
    CustomMapFragment mFragment;

    public String getFragmentTag() {
        return "fragmentGoogleMap";
    }

    @Override
    public String getFragmentPageName() {
        return "googleMapPage";
    }

    /**
     * Starts the location request with this fragment as delegate and a null second argument;
     * coordinates arrive later through the delegate callback.
     */
    public void onActivityCreated(Bundle instance) {
        CustomLocationManager.startRetrievingCurrentLocationWithDelegate(this, null);
        super.onActivityCreated(instance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            mView = inflater.inflate(R.layout.fragment_show_googlemapv2, container, false);
            findAndInitViews(mView);
            return mView;
        } catch (Exception e) {
            mView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowGoogleMapFragment", e);
            return mView;
        }
    }

    private void findAndInitViews(View v) {
        setUpMap();
    }

    /**
     * Runs only while mGoogleMap is null; onDestroyView resets it, so a recreated view adds a
     * fresh CustomMapFragment instead of reusing the old map.
     */
    private void setUpMap() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mGoogleMap == null) {
            // Try to obtain the map from the CustomMapFragment.

            mFragment = CustomMapFragment.newInstance(this);

            // The map fragment goes into the R.id.map container through the activity's support
            // fragment manager. commit only schedules the transaction, so getMap just below can
            // still return null, and then onMapReady does the work.
            FragmentTransaction fragmentTransaction =
                    getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.map,
                    mFragment);
            fragmentTransaction.commit();

            mGoogleMap = mFragment.getMap();

            // Check if we were successful in obtaining the map.
            Log.d("location", "antes de entrar a !=null");
            if (mGoogleMap != null) {

                Log.d("location", "entra a !=null");
                // With no destination point, no markers are drawn and no camera listener is set.
                final LatLng atCodePoint = AtcodeManager.getAtCodePoint();
                if (atCodePoint != null) {
                    Log.d("location", "entra a atcodepoint !=null");
                    MarkerOptions destinationMarker = new MarkerOptions().
                            position(atCodePoint);

                    try {
                        // The marker title comes from the "description" field of the JSON in the
                        // "args" argument, and optString gives "" when the field is missing. Only
                        // JSONException is caught, so a bad JSON string still lets the marker be
                        // added, without a title.
                        JSONObject args = new JSONObject(getArguments().getString("args"));
                        String address = args.optString("description");
                        destinationMarker.title(address);
                    } catch (JSONException e1) {
                        Log.e("location", "get description error", e1);
                    }
                    mGoogleMap.addMarker(destinationMarker);

                    // A coordinate of exactly 0 counts as missing, so a user at latitude 0.0 gets
                    // no marker and only the destination view below.
                    if (hasUserPoint && coordX != 0 && coordY != 0) {
                        final LatLng usersPoint = new LatLng(coordX, coordY);
                        Log.d("location", "entra a punto usuario");
                        mGoogleMap.addMarker(new MarkerOptions()
                                .position(usersPoint)
                                .title("Your position")

                                .icon(BitmapDescriptorFactory
                                        .fromResource(R.drawable.c01_mapa_ubicacion)));

                        // Camera moves wait for the first camera change event. The listener
                        // removes itself first so the moves it makes do not fire it again. It
                        // jumps to the destination at zoom 14, animates to the user, and then,
                        // whether that animation finishes or is cancelled, fits both points with
                        // 10 px padding.
                        mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                            @Override
                            public void onCameraChange(CameraPosition cameraPosition) {
                                mGoogleMap.setOnCameraChangeListener(null);
                                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                        AtcodeManager.getAtCodePoint(), 14));

                                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(usersPoint), new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onFinish() {
                                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                        builder.include(usersPoint);
                                        builder.include(atCodePoint);
                                        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
                                    }

                                    @Override
                                    public void onCancel() {
                                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                        builder.include(usersPoint);
                                        builder.include(atCodePoint);
                                        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
                                    }
                                });

                            }
                        });

                    } else {
                        // Without a user point, the first camera change centres the destination
                        // once at zoom 14 and then removes the listener.
                        mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                            @Override
                            public void onCameraChange(CameraPosition cameraPosition) {
                                mGoogleMap.setOnCameraChangeListener(null);
                                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                        AtcodeManager.getAtCodePoint(), 14));
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Stores latitude and longitude for the next drawing pass. It does not redraw a map that is
     * already set up.
     */
    @Override
    public void locationManagerFinshedWithCoords(CustomLocationManager manager, Double latitude, Double longitude) {
        coordX = latitude;
        coordY = longitude;
        hasUserPoint = true;
        Log.d("testeo", "obtuvo coordenadas de usuario");
    }

    /**
     * Dropping the map reference lets setUpMap build a new map fragment for the next view.
     */
    public void onDestroyView() {
        super.onDestroyView();
        mGoogleMap = null;
    }

    @Override
    public void onMapReady() {
        mGoogleMap = mFragment.getMap();

        // Check if we were successful in obtaining the map.
        Log.d("location", "antes de entrar a !=null");
        if (mGoogleMap != null) {


            Log.d("location", "entra a !=null");
            final LatLng atCodePoint = AtcodeManager.getAtCodePoint();
            if (atCodePoint != null) {
                Log.d("location", "entra a atcodepoint !=null");
                MarkerOptions destinationMarker = new MarkerOptions().
                        position(atCodePoint);

                try {
                    JSONObject args = new JSONObject(getArguments().getString("args"));
                    String address = args.optString("address");
                    destinationMarker.title(address);
                } catch (JSONException e1) {
                    Log.e("location", "get description error", e1);
                }
                mGoogleMap.addMarker(destinationMarker);

                // The same zero test as in setUpMap decides whether the user marker and the
                // two-point framing are used.
                if (hasUserPoint && coordX != 0 && coordY != 0) {
                    final LatLng usersPoint = new LatLng(coordX, coordY);
                    Log.d("location", "entra a punto usuario");
                    mGoogleMap.addMarker(new MarkerOptions()
                            .position(usersPoint)
                            .title("Your position")

                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.c01_mapa_ubicacion)));

                    // The same one-shot sequence: the listener clears itself, then zooms to the
                    // destination, animates to the user and finally fits both points with 10 px
                    // padding.
                    mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            mGoogleMap.setOnCameraChangeListener(null);
                            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                    AtcodeManager.getAtCodePoint(), 14));
                            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(usersPoint), new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                    builder.include(usersPoint);

                                    builder.include(atCodePoint);
                                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
                                }

                                @Override
                                public void onCancel() {
                                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                    builder.include(usersPoint);

                                    builder.include(atCodePoint);
                                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
                                }
                            });
                        }
                    });

                } else {
                    // Destination-only case: one camera change centres the destination at zoom 14.
                    mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            mGoogleMap.setOnCameraChangeListener(null);
                            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                    AtcodeManager.getAtCodePoint(), 14));
                        }
                    });
                }
            }
        }
    }
}
