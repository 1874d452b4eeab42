package com.ralvirix.baseclient.v4.location;

public class Coordinate2D {
	public double latitude;
	public double longitude;

	public Coordinate2D(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
