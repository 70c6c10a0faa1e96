/*
 * Exercises how the SDK presents notifications. Posted context notifications fill a list dialog:
 * tapping a row enters its context, and swiping a row open lets it be ignored. A listener is told
 * of each post, and posting can be held back or kept out of the dialog. The file also checks
 * system notifications built by PlatformHelper or an app factory, and push registration against a
 * local ContentServer. setUp starts the SDK, brings the activity to the foreground, and writes two
 * contexts with thumbnails. The helpers post through processNotification, find the
 * NotificationListView in the latest dialog, and feed it touch gestures.
 */
package com.ixtanix.android.vdarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtanix.android.vdarsdk.jni.ContextController;
import com.ixtanix.android.vdarsdk.jni.JournalCallbackJava;
import com.ixtanix.android.vdarsdk.jni.SystemEvent;
import com.ixtanix.android.vdarsdk.server.ContentServer;
import com.ixtanix.android.vdarsdk.swipe.SwipeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Local notifications and their list dialog, system notifications, push registration. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ActivityController<Activity> controller;
	private Activity activity;
	private VDARSDKController sdk;
	/**
	 * Counts calls to the local notification listener set in setUp.
	 */
	private final AtomicInteger told = new AtomicInteger();
	/**
	 * IN_CONTEXT journal event strings in arrival order. Entering ctx1 shows up as the ID in
	 * quotes.
	 */
	private final List<String> entered = new CopyOnWriteArrayList<String>();
	private JournalCallbackJava enterCallback; // held here: the engine keeps callbacks weakly

	@Before
	public void setUp() throws Exception {
		controller = Robolectric.buildActivity(Activity.class).setup();
		activity = controller.get();
		sdk = TestSdk.start(activity);
		controller.pause().resume(); // the SDK sees the app in the foreground, AR view hidden
		sdk.setLocalNotificationListener(told::incrementAndGet);
		enterCallback = new JournalCallbackJava() {
			@Override
			public void run(String eventStr) {
				entered.add(eventStr);
			}
		};
		// Listening for IN_CONTEXT lets a test tell whether a row tap entered a context, apart
		// from whether the dialog closed.
		ContextController.getInstance().getJournal().addJournalCallback(SystemEvent.IN_CONTEXT.swigValue(), enterCallback);
		// The thumbnails give each row an image; the first test checks that its image view has a
		// drawable.
		thumbnail(TestSdk.addContext(activity, "ctx1", "One", "Title 1", "Message 1"));
		thumbnail(TestSdk.addContext(activity, "ctx2", "Two", "Title 2", "Message 2"));
	}

	/**
	 * Writes an 8 x 8 JPEG as cache/image_thumbnail.jpg, creating the cache folder first because
	 * the output stream does not create folders.
	 */
	private static void thumbnail(File contextDir) throws Exception {
		new File(contextDir, "cache").mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(contextDir, "cache/image_thumbnail.jpg"))) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Posts the context's notification and waits until the engine's call and its callbacks are through. */
	private void post(String contextId) {
		sdk.processNotification(contextId, false);
		TestSdk.syncRenderingThread();
	}

	/**
	 * Looks for the list anywhere in the dialog's view tree.
	 */
	private static NotificationListView list(Dialog d) {
		return find(d.getWindow().getDecorView());
	}

	/**
	 * Depth-first search that returns the first NotificationListView met, or null when the tree
	 * has none.
	 */
	private static NotificationListView find(View v) {
		if (v instanceof NotificationListView) return (NotificationListView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				NotificationListView l = find(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		}
		return null;
	}

	/**
	 * Reads a row's TextView by numeric ID. In the tests below, 5002 is the title and 5003 the
	 * message.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Sends a gesture to the list: down at the first point, moves through the others, up at the last. */
	private static void gesture(View list, float y, float... xs) {
		// Each event comes 10 ms after the previous one from a shared down time. Two points make a
		// tap (down, up), three make a drag (down, move, up), and a single point would send only a
		// down.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, xs[i], y, 0);
			list.dispatchTouchEvent(e);
			e.recycle();
		}
		// Idling the main looper runs whatever the touches posted to the main thread before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The first post opens a dialog with one row showing title, message and thumbnail (5001). The
	 * second post refreshes that same dialog to two rows in posting order, and the listener is
	 * told each time.
	 */
	@Test
	public void postedNotificationsAreListedInTheDialogAndTheListenerIsTold() {
		post("ctx1");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(1, told.get());
		NotificationListView list = list(dialog);
		assertEquals(1, list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals("Title 1", text(row, 5002));
		assertEquals("Message 1", text(row, 5003));
		assertNotNull(((ImageView) row.findViewById(5001)).getDrawable());

		post("ctx2"); // refreshes the open list
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertEquals(2, told.get());
		assertEquals(2, list.getChildCount());
		assertEquals("Title 1", text(list.getChildAt(0), 5002));
		assertEquals("Title 2", text(list.getChildAt(1), 5002));
		assertEquals("Message 2", text(list.getChildAt(1), 5003));
	}

	/**
	 * A tap on a closed row enters its context, closes the dialog and leaves no notification
	 * pending.
	 */
	@Test
	public void tappingAClosedRowActivatesItsContext() {
		post("ctx1");
		Dialog dialog = ShadowDialog.getLatestDialog();
		NotificationListView list = list(dialog);
		View row = list.getChildAt(0);
		// The tap aims at the vertical middle of the row and the horizontal middle of the list.
		float y = row.getTop() + row.getHeight() / 2f;
		gesture(list, y, list.getWidth() / 2f, list.getWidth() / 2f);
		assertEquals(List.of("\"ctx1\""), entered);
		assertFalse(dialog.isShowing());
		assertTrue(sdk.getPendingNotifications().isEmpty());
	}

	/**
	 * Row 0 is ctx1, which was posted first.
	 */
	@Test
	public void swipingARowOpenShowsIgnoreAndTappingItThenDoesNothing() {
		post("ctx1");
		post("ctx2");
		Dialog dialog = ShadowDialog.getLatestDialog();
		NotificationListView list = list(dialog);
		SwipeLayout row = (SwipeLayout) list.getChildAt(0);
		float y = row.getTop() + row.getHeight() / 2f;
		int w = list.getWidth();

		View ignore = row.findViewById(5004);
		assertFalse(ignore.isShown());
		// From x = 5, the drag ends 4 px past the touch slop. That makes it a drag, yet too short
		// to open the row.
		float drag = 5 + ViewConfiguration.get(activity).getScaledTouchSlop() + 4;
		gesture(list, y, 5, drag, drag); // a short drag springs back
		assertEquals(SwipeLayout.Status.Close, row.getOpenStatus());
		assertFalse(ignore.isShown());
		// Down at 5, a move to mid-width and up at w - 5 drag the row fully open and show the
		// ignore button.
		gesture(list, y, 5, w / 2f, w - 5f);
		assertEquals(SwipeLayout.Status.Open, row.getOpenStatus());
		assertTrue(ignore.isShown());

		gesture(list, y, w - 10f, w - 10f); // a tap on the open row
		assertTrue(dialog.isShowing());
		assertTrue(entered.isEmpty());

		// The tap lands at half the ignore button's width, where the open row shows it. Ignoring
		// closes the dialog without entering ctx1 and leaves only ctx2 pending.
		gesture(list, y, ignore.getWidth() / 2f, ignore.getWidth() / 2f);
		assertFalse(dialog.isShowing());
		assertTrue(entered.isEmpty());
		assertEquals(1, sdk.getPendingNotifications().size());
		assertEquals("ctx2", sdk.getPendingNotifications().get(0).getContextID());
	}

	/**
	 * While notifications are prevented, a post shows no dialog and does not tell the listener.
	 * Clearing the flag and idling the main looper then shows the held notification and tells the
	 * listener once.
	 */
	@Test
	public void preventNotificationHoldsTheDialogBackUntilCleared() {
		sdk.setPreventNotification(true);
		post("ctx1");
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(0, told.get());

		sdk.setPreventNotification(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, told.get());
		assertEquals(1, list(ShadowDialog.getLatestDialog()).getChildCount());
	}

	/**
	 * With the default controller disabled, no dialog appears. The listener is still told, and the
	 * notification stays pending with the context's title, message and ID.
	 */
	@Test
	public void withoutTheDefaultControllerOnlyTheListenerIsTold() {
		sdk.setEnableDefaultNotificationController(false);
		post("ctx2");
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(1, told.get());
		ArrayList<ContextNotification> pending = sdk.getPendingNotifications();
		assertEquals(1, pending.size());
		assertEquals("Title 2", pending.get(0).getTitle());
		assertEquals("Message 2", pending.get(0).getMessage());
		assertEquals("ctx2", pending.get(0).getContextID());
		assertEquals(1500_000L, pending.get(0).getDate().getTime());
	}

	/**
	 * Cancelling the first dialog leaves ctx1 pending, so the next post opens a new dialog listing
	 * both contexts.
	 */
	@Test
	public void aClosedDialogIsOpenedAnewOnTheNextPost() {
		post("ctx1");
		Dialog first = ShadowDialog.getLatestDialog();
		first.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		post("ctx2");
		Dialog second = ShadowDialog.getLatestDialog();
		assertNotSame(first, second);
		assertTrue(second.isShowing());
		assertEquals(2, list(second).getChildCount());
	}

	/**
	 * Picks the first notification whose title extra equals the title, or null when none does.
	 */
	private static Notification withTitle(List<Notification> all, String title) {
		return all.stream().filter(x -> title.equals(x.extras.getCharSequence(Notification.EXTRA_TITLE).toString())).findFirst().orElse(null);
	}

	/**
	 * Without a factory, PlatformHelper posts its own notification on an existing channel. Its
	 * content intent opens this activity with the context ID in the nid extra. Once a factory is
	 * set, it is asked for each notification, and a null answer posts nothing, so 2 + 1 = 3
	 * notifications remain.
	 */
	@Test
	public void presentNotificationPostsTheFactorysOrTheDefaultNotification() {
		NotificationManager nm = activity.getSystemService(NotificationManager.class);
		assertTrue(PlatformHelper.presentNotification("ctx1", "Title 1", "Message 1", "Open", true, 0));
		PlatformHelper.presentNotification("ctx2", "Title 2", "Message 2", "Open", true, 0);
		// Notifications are read only after idling the main looper, which runs anything the calls
		// posted there.
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> all = shadowOf(nm).getAllNotifications();
		assertEquals(2, all.size());
		Notification n = withTitle(all, "Title 1");
		assertEquals("Message 1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(nm.getNotificationChannel(n.getChannelId()));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(activity.getClass().getName(), open.getComponent().getClassName());
		assertEquals("ctx1", open.getStringExtra("nid"));
		assertFalse(open.getBooleanExtra("remote", true));
		// Each notification opens its own context.
		assertEquals("ctx2", shadowOf(withTitle(all, "Title 2").contentIntent).getSavedIntent().getStringExtra("nid"));

		List<String> asked = new ArrayList<String>();
		sdk.setNotificationFactory((title, message, contextId) -> {
			asked.add(title + "|" + message + "|" + contextId);
			return contextId.equals("none") ? null : new Notification.Builder(activity, "app").setContentTitle("app " + contextId).build();
		});
		PlatformHelper.presentNotification("ctx2", "Title 2", "Message 2", "Open", false, 0);
		PlatformHelper.presentNotification("none", "T", "M", "Open", false, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Title 2|Message 2|ctx2", "T|M|none"), asked);
		all = shadowOf(nm).getAllNotifications();
		assertEquals(3, all.size());
		assertNotNull(withTitle(all, "app ctx2"));
	}

	/** The registration ids the server received, in order. */
	private static List<String> registered(ContentServer server) {
		// Only registerDevice requests count, and their registrationID fields are collected in the
		// order the server logged them.
		List<String> ids = new ArrayList<String>();
		for (ContentServer.Request r : server.requests()) {
			if ("registerDevice".equals(r.field("action"))) ids.add(r.field("registrationID"));
		}
		return ids;
	}

	@Test
	public void pushRegistrationIsStoredSentReusedAndDropped() throws Exception {
		// The server listens on the port of the configured API URL, so the SDK's requests reach
		// it. It keeps its files under the temporary folder.
		ContentServer server = new ContentServer(new URL(activity.getString(R.string.vdarsdk_api_url)).getPort(), tmp.getRoot());
		server.start();
		try {
			// Registration state lives in SharedPreferences named after VDARSDKController:
			// registration_id holds the ID and appVersion the version it was made for.
			SharedPreferences prefs = activity.getSharedPreferences(VDARSDKController.class.getSimpleName(), Activity.MODE_PRIVATE);
			sdk.setNotificationsSupport(true, "sender");
			// Enabling sends one registerDevice with a new ID and stores it along with appVersion
			// 32.
			TestSdk.waitFor(() -> registered(server).size() == 1 && prefs.contains("registration_id"));
			String id = prefs.getString("registration_id", null);
			assertEquals(id, registered(server).get(0));
			assertEquals(32, prefs.getInt("appVersion", 0));
			assertTrue(sdk.isNotificationSupportEnabled());

			// A new start on the same version reuses the stored id.
			sdk = TestSdk.start(activity);
			sdk.setNotificationsSupport(true, "sender");
			TestSdk.waitFor(() -> registered(server).size() == 2);
			assertEquals(List.of(id, id), registered(server));

			// Another app version registers afresh.
			prefs.edit().putInt("appVersion", 31).commit();
			sdk = TestSdk.start(activity);
			sdk.setNotificationsSupport(true, "sender");
			// The wait also requires the stored ID to have changed, so it cannot pass on the old
			// one.
			TestSdk.waitFor(() -> registered(server).size() == 3 && !id.equals(prefs.getString("registration_id", id)));
			String fresh = prefs.getString("registration_id", null);
			assertEquals(fresh, registered(server).get(2));
			assertEquals(32, prefs.getInt("appVersion", 0));

			// Once the registration task is through (a call while it runs is dropped), disabling unregisters.
			AtomicBoolean registered = new AtomicBoolean();
			// SERIAL_EXECUTOR runs tasks one at a time in order, so when this marker runs, the
			// registration queued before it has finished.
			AsyncTask.SERIAL_EXECUTOR.execute(() -> registered.set(true));
			TestSdk.waitFor(registered::get);
			sdk.setNotificationsSupport(false, "sender");
			// Disabling sends a registerDevice with an empty ID and removes both stored keys.
			TestSdk.waitFor(() -> registered(server).size() == 4 && !prefs.contains("registration_id"));
			assertEquals("", registered(server).get(3));
			assertFalse(prefs.contains("appVersion"));
			assertFalse(sdk.isNotificationSupportEnabled());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop();
		}
	}
}
