package com.ixtanix.android.vdarsdk;

/**
 * Receives the images sent by a VDARImageSender.
 */
public interface VDARImageReceiver {
	/**
	 * Called for each new image.
	 * @param openGLFrame The image
	 * @param currentTime The time of the image, in seconds
	 */
	public void processNewImageFrame(VDARFrame openGLFrame, double currentTime);
}
