package com.google.android.gms.common;

/**
 * Plain stand-in for Play services' connection result codes.
 */
public class ConnectionResult {

	public static final int SUCCESS = 0;
}
