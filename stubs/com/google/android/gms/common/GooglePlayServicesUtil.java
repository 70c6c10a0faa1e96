/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil, which
 * the SDK loads by reflection (VDARSDKController.checkPlayServices) before enabling push
 * notifications. Only the members that reflection looks up, with its signatures. Here the push
 * service is always present: see GoogleCloudMessaging beside this one.
 */
package com.google.android.gms.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;

	private GooglePlayServicesUtil() {
	}

	/** The stand-in push service is part of this build, so it is always available. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return SUCCESS;
	}

	/** Missing, outdated or disabled services are what the user can mend. */
	public static boolean isUserRecoverableError(Integer errorCode) {
		return errorCode == SERVICE_MISSING || errorCode == SERVICE_VERSION_UPDATE_REQUIRED || errorCode == SERVICE_DISABLED;
	}

	/** A dialog telling the user what to mend, or null when the error is not recoverable. */
	public static Dialog getErrorDialog(Integer errorCode, Context context, Integer requestCode) {
		if (!isUserRecoverableError(errorCode)) {
			return null;
		}
		return new AlertDialog.Builder(context)
				.setMessage("Google Play services is not available (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
