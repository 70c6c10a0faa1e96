package com.ixtanix.android.vdarsdk;

/**
 * Told when a context posts a local notification, whether or not the SDK shows its default
 * notification list. The pending notifications are read with
 * {@link VDARSDKController#getPendingNotifications()}.
 */
public interface LocalNotificationListener {
	void onNotificationPosted();
}
