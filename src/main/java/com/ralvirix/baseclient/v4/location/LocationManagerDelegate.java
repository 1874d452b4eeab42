package com.ralvirix.baseclient.v4.location;

/**
 * Answer of CustomLocationManager to one location request.
 */
public interface LocationManagerDelegate {
	void locationManagerFinshedWithCoords(CustomLocationManager manager, Double latitude, Double longitude);
}
