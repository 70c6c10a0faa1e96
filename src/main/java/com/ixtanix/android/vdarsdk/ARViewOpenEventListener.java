package com.ixtanix.android.vdarsdk;

/**
 * Told when the SDK wants the AR view opened. Set with VDARSDKController.setARViewOpenEventListener.
 */
public interface ARViewOpenEventListener {
	/**
	 * The application is to show its AR view (a VDARAnnotationView).
	 */
	public void onARViewRequested();
}
