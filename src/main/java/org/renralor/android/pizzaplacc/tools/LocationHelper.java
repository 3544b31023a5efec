/*
 * Keeps a best-known device location. The constructor seeds it with the most accurate last fix
 * from any provider, and startPositioning subscribes one listener to network and GPS updates. Each
 * accepted update replaces the stored location and is forwarded to the registered callback.
 * stopPositioning unsubscribes and allows a later restart.
 */
package org.renralor.android.pizzaplacc.tools;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

public class LocationHelper {
	public static interface LocationHelperListener {
		public void locationUpdated(Location location);
	}

	private Location current = null;
	private LocationManager locationManager = null;
	private LocationHelperListener listener = null;

	private LocationListener locationListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			if (location != null) {
				// A fix coarser than 150 m is dropped only while the stored one is finer than 150
				// m: stored 30 m with new 500 m is ignored, and stored 200 m with new 500 m is
				// accepted. A new accuracy of exactly 150 passes.
				if (current != null) {
					if (current.getAccuracy() < 150
							&& location.getAccuracy() > 150)
						return;
				}

				current = location;

				if (listener != null)
					listener.locationUpdated(current);
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private Context context;

	public LocationHelper(Context context) {
		this.context = context;
		this.current = getFinestLocation(context);
	}

	/**
	 * The callback is replaced on every call, but updates are registered only once until
	 * stopPositioning clears the manager.
	 */
	public void startPositioning(LocationHelperListener listener) {		
		this.listener = listener;
		
		if (locationManager != null) {
			return;
		}

		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		if (locationManager != null) {
			// Each provider is requested separately, so a missing provider or a failure for one
			// still leaves the other active; both use a 30 s minimum interval and a 20 m minimum
			// distance.
			try {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 1000 * 30, 20,
						locationListener);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 1000 * 30, 20,
						locationListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void stopPositioning() {
		if (locationManager != null) {
			try {
				locationManager.removeUpdates(locationListener);
			} catch (Exception e) {
				e.printStackTrace();
			}

			locationManager = null;
		}
	}

	public Location getLastKnownLocation() {
		return current;
	}

	/**
	 * Lists all providers, enabled or not, and keeps the last known fix with the smallest accuracy
	 * radius; the earlier one wins ties, and null comes back when no provider has a fix.
	 */
	private Location getFinestLocation(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		List<String> goodProviders = locationManager.getProviders(false);
		Location location = null;

		for (String p : goodProviders) {
			if (p == null)
				continue;

			Location newLoc = locationManager.getLastKnownLocation(p);

			if (newLoc == null)
				continue;

			if (location == null || location.getAccuracy() > newLoc.getAccuracy())
				location = newLoc;
		}

		return location;
	}
}
