/*
 * Tracks the device position by listening to every enabled location provider and keeping the
 * newest fix in a static field that all instances and static callers share. startListening
 * registers one listener with each enabled provider. Each fix overwrites the shared location and
 * goes to the optional callback, and stopListening removes the listener. getBestLastKnownLocation
 * seeds the shared value from the providers' cached fixes. The static helpers check whether GPS or
 * network location is on and offer the system location settings when neither is.
 */
package com.lorranix.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import java.util.List;

/**
 * Location fixes from the enabled providers. The latest fix is kept statically, so that server
 * requests (ServerCache) can send the device position.
 */
public class GPSManager {
	/**
	 * Shared by every instance and written by both the listener and getBestLastKnownLocation; it
	 * is null until one of them supplies a fix.
	 */
	private static Location currentLocation;

	private LocationManager locationManager;
	private GPSCallback gpsCallback;

	/**
	 * One listener serves every provider, so a fix from any of them replaces the last one.
	 */
	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			currentLocation = location;
			// The callback is optional; without one, fixes are only stored.
			if (gpsCallback != null) {
				gpsCallback.onGPSUpdate(location);
			}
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
	};

	public static Location getCurrentLocation() {
		return currentLocation;
	}

	public void setGPSCallback(GPSCallback callback) {
		this.gpsCallback = callback;
	}

	public void startListening(Context ctx) {
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : locationManager.getProviders(true)) {
			// A minimum time of 0 and a distance of 0 ask for every update the provider gives. The
			// main looper makes onLocationChanged run on the main thread, so the callback can
			// touch views.
			locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
		}
	}

	public void stopListening() {
		// Does nothing when startListening was never called; otherwise removeUpdates drops this
		// listener from every provider at once.
		if (locationManager != null) {
			locationManager.removeUpdates(listener);
		}
	}

	/**
	 * The newest of the providers' last known fixes and the last fix received; it becomes the
	 * current location.
	 */
	public Location getBestLastKnownLocation(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// Starts from the last received fix, so a cached provider fix wins only when it is newer.
		// With a stored fix at time 100, cached GPS at 90 and network at 120, the network fix is
		// returned.
		Location best = currentLocation;
		List<String> providers = lm.getProviders(true);
		for (String provider : providers) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		// Stored back even when null, which happens only when there was no stored fix and no
		// provider had a cached one.
		currentLocation = best;
		return best;
	}

	public static boolean isGPSEnabled(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// Either provider is enough, so a device with only network location turned on counts as
		// enabled.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public static void launchGPSOptions(Activity act) {
		act.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	public static void buildAlertMessageNoGps(final Activity act) {
		buildAlertMessageNoGps(act, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				launchGPSOptions(act);
			}
		});
	}

	public static void buildAlertMessageNoGps(Activity act, DialogInterface.OnClickListener no,
			DialogInterface.OnClickListener yes) {
		// The dialog is not cancelable, so the user must choose. Yes runs the yes listener, which
		// by default opens the location settings, and No runs the no listener, which by default
		// just closes the dialog.
		new AlertDialog.Builder(act)
				.setMessage("Your location services seem to be disabled, do you want to enable them?")
				.setCancelable(false)
				.setPositiveButton("Yes", yes)
				.setNegativeButton("No", no)
				.show();
	}
}
