package com.ralvirix.baseclient.v4.fragments;

/**
 * Venue map of section "map": the Google map screen, which reads the same "args" (atcode "map").
 */
public class ShowMapFragment extends ShowGoogleMapFragment {
}
