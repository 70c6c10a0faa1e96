package com.ixtanix.android.vdarsdk;

import com.ixtanix.android.vdarsdk.jni.VDARMatrix3x3;

/**
 * Receives the images of the rendering stream, each with the homography computed for it.
 */
interface VDAROpenGLFrameRenderer {
	public void didCaptureAndProcessedFrame(VDARFrame frame, VDARMatrix3x3 homography);
}
