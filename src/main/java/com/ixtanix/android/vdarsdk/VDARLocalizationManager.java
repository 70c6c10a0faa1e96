package com.ixtanix.android.vdarsdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/** Gives the SDK the device's location, as the location providers last knew it. */
public class VDARLocalizationManager {
	private final static String TAG = "VDARLocalizationManager";

	/** Returns the best location known by the device's enabled providers (the newest, the most accurate between equally new ones), or null if none. */
	public Location getCurrentBestLocationEstimate() {
		Context context = VDARSDKController.getAndroidActivity();
		if(context==null)
			return null;
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if(lm==null)
			return null;
		Location best = null;
		for(String provider : lm.getProviders(true)) {
			Location l;
			try {
				l = lm.getLastKnownLocation(provider);
			} catch(SecurityException e) {
				VDARSDKController.log(Log.WARN, TAG, "No permission to read the location of provider "+provider);
				continue;
			}
			if(l==null)
				continue;
			if(best==null || l.getTime()>best.getTime()
					|| (l.getTime()==best.getTime() && l.getAccuracy()<best.getAccuracy()))
				best = l;
		}
		return best;
	}
}
