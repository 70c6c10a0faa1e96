package com.ixtanix.android.vdarsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Gives the device a UUID that stays the same across calls and restarts of the app. */
class DeviceUUIDFactory {
	private static final String PREFS_FILE = "vdarsdk_device_id";
	private static final String PREFS_DEVICE_ID = "device_id";

	private final UUID uuid;

	DeviceUUIDFactory(Context context) {
		synchronized(DeviceUUIDFactory.class) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			String id = prefs.getString(PREFS_DEVICE_ID, null);
			if(id!=null) {
				uuid = UUID.fromString(id);
			} else {
				// Derived from ANDROID_ID when the device has one, otherwise random; kept once made
				String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				if(androidId!=null && androidId.length()>0)
					uuid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
				else
					uuid = UUID.randomUUID();
				prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
			}
		}
	}

	/** Returns the UUID of this device. */
	UUID getDeviceUuid() {
		return uuid;
	}
}
