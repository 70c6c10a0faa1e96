package com.ixtanix.android.vdarsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Starts a fresh SDK for each test, as the app does, and waits on its threads. */
public final class TestSdk {

	/** Drops the last test's controller: it is a process-wide singleton. */
	public static void reset() {
		try {
			Field f = VDARSDKController.class.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts and loads a new controller. */
	static VDARSDKController start(Context ctx) {
		reset();
		VDARSDKController c = VDARSDKController.startSDK(ctx, root(ctx).getAbsolutePath(), "");
		waitFor(c::isLoaded);
		return c;
	}

	/** The folder the SDK is started on. */
	public static File root(Context ctx) {
		return new File(ctx.getFilesDir(), "vdarsdk");
	}

	/** Writes an installed context as the engine keeps it: a folder with its descriptor. */
	public static File addContext(Context ctx, String id, String name, String notifTitle, String notifMessage, String... files) {
		File dir = new File(root(ctx), "contexts/" + id);
		dir.mkdirs();
		Properties p = new Properties();
		p.setProperty("name", name);
		p.setProperty("description", name + " description");
		p.setProperty("notificationTitle", notifTitle);
		p.setProperty("notificationMessage", notifMessage);
		p.setProperty("lastUpdate", "1500");
		p.setProperty("files", String.join(",", files));
		try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(new File(dir, "context.properties")), StandardCharsets.UTF_8)) {
			p.store(w, null);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return dir;
	}

	/** Waits until the rendering thread has run what was queued before. */
	public static void syncRenderingThread() {
		AtomicBoolean done = new AtomicBoolean();
		VDARSDKController.getInstance().runInRenderingThread(() -> done.set(true));
		waitFor(done::get);
	}

	/** Runs the main looper until cond holds (10 s at most); the SDK's own threads go on meanwhile. */
	public static void waitFor(BooleanSupplier cond) {
		for (int i = 0; !cond.getAsBoolean(); i++) {
			if (i > 1000) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
