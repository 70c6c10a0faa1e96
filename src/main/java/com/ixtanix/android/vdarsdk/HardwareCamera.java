/*
 * Extends VDARImageSender with access to the underlying Android Camera.
 */
package com.ixtanix.android.vdarsdk;

import android.hardware.Camera;

interface HardwareCamera extends VDARImageSender {
	public Camera getAndroidCamera();
}
