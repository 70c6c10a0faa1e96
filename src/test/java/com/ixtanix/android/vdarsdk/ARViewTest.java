/*
 * Runs under Robolectric with one back-facing camera registered and the SDK started on a plain
 * activity before each test, then drives PlatformHelper and VDARDefaultARActivity as the engine
 * and the system would. Engine callbacks are lambdas registered with VDARSDKEngineJNI whose
 * argument arrays are collected in thread-safe lists, and TestSdk.waitFor waits for conditions
 * because callbacks may arrive on other threads. Tests cover opening the AR view, the activity's
 * lifecycle and memory release, camera frames and settings, frame grabs and display metrics, and
 * loading images into GL textures from files, a ContentServer and a one-off socket server.
 */
package com.ixtanix.android.vdarsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.MotionEvent;

import com.ixtanix.android.vdarsdk.jni.ImageTexture;
import com.ixtanix.android.vdarsdk.jni.SDKController;
import com.ixtanix.android.vdarsdk.jni.VDARMatrix3x3;
import com.ixtanix.android.vdarsdk.jni.VDARSDKEngineJNI;
import com.ixtanix.android.vdarsdk.server.ContentServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/** The AR view: opening it, the AR activity's lifecycle, the camera, frame grabs and textures. */
@RunWith(RobolectricTestRunner.class)
public class ARViewTest {
	/**
	 * Per-test folder for the rendered view.png and the model and content image folders.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controller returned by TestSdk.start; tests read the current view and image sender from it.
	 */
	private VDARSDKController sdk;

	@Before
	public void setUp() {
		// One back-facing camera at index 0, so the AR activity finds a camera to preview; the
		// no-camera test clears it.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		sdk = TestSdk.start(Robolectric.buildActivity(Activity.class).setup().get());
	}

	/**
	 * Registers a lambda that appends each call's argument array to calls and returns its handle
	 * for PlatformHelper.
	 */
	private static long lambda(List<Object[]> calls) {
		return VDARSDKEngineJNI.registerLambda(args -> calls.add(args));
	}

	/**
	 * The cast fails if the sender is not a DeviceCameraImageSender, which happens only when no
	 * camera exists.
	 */
	private Camera camera() {
		return ((DeviceCameraImageSender) sdk.getImageSender()).getAndroidCamera();
	}

	@Test
	public void openARViewStartsTheARActivityAndRunsTheLambdaOnceItResumed() {
		List<String> threads = new CopyOnWriteArrayList<>();
		// Records the name of the thread the lambda runs on.
		PlatformHelper.openARView(VDARSDKEngineJNI.registerLambda(args -> threads.add(Thread.currentThread().getName())));
		TestSdk.waitFor(() -> true);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(VDARDefaultARActivity.class.getName(), started.getComponent().getClassName());
		// Nothing has run yet, because the started activity does not exist until it is built
		// below.
		assertTrue(threads.isEmpty());

		// Builds the activity from the very intent that was started, through create, start and
		// resume.
		Robolectric.buildActivity(VDARDefaultARActivity.class, started).setup();
		// Advances the main looper by half a second so delayed main-thread work runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		TestSdk.waitFor(() -> threads.size() == 1);
		// the AR view is shown: its GL thread is the rendering thread
		assertTrue(threads.get(0), threads.get(0).startsWith("GLThread"));
	}

	@Test
	public void openARViewRunsTheLambdaAtOnceWhenShownOrOpenedByTheListener() {
		List<Object[]> runs = new CopyOnWriteArrayList<>();
		boolean[] told = new boolean[1];
		// With a listener set, opening the view is left to it and the lambda runs at once.
		sdk.setARViewOpenEventListener(() -> told[0] = true);
		PlatformHelper.openARView(lambda(runs));
		TestSdk.waitFor(() -> runs.size() == 1);
		assertTrue(told[0]);

		// Without a listener, an AR activity already shown makes openARView run the lambda
		// directly and start nothing.
		sdk.setARViewOpenEventListener(null);
		Robolectric.buildActivity(VDARDefaultARActivity.class).setup();
		PlatformHelper.openARView(lambda(runs));
		TestSdk.waitFor(() -> runs.size() == 2);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void openARViewAlertsWhenTheActivityCannotStartAndStillRunsTheLambda() {
		// Robolectric now checks started activities against the package manager, so removing the
		// AR activity makes its start fail.
		shadowOf(app).checkActivities(true);
		shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, VDARDefaultARActivity.class));
		List<Object[]> runs = new CopyOnWriteArrayList<>();
		PlatformHelper.openARView(lambda(runs));
		TestSdk.waitFor(() -> runs.size() == 1);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unable to load the AR activity", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void arActivityShowsTheViewWithTheCameraAndReleasesThemOnPause() {
		// setup runs create, start, resume and makes the activity visible.
		ActivityController<VDARDefaultARActivity> ar = Robolectric.buildActivity(VDARDefaultARActivity.class).setup();
		assertEquals("Content", ar.get().getTitle().toString());
		VDARAnnotationView view = sdk.getCurrentAnnotationView();
		assertSame(view, shadowOf(ar.get()).getContentView());
		assertEquals(SDKController.ApplicationState.ACTIVE_IN_FOREGROUND_AR_VIEW_SHOWN, SDKController.getInstance().getCurrentApplicationState());
		assertTrue(shadowOf(camera()).isPreviewing());

		// memoryReleases is a running count; only its growth across pause and onLowMemory is
		// checked.
		int released = VDARSDKEngineJNI.memoryReleases();
		ar.pause();
		assertNull(sdk.getCurrentAnnotationView());
		assertEquals(SDKController.ApplicationState.ACTIVE_IN_FOREGROUND_AR_VIEW_HIDDEN, SDKController.getInstance().getCurrentApplicationState());
		assertFalse(shadowOf(camera()).isPreviewing());
		assertTrue(VDARSDKEngineJNI.memoryReleases() > released);

		released = VDARSDKEngineJNI.memoryReleases();
		ar.get().onLowMemory();
		assertTrue(VDARSDKEngineJNI.memoryReleases() > released);
	}

	@Test
	public void arActivityWithoutCameraShowsTheViewAndWithoutSdkFinishes() throws Exception {
		// With no camera at all the view still opens, but no image sender exists.
		ShadowCamera.clearCameraInfo();
		Robolectric.buildActivity(VDARDefaultARActivity.class).setup();
		assertNotNull(sdk.getCurrentAnnotationView());
		assertNull(sdk.getImageSender());

		// Clears the private static singleton through reflection, so an AR activity created
		// afterwards finds no SDK and finishes at once.
		Field f = VDARSDKController.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		assertTrue(Robolectric.buildActivity(VDARDefaultARActivity.class).create().get().isFinishing());
	}

	@Test
	public void cameraFramesReachTheFrameReceiverAndSettingsReachTheCamera() {
		Robolectric.buildActivity(VDARDefaultARActivity.class).setup();
		List<VDARFrame> frames = new CopyOnWriteArrayList<>();
		List<VDARMatrix3x3> homographies = new CopyOnWriteArrayList<>();
		sdk.setFrameReceiver((frame, h) -> {
			frames.add(frame);
			homographies.add(h);
		});
		// NV21 at 640x480 takes 460800 bytes: 307200 for luma plus 153600 for interleaved chroma.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		// Marker byte, checked at the same index in the delivered frame buffer.
		nv21[5] = 42;
		shadowOf(camera()).invokePreviewCallback(nv21);
		shadowOf(camera()).invokePreviewCallback(nv21);
		assertEquals(2, frames.size());
		assertEquals(640, frames.get(0).getWidth());
		assertEquals(480, frames.get(0).getHeight());
		assertEquals(42, frames.get(0).getStandardBuffer()[5]);
		// Entry (0,0) of the homography handed with each frame is 1.
		assertEquals(1f, homographies.get(0).get(0, 0), 0f);

		DeviceCameraImageSender sender = (DeviceCameraImageSender) sdk.getImageSender();
		sdk.autofocus();
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
		sender.setFrameRate(15);
		int[] range = new int[2];
		camera().getParameters().getPreviewFpsRange(range);
		// Preview fps ranges are in thousandths, so 15 frames per second reads as 15000 to 15000.
		assertArrayEquals(new int[] {15000, 15000}, range);
		Camera.Parameters p = camera().getParameters();
		// Makes the camera report zoom with ratios 1.0, 1.5 and 2.0, given in hundredths, at
		// indexes 0 to 2.
		p.set("zoom-supported", "true");
		p.set("max-zoom", "2");
		p.set("zoom-ratios", "100,150,200");
		camera().setParameters(p);
		sender.setZoomFactor(1.7f);
		// 1.7 gives index 1, ratio 150, which is both the nearest ratio to 170 and the largest not
		// above it.
		assertEquals(1, camera().getParameters().getZoom());
		String report = sdk.generateDeviceReport(null, null);
		assertTrue(report, report.contains(sender.generateCameraReport()));
		assertTrue(report, report.contains("Preview size: 640x480"));
	}

	@Test
	public void framesImagesDisplayAndTouchComeFromTheARView() throws Exception {
		List<Object[]> grabs = new CopyOnWriteArrayList<>();
		// Before any AR view, both grabs call back at once with null.
		PlatformHelper.grabStillCameraFrame(lambda(grabs));
		PlatformHelper.grabStreamingCameraFrame(lambda(grabs));
		assertEquals(2, grabs.size());
		assertNull(grabs.get(0)[0]);
		assertNull(grabs.get(1)[0]);
		// Without a view, width and height read -1 and the PPI 163; once the view is shown they
		// follow the view and the PPI reads 160.
		assertEquals(-1, PlatformHelper.getDisplayWidth());
		assertEquals(-1, PlatformHelper.getDisplayHeight());
		assertEquals(163, PlatformHelper.getDisplayPPI());

		Robolectric.buildActivity(VDARDefaultARActivity.class).setup();
		VDARAnnotationView view = sdk.getCurrentAnnotationView();
		// One preview frame, so the grabs have a frame to return.
		shadowOf(camera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		grabs.clear();
		PlatformHelper.grabStillCameraFrame(lambda(grabs));
		PlatformHelper.grabStreamingCameraFrame(lambda(grabs));
		// With the view, grabs call back later, each with an ImageTexture.
		TestSdk.waitFor(() -> grabs.size() == 2);
		assertTrue(grabs.get(0)[0] instanceof ImageTexture);
		assertTrue(grabs.get(1)[0] instanceof ImageTexture);

		assertTrue(view.getWidth() > 0);
		assertEquals(view.getWidth(), PlatformHelper.getDisplayWidth());
		assertEquals(view.getHeight(), PlatformHelper.getDisplayHeight());
		assertEquals(160, PlatformHelper.getDisplayPPI());
		File image = new File(tmp.getRoot(), "view.png");
		assertTrue(PlatformHelper.renderToImage(image.getPath()));
		assertEquals(view.getWidth(), BitmapFactory.decodeFile(image.getPath()).getWidth());

		// obtain(downTime, eventTime, action, x, y, metaState): a touch down at (10, 20).
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		// The posted event packs x into the high 16 bits and y into the low ones: 10 << 16 | 20 =
		// 655380.
		assertTrue(VDARSDKEngineJNI.postedEvents().contains("TOUCH_DOWN:" + (10 << 16 | 20)));
	}

	@Test
	public void imagesLoadIntoTexturesOnlyWithAnARView() throws Exception {
		File dir = tmp.newFolder("model");
		// The same 100x60 image sits in the model folder and under content/www, which the server
		// on port 8651 serves at /pic.png.
		ImageIO.write(new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "pic.png"));
		ImageIO.write(new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB), "png", new File(tmp.newFolder("content", "www"), "pic.png"));
		ContentServer server = new ContentServer(8651, new File(tmp.getRoot(), "content"));
		server.start();
		// Undecodable data now makes BitmapFactory return null instead of a fake bitmap, so a
		// missing or broken image becomes an error.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		try {
			// Index 4 of the callback arguments is the error text; without an AR view it says so.
			assertTrue(load("pic.png", dir, false)[4].toString().contains("No AR view loaded"));

			Robolectric.buildActivity(VDARDefaultARActivity.class).setup();
			// Texture coordinates as four (s, t) corner pairs covering the whole texture.
			float[] plain = {0, 1, 0, 0, 1, 1, 1, 0};
			// With mipmaps the 100x60 image sits in a 128x128 power-of-two texture, so its corners
			// end at 100/128 = 0.78125 and 60/128 = 0.46875.
			float[] pot = {0, 60 / 128f, 0, 0, 100 / 128f, 60 / 128f, 100 / 128f, 0};
			for (String url : new String[] {"pic.png", "http://127.0.0.1:8651/pic.png"}) {
				for (boolean mipmap : new boolean[] {false, true}) {
					// Local names resolve against the model folder; the HTTP URL is given no model
					// path.
					Object[] cb = load(url, url.startsWith("http") ? null : dir, mipmap);
					// Success means an empty error, a 2D texture target, a positive texture id and
					// the expected coordinates.
					assertEquals(url, "", cb[4]);
					assertEquals(GLES20.GL_TEXTURE_2D, cb[0]);
					assertTrue((Integer) cb[1] > 0);
					assertArrayEquals(url, mipmap ? pot : plain, (float[]) cb[2], 1e-6f);
				}
			}
			assertTrue(load("missing.png", dir, false)[4].toString().startsWith("Invalid image"));

			// A download that breaks off leaves no cached image behind: the next load fetches it again
			try (ServerSocket brokenOnce = serveBrokenOnce(Files.readAllBytes(new File(dir, "pic.png").toPath()))) {
				String url = "http://127.0.0.1:" + brokenOnce.getLocalPort() + "/pic.png";
				assertEquals("", load(url, dir, false)[4]);
				assertEquals("", load(url, dir, false)[4]);
			}
		} finally {
			// Stopped even when an assertion fails, so port 8651 is freed.
			server.stop();
		}
	}

	/** Serves the image, except that the first answer breaks off after a few bytes, as a dropped connection does. */
	private static ServerSocket serveBrokenOnce(byte[] image) throws IOException {
		// Port 0 picks a free port; the backlog is 5 and only loopback connections are accepted.
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// i counts accepted connections; only the first answer is cut short.
			for (int i = 0; ; i++) {
				try (Socket s = server.accept()) {
					// One read takes in the request; its content is not checked.
					s.getInputStream().read(new byte[4096]);
					boolean broken = i == 0;
					// The broken answer announces chunked encoding and a 5-byte chunk, sends those
					// 5 bytes and closes without the final zero-length chunk, so the body never
					// completes.
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n" + (broken ? "Transfer-Encoding: chunked\r\n\r\n5\r\n"
							: "Content-Length: " + image.length + "\r\n\r\n")).getBytes(StandardCharsets.US_ASCII));
					s.getOutputStream().write(image, 0, broken ? 5 : image.length);
				} catch (IOException e) {
					// accept fails once the caller's try-with-resources closes the socket, which
					// ends the thread.
					return;
				}
			}
		}).start();
		return server;
	}

	/** PlatformHelper.loadImageDataIntoOpenGLTexture, as the engine calls it: its one callback's arguments. */
	private static Object[] load(String url, File modelPath, boolean mipmap) {
		List<Object[]> calls = new CopyOnWriteArrayList<>();
		// Passes 9 as the user info and null as the fourth argument; index 3 of the callback must
		// echo 9 as a long.
		PlatformHelper.loadImageDataIntoOpenGLTexture(url, modelPath == null ? null : modelPath.getPath(), mipmap, null, lambda(calls), 9);
		TestSdk.waitFor(() -> calls.size() > 0);
		// Lets rendering-thread work finish before the callbacks are counted.
		TestSdk.syncRenderingThread();
		assertEquals(1, calls.size());
		assertEquals(9L, calls.get(0)[3]);
		return calls.get(0);
	}
}
