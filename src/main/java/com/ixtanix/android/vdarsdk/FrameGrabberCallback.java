package com.ixtanix.android.vdarsdk;

import com.ixtanix.android.vdarsdk.jni.ImageTexture;

/**
 * Receives a grabbed camera frame, as a texture, on the rendering thread.
 */
interface FrameGrabberCallback {
	public void frameGrabbed(ImageTexture imageTexture);
}
