package com.ixtanix.android.vdarsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;

import com.ixtanix.android.vdarsdk.jni.EventType;
import com.ixtanix.android.vdarsdk.jni.ImageTexture;
import com.ixtanix.android.vdarsdk.jni.RenderingEngine;
import com.ixtanix.android.vdarsdk.jni.VDARMatrix3x3;
import com.ixtanix.android.vdarsdk.jni.VDARSDKEngine;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The AR view: an OpenGL view that draws the camera image and, through the engine, the annotations
 * over it. While it is resumed it is the SDK's AR view: registered with the VDARSDKController, it
 * receives the rendering image stream and its GL thread is the rendering thread.
 */
public class VDARAnnotationView extends GLSurfaceView implements VDAROpenGLFrameRenderer {
	private static final String TAG = "VDARAnnotationView";

	private static final String CAMERA_VERTEX_SHADER =
			"attribute vec2 position;\n" +
			"uniform mat4 textureMatrix;\n" +
			"varying vec2 texCoord;\n" +
			"void main() {\n" +
			"  texCoord = (textureMatrix * vec4(position * 0.5 + 0.5, 0.0, 1.0)).xy;\n" +
			"  gl_Position = vec4(position, 0.0, 1.0);\n" +
			"}\n";

	private static final String CAMERA_FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"uniform samplerExternalOES cameraTexture;\n" +
			"varying vec2 texCoord;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(cameraTexture, texCoord);\n" +
			"}\n";

	/**
	 * The full-view quad on which the camera image is drawn (triangle strip).
	 */
	private static final FloatBuffer CAMERA_QUAD = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	static {
		CAMERA_QUAD.put(new float[] { -1, -1, 1, -1, -1, 1, 1, 1 }).position(0);
	}

	/**
	 * Whether the view is resumed: runInRenderingThread then queues on its GL thread.
	 */
	private volatile boolean rendering = false;

	/**
	 * In dark screen mode the camera image is not drawn, only the annotations.
	 */
	private volatile boolean darkScreenMode = false;

	/**
	 * Speed at which the rendering time runs (1 = real time).
	 */
	private volatile float animationSpeed = 1;

	/**
	 * The last frame of the rendering stream, kept for the frame grabbers.
	 */
	private final Object frameLock = new Object();
	private byte[] lastFrame = null;
	private int lastFrameWidth = 0;
	private int lastFrameHeight = 0;

	// Used on the GL thread only
	private Thread glThread = null;
	private SurfaceTexture cameraTexture = null;
	private int cameraTextureID = 0;
	private int cameraProgram = 0;
	private final float[] cameraTextureMatrix = new float[16];
	private int streamingTextureID = 0;
	private double renderingTime = 0;
	private long lastDrawTime = 0;

	public VDARAnnotationView(Context context) {
		this(context, null);
	}

	public VDARAnnotationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion(2);
		setRenderer(new AnnotationRenderer());
	}

	/**
	 * Makes this view the SDK's AR view and starts the camera for it. To be called from the activity's onResume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		VDARSDKController controller = VDARSDKController.getInstance();
		controller.setPlayingContent(false);
		controller.registerAnnotationView(this);
		controller.setFrameReceiver(this);
		controller.startCamera(VDARSDKController.ImageStreamType.RENDERING);
		rendering = true;
	}

	/**
	 * Stops the camera for this view and unregisters it. To be called from the activity's onPause.
	 */
	@Override
	public void onPause() {
		rendering = false;
		VDARSDKController controller = VDARSDKController.getInstance();
		controller.stopCamera(VDARSDKController.ImageStreamType.RENDERING);
		controller.unsetFrameReceiver(this);
		controller.unregisterAnnotationView(this);

		// Queued events run before the GL thread pauses, while its context still exists
		queueEvent(new Runnable() {
			public void run() {
				RenderingEngine.getInstance().stopRendering();
				releaseCameraTexture();
			}
		});
		super.onPause();
	}

	boolean isRendering() {
		return rendering;
	}

	public void setDarkScreenMode(boolean darkScreenMode) {
		this.darkScreenMode = darkScreenMode;
	}

	public void setAnimationSpeed(float animationSpeed) {
		this.animationSpeed = animationSpeed;
	}

	/**
	 * Pixels per inch of the display.
	 */
	int getPPI() {
		DisplayMetrics m = getResources().getDisplayMetrics();
		return Math.round((m.xdpi + m.ydpi) / 2);
	}

	/**
	 * Touches go to the engine as events whose parameter is the position in the view: x in the high
	 * 16 bits, y in the low 16 bits.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		EventType type;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				type = EventType.TOUCH_DOWN;
				break;
			case MotionEvent.ACTION_MOVE:
				type = EventType.TOUCH_MOVE;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				type = EventType.TOUCH_UP;
				break;
			default:
				return super.onTouchEvent(event);
		}
		VDARSDKController.getInstance().triggerEvent(type, ((int) event.getX() << 16) | ((int) event.getY() & 0xFFFF));
		return true;
	}

	public void didCaptureAndProcessedFrame(VDARFrame frame, VDARMatrix3x3 homography) {
		byte[] data = frame.getStandardBuffer();
		ByteBuffer buffer = frame.getFrameBuffer();
		synchronized (frameLock) {
			int size = data != null ? data.length : buffer.capacity();
			if (lastFrame == null || lastFrame.length != size) {
				lastFrame = new byte[size];
			}
			if (data != null) {
				System.arraycopy(data, 0, lastFrame, 0, size);
			} else {
				ByteBuffer b = buffer.duplicate();
				b.clear();
				b.get(lastFrame);
			}
			lastFrameWidth = frame.getWidth();
			lastFrameHeight = frame.getHeight();
		}
	}

	/**
	 * Hands the callback a new texture holding the current camera frame, or null if no frame came yet. GL thread only.
	 */
	void grabStillCameraFrame(FrameGrabberCallback callback) {
		callback.frameGrabbed(uploadLastFrame(true));
	}

	/**
	 * Hands the callback the view's streaming texture, refreshed with the current camera frame, or null
	 * if no frame came yet. GL thread only.
	 */
	void grabStreamingCameraFrame(FrameGrabberCallback callback) {
		callback.frameGrabbed(uploadLastFrame(false));
	}

	/**
	 * Renders the camera image and the annotations and writes them to outputFile (JPEG for a .jpg or
	 * .jpeg name, PNG otherwise). Runs on the GL thread; waits for it when called from another thread.
	 */
	boolean renderToImage(final String outputFile) {
		if (Thread.currentThread() == glThread) {
			return writeImage(outputFile);
		}
		final boolean[] result = new boolean[1];
		final CountDownLatch done = new CountDownLatch(1);
		queueEvent(new Runnable() {
			public void run() {
				result[0] = writeImage(outputFile);
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			return false;
		}
		return result[0];
	}

	private boolean writeImage(String outputFile) {
		int width = getWidth();
		int height = getHeight();
		drawFrame();
		ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
		Bitmap read = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		read.copyPixelsFromBuffer(pixels);
		// OpenGL rows go bottom up
		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		Bitmap image = Bitmap.createBitmap(read, 0, 0, width, height, flip, false);
		read.recycle();

		String name = outputFile.toLowerCase(Locale.US);
		Bitmap.CompressFormat format = name.endsWith(".jpg") || name.endsWith(".jpeg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(outputFile);
			return image.compress(format, 90, out);
		} catch (IOException e) {
			VDARSDKController.log(Log.ERROR, TAG, "Unable to write the image " + outputFile + ": " + Log.getStackTraceString(e));
			return false;
		} finally {
			image.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {}
			}
		}
	}

	private static int generateTexture() {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		return textures[0];
	}

	/**
	 * Loads the last frame (NV21), converted to RGBA, into a new texture or into the streaming texture.
	 */
	private ImageTexture uploadLastFrame(boolean newTexture) {
		int width;
		int height;
		byte[] rgba;
		synchronized (frameLock) {
			if (lastFrame == null) {
				return null;
			}
			width = lastFrameWidth;
			height = lastFrameHeight;
			rgba = new byte[width * height * 4];
			for (int j = 0; j < height; j++) {
				int uv = width * height + (j >> 1) * width;
				int u = 0;
				int v = 0;
				for (int i = 0; i < width; i++) {
					int y = Math.max((lastFrame[j * width + i] & 0xff) - 16, 0) * 1192;
					if ((i & 1) == 0) {
						v = (lastFrame[uv++] & 0xff) - 128;
						u = (lastFrame[uv++] & 0xff) - 128;
					}
					int o = (j * width + i) * 4;
					rgba[o] = (byte) Math.min(Math.max((y + 1634 * v) >> 10, 0), 255);
					rgba[o + 1] = (byte) Math.min(Math.max((y - 833 * v - 400 * u) >> 10, 0), 255);
					rgba[o + 2] = (byte) Math.min(Math.max((y + 2066 * u) >> 10, 0), 255);
					rgba[o + 3] = (byte) 255;
				}
			}
		}
		int textureID;
		if (newTexture) {
			textureID = generateTexture();
		} else {
			if (streamingTextureID == 0) {
				streamingTextureID = generateTexture();
			}
			textureID = streamingTextureID;
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(rgba));
		return new ImageTexture(textureID, width, height);
	}

	private void releaseCameraTexture() {
		if (cameraTexture == null) {
			return;
		}
		VDARImageSender sender = VDARSDKController.getInstance().getImageSender();
		if (sender != null) {
			sender.cameraTextureDestroyed(cameraTexture);
		}
		cameraTexture.release();
		cameraTexture = null;
	}

	private void drawFrame() {
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		if (cameraTexture != null) {
			cameraTexture.updateTexImage();
			if (!darkScreenMode) {
				drawCameraImage();
			}
		}
		long now = SystemClock.elapsedRealtime();
		renderingTime += (now - lastDrawTime) / 1000.0 * animationSpeed;
		lastDrawTime = now;
		RenderingEngine.getInstance().render(renderingTime);
	}

	private void drawCameraImage() {
		cameraTexture.getTransformMatrix(cameraTextureMatrix);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glUseProgram(cameraProgram);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureID);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(cameraProgram, "cameraTexture"), 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(cameraProgram, "textureMatrix"), 1, false, cameraTextureMatrix, 0);
		int position = GLES20.glGetAttribLocation(cameraProgram, "position");
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, CAMERA_QUAD);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(position);
		GLES20.glUseProgram(0);
	}

	private static int compileShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			VDARSDKController.log(Log.ERROR, TAG, "Unable to compile the camera shader: " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}

	private class AnnotationRenderer implements GLSurfaceView.Renderer {
		/**
		 * A new GL context: the camera gets a new texture to draw its preview in, and the engine renders from this thread.
		 */
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			glThread = Thread.currentThread();
			VDARSDKEngine.setRenderingThread();

			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			cameraTextureID = textures[0];
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureID);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			releaseCameraTexture();
			cameraTexture = new SurfaceTexture(cameraTextureID);
			VDARImageSender sender = VDARSDKController.getInstance().getImageSender();
			if (sender != null) {
				sender.cameraTextureAvailable(cameraTexture);
			}

			cameraProgram = GLES20.glCreateProgram();
			GLES20.glAttachShader(cameraProgram, compileShader(GLES20.GL_VERTEX_SHADER, CAMERA_VERTEX_SHADER));
			GLES20.glAttachShader(cameraProgram, compileShader(GLES20.GL_FRAGMENT_SHADER, CAMERA_FRAGMENT_SHADER));
			GLES20.glLinkProgram(cameraProgram);

			// Textures of a former context are gone
			streamingTextureID = 0;
			renderingTime = System.currentTimeMillis() / 1000.0;
			lastDrawTime = SystemClock.elapsedRealtime();
			RenderingEngine.getInstance().startRendering();
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
		}

		public void onDrawFrame(GL10 gl) {
			drawFrame();
		}
	}
}
