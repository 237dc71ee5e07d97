package com.lorranix.android.util;

import android.location.Location;

/**
 * Receives the location fixes that GPSManager gets while it is listening.
 */
public interface GPSCallback {
	void onGPSUpdate(Location location);
}
