/*
 * Exercises the SDK's remote features against a local ContentServer on port 8642. The server
 * serves a temporary folder that serve lays out with ctxA (tag t1, file a.txt) and ctxB (tag t2).
 * Each test calls into the SDK as the app does, or as the engine does through PlatformHelper, then
 * checks the server's request log and what came back. Results arrive on SDK threads: observer
 * updates land in infos, and engine callbacks routed to the lambda behind h land in calls.
 * TestSdk.waitFor polls for them while idling the main looper.
 */
package com.ixtanix.android.vdarsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixtanix.android.vdarsdk.VDARRemoteController.ObserverUpdateInfo;
import com.ixtanix.android.vdarsdk.jni.VDARSDKEngineJNI;
import com.ixtanix.android.vdarsdk.server.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/** Remote content against the content server's stand-in, started on the ports of the settings. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File content;
	private ContentServer server;
	private Activity activity;
	private VDARSDKController sdk;
	/**
	 * Filled from SDK threads while the test thread reads it, hence a copy-on-write list;
	 * completed reads its last entry.
	 */
	private final List<ObserverUpdateInfo> infos = new CopyOnWriteArrayList<>();
	/**
	 * Observer handed to the remote controller; each update is cast to ObserverUpdateInfo, so any
	 * other type fails with a ClassCastException.
	 */
	private final Observer collect = (o, d) -> infos.add((ObserverUpdateInfo) d);
	private final List<Object[]> calls = new CopyOnWriteArrayList<>();
	/**
	 * Handle of a lambda registered with the JNI layer: passing h to a PlatformHelper call makes
	 * its result arrive as an argument array appended to calls. fetchRemoteModel,
	 * fetchTrackingImage and fetchModelResource end that array with their request id as a long, so
	 * 7 comes back as 7L.
	 */
	private final long h = VDARSDKEngineJNI.registerLambda(args -> calls.add(args));
	/**
	 * Process-wide singleton, so its state carries over from one test to the next.
	 */
	private final VDARRemoteController rc = VDARRemoteController.getInstance();

	@Before
	public void setUp() throws IOException {
		// The content tree is written before the server starts serving it; ctxA lists a.txt, while
		// ctxB lists no files.
		content = tmp.newFolder("content");
		serve("ctxA", "t1", "a.txt");
		serve("ctxB", "t2");
		server = new ContentServer(8642, content);
		server.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Clearing the singleton's test-server flag before the SDK starts points its API requests
		// at the server on 8642, whatever an earlier test left set.
		rc.setUseRemoteTestServer(false);
		sdk = TestSdk.start(activity);
	}

	@After
	public void tearDown() {
		// Frees port 8642 for the next test's server.
		server.stop();
	}

	@Test
	public void engineSyncRequestInstallsOnlyTaggedContexts() {
		// Forwards the engine's priors to the remote sync, as an app would, with updates going to
		// infos.
		sdk.registerEventReceiver(new Receiver() {
			@Override public void onRequireSynchronization(ArrayList<VDARPrior> priors) {
				rc.syncRemoteContextsAsynchronouslyWithPriors(priors, collect);
			}
		});
		// Acts as the engine asking for a sync on tag t1; only ctxA carries that tag, so ctxB must
		// stay uninstalled.
		PlatformHelper.syncRemoteModels(new String[] {"t1"});
		ObserverUpdateInfo info = completed();
		assertNull(info.getError());
		assertEquals("ctxA", info.getFetchedContexts().get(0).getRemoteID());
		assertEquals("ctxA", sdk.getContext("ctxA").getName());
		assertNull(sdk.getContext("ctxB"));
		// the priors went compressed
		assertTrue(last("action", "sync").uri.endsWith("?binReq=1"));
	}

	@Test
	public void syncRefusesConcurrentRunAndSkipsCurrentContexts() {
		ArrayList<VDARPrior> t1 = new ArrayList<>(Arrays.asList(new VDARTagPrior("t1")));
		rc.syncRemoteContextsAsynchronouslyWithPriors(t1, collect);
		// This call comes while the first still runs; its refusal is already the first entry of
		// infos, with no wait before the check.
		rc.syncRemoteContextsAsynchronouslyWithPriors(t1, collect);
		assertEquals("Cannot start concurrent context synchronization.", infos.get(0).getError());
		infos.clear();
		// After the clear, completed waits on the first run's own completion.
		assertNull(completed().getError());
		infos.clear();
		// A third run on the same tag reports ctxA as fetched again. The server saw one getContext
		// request in all, so the already current ctxA was not downloaded a second time.
		rc.syncRemoteContextsAsynchronouslyWithPriors(t1, collect);
		assertEquals(1, completed().getFetchedContexts().size());
		assertEquals(1, count("getContext"));
	}

	@Test
	public void specialCodesSyncTagsAndFetchModel() throws Exception {
		// A special code listing tags t2 and t3 starts a sync on both, and only ctxB matches.
		scan("vdarsdk://tsc/t2/t3");
		TestSdk.waitFor(() -> sdk.getContext("ctxB") != null);
		assertNull(sdk.getContext("ctxA"));
		// The sync request carries one prior field per tag, so exactly two match tag=t2 or tag=t3.
		assertEquals(2, last("action", "sync").fields.get("prior").stream().filter(p -> p.matches(".*tag=t[23].*")).count());
		// The mdl code fetches the named context directly, with no tag involved.
		scan("vdarsdk://mdl/ctxA");
		TestSdk.waitFor(() -> sdk.getContext("ctxA") != null);
	}

	@Test
	public void fetchRemoteModelCallsBackSuccessOrError() {
		// The callback array holds a success flag, the error text (empty on success) and the id 7
		// as a long.
		PlatformHelper.fetchRemoteModel("ctxB", h, 7);
		await(1);
		assertArrayEquals(new Object[] {true, "", 7L}, calls.get(0));
		assertNotNull(sdk.getContext("ctxB"));
		// An id the server lacks answers 404, which shows in the error text.
		PlatformHelper.fetchRemoteModel("nope", h, 7);
		await(2);
		assertArrayEquals(new Object[] {false, "Server returned status code 404", 7L}, calls.get(1));
	}

	@Test
	public void thumbnailIsFetchedThenReadFromDiskCache() {
		// ctxA exists on disk only, so its thumbnail must come from the server.
		TestSdk.addContext(activity, "ctxA", "A", "", "", "a.txt");
		VDARContext c = sdk.getContext("ctxA");
		Bitmap[] got = new Bitmap[2];
		// Called on its own thread because the getter hands back the bitmap directly, while the
		// test thread keeps idling the main looper in waitFor.
		new Thread(() -> got[0] = c.getContextImageThumbnail()).start();
		TestSdk.waitFor(() -> got[0] != null);
		assertEquals(64, got[0].getWidth());
		assertTrue(c.isContextImageThumbnailDownloaded());
		// Once downloaded, the asynchronous getter answers from the disk cache before it returns,
		// so got[1] is set with no wait and the server still counts one thumbnail request.
		c.getContextImageThumbnailAsynchronously((o, d) -> got[1] = (Bitmap) d);
		assertNotNull(got[1]);
		assertEquals(1, count("getImageThumbnail"));
	}

	@Test
	public void contextFilesAndTrackingImagesAreDownloaded() throws IOException {
		TestSdk.addContext(activity, "ctxA", "A", "", "", "a.txt");
		VDARContext c = sdk.getContext("ctxA");
		List<Integer> statuses = new CopyOnWriteArrayList<>();
		String[] path = new String[1];
		// Returns true because a.txt is in the descriptor's files list; the observer records each
		// status and the saved path.
		assertTrue(c.getContextFile("a.txt", (o, d) -> {
			VDARContext.ContextObserverUpdateInfo i = (VDARContext.ContextObserverUpdateInfo) d;
			statuses.add(i.getStatus());
			path[0] = i.getDownloadedFilePath();
		}));
		TestSdk.waitFor(() -> statuses.contains(VDARContext.ContextObserverUpdateInfo.COMPLETED));
		assertTrue(statuses.size() > 1); // progress, then completion, once
		// indexOf finds the first COMPLETED; being at the last index means it came exactly once
		// and last.
		assertEquals(statuses.size() - 1, statuses.indexOf(VDARContext.ContextObserverUpdateInfo.COMPLETED));
		assertEquals("a.txt data", read(new File(path[0])));
		// b.txt is not listed, so the call is refused and the observer must never run.
		assertFalse(c.getContextFile("b.txt", (o, d) -> fail()));

		File img = new File(tmp.getRoot(), "track.jpg");
		// Both fetches run at once, so their callbacks may come in either order; they are sorted
		// by the id in their third slot before the checks.
		PlatformHelper.fetchTrackingImage("ctxA", img.getPath(), h, 3);
		PlatformHelper.fetchTrackingImage("nope", img.getPath(), h, 4);
		await(2);
		calls.sort((x, y) -> Long.compare((Long) x[2], (Long) y[2]));
		assertArrayEquals(new Object[] {true, "", 3L}, calls.get(0));
		assertArrayEquals(new Object[] {false, "Server returned status code 404", 4L}, calls.get(1));
		// The saved image matches the served image.jpg byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(content, "contexts/ctxA/image.jpg").toPath()), Files.readAllBytes(img.toPath()));
	}

	@Test
	public void engineHttpRequestsReachServerWithLoaderHeaders() throws IOException {
		// Files under www are served at the server's root as plain web resources.
		write(new File(content, "www/doc.txt"), "doc");
		String url = "http://127.0.0.1:8642/doc.txt";
		// Method codes, as traced through the server log below: 1 GET, 2 POST, 3 PUT, 5 HEAD, 4
		// DELETE. The POST answer is the file followed by the sent body, PUT answers 201 with no
		// body, and after the DELETE the last GET gets 404.
		assertArrayEquals(new Object[] {"doc", 200}, http(url, 1, null));
		assertArrayEquals(new Object[] {"doc+more", 200}, http(url, 2, "+more"));
		assertArrayEquals(new Object[] {"", 201}, http(url, 3, "new"));
		assertArrayEquals(new Object[] {"", 200}, http(url, 5, null));
		assertArrayEquals(new Object[] {"", 200}, http(url, 4, null));
		assertArrayEquals(new Object[] {"", 404}, http(url, 1, null));
		assertEquals("GET POST PUT HEAD DELETE GET", server.requests().stream().map(r -> r.method).collect(Collectors.joining(" ")));
		assertEquals("+more", server.requests().get(1).body);
		// Only the first logged request is checked for the version header.
		assertEquals(VDARSDKController.getSDKVersion(), server.requests().get(0).header("X-VDARSDK-Version"));
		assertArrayEquals(new Object[] {"", 404}, http("app://x", 6, "q"));
		sdk.setAjaxAppDataProvider((u, d) -> u + "/" + d);
		assertArrayEquals(new Object[] {"app://x/q", 200}, http("app://x", 6, "q"));
		// A string that is not a URL is refused at once with false.
		assertFalse(PlatformHelper.xmlHttpSend("not a url", 1, null, 0, null));

		// An answer without a body completes
		write(new File(content, "www/doc.txt"), "doc");
		// The DELETE above removed doc.txt, hence the rewrite before this HEAD download; waitFor
		// fails after about 10 s if it stays DOWNLOADING.
		VDARDownload head = VDARDownload.createDownloader(new URL(url), null, 0, "HEAD", null, null);
		TestSdk.waitFor(() -> head.getStatus() != VDARDownload.DOWNLOADING);
		assertEquals(VDARDownload.COMPLETE, head.getStatus());
	}

	@Test
	public void modelResourcesAndRemoteFilesAreWrittenOrRemoved() throws IOException {
		write(new File(content, "www/res/tex.png"), "png");
		String url = "http://127.0.0.1:8642/res/tex.png";
		File model = tmp.newFolder("model");
		// With true, the resource goes to the SDK's cache path for this URL and context, not into
		// the model folder.
		assertTrue(PlatformHelper.fetchModelResource(url, model.getPath(), "ctxA", true, h, 1));
		await(1);
		assertEquals("png", read(new File(PlatformHelper.getCachePathForURL(url, "ctxA"))));
		// A longer stale file is planted first, so the check proves it is replaced whole, with no
		// old tail after "png".
		write(new File(model, "tex.png"), "an older, longer file");
		assertTrue(PlatformHelper.fetchModelResource(url, model.getPath(), "ctxA", false, h, 2));
		await(2);
		assertEquals("png", read(new File(model, "tex.png")));
		// A 404 reports an error carrying id 3 and leaves no file behind.
		PlatformHelper.fetchModelResource("http://127.0.0.1:8642/res/gone.png", model.getPath(), "ctxA", false, h, 3);
		await(3);
		assertArrayEquals(new Object[] {false, "Error while retrieving resource: Server error 404", 3L}, calls.get(2));
		assertFalse(new File(model, "gone.png").exists());
		// An invalid URL is refused with false, and its error callback is already in calls on
		// return, without waiting.
		assertFalse(PlatformHelper.fetchModelResource("nota url", model.getPath(), "ctxA", true, h, 4));
		assertArrayEquals(new Object[] {false, "Invalid URL", 4L}, calls.get(3));

		File out = new File(model, "out.bin");
		// This callback has two slots and no id, and its flag means failure: false with empty text
		// on success, true with the error on a 404, after which the output file is gone.
		PlatformHelper.fetchRemoteFile(url, out.getPath(), h);
		// Four callbacks came before, so the fifth is awaited.
		await(5);
		assertArrayEquals(new Object[] {false, ""}, calls.get(4));
		assertEquals("png", read(out));
		PlatformHelper.fetchRemoteFile("http://127.0.0.1:8642/res/gone.png", out.getPath(), h);
		await(6);
		assertArrayEquals(new Object[] {true, "Error while downloading file: Server error 404"}, calls.get(5));
		assertFalse(out.exists());
	}

	@Test
	public void remoteNotificationScriptIsHandedToEngine() throws IOException {
		write(new File(content, "notifications/n1.js"), "showContent();");
		// The SDK fetches notifications/n1.js and hands its text to the engine, which keeps it
		// under the notification id.
		sdk.processNotification("n1", true);
		TestSdk.waitFor(() -> !VDARSDKEngineJNI.remoteNotifications().isEmpty());
		assertEquals("showContent();", VDARSDKEngineJNI.remoteNotifications().get("n1"));
	}

	@Test
	public void testServerSwitchIsSavedAndAppliedAtNextStart() throws Exception {
		// A second server on 8643 serves the same content and acts as the test server.
		ContentServer test = new ContentServer(8643, content);
		test.start();
		try {
			// True gives the server in use and false the regular one, as the checks after the
			// switch show.
			assertEquals("http://127.0.0.1:8642/api", rc.getRemoteAPIServer(true));
			List<VDARCode> codes = new CopyOnWriteArrayList<>();
			sdk.registerEventReceiver(new Receiver() {
				@Override public void onCodesRecognized(ArrayList<VDARCode> c) {
					codes.addAll(c);
				}
			});
			// The switchtest special code still reaches the receiver, flagged as special, while
			// the SDK switches server and shows an alert.
			scan("vdarsdk://switchtest/token/fwjfeijrf536");
			TestSdk.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !codes.isEmpty());
			assertTrue(codes.get(0).isSpecialCode());
			assertEquals("This application is now using Ixtanix AR test servers.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertEquals("http://127.0.0.1:8643/api", rc.getRemoteAPIServer(true));
			assertEquals("http://127.0.0.1:8642/api", rc.getRemoteAPIServer(false));
			// The switch is saved in the app's SDK settings, which the restart below reads.
			assertTrue(activity.getSharedPreferences(PlatformHelper.getAppID() + "_sdk_settings", Context.MODE_PRIVATE).getBoolean("useTestServer", false));
			// A hit sent after the switch lands in the 8643 server's log.
			PlatformHelper.sendDetectionHit("ctxA");
			TestSdk.waitFor(() -> test.requests().stream().anyMatch(r -> "ctxA".equals(r.field("id"))));

			// Clearing only the in-memory flag and restarting shows that the saved setting wins:
			// the new SDK goes back to the test server and says so in a Test mode dialog.
			rc.setUseRemoteTestServer(false);
			// Reset so the wait below sees the restart's dialog, not the earlier one.
			ShadowAlertDialog.reset();
			sdk = TestSdk.start(activity);
			TestSdk.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("Test mode", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			assertTrue(rc.isUsingRemoteTestServer());
		} finally {
			// Stops the extra server and clears the flag even when an assertion fails, so later
			// tests start on 8642.
			test.stop();
			rc.setUseRemoteTestServer(false);
		}
	}

	@Test
	public void hitsJournalAndRegistrationReachServer() throws Exception {
		// Sends a model hit, a code hit for plain text (not a special code), a journal event and a
		// device registration.
		PlatformHelper.sendDetectionHit("ctxA");
		scan("hello");
		PlatformHelper.broadcastJournalEvent("opened", "{\"page\":2}");
		sdk.setNotificationsSupport(true, "sender");
		// Waits on three of the four; the model hit, sent first, is checked through last, which
		// fails if it is absent.
		TestSdk.waitFor(() -> find("type", "qrcode") != null && find("action", "registerDevice") != null && find("action", "journal") != null);
		assertEquals("ctxA", last("type", "model").field("id"));
		assertEquals("hello", last("type", "qrcode").field("data"));
		assertEquals("{\"page\":2}", last("action", "journal").field("parameters"));
		assertFalse(last("action", "registerDevice").field("registrationID").isEmpty());
	}

	@Test
	public void certificateSignatureIsRefused() {
		// This callback puts the id 9 first as a long and an int 0 third.
		PlatformHelper.fetchRemoteSignature("csr", h, 9);
		await(1);
		assertEquals(9L, calls.get(0)[0]);
		assertEquals(0, calls.get(0)[2]);
		// The signing request text arrives unchanged in the request field.
		assertEquals("csr", last("action", "signCertificate").field("request"));
	}

	// ---- helpers

	private void serve(String id, String tag, String... files) throws IOException {
		// Server layout per context: context/context.properties with name, lastUpdate and the
		// comma-joined file list, a tags file with one tag, each file under files holding "<name>
		// data", and two JPEGs.
		File dir = new File(content, "contexts/" + id);
		write(new File(dir, "context/context.properties"), "name=" + id + "\nlastUpdate=1500\nfiles=" + String.join(",", files) + "\n");
		write(new File(dir, "tags"), tag + "\n");
		for (String f : files) write(new File(dir, "files/" + f), f + " data");
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		// Seed 1 gives the same pixels in every run.
		Random r = new Random(1);
		for (int i = 0; i < 64 * 64; i++) img.setRGB(i % 64, i / 64, r.nextInt()); // noise: over 512 bytes
		ImageIO.write(img, "jpg", new File(dir, "thumbnail.jpg"));
		ImageIO.write(img, "jpg", new File(dir, "image.jpg"));
	}

	private Object[] http(String url, int method, String body) {
		// Clears earlier callbacks so this request's answer is calls.get(0), an array of body then
		// status.
		calls.clear();
		assertTrue(PlatformHelper.xmlHttpSend(url, method, body, h, new HashMap<>()));
		await(1);
		return calls.get(0);
	}

	private void await(int n) {
		// n is the total since calls was last cleared, not the number of new callbacks.
		TestSdk.waitFor(() -> calls.size() == n);
	}

	private ObserverUpdateInfo completed() {
		// Waits until the newest update is a completed one and returns it.
		TestSdk.waitFor(() -> !infos.isEmpty() && infos.get(infos.size() - 1).isCompleted());
		return infos.get(infos.size() - 1);
	}

	/** Shows the camera a frame (NV21) holding a QR code of the text. */
	private void scan(String text) throws Exception {
		int w = 240, h = 240;
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
		VDARFrame f = new VDARFrame(w, h, w * h * 3 / 2, VDARFrame.VDARFrameFormat.NV12Format, true);
		// The luma plane comes first: w*h = 57600 bytes, 0 for a dark module and 255 for a light
		// one. The next w*h/2 = 28800 chroma bytes are a neutral 128, for an 86400-byte frame.
		for (int i = 0; i < w * h * 3 / 2; i++) f.getFrameBuffer().put(i, i >= w * h ? (byte) 128 : m.get(i % w, i / w) ? 0 : (byte) 255);
		// Recognition is switched on and the camera marked started before the frame is fed.
		sdk.setEnableCodesRecognition(true);
		PlatformHelper.startCamera(false);
		sdk.processNewImageFrame(f, 0);
	}

	private ContentServer.Request find(String field, String value) {
		ContentServer.Request found = null;
		// Walks the whole log and keeps the latest match, or null when there is none.
		for (ContentServer.Request r : server.requests()) if (value.equals(r.field(field))) found = r;
		return found;
	}

	private ContentServer.Request last(String field, String value) {
		// Fails with a plain assertion rather than a null pointer when nothing matches.
		assertNotNull(find(field, value));
		return find(field, value);
	}

	private long count(String query) {
		// Counts requests whose fields hold the key at all, whatever its value.
		return server.requests().stream().filter(r -> r.fields.containsKey(query)).count();
	}

	private static void write(File f, String s) throws IOException {
		// Creates missing parent folders, so callers can write deep paths such as
		// contexts/ctxA/files/a.txt.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** An event receiver that hears nothing but what a test overrides. */
	private static class Receiver implements VDARSDKControllerEventReceiver {
		public void onCodesRecognized(ArrayList<VDARCode> codes) {}
		public void onFatalError(String errorDescription) {}
		public void onPresentAnnotations() {}
		public void onAnnotationsHidden() {}
		public void onTrackingStarted(int width, int height) {}
		public void onEnterContext(VDARContext context) {}
		public void onExitContext(VDARContext context) {}
		public void onRequireSynchronization(ArrayList<VDARPrior> priors) {}
	}
}
