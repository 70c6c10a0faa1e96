/*
 * Stand-in for Google Cloud Messaging's com.google.android.gms.gcm.GoogleCloudMessaging, which the
 * SDK loads by reflection (VDARSDKController.loadGCM, registerInBackground,
 * unregisterInBackground) to register the device for push notifications. Only the members that
 * reflection looks up. register hands out a fresh registration id on each call, as the push service
 * does after an unregister or on a new install; unregister drops it.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.UUID;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance = null;

	private String registrationId = null;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/** Registers the device for the given senders and returns its new registration id. */
	public synchronized String register(String... senderIds) {
		registrationId = UUID.randomUUID().toString();
		return registrationId;
	}

	/** Drops the device's registration: the last id handed out is no longer valid. */
	public synchronized void unregister() {
		registrationId = null;
	}
}
