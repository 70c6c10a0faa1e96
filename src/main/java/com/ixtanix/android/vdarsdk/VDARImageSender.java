package com.ixtanix.android.vdarsdk;

import android.graphics.SurfaceTexture;

/**
 * A source of camera images for the SDK: it sends each image to the VDARImageReceiver it is given.
 */
public interface VDARImageSender {
	/**
	 * Returns a text describing the camera, for the device report.
	 */
	public String generateCameraReport();

	/**
	 * Sets the receiver of the images sent.
	 */
	public void setSDKController(VDARImageReceiver rcv);

	/**
	 * Releases the camera. The sender cannot be used afterwards.
	 */
	public void destroyDeviceCamera();

	public void startImageStream();

	public void stopImageStream();

	/**
	 * Sets the number of images per second that the camera should send.
	 */
	public void setFrameRate(float rate);

	public void autofocus();

	/**
	 * The texture in which the camera preview is to be drawn is ready.
	 */
	public void cameraTextureAvailable(SurfaceTexture surfaceTexture);

	/**
	 * The texture given to cameraTextureAvailable is about to be released.
	 */
	public void cameraTextureDestroyed(SurfaceTexture surfaceTexture);

	/**
	 * Sets the zoom of the camera (1 for no zoom).
	 */
	public void setZoomFactor(float zoomFactor);
}
