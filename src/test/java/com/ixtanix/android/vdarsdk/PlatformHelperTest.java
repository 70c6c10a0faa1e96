/*
 * Tests the static PlatformHelper methods the engine calls, each against Robolectric's device
 * model. They cover the device report and device facts, last known location, the device UUID,
 * timers run on the rendering thread, certificate signatures and the stored signature, cache
 * folders, URL resolution, translations, alerts and vibration. setUp starts the SDK on a fresh
 * activity before each test, and tearDown restores the default locale that several tests change.
 * Some tests reach private state by reflection: clearing the cached UUID factory mimics a new
 * process, and bumping the package's version code mimics another app version.
 */
package com.ixtanix.android.vdarsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.RecognitionService;

import com.ixtanix.android.vdarsdk.jni.VDARSDKEngineJNI;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowBuild;

/** Platform helpers the engine calls: device facts and report, timers, licence signature, files and URLs, translations. */
@RunWith(RobolectricTestRunner.class)
public class PlatformHelperTest {
	/**
	 * Captured when the test instance is built, before any test changes the default locale.
	 */
	private final Locale savedLocale = Locale.getDefault();
	private Activity activity;
	private VDARSDKController sdk;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		sdk = TestSdk.start(activity);
	}

	@After
	public void tearDown() {
		Locale.setDefault(savedLocale);
	}

	/** A camera (image sender) whose report is the given text; it ignores every other call. */
	private static VDARImageSender camera(String report) {
		// A dynamic proxy implements the interface. generateCameraReport returns the given text,
		// which may be null.
		return (VDARImageSender)Proxy.newProxyInstance(VDARImageSender.class.getClassLoader(), new Class<?>[]{VDARImageSender.class},
				(p, m, a) -> m.getName().equals("generateCameraReport") ? report : null);
	}

	/** Forgets the device UUID factory the helper keeps, as a new process would. */
	private static void restartProcess() throws Exception {
		// Clearing the static field makes the next getDeviceUUID build a new DeviceUUIDFactory.
		Field f = PlatformHelper.class.getDeclaredField("uuidFactory");
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * The report is a fixed run of newline-ended lines: error detail, screen size, the camera
	 * report, then app, UUID, SDK and OS lines, and device name last. With no error detail it
	 * starts at the screen line, and a null camera report becomes <N/A>.
	 */
	@Test
	public void deviceReportListsErrorScreenCameraAppDeviceAndVersions() throws Exception {
		restartProcess();
		sdk.setImageSender(camera("Camera: back 640x480"));
		// A null sender argument uses the camera set on the controller just above.
		String r = sdk.generateDeviceReport(null, "detail");
		android.view.Display d = activity.getWindowManager().getDefaultDisplay();
		assertTrue(r, r.startsWith("Error detail: detail\nScreen size: " + d.getWidth() + "x" + d.getHeight() + "\nCamera: back 640x480\n"));
		assertTrue(r, r.contains("Application ID: com.tallelia.automotoreader\nApplication version: " + PlatformHelper.getAppVersion() + "\n"));
		assertTrue(r, r.contains("Device UDID: " + PlatformHelper.getDeviceUUID() + "\n"));
		assertTrue(r, r.contains("SDK Version: " + VDARSDKController.getSDKVersion() + "\n"));
		assertTrue(r, r.contains("OS Version: android/" + Build.VERSION.CODENAME + "/" + Build.VERSION.RELEASE + "\n"));
		assertTrue(r, r.endsWith("Device name: " + Build.MODEL + "/" + Build.MANUFACTURER + "/" + Build.PRODUCT + "\n"));
		// A camera that has no report
		assertTrue(sdk.generateDeviceReport(camera(null), null).startsWith("Screen size: " + d.getWidth() + "x" + d.getHeight() + "\n<N/A>\n"));
	}

	/**
	 * The UUID survives a simulated restart, so it is kept outside the static factory.
	 */
	@Test
	public void deviceFactsForTheEngine() throws Exception {
		restartProcess();
		String uuid = PlatformHelper.getDeviceUUID();
		restartProcess();
		assertEquals(uuid, PlatformHelper.getDeviceUUID());
		assertEquals("com.tallelia.automotoreader", PlatformHelper.getAppID());
		assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName, PlatformHelper.getAppVersion());
		Locale.setDefault(Locale.GERMANY);
		// Only the language code is returned: de for Germany.
		assertEquals("de", PlatformHelper.getPhoneLanguage());
		ShadowBuild.setManufacturer("acme");
		ShadowBuild.setModel("Phone X");
		// The manufacturer is capitalised and put before the model: acme and Phone X give
		// Acme/Phone X.
		assertEquals("Acme/Phone X", PlatformHelper.getDeviceModel());
		assertTrue(PlatformHelper.isSupportingScreenRotation());
		ShadowBuild.setModel("Glass 1");
		// A model named Glass 1 turns screen rotation support off.
		assertFalse(PlatformHelper.isSupportingScreenRotation());
		assertTrue(PlatformHelper.isSupportingHTMLAnnotation());

		// Speech annotations count as supported only once some service answers the
		// RecognitionService intent.
		assertFalse(PlatformHelper.isSupportingSpeechRecAnnotation());
		ResolveInfo ri = new ResolveInfo();
		ri.serviceInfo = new ServiceInfo();
		ri.serviceInfo.packageName = "com.example.speech";
		ri.serviceInfo.name = "com.example.speech.Recognizer";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
		assertTrue(PlatformHelper.isSupportingSpeechRecAnnotation());

		File png = new File(activity.getCacheDir(), "img.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The size comes back as {width, height}, here {3, 2}.
		assertArrayEquals(new int[]{3, 2}, PlatformHelper.getImageSize(png.getPath()));
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device: data that is no image gives no bitmap
		File txt = new File(activity.getCacheDir(), "not-an-image.png");
		try (FileOutputStream out = new FileOutputStream(txt)) {
			out.write("hello".getBytes(StandardCharsets.UTF_8));
		}
		// Bytes that decode to no bitmap give null rather than a size.
		assertNull(PlatformHelper.getImageSize(txt.getPath()));
	}

	@Test
	public void locationIsTheNewestFixOfTheProvidersOrZero() {
		// With no fix from any provider, both coordinates are 0.
		assertEquals(0f, PlatformHelper.getDeviceLatitude(), 0f);
		assertEquals(0f, PlatformHelper.getDeviceLongitude(), 0f);
		LocationManager lm = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// GPS at time 2000 is newer than network at 1000, so its 48.85, 2.35 is used.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 48.85, 2.35, 2000, 5));
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 50.85, 4.35, 1000, 50));
		assertEquals(48.85f, PlatformHelper.getDeviceLatitude(), 1e-4f);
		assertEquals(2.35f, PlatformHelper.getDeviceLongitude(), 1e-4f);
		// Newer wins over more accurate; equally new: more accurate wins
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 50.85, 4.35, 3000, 50));
		// Network at 3000 now beats GPS at 2000, even with 50 m accuracy against 5 m.
		assertEquals(50.85f, PlatformHelper.getDeviceLatitude(), 1e-4f);
		// Both fixes are at 3000, so GPS wins with 5 m accuracy and its longitude 2.35 comes back.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 48.85, 2.35, 3000, 5));
		assertEquals(2.35f, PlatformHelper.getDeviceLongitude(), 1e-4f);
	}

	/**
	 * Builds a fix from provider, position, time in milliseconds and accuracy in metres.
	 */
	private static Location fix(String provider, double lat, double lon, long time, float accuracy) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(time);
		l.setAccuracy(accuracy);
		return l;
	}

	/**
	 * The expected value is the name-based UUID that UUID.nameUUIDFromBytes makes from the
	 * ANDROID_ID's UTF-8 bytes.
	 */
	@Test
	public void deviceUuidComesFromAndroidIdWhenTheDeviceHasOne() {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "1234abcd");
		assertEquals(UUID.nameUUIDFromBytes("1234abcd".getBytes(StandardCharsets.UTF_8)), new DeviceUUIDFactory(activity).getDeviceUuid());
	}

	/**
	 * registerLambda returns a handle that the timer calls back with its arguments. Here those are
	 * the timer's id and the 77 passed in, and the call runs on the fake rendering thread.
	 */
	@Test
	public void oneShotTimerRunsOnceInTheRenderingThreadWithItsId() throws Exception {
		List<Object[]> runs = new CopyOnWriteArrayList<>();
		List<String> threads = new CopyOnWriteArrayList<>();
		long h = VDARSDKEngineJNI.registerLambda(args -> { runs.add(args); threads.add(Thread.currentThread().getName()); });
		int id = PlatformHelper.scheduleTimer(h, 77L, 10, false);
		TestSdk.waitFor(() -> runs.size() == 1);
		// Waiting another 200 ms after the first run shows that a one-shot timer does not fire
		// again.
		Thread.sleep(200);
		assertEquals(1, runs.size());
		assertEquals(id, ((Number)runs.get(0)[0]).intValue());
		assertEquals(77L, ((Number)runs.get(0)[1]).longValue());
		assertEquals("Fake Rendering Thread", threads.get(0));
	}

	@Test
	public void repeatingTimerRunsUntilUnscheduledAndUnknownIdsAreIgnored() throws Exception {
		List<Object[]> runs = new CopyOnWriteArrayList<>();
		long h = VDARSDKEngineJNI.registerLambda(args -> runs.add(args));
		int id = PlatformHelper.scheduleTimer(h, 5L, 10, true);
		// Unscheduling an id no timer has is ignored: the real timer still fires at least three
		// times.
		PlatformHelper.unscheduleTimer(id + 1000);
		TestSdk.waitFor(() -> runs.size() >= 3);
		PlatformHelper.unscheduleTimer(id);
		// The first 100 ms lets a run already under way finish. After that, the count must stay
		// unchanged for 200 ms.
		Thread.sleep(100);
		int n = runs.size();
		Thread.sleep(200);
		assertEquals(n, runs.size());
		// Every run, however many there were, carries the same timer id.
		for (Object[] a : runs)
			assertEquals(id, ((Number)a[0]).intValue());
	}

	/**
	 * The signature is checked with the certificate's public key over data signed with
	 * SHA1withRSA. Changed data, or bytes that are not a certificate, give false rather than an
	 * exception.
	 */
	@Test
	@SuppressWarnings("deprecation")
	public void certificateSignatureIsVerifiedAndStoredPerAppVersion() throws Exception {
		// A throwaway key pair and self-signed certificate, for this test only
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(BigInteger.ONE);
		g.setIssuerDN(new X500Principal("CN=Throwaway test"));
		g.setSubjectDN(new X500Principal("CN=Throwaway test"));
		g.setNotBefore(new Date(0));
		g.setNotAfter(new Date(4102444800000L));
		g.setPublicKey(kp.getPublic());
		g.setSignatureAlgorithm("SHA256withRSA");
		byte[] cert = g.generate(kp.getPrivate()).getEncoded();
		byte[] data = "licence request".getBytes(StandardCharsets.UTF_8);
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(kp.getPrivate());
		s.update(data);
		byte[] sig = s.sign();

		assertTrue(PlatformHelper.verifyCertificateSignature(cert, sig, data));
		assertFalse(PlatformHelper.verifyCertificateSignature(cert, sig, "other request".getBytes(StandardCharsets.UTF_8)));
		assertFalse(PlatformHelper.verifyCertificateSignature("not a certificate".getBytes(StandardCharsets.UTF_8), sig, data));

		assertNull(PlatformHelper.getStoredSignature());
		PlatformHelper.setStoredSignature(sig);
		assertArrayEquals(sig, PlatformHelper.getStoredSignature());
		// Another version of the app does not see it
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode++;
		assertNull(PlatformHelper.getStoredSignature());
	}

	/**
	 * With no model, the helper uses general_cache; a model gets cache_model_<id>, created when
	 * first asked for.
	 */
	@Test
	public void cacheFoldersAreMadePerModelAndRemoved() {
		String cache = activity.getCacheDir().getAbsolutePath();
		assertEquals(cache + "/general_cache", PlatformHelper.getCachePathForModel(null));
		String model = PlatformHelper.getCachePathForModel("m1");
		assertEquals(cache + "/cache_model_m1", model);
		assertTrue(new File(model).isDirectory());
		assertEquals(model + "/http___host_a_b.png_x=1", PlatformHelper.getCachePathForURL("http://host/a/b.png?x=1", "m1"));
		new File(model, "sub/deeper").mkdirs();
		// Deletion is recursive, so a nested sub/deeper folder does not stop it.
		assertTrue(PlatformHelper.deleteCacheForModel("m1"));
		assertFalse(new File(model).exists());
		// A missing folder or a null path gives false.
		assertFalse(PlatformHelper.removeEntireDirectory(new File(cache, "missing")));
		assertFalse(PlatformHelper.removeEntireDirectory((String)null));
	}

	/**
	 * A bare name is joined to the model path with '/', and an empty path gives null. http and
	 * file URLs come back unchanged whatever the path, null included.
	 */
	@Test
	public void urlsResolveAgainstTheModelPath() {
		assertEquals("/models/m1/img.png", PlatformHelper.resolveURLFromPartialFilenameAndPath("img.png", "/models/m1", "m1"));
		assertNull(PlatformHelper.resolveURLFromPartialFilenameAndPath("img.png", "", "m1"));
		assertEquals("http://host/img.png", PlatformHelper.resolveURLFromPartialFilenameAndPath("http://host/img.png", "/models/m1", "m1"));
		assertEquals("http://host/img.png", PlatformHelper.resolveURLFromPartialFilenameAndPath("http://host/img.png", null, "m1"));
		assertEquals("file:///sdcard/img.png", PlatformHelper.resolveURLFromPartialFilenameAndPath("file:///sdcard/img.png", "/models/m1", "m1"));
		assertEquals("file:///sdcard/img.png", PlatformHelper.resolveURLFromPartialFilenameAndPath("file:///sdcard/img.png", null, "m1"));
	}

	/**
	 * Translation follows the default locale's language: French, Dutch (Belgian Dutch too) and
	 * German have entries, and Italian gets the English text. A string with no entry, such as Yes
	 * in French or Hello in German, also comes back unchanged.
	 */
	@Test
	public void translatorFollowsThePhoneLanguage() {
		Locale.setDefault(Locale.FRANCE);
		assertEquals("Fermer", Translator.translate("Close"));
		assertEquals("Yes", Translator.translate("Yes"));
		Locale.setDefault(new Locale("nl", "BE"));
		assertEquals("Afsluiten", Translator.translate("Close"));
		Locale.setDefault(Locale.GERMANY);
		assertEquals("Schließen", Translator.translate("Close"));
		assertEquals("Ja", Translator.translate("Yes"));
		// The %@ placeholder survives translation with a space on each side, for the caller to
		// fill in.
		assertTrue(Translator.translate("The recognized code wants to open the web page %@. Do you want to continue?").contains(" %@ "));
		assertEquals("Hello", Translator.translate("Hello"));
		Locale.setDefault(Locale.ITALY);
		assertEquals("Close", Translator.translate("Close"));
	}

	/**
	 * The alert appears only after a wait, so the test polls for it; vibrate then runs a single
	 * 300 ms vibration.
	 */
	@Test
	public void alertShowsMessageAndTitleAndVibrateVibrates() {
		PlatformHelper.showAlert("Something happened", "Notice");
		TestSdk.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("Something happened", shadowOf(d).getMessage().toString());
		assertEquals("Notice", shadowOf(d).getTitle().toString());

		PlatformHelper.vibrate();
		Vibrator v = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(v).isVibrating());
		assertEquals(300, shadowOf(v).getMilliseconds());
	}
}
