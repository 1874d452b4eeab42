/*
 * Keeps one lazily created instance that answers one delegate at a time with a latitude/longitude
 * pair. startRetrievingCurrentLocationWithDelegate stores the delegate and data and then picks one
 * of three paths. It replies at once with a fix under five minutes old, or registers GPS and
 * network listeners when either provider is on, or replies with the last fix or (0,0).
 * onLocationChanged stores the fix, notifies the delegate and unregisters updates. Creating the
 * instance registers the listeners, which setup triggers.
 */
package com.ralvirix.baseclient.v4.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.ralvirix.baseclient.v4.IamatApplication;

import java.util.Date;

public class CustomLocationManager implements LocationListener {

	private static CustomLocationManager shareInstance;
	/**
	 * Milliseconds: 5 × 60 × 1000 = 300000.
	 */
	private static final int LOCATION_EXPIRATION_TIME = 300000; // 5 Minutes

	public static double DEFAULT_Y_COORD = -12.095892;
	public static double DEFAULT_X_COORD = -77.035275;

	private Location lastReadLocation;
	private LocationManagerDelegate delegate;
	/**
	 * Opaque value stored alongside the delegate; getData returns it, so the delegate can read it
	 * from the manager passed to its callback.
	 */
	private Object data;
	
	public CustomLocationManager() {
		startLocationListeners();
	}
	
	private void retrieveCurrentLocation(boolean showMessageIfGPSIsDisabled) {
		
		// Age is the wall clock minus the fix time. Example: a fix 200000 ms old is reused, while
		// one 400000 ms old leads to a new request.
		if (lastReadLocation != null && ((new Date().getTime() -lastReadLocation.getTime()) <= LOCATION_EXPIRATION_TIME)) {
			
			Log.i("AcmeHealth", "SMLocationManager - retrieveCurrentLocation: we already have a valid coordinate.");
			notifyToDelegate(lastReadLocation.getLatitude(), lastReadLocation.getLongitude());
			
		} else if (this.isGPSEnabled()) {
			
			Log.i("AcmeHealth", "SMLocationManager - retrieveCurrentLocation: start listening to a new location.");
			startLocationListeners();
			
		} else {

			// With both providers off, this answers with the last fix or
			// (0,0).
			Log.i("AcmeHealth", "SMLocationManager - retrieveCurrentLocation: return default location.");
			
			Coordinate2D newCoordinate = this.getLastReadLocation(showMessageIfGPSIsDisabled);
			notifyToDelegate(newCoordinate.latitude, newCoordinate.longitude);
		}

	}
	
	private boolean isGPSEnabled() {
		
		LocationManager locationManager = (LocationManager)IamatApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
	    return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER )) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER );
	}
	
	private void startLocationListeners() {
		
		LocationManager locationManager = (LocationManager) IamatApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		// A minimum time and distance of 0 ask for every update; onLocationChanged stops listening
		// after the first one.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
	}
	
	private void notifyToDelegate(double theLatitude, double theLongitude) {
		
		if (delegate != null) delegate.locationManagerFinshedWithCoords(this, theLatitude, theLongitude);
		
		// Clearing the delegate means each one is called at most once; later fixes only update
		// lastReadLocation.
		delegate = null;
	}
	
	public Object getData() {
		return data;
	}

	public static void startRetrievingCurrentLocationWithDelegate(LocationManagerDelegate theDelegate, Object data) {

		// A new request replaces any delegate still waiting, and that earlier delegate is never
		// called.
		CustomLocationManager currentManager = getLocationManager();
		currentManager.delegate = theDelegate;
		currentManager.data = data;
		currentManager.retrieveCurrentLocation(true);
	}
	
	public Coordinate2D getLastReadLocation(boolean showMessageIfGPSIsDisabled) {

		// Falls back to (0,0) when no fix has been received since the instance was created.
		Coordinate2D coordinate = (this.lastReadLocation != null) ? new Coordinate2D(this.lastReadLocation.getLatitude(),
				this.lastReadLocation.getLongitude())
				: new Coordinate2D(0, 0);

		return coordinate;
	}

	/*
	 * -----------------------------------------------------------------------------------
	 *  LocationListener Delegate Methods
	 * -----------------------------------------------------------------------------------
	 */
	
	@Override
	public void onLocationChanged(Location location) {
		
		Log.i("AcmeHealth", "SMLocationManager - onLocationChanged: provider: " + location.getProvider() + " - latitude: " + location.getLatitude() + " - longitude: " + location.getLongitude());
		
		this.lastReadLocation = location;
		notifyToDelegate(lastReadLocation.getLatitude(), lastReadLocation.getLongitude());
		
		LocationManager locationManager = (LocationManager)IamatApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		// Both providers were registered with this same listener, so one call stops both; the next
		// retrieval registers them again.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onProviderDisabled(String provider) {

		Log.i("AcmeHealth", "SMLocationManager - GPS disabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		
		Log.i("AcmeHealth", "SMLocationManager - GPS enabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	public static Location createLocation(double latitude, double longitude) {
		
		Location newLocation = new Location(LocationManager.GPS_PROVIDER);
		newLocation.setLatitude(latitude);
		newLocation.setLongitude(longitude);
		
		return newLocation;
	}
	
	public static void setup() {
		CustomLocationManager.getLocationManager();
	}
	
	/**
	 * Created on first call. The constructor registers location listeners, so the first call also
	 * starts listening.
	 */
	public static CustomLocationManager getLocationManager() {
		if (shareInstance == null) {
			shareInstance = new CustomLocationManager();
		}
		return shareInstance;
	}

}
