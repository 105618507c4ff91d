/*
 * Picks a device location from the last fixes known to the GPS and network providers.
 * isBetterLocation is used both to choose between the two and to decide whether to replace the fix
 * cached in _lastLocation. The class also registers and removes listeners for live updates from
 * whichever providers are enabled.
 */
package com.welrinix.ifterminal;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.Date;

public class LocationSvcManager {

	/**
	 * A fix older than this, measured from now, is accepted only if it is newer than the existing
	 * fix.
	 */
	static final int TIME_TOLERANCE = 120000; // 2 * 60 * 1000
	
	LocationManager _locationManager;
	Location _lastLocation;

    public LocationSvcManager(Context context) {
        _locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }

	/**
	 * Any new location, even null, beats a null existing one, and a null new location never beats
	 * a non-null one. Otherwise the new fix must be newer or taken within the last two minutes. It
	 * then wins if its accuracy radius is smaller, or if it is newer and lies farther from the old
	 * fix than its own radius. Example: old radius 20 m, new radius 50 m, 10 s newer and 80 m away
	 * gives true; 30 m away gives false.
	 */
	static public boolean isBetterLocation(Location existingLocn, Location newLocn) {
		boolean result = true;
		
		if (existingLocn != null) {
			if (newLocn == null) {
				result = false;
			} else {
				Date now = new Date();
				boolean newerTime = (newLocn.getTime() - existingLocn.getTime() > 0);
				boolean withinTimeTolerance = newLocn.getTime() - now.getTime() > -TIME_TOLERANCE;
				boolean timeOK = newerTime || withinTimeTolerance;
				
				if (!timeOK) {
					result = false;
				} else {
					if (newLocn.getAccuracy() < existingLocn.getAccuracy()) {
						result = true;
					} else if (newerTime && newLocn.distanceTo(existingLocn) > newLocn.getAccuracy()) {
						result = true;
					} else {
						result = false;
					}
				}
			}
		}
		
		return result;
	}
	
	public boolean isEnabled() {
		return (_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
				_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}
	
	public Location getLocation() {
		Location gpsLocation = null;
		Location networkLocation = null;
		
		if (_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			gpsLocation = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			networkLocation = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		
		Location newLocation = null;
		// The network fix replaces the GPS fix when it is better, which includes GPS having no
		// fix. With neither fix, newLocation stays null.
		if (isBetterLocation(gpsLocation, networkLocation)) {
			newLocation = networkLocation;
		} else {
			newLocation = gpsLocation;
		}
		
		// A null or poorer reading keeps the previous cached fix, which may then be returned even
		// after both providers are disabled.
		if (isBetterLocation(_lastLocation, newLocation)) {
			_lastLocation = newLocation;
		}
		
		return _lastLocation;
	}
	
	public void addListener(LocationListener listener) {
		if (_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// A minimum time and distance of zero request every update the provider produces.
			_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
		}
		if (_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
		}
	}
	
	public void removeListener(LocationListener listener) {
		_locationManager.removeUpdates(listener);
	}
}
