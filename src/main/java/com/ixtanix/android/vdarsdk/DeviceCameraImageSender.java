/*
 * Wraps one Android4Camera, created in the constructor, behind the VDARImageSender interface and
 * forwards every call to it unchanged. Streaming, frame rate, focus, zoom and SurfaceTexture calls
 * all act on that same object. The constructor declares IOException, so a failure while creating
 * the camera reaches the caller.
 */
package com.ixtanix.android.vdarsdk;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;

/**
 * Class of the Android device camera object, delegating to the Android 4 camera implementation
 */
public class DeviceCameraImageSender implements VDARImageSender {
	/**
	 * Assigned only in the constructor and never replaced. The methods below use it without null
	 * checks.
	 */
	private HardwareCamera internalCamera = null;

	public DeviceCameraImageSender() throws IOException {
		internalCamera = new Android4Camera();
	}

	public String generateCameraReport() {
		return internalCamera.generateCameraReport();
	}

	public void setSDKController(VDARImageReceiver rcv) {
		internalCamera.setSDKController(rcv);
	}

	public void destroyDeviceCamera() {
		internalCamera.destroyDeviceCamera();
	}

	public void startImageStream() {
		internalCamera.startImageStream();
	}

	public void stopImageStream() {
		internalCamera.stopImageStream();
	}

	public void setFrameRate(float rate) {
		internalCamera.setFrameRate(rate);
	}

	public void autofocus() {
		internalCamera.autofocus();
	}

	public void cameraTextureAvailable(SurfaceTexture surfaceTexture) {
		internalCamera.cameraTextureAvailable(surfaceTexture);
	}

	public void cameraTextureDestroyed(SurfaceTexture surfaceTexture) {
		internalCamera.cameraTextureDestroyed(surfaceTexture);
	}
	
	public void setZoomFactor(float zoomFactor) {
		internalCamera.setZoomFactor(zoomFactor);
	}
	
	public Camera getAndroidCamera()
	{
		return internalCamera.getAndroidCamera();
	}
}
