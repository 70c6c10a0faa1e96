package com.ixtanix.android.vdarsdk;

import android.app.Notification;

/**
 * Builds the system notification shown for a context's notification, in place of the SDK's
 * default one. A null result posts nothing.
 */
public interface NotificationFactory {
	Notification createNotification(String title, String message, String contextId);
}
