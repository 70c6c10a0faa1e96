/*
 * Drives the SDK's browser, movie and sharing features under Robolectric the way the engine asks
 * for them, mostly through PlatformHelper. Each test checks the intent the SDK started, then
 * builds the target activity from that same intent. It then checks the activity's views, web view
 * settings, JavaScript bridge and media player, and whether the SDK counts content as playing.
 * setUp starts a fresh SDK on a new activity for each test, and nextStarted consumes that
 * activity's started intents one at a time.
 */
package com.ixtanix.android.vdarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.ixtanix.android.vdarsdk.jni.SDKController;
import com.ixtanix.android.vdarsdk.jni.ShareType;
import com.ixtanix.android.vdarsdk.jni.VDARSDKEngineJNI;
import com.ixtanix.vidibeacon.BeaconManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Internal and external browser, HTML annotations, the movie player and sharing, as the engine asks for them. */
@RunWith(RobolectricTestRunner.class)
public class WebMoviesShareTest {
	private Activity activity;
	private VDARSDKController sdk;

	/** An app's own browser, set with setCustomWebviewActivityClass. */
	public static class CustomBrowser extends VDARModalWebView {
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		sdk = TestSdk.start(activity);
	}

	private Intent nextStarted() {
		// Pops the next intent started from the activity, or null when there is none, which the
		// email check relies on.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The first view of the given class under the activity's content. */
	private static <T extends View> T find(View v, Class<T> c) {
		// Depth-first with the parent before its children, so the first match in layout order
		// wins; null if none.
		if (c.isInstance(v))
			return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null)
					return t;
			}
		return null;
	}

	private static <T extends View> T find(Activity a, Class<T> c) {
		// Searches from the content root, so only the activity's own views count.
		return find(a.findViewById(android.R.id.content), c);
	}

	@Test
	public void internalBrowserLoadsPageAndFollowsLinks() {
		PlatformHelper.openURL("page.html", true, true, true, "/ctx");
		Intent i = nextStarted();
		assertEquals(VDARModalWebView.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("hideToolbar", false));
		// Content counts as playing from the moment the browser is asked for.
		assertTrue(sdk.getPlayingContent());

		VDARModalWebView browser = Robolectric.buildActivity(VDARModalWebView.class, i).setup().get();
		// With the toolbar hidden, the layout holds no close button.
		assertNull(find(browser, Button.class));
		VDARWebView web = find(browser, VDARWebView.class);
		assertEquals("file:///ctx/page.html", shadowOf(web).getLastLoadedUrl());
		// Pages from file URLs may not read other files or cross-origin content.
		assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
		assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());

		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue("loaded by the SDK, not again by the view", client.shouldOverrideUrlLoading(web, "next.html"));
		assertEquals("file:///ctx/next.html", shadowOf(web).getLastLoadedUrl());
		// js-frame: URLs are bridge calls that load nothing, so the view stays on next.html and
		// the browser stays open.
		client.shouldOverrideUrlLoading(web, "js-frame:call");
		assertEquals("file:///ctx/next.html", shadowOf(web).getLastLoadedUrl());
		assertFalse(browser.isFinishing());

		// The externalhttp prefix sends the rest, as an http URL, to an external viewer and closes
		// this browser.
		client.shouldOverrideUrlLoading(web, "externalhttp://127.0.0.1/doc");
		assertEquals("http://127.0.0.1/doc", nextStarted().getDataString());
		assertTrue(browser.isFinishing());
	}

	@Test
	public void pageAsksLanguageAndLocation() {
		// A remote page loads as given, with no base folder applied.
		PlatformHelper.openURL("http://127.0.0.1/page.html", true, false, true, "");
		VDARWebView web = find(Robolectric.buildActivity(VDARModalWebView.class, nextStarted()).setup().get(), VDARWebView.class);
		assertEquals("http://127.0.0.1/page.html", shadowOf(web).getLastLoadedUrl());

		// Once loaded, the page gets vdarsdk.getPhoneLanguage/getUserLocalization, which call the interface below
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/page.html");
		assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("vdarsdk.getPhoneLanguageCallbackString("));
		VDARJavascriptInterface js = (VDARJavascriptInterface) shadowOf(web).getJavascriptInterface("vdarsdk");

		// Each bridge method evaluates the named callback with its answer, so the last evaluated
		// script is that call.
		js.getPhoneLanguageCallbackString("cb[0]");
		assertEquals("cb[0](\"" + Locale.getDefault().getLanguage() + "\")", shadowOf(web).getLastEvaluatedJavascript());

		js.getUserLocalizationCallbackString("cb[1]");
		// With no known fix the answer is null.
		assertEquals("cb[1](null)", shadowOf(web).getLastEvaluatedJavascript());
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(48.5);
		l.setLongitude(2.25);
		l.setTime(1000);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		// With a GPS fix, latitude and longitude go in an object literal; the fix time is not
		// passed on.
		js.getUserLocalizationCallbackString("cb[2]");
		assertEquals("cb[2]({latitude:48.5,longitude:2.25})", shadowOf(web).getLastEvaluatedJavascript());

		// A link to another origin leaves the bridge behind; back on the page's origin it is there again
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.2/elsewhere.html");
		assertNull(shadowOf(web).getJavascriptInterface("vdarsdk"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/other.html");
		assertTrue(shadowOf(web).getJavascriptInterface("vdarsdk") instanceof VDARJavascriptInterface);
	}

	@Test
	public void customBrowserClosesAndEndsContent() throws Exception {
		// The custom class takes VDARModalWebView's place as the internal browser.
		sdk.setCustomWebviewActivityClass(CustomBrowser.class);
		sdk.openURLInInternalBrowser(new URL("http://127.0.0.1/page.html"));
		Intent i = nextStarted();
		assertEquals(CustomBrowser.class.getName(), i.getComponent().getClassName());
		// hideToolbar is present and false, since the default passed here is true, so the layout
		// has a Close button.
		assertFalse(i.getBooleanExtra("hideToolbar", true));

		ActivityController<CustomBrowser> c = Robolectric.buildActivity(CustomBrowser.class, i).setup();
		Button close = find(c.get(), Button.class);
		// The label comes from Translator, so it follows the SDK's translation.
		assertEquals(Translator.translate("Close"), close.getText().toString());
		close.performClick();
		assertTrue(c.get().isFinishing());
		// Finishing is not enough: playing content ends only once the browser activity is
		// destroyed.
		assertTrue(sdk.getPlayingContent());
		c.pause().stop().destroy();
		assertFalse(sdk.getPlayingContent());

		// The page may close it too
		CustomBrowser b = Robolectric.buildActivity(CustomBrowser.class, i).setup().get();
		((VDARJavascriptInterface) shadowOf(find(b, VDARWebView.class)).getJavascriptInterface("vdarsdk")).closeBrowser();
		// closeBrowser from a browser page finishes the browser activity.
		assertTrue(b.isFinishing());
	}

	@Test
	public void externalBrowserOrAlertWhenNothingOpensIt() {
		PlatformHelper.openURL("http://127.0.0.1/page.html", false, false, true, "");
		Intent i = nextStarted();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://127.0.0.1/page.html", i.getDataString());

		// Robolectric now treats an intent no activity can handle as failing to start, so the
		// unknown scheme below cannot open.
		shadowOf(activity.getApplication()).checkActivities(true);
		// The state is set first so the final check shows the failure leaves it unchanged.
		SDKController.getInstance().applicationStateChanged(SDKController.ApplicationState.ACTIVE_IN_FOREGROUND_AR_VIEW_SHOWN);
		PlatformHelper.openURL("unknown-scheme://nothing", false, false, true, "");
		// The alert is posted, so it is awaited rather than read at once.
		TestSdk.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Unable to load the URL: unknown-scheme://nothing", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(SDKController.ApplicationState.ACTIVE_IN_FOREGROUND_AR_VIEW_SHOWN, SDKController.getInstance().getCurrentApplicationState());
	}

	@Test
	public void htmlAnnotationGetsItsPageCalls() {
		AtomicReference<Object> ran = new AtomicReference<>();
		// The lambda keeps the first argument of the engine callback, here the script text.
		VDARHTMLAnnotation annotation = new VDARHTMLAnnotation(activity, VDARSDKEngineJNI.registerLambda(args -> ran.set(args[0])));
		VDARJavascriptInterface js = (VDARJavascriptInterface) shadowOf(annotation.webView).getJavascriptInterface("vdarsdk");

		js.evalAnnotationJS("scene.play()");
		// The script reaches the engine callback off the test thread, hence the wait.
		TestSdk.waitFor(() -> ran.get() != null);
		assertEquals("scene.play()", ran.get());

		js.openInternalURL("file:///ctx/other.html");
		// The load is posted to the main looper and runs on idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("file:///ctx/other.html", shadowOf(annotation.webView).getLastLoadedUrl());

		// An annotation's page lives in the AR view: it closes nothing
		js.closeBrowser();
		assertFalse(activity.isFinishing());
	}

	private static boolean notificationsPrevented(VDARSDKController sdk) throws Exception {
		// Reads the private flag by reflection; the tests only read it, never set it.
		Field f = VDARSDKController.class.getDeclaredField("preventNotifications");
		f.setAccessible(true);
		return f.getBoolean(sdk);
	}

	@Test
	public void movieOfModelPlaysFromFileDescriptor() throws Exception {
		File dir = new File(activity.getFilesDir(), "model");
		dir.mkdirs();
		// An empty file is enough, since the player shadow takes its length from the media info
		// provider.
		new FileOutputStream(new File(dir, "movie.mp4")).close();
		// Every source reports 10 s of media and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Every descriptor maps to the same data source key, so the player's source can be
		// compared below.
		DataSource.setFileDescriptorTransform((fd, offset) -> "a file descriptor");
		AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
		// Keeps the shadow of the player that the video view creates.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player.set(shadow));
		BeaconManager beacons = BeaconManager.getInstanceForApplication(activity);
		// Starts in foreground mode so the switch to background during playback is visible.
		beacons.setBackgroundMode(false);

		// The start position is in seconds: 2.5 becomes 2500 ms, checked within 100 ms.
		PlatformHelper.playMovie("movie.mp4", dir.getAbsolutePath(), false, 2.5);
		Intent i = nextStarted();
		assertEquals(MoviePlayerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(dir, "movie.mp4")), i.getData());
		ActivityController<MoviePlayerActivity> c = Robolectric.buildActivity(MoviePlayerActivity.class, i).setup();
		// Idling runs the posted preparation so playback starts.
		shadowOf(Looper.getMainLooper()).idle();

		CustomVideoViewJellyBeans video = find(c.get(), CustomVideoViewJellyBeans.class);
		// No URI string: a local movie is opened from a file descriptor.
		assertNull(shadowOf(video).getVideoURIString());
		assertEquals(DataSource.toDataSource("a file descriptor"), player.get().getDataSource());
		assertTrue(video.isPlaying());
		assertEquals(2500, video.getCurrentPosition(), 100);
		// While the movie plays, notifications are held back and beacons run in background mode;
		// pausing lifts both.
		assertTrue(notificationsPrevented(sdk));
		assertTrue(beacons.isBackgroundMode());

		c.pause();
		assertFalse(video.isPlaying());
		assertFalse(notificationsPrevented(sdk));
		assertFalse(beacons.isBackgroundMode());

		c.resume();
		// The end of the movie closes the player.
		player.get().invokeCompletionListener();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void remoteMovieKeepsPositionOnRotation() {
		// A remote URL plays by URI, and the 1 s start becomes 1000 ms.
		PlatformHelper.playMovie("http://127.0.0.1/movie.mp4", "/model", false, 1);
		ActivityController<MoviePlayerActivity> c = Robolectric.buildActivity(MoviePlayerActivity.class, nextStarted()).setup();
		CustomVideoViewJellyBeans video = find(c.get(), CustomVideoViewJellyBeans.class);
		assertEquals("http://127.0.0.1/movie.mp4", shadowOf(video).getVideoURIString());
		assertEquals(1000, video.getCurrentPosition());

		// The position before recreation, 7000 ms, is restored in the new view.
		video.seekTo(7000);
		c.recreate();
		assertEquals(7000, find(c.get(), CustomVideoViewJellyBeans.class).getCurrentPosition());
		// Recreation does not end the playing content.
		assertTrue(sdk.getPlayingContent());
	}

	@Test
	public void missingMovieShowsErrorAndOkCloses() {
		// The file does not exist, so the player shows a Video error alert instead of playing.
		PlatformHelper.playMovie("missing.mp4", activity.getFilesDir().getAbsolutePath(), false, 0);
		ActivityController<MoviePlayerActivity> c = Robolectric.buildActivity(MoviePlayerActivity.class, nextStarted()).setup();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Video error", shadowOf(d).getTitle().toString());
		// OK is handled on the main looper, hence the idle before the check.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		// As with the browser, only destroy ends the playing content.
		assertFalse(sdk.getPlayingContent());
	}

	/** Robolectric's image decoder lacks API 35's file variant, which MediaStore.insertImage uses: decode its bytes. */
	@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
	public static class FileImageDecoder extends ShadowImageDecoder {
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
			// Reads from the descriptor's current position to its end and hands the bytes to the
			// byte-array decoder.
			byte[] data = new FileInputStream(fd).readAllBytes();
			return ShadowImageDecoder.nCreate(data, 0, data.length, preferAnimation, src);
		}
	}

	@Test
	@Config(shadows = FileImageDecoder.class)
	public void shareImageOffersChooserOrSavesIt() throws Exception {
		File image = new File(activity.getFilesDir(), "shot.jpg");
		// A real 4 by 4 JPEG, so saving to the phone has something to decode.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", image);
		// Email, Twitter and Facebook each open a chooser around an ACTION_SEND whose stream is
		// the image as a file URI.
		for (ShareType t : new ShareType[]{ShareType.SHARE_BY_EMAIL, ShareType.SHARE_BY_TWITTER, ShareType.SHARE_BY_FACEBOOK}) {
			assertTrue(PlatformHelper.shareImage(t.swigValue(), image.getAbsolutePath()));
			Intent chooser = nextStarted();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals(Uri.parse("file://" + image.getAbsolutePath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
		}

		// Saving into the phone inserts the image into MediaStore's external images table.
		assertTrue(PlatformHelper.shareImage(ShareType.SHARE_BY_SAVING_INTO_PHONE.swigValue(), image.getAbsolutePath()));
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
	}

	@Test
	public void shareMessageOnFacebookOrTwitter() throws Exception {
		// Facebook goes through its own activity, which starts the chooser itself and then
		// finishes.
		assertTrue(PlatformHelper.share(ShareType.SHARE_BY_FACEBOOK.swigValue(), "Look", "http://127.0.0.1/a", null));
		Intent i = nextStarted();
		assertEquals(VDARFacebookShareActivity.class.getName(), i.getComponent().getClassName());
		VDARFacebookShareActivity fb = Robolectric.buildActivity(VDARFacebookShareActivity.class, i).setup().get();
		Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The text is the message and the URL joined by one space.
		assertEquals("Look http://127.0.0.1/a", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(fb.isFinishing());

		// Twitter opens the modal web view on the social callback page, carrying the message as
		// defaultMessage in a JSON params query value.
		assertTrue(PlatformHelper.share(ShareType.SHARE_BY_TWITTER.swigValue(), "Look", "http://127.0.0.1/a", null));
		Intent tw = nextStarted();
		assertEquals(VDARModalWebView.class.getName(), tw.getComponent().getClassName());
		assertTrue(tw.getDataString().startsWith("http://social-callback.example/socialCallback.php?startSocial&params="));
		assertEquals("Look http://127.0.0.1/a", new JSONObject(tw.getData().getQueryParameter("params")).getString("defaultMessage"));

		// A message cannot be shared by email: the call returns false and nothing is started.
		assertFalse(PlatformHelper.share(ShareType.SHARE_BY_EMAIL.swigValue(), "Look", "http://127.0.0.1/a", null));
		assertNull(nextStarted());
	}
}
