package com.ixtanix.android.vdarsdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

/** Builds system notifications with the platform's builder, on every API level the SDK runs on. */
class NotificationCompat {

	/** The channel the SDK's notifications are posted on from API 26 on. */
	static final String CHANNEL_ID = "vdarsdk_notifications";

	static class Builder {
		private final Notification.Builder builder;

		@SuppressWarnings("deprecation")
		Builder(Context context) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// From API 26 a notification must name a channel. Creating the channel again only
				// updates its name.
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, Translator.translate("Available content"), NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(context, CHANNEL_ID);
			} else {
				builder = new Notification.Builder(context);
			}
		}

		Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		Builder setAutoCancel(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		@SuppressWarnings("deprecation")
		Builder setVibrate(long[] pattern) {
			builder.setVibrate(pattern);
			return this;
		}

		@SuppressWarnings("deprecation")
		Builder setSound(Uri sound) {
			builder.setSound(sound);
			return this;
		}

		Notification getNotification() {
			return builder.build();
		}
	}
}
