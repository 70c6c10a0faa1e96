package com.ixtanix.android.vdarsdk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * The device's back camera, through the android.hardware.Camera API. Each preview frame (NV21) is sent
 * to the receiver as a VDARFrame.
 */
class Android4Camera implements HardwareCamera, Camera.PreviewCallback {
	private static final String TAG = "Android4Camera";

	/**
	 * Number of preview buffers handed to the camera.
	 */
	private static final int NB_PREVIEW_BUFFERS = 3;

	private Camera camera = null;
	private int cameraID = -1;
	private VDARImageReceiver receiver = null;
	private SurfaceTexture previewTexture = null;
	private boolean streaming = false;
	private int frameWidth = 0;
	private int frameHeight = 0;

	/**
	 * Opens the first back-facing camera.
	 * @throws IOException if the device has no back-facing camera or it cannot be opened.
	 */
	Android4Camera() throws IOException {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras() && cameraID == -1; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraID = i;
			}
		}
		if (cameraID == -1) {
			throw new IOException("No back-facing camera on this device");
		}
		try {
			camera = Camera.open(cameraID);
		} catch (RuntimeException e) {
			throw new IOException("Unable to open the camera: " + e.getMessage(), e);
		}
	}

	public Camera getAndroidCamera() {
		return camera;
	}

	public String generateCameraReport() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraID, info);
		Camera.Parameters p = camera.getParameters();
		return "Camera: Android4Camera, id " + cameraID + ", orientation " + info.orientation + "\n"
				+ "Preview size: " + p.getPreviewSize().width + "x" + p.getPreviewSize().height + "\n"
				+ "Camera parameters: " + p.flatten() + "\n";
	}

	public void setSDKController(VDARImageReceiver rcv) {
		receiver = rcv;
	}

	public void destroyDeviceCamera() {
		stopImageStream();
		camera.release();
	}

	public void startImageStream() {
		if (streaming) {
			return;
		}
		Camera.Parameters p = camera.getParameters();
		p.setPreviewFormat(ImageFormat.NV21);
		camera.setParameters(p);

		frameWidth = p.getPreviewSize().width;
		frameHeight = p.getPreviewSize().height;
		int bufferSize = frameWidth * frameHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
		for (int i = 0; i < NB_PREVIEW_BUFFERS; i++) {
			camera.addCallbackBuffer(new byte[bufferSize]);
		}
		camera.setPreviewCallbackWithBuffer(this);
		camera.setDisplayOrientation(displayOrientation());
		camera.startPreview();
		streaming = true;
	}

	/**
	 * The rotation that shows the preview upright on the current display (Surface.ROTATION_* counts quarter turns).
	 */
	private int displayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraID, info);
		int rotation = ((WindowManager) VDARSDKController.getAndroidActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		return (info.orientation - rotation * 90 + 360) % 360;
	}

	public void stopImageStream() {
		if (!streaming) {
			return;
		}
		streaming = false;
		camera.stopPreview();
		camera.setPreviewCallbackWithBuffer(null);
	}

	public void onPreviewFrame(byte[] data, Camera cam) {
		// NV21 is semi-planar 4:2:0 as NV12 is, with V before U
		VDARFrame frame = new VDARFrame(frameWidth, frameHeight, data.length, VDARFrame.VDARFrameFormat.NV12Format, false);
		frame.setStandardBuffer(data);
		if (receiver != null) {
			receiver.processNewImageFrame(frame, System.currentTimeMillis() / 1000.0);
		}
		// The receiver has copied what it keeps: the buffer goes back to the camera
		cam.addCallbackBuffer(data);
	}

	/**
	 * Picks the supported preview frame rate range with the lowest maximum that still reaches the given rate.
	 */
	public void setFrameRate(float rate) {
		Camera.Parameters p = camera.getParameters();
		int target = (int) (rate * 1000);
		int[] best = null;
		for (int[] r : p.getSupportedPreviewFpsRange()) {
			if (r[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] >= target
					&& (best == null || r[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] < best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX])) {
				best = r;
			}
		}
		if (best == null) {
			VDARSDKController.log(Log.WARN, TAG, "No preview frame rate range reaches " + rate + " frames per second");
			return;
		}
		p.setPreviewFpsRange(best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
		camera.setParameters(p);
	}

	/**
	 * Focuses once. The camera focuses only while it previews.
	 */
	public void autofocus() {
		if (!streaming) {
			return;
		}
		camera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				VDARSDKController.log(Log.VERBOSE, TAG, "Autofocus done, success: " + success);
			}
		});
	}

	public void cameraTextureAvailable(SurfaceTexture surfaceTexture) {
		previewTexture = surfaceTexture;
		try {
			camera.setPreviewTexture(surfaceTexture);
		} catch (IOException e) {
			VDARSDKController.log(Log.ERROR, TAG, "Unable to set the camera preview texture: " + Log.getStackTraceString(e));
		}
	}

	public void cameraTextureDestroyed(SurfaceTexture surfaceTexture) {
		if (surfaceTexture != previewTexture) {
			return;
		}
		previewTexture = null;
		try {
			camera.setPreviewTexture(null);
		} catch (IOException e) {
			VDARSDKController.log(Log.ERROR, TAG, "Unable to unset the camera preview texture: " + Log.getStackTraceString(e));
		}
	}

	/**
	 * Sets the largest zoom step whose ratio does not exceed zoomFactor (1 = no zoom).
	 */
	public void setZoomFactor(float zoomFactor) {
		Camera.Parameters p = camera.getParameters();
		if (!p.isZoomSupported()) {
			return;
		}
		List<Integer> ratios = p.getZoomRatios();
		int zoom = 0;
		while (zoom < p.getMaxZoom() && ratios.get(zoom + 1) <= zoomFactor * 100) {
			zoom++;
		}
		p.setZoom(zoom);
		camera.setParameters(p);
	}
}
