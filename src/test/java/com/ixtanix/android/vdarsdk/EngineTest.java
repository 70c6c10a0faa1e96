/*
 * Drives the SDK controller under Robolectric and checks what reaches the engine: start-up on an
 * activity or the application, CPU support, lifecycle-driven saving and the rendering loop,
 * foreground state, contexts and previews, code recognition and settings. Each test starts the SDK
 * through TestSdk. It then reads results from the controller, from the counters and stored values
 * VDARSDKEngineJNI exposes, or from what a Receiver recorded. Work on other threads is awaited
 * with TestSdk.waitFor polling a condition. Timed work on the rendering thread is moved on with
 * Robolectric's fake clock, so assertions run only once the awaited state is reached.
 */
package com.ixtanix.android.vdarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixtanix.android.vdarsdk.jni.ContextController;
import com.ixtanix.android.vdarsdk.jni.RenderingEngine;
import com.ixtanix.android.vdarsdk.jni.SDKController;
import com.ixtanix.android.vdarsdk.jni.VDARDeviceOrientation;
import com.ixtanix.android.vdarsdk.jni.VDARMatrix3x3;
import com.ixtanix.android.vdarsdk.jni.VDARPoseFilter;
import com.ixtanix.android.vdarsdk.jni.VDARSDKEngineJNI;
import com.ixtanix.android.vdarsdk.jni.VisionSensorController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	/** Records what the SDK tells its event receivers. */
	static class Receiver implements VDARSDKControllerEventReceiver {
		/**
		 * Callbacks may arrive on SDK threads while the test thread polls, so both lists are
		 * copy-on-write. The events list keeps arrival order, which the context test compares in
		 * full.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();
		final List<VDARCode> codes = new CopyOnWriteArrayList<VDARCode>();
		/**
		 * Only recognized codes are kept as objects. Every other callback becomes a short tag,
		 * with the context's remote ID for enter and exit, so a whole sequence compares as
		 * strings.
		 */
		public void onCodesRecognized(ArrayList<VDARCode> c) { codes.addAll(c); }
		public void onFatalError(String e) { events.add("fatal:" + e); }
		public void onPresentAnnotations() { events.add("present"); }
		public void onAnnotationsHidden() { events.add("hidden"); }
		public void onTrackingStarted(int w, int h) { events.add("tracking"); }
		public void onEnterContext(VDARContext c) { events.add("enter:" + c.getRemoteID()); }
		public void onExitContext(VDARContext c) { events.add("exit:" + c.getRemoteID()); }
		public void onRequireSynchronization(ArrayList<VDARPrior> p) { events.add("sync"); }
	}

	/**
	 * setup() takes the activity through create, start and resume, so the SDK starts on a visible
	 * activity.
	 */
	private static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Read from the controller singleton that the lifecycle calls update.
	 */
	private static SDKController.ApplicationState state() {
		return SDKController.getInstance().getCurrentApplicationState();
	}

	/** A camera frame (NV21: the Y plane, then chroma) showing a QR code of the text. */
	private static VDARFrame qrFrame(String text) throws Exception {
		// Trace: w = h = 240 gives 57600 luma bytes and 86400 in all. An index i below 57600 is
		// pixel (i % 240, i / 240), so i = 241 is (1, 1); a dark module becomes 0 and a light one
		// 255. Every byte from 57600 on is chroma set to the neutral 128, so the picture is grey
		// and the order of the chroma samples makes no difference.
		int w = 240, h = 240;
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
		VDARFrame f = new VDARFrame(w, h, w * h * 3 / 2, VDARFrame.VDARFrameFormat.NV12Format, true);
		ByteBuffer b = f.getFrameBuffer();
		for (int i = 0; i < w * h * 3 / 2; i++) {
			b.put(i, i >= w * h ? (byte) 128 : m.get(i % w, i / w) ? 0 : (byte) 255);
		}
		return f;
	}

	/** Frames the recognition thread has finished with. */
	private static long framesDone(VDARSDKController c) {
		// Reads the controller's private recognition executor by reflection. Its completed-task
		// count lets a test wait for a frame that yields no code, and so no callback. The count
		// grows with each finished frame, hence waits for 1, then 2.
		try {
			Field f = VDARSDKController.class.getDeclaredField("recognitionTask");
			f.setAccessible(true);
			return ((ThreadPoolExecutor) f.get(c)).getCompletedTaskCount();
		} catch (ReflectiveOperationException e) {
			// A missing field fails the test outright instead of yielding a count.
			throw new AssertionError(e);
		}
	}

	/**
	 * Both contexts are written before the SDK starts, so the model count of 2 comes from what
	 * loading finds on disk.
	 */
	@Test
	public void startsOnAnActivityOrTheApplicationAndLoadsTheEngine() {
		Activity a = activity();
		TestSdk.addContext(a, "ctx1", "One", "T1", "M1");
		TestSdk.addContext(a, "ctx2", "Two", "T2", "M2");
		TestSdk.reset();
		VDARSDKController c = VDARSDKController.startSDK(a, TestSdk.root(a).getAbsolutePath(), "key");
		boolean[] ran = { false };
		// The flag is set only after loading, so waiting on it puts every assertion below after
		// the engine has loaded.
		c.addNewAfterLoadingTask(() -> ran[0] = true);
		TestSdk.waitFor(() -> ran[0]);
		assertTrue(c.isLoaded());
		assertEquals(new File(TestSdk.root(a), "contexts").getPath(), ContextController.getInstance().getContextRootPath());
		assertEquals(VDARDeviceOrientation.VDAR_DEVICE_ORIENTATION_PORTRAIT, VDARSDKEngineJNI.deviceOrientation());
		assertEquals(SDKController.ApplicationState.ACTIVE_IN_BACKGROUND, state());
		assertEquals(SDKController.getSDK_VERSION(), VDARSDKController.getSDKVersion());
		assertEquals(2, c.getNbModelsInDB());
		assertTrue(VDARSDKController.isDeviceSupported());

		// Starting again with the application context instead of an activity still works, and the
		// controller hands that context back as its Android activity.
		Context app = RuntimeEnvironment.getApplication();
		c = TestSdk.start(app);
		assertSame(app, VDARSDKController.getAndroidActivity());
		assertEquals(2, c.getNbModelsInDB());
	}

	/**
	 * os.arch is a global property, so it is restored in finally. The last assertion checks that
	 * the host itself counts as supported once the property is back.
	 */
	@Test
	public void deviceSupportFollowsTheCpuFamily() {
		String arch = System.getProperty("os.arch");
		try {
			System.setProperty("os.arch", "mips");
			assertFalse(VDARSDKController.isDeviceSupported());
			// 32-bit ARM needs the ARMv7 and NEON bits, which neither an x86 nor an Arm64 host lists
			System.setProperty("os.arch", "arm");
			assertFalse(VDARSDKController.isDeviceSupported());
		} finally {
			System.setProperty("os.arch", arch);
		}
		assertTrue(VDARSDKController.isDeviceSupported());
	}

	/**
	 * Each pause must save and switch to the background state; each resume must restart the
	 * rendering loop in the foreground state.
	 */
	@Test
	public void activityLifecycleDrivesTheEngine() {
		ActivityController<Activity> ac = Robolectric.buildActivity(Activity.class).setup();
		TestSdk.start(ac.get());
		int saves = VDARSDKEngineJNI.saves();
		ac.pause();
		assertEquals(SDKController.ApplicationState.ACTIVE_IN_BACKGROUND, state());
		assertTrue(VDARSDKEngineJNI.saves() > saves); // earlier tests' periodic savers may save too
		ac.resume();
		assertEquals(SDKController.ApplicationState.ACTIVE_IN_FOREGROUND_AR_VIEW_HIDDEN, state());
		// Each poll advances the fake clock 100 ms until the loop has called runFor at least three
		// more times since the resume.
		int runs = VDARSDKEngineJNI.runForCalls();
		// the fake rendering thread's delayed messages go by the fake clock
		TestSdk.waitFor(() -> {
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			return VDARSDKEngineJNI.runForCalls() >= runs + 3;
		});

		// Paused, the loop runs out (earlier tests' loops too); resumed twice, it runs once a period
		ac.pause();
		tick(120000);
		ac.resume().pause().resume();
		tick(1000);
		int before = VDARSDKEngineJNI.runForCalls();
		for (int i = 0; i < 5; i++) {
			tick(100);
		}
		// Five ticks of 100 ms must give exactly five runFor calls. Had the resume-pause-resume
		// left two loops running, the difference would be 10.
		assertEquals(5, VDARSDKEngineJNI.runForCalls() - before);
	}

	/** Moves the fake clock on, then waits until the fake rendering thread has run what is due. */
	private static void tick(long ms) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		// Syncing after the advance lets the rendering thread handle messages that just fell due
		// before the caller counts calls.
		TestSdk.syncRenderingThread();
	}

	/**
	 * With no annotation view, work sent to the rendering thread runs on the fake rendering
	 * thread. Once a view is resumed and becomes current, the same call runs on another thread and
	 * the state reports the AR view shown.
	 */
	@Test
	public void foregroundSaveReleaseAndRenderingThread() {
		Activity a = activity();
		VDARSDKController c = TestSdk.start(a);
		c.setAppForeground(true);
		assertEquals(SDKController.ApplicationState.ACTIVE_IN_FOREGROUND_AR_VIEW_HIDDEN, state());
		c.setAppForeground(false);
		assertEquals(SDKController.ApplicationState.ACTIVE_IN_BACKGROUND, state());
		int saves = VDARSDKEngineJNI.saves(), releases = VDARSDKEngineJNI.memoryReleases();
		// Counters are compared with > rather than by exact amount, since other tests' threads may
		// bump them too.
		assertTrue(c.save());
		c.releaseMemory();
		assertTrue(VDARSDKEngineJNI.saves() > saves);
		assertTrue(VDARSDKEngineJNI.memoryReleases() > releases);

		List<Thread> ran = new CopyOnWriteArrayList<Thread>();
		c.runInRenderingThread(() -> ran.add(Thread.currentThread()));
		TestSdk.waitFor(() -> ran.size() == 1);
		assertEquals("Fake Rendering Thread", ran.get(0).getName());

		VDARAnnotationView view = new VDARAnnotationView(a);
		view.onResume();
		assertSame(view, c.getCurrentAnnotationView());
		assertEquals(SDKController.ApplicationState.ACTIVE_IN_FOREGROUND_AR_VIEW_SHOWN, state());
		c.runInRenderingThread(() -> ran.add(Thread.currentThread()));
		TestSdk.waitFor(() -> ran.size() == 2);
		assertFalse("Fake Rendering Thread".equals(ran.get(1).getName()));
	}

	/**
	 * Context fields come back from the fixture TestSdk.addContext writes, including the two files
	 * given for ctx1. An unknown ID yields null.
	 */
	@Test
	public void contextsAreListedReadEnteredAndLeft() {
		Activity a = activity();
		TestSdk.addContext(a, "ctx1", "One", "Title one", "Message one", "a.png", "b.mp4");
		TestSdk.addContext(a, "ctx2", "Two", "Title two", "Message two");
		VDARSDKController c = TestSdk.start(a);
		assertEquals(Arrays.asList("ctx1", "ctx2"), c.getAllContextIDs());
		VDARContext one = c.getContext("ctx1");
		assertEquals("One", one.getName());
		assertEquals("One description", one.getDescription());
		assertEquals(1500000L, one.getLastModifiedDate().getTime());
		assertEquals("Title one", one.getNotificationTitle());
		assertEquals("Message one", one.getNotificationMessage());
		assertEquals(Arrays.asList("a.png", "b.mp4"), one.getContextFiles());
		assertNull(c.getContext("unknown"));

		Receiver r = new Receiver();
		// Activating ctx1 gives 2 events (enter, present). Activating ctx2 while ctx1 is active
		// adds 4 (exit and hidden for ctx1, enter and present for ctx2), making 6. Ignoring ctx2
		// adds exit and hidden, making 8. Each wait reaches its total before the next step starts.
		c.registerEventReceiver(r);
		one.activate();
		TestSdk.waitFor(() -> r.events.size() == 2);
		c.getContext("ctx2").activate();
		TestSdk.waitFor(() -> r.events.size() == 6);
		c.getContext("ctx2").ignore();
		TestSdk.waitFor(() -> r.events.size() == 8);
		assertEquals(Arrays.asList("enter:ctx1", "present", "exit:ctx1", "hidden", "enter:ctx2", "present", "exit:ctx2", "hidden"), r.events);
	}

	/**
	 * Failures and cancels are reported through the Observer. An unknown ID sends the failure
	 * text. A null ID leaves the previewed context and sends a null argument, which String.valueOf
	 * turns into "null".
	 */
	@Test
	public void previewContextPreviewsFailsOrCancels() {
		Activity a = activity();
		TestSdk.addContext(a, "ctx1", "One", "T", "M");
		VDARSDKController c = TestSdk.start(a);
		Receiver r = new Receiver();
		c.registerEventReceiver(r);
		List<Object> told = new CopyOnWriteArrayList<Object>();
		Observer callback = (o, arg) -> told.add(String.valueOf(arg));
		c.previewContext("ctx1", callback);
		TestSdk.waitFor(() -> r.events.contains("enter:ctx1"));
		c.previewContext("unknown", callback);
		// Waiting for the failure report before the null call fixes the order of the two callback
		// entries.
		TestSdk.waitFor(() -> told.size() == 1);
		c.previewContext(null, callback);
		TestSdk.waitFor(() -> r.events.contains("exit:ctx1"));
		assertEquals(Arrays.asList("Unable to load context", "null"), told);
	}

	/**
	 * Recognition starts off, so the first frame is processed with no code reported. With only
	 * EAN-13 allowed, the QR frame is still not reported. Only once QR codes are allowed is the
	 * text reported, typed as a QR code that is not special.
	 */
	@Test
	public void codesNeedRecognitionOnAndARecognizableType() throws Exception {
		VDARSDKController c = TestSdk.start(activity());
		Receiver r = new Receiver();
		c.registerEventReceiver(r);
		PlatformHelper.startCamera(false);
		c.processNewImageFrame(qrFrame("off"), 0);
		// No code means no callback, so the wait is on the executor having finished the frame.
		TestSdk.waitFor(() -> framesDone(c) == 1);
		c.setEnableCodesRecognition(true);
		c.setRecognizableCode(EnumSet.of(VDARCodeType.VDAR_CODE_TYPE_EAN13));
		c.processNewImageFrame(qrFrame("not recognizable"), 0);
		TestSdk.waitFor(() -> framesDone(c) == 2);
		assertTrue(r.codes.isEmpty());
		c.setRecognizableCode(EnumSet.of(VDARCodeType.VDAR_CODE_TYPE_QRCODE));
		c.processNewImageFrame(qrFrame("on"), 0);
		TestSdk.waitFor(() -> r.codes.size() == 1);
		assertEquals("on", r.codes.get(0).getCodeData());
		assertEquals(VDARCodeType.VDAR_CODE_TYPE_QRCODE, r.codes.get(0).getCodeType());
		assertFalse(r.codes.get(0).isSpecialCode());
	}

	/**
	 * Each setter is read back where it lands: the engine for orientation and pose filter, the
	 * rendering engine for the debug overlay.
	 */
	@Test
	public void settingsReachTheLoadedEngine() {
		VDARSDKController c = TestSdk.start(activity());
		c.setDeviceOrientation(VDARDeviceOrientation.VDAR_DEVICE_ORIENTATION_LANDSCAPE_LEFT);
		assertEquals(VDARDeviceOrientation.VDAR_DEVICE_ORIENTATION_LANDSCAPE_LEFT, VDARSDKEngineJNI.deviceOrientation());
		VDARPoseFilter filter = new VDARPoseFilter();
		c.setPoseFilter(filter);
		assertSame(filter, VDARSDKEngineJNI.poseFilter());
		c.setDisplayModelDebugOverlay(true);
		assertTrue(RenderingEngine.getInstance().getDisplayDebugMode());

		List<VDARMatrix3x3> got = new ArrayList<VDARMatrix3x3>();
		// The receiver gets each frame with a homography. got is read with no wait, so the
		// callback has already run when processNewImageFrame returns.
		c.setFrameReceiver((frame, homography) -> got.add(homography));
		PlatformHelper.startCamera(true);
		// A 4 x 4 NV12 frame takes 4 * 4 * 3 / 2 = 24 bytes.
		c.processNewImageFrame(new VDARFrame(4, 4, 24, VDARFrame.VDARFrameFormat.NV12Format, true), 0);
		VDARMatrix3x3 current = VisionSensorController.getInstance().getPoseAggregator().getCurrentHomography();
		// The nine entries are compared in row-major order with zero tolerance; i = 5 is row 1,
		// column 2.
		for (int i = 0; i < 9; i++) {
			assertEquals(current.get(i / 3, i % 3), got.get(0).get(i / 3, i % 3), 0f);
		}
	}
}
