/*
 * Calls the BeaconManager's range and monitor notifiers directly to act as the radio, while
 * registrations and start or stop go through ProximityOSLayer_Android, and checks what
 * ProximitySensorOSLayer reports through VDARSDKEngineJNI.sensorData and its own distance getters.
 * A sensor's key is its lowercased id joined with major and minor, and regions are found by that
 * key. Ranging counts only inside an entered region, an exit reports -9999 and -1, a distance
 * expires after sixty seconds, and clearing the state or the instance stops reports.
 */
package com.ixtanix.android.vdarsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.ixtanix.android.vdarsdk.jni.ProximityOSLayer_Android;
import com.ixtanix.android.vdarsdk.jni.VDARSDKEngineJNI;
import com.ixtanix.vidibeacon.Beacon;
import com.ixtanix.vidibeacon.BeaconManager;
import com.ixtanix.vidibeacon.Region;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Proximity beacons: the engine's ProximityOSLayer_Android drives ProximitySensorOSLayer; the test plays the radio. */
@RunWith(RobolectricTestRunner.class)
public class BeaconsTest {
	/**
	 * Keys as lowercased id, major and minor joined by underscores; they match the registrations
	 * in registerAndScan.
	 */
	private static final String A = "abcd-ef01_3_7";
	private static final String B = "1234-5678_1_2";
	private Activity activity;
	private ProximityOSLayer_Android engine;
	private ProximitySensorOSLayer sensors;
	private BeaconManager manager;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		TestSdk.start(activity);
		// The engine-side layer registers sensors and starts or stops scanning; the sensor layer
		// reports data back and is what the manager binds.
		engine = VDARSDKEngineJNI.proximityOSLayer();
		sensors = VDARSDKEngineJNI.proximitySensorOSLayer();
		manager = BeaconManager.getInstanceForApplication(activity);
	}

	/** The region registered under a key (regions are named by their key). */
	private static Region region(String key) {
		// Only the name is set; contains and equals against ranged regions rely on regions
		// comparing equal by that name.
		return new Region(key, null, null, null);
	}

	private void registerAndScan() {
		engine.registerSensor("ABCD-EF01", 3, 7, false);
		engine.registerSensor("1234-5678", 1, 2, false);
		engine.start();
		// Waits until both registered regions are ranged.
		TestSdk.waitFor(() -> manager.getRangedRegions().containsAll(List.of(region(A), region(B))));
	}

	/** The radio sees one beacon in the region (ranging reaches the engine on the rendering thread). */
	private void range(String key, int rssi, double distance) {
		// The notifier receives the ranged Region instance itself, not a name-only copy.
		manager.getRangeNotifier().didRangeBeaconsInRegion(Collections.singletonList(new Beacon(rssi, distance)), rangedRegion(key));
	}

	private Region rangedRegion(String key) {
		for (Region r : manager.getRangedRegions()) {
			if (r.equals(region(key))) return r;
		}
		throw new AssertionError("not ranged: " + key);
	}

	private static void assertSensorData(String key, float proximity, float distance) {
		// Waits for the first value, since data reaches the engine on the rendering thread.
		TestSdk.waitFor(() -> VDARSDKEngineJNI.sensorData(key) != null && VDARSDKEngineJNI.sensorData(key)[0] == proximity);
		// The engine receives proximity followed by the distance twice; getBeaconAccuracy also
		// returns that distance.
		assertArrayEquals(new float[] { proximity, distance, distance }, VDARSDKEngineJNI.sensorData(key), 0f);
	}

	@Test
	public void registeredRegionsAreRangedAndMonitoredOnceScanningConnects() {
		engine.registerSensor("ABCD-EF01", 3, 7, false);
		// Registering the same ids again counts once whatever the last flag is; the 0, 0
		// registration is a separate wildcard, so two entries.
		engine.registerSensor("ABCD-EF01", 3, 7, true);
		engine.registerSensor("ABCD-EF01", 0, 0, false);
		assertEquals(2, sensors.beaconList.size());
		// Nothing is bound or ranged until start.
		assertFalse(manager.isBound(sensors));
		assertTrue(manager.getRangedRegions().isEmpty());

		engine.start();
		TestSdk.waitFor(() -> manager.getRangedRegions().size() == 2);
		assertTrue(manager.isBound(sensors));
		// Every ranged region is also monitored.
		assertEquals(manager.getRangedRegions(), manager.getMonitoredRegions());
		Region r = rangedRegion(A);
		assertEquals("ABCD-EF01", r.getId1().toString());
		assertEquals(3, r.getId2().toInt());
		assertEquals(7, r.getId3().toInt());
		Region wildcard = rangedRegion("abcd-ef01_0_0");
		assertNull(wildcard.getId2());
		assertNull(wildcard.getId3());

		// Once bound, a registration is ranged and monitored at once.
		engine.registerSensor("1234-5678", 1, 2, false);
		TestSdk.waitFor(() -> manager.getRangedRegions().contains(region(B)));
		assertTrue(manager.getMonitoredRegions().contains(region(B)));
	}

	@Test
	public void rangingInsideAnEnteredRegionReportsTheDistanceAndExitReportsGone() {
		// Adds the wildcard region next to A and B.
		engine.registerSensor("ABCD-EF01", 0, 0, false);
		registerAndScan();
		range(A, -60, 4.0);
		TestSdk.syncRenderingThread();
		// Without an entry first, ranging sends no data and the distance reads -1.
		assertNull("ranging before entering is ignored", VDARSDKEngineJNI.sensorData(A));
		assertEquals(-1f, sensors.getBeaconDistance(A), 0f);

		manager.getMonitorNotifier().didEnterRegion(rangedRegion(A));
		range(A, -70, 2.5);
		assertSensorData(A, -70, 2.5f);
		assertEquals(2.5f, sensors.getBeaconDistance(A), 0f);
		assertEquals(2.5f, sensors.getBeaconAccuracy(A), 0f);
		assertEquals(-1f, sensors.getBeaconDistance(B), 0f);

		manager.getMonitorNotifier().didExitRegion(rangedRegion(A));
		assertSensorData(A, -9999, -1);
		assertEquals(-1f, sensors.getBeaconDistance(A), 0f);

		// A wildcard region (null major and minor) reports under its key "..._0_0".
		String wildcard = "abcd-ef01_0_0";
		manager.getMonitorNotifier().didEnterRegion(rangedRegion(wildcard));
		range(wildcard, -50, 1.5);
		assertSensorData(wildcard, -50, 1.5f);
		manager.getMonitorNotifier().didExitRegion(rangedRegion(wildcard));
		assertSensorData(wildcard, -9999, -1);
	}

	@Test
	public void aDistanceLastsSixtySeconds() {
		registerAndScan();
		manager.getMonitorNotifier().didEnterRegion(rangedRegion(A));
		range(A, -70, 2.5);
		assertSensorData(A, -70, 2.5f);

		// The distance holds 59999 ms after ranging and reads -1 at 60000 ms.
		ShadowSystemClock.advanceBy(Duration.ofMillis(59999));
		assertEquals(2.5f, sensors.getBeaconDistance(A), 0f);
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		assertEquals(-1f, sensors.getBeaconDistance(A), 0f);
	}

	@Test
	public void stopScanningReportsStaleBeaconsGoneAndStopsRangingAndMonitoring() {
		registerAndScan();
		manager.getMonitorNotifier().didEnterRegion(rangedRegion(A));
		range(A, -70, 2.5);
		assertSensorData(A, -70, 2.5f);
		// A is ranged 61 seconds before stop and B 31 seconds before, so only A is past sixty
		// seconds: stop reports A gone and keeps B.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
		manager.getMonitorNotifier().didEnterRegion(rangedRegion(B));
		range(B, -80, 6.0);
		assertSensorData(B, -80, 6.0f);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31));

		engine.stop();
		TestSdk.waitFor(() -> manager.getRangedRegions().isEmpty());
		assertTrue(manager.getMonitoredRegions().isEmpty());
		assertSensorData(A, -9999, -1);
		assertSensorData(B, -80, 6.0f);
		assertEquals(6.0f, sensors.getBeaconDistance(B), 0f);
	}

	@Test
	public void unregisterStopsItsRegionAndForgetsItsDistance() {
		engine.registerSensor("ABCD-EF01", 0, 0, false);
		registerAndScan();
		manager.getMonitorNotifier().didEnterRegion(rangedRegion(A));
		range(A, -70, 2.5);
		assertSensorData(A, -70, 2.5f);

		// Unregistering A stops its ranging and monitoring and forgets its distance, while B
		// stays.
		engine.unregisterSensor("ABCD-EF01", 3, 7);
		TestSdk.waitFor(() -> !manager.getRangedRegions().contains(region(A)));
		assertFalse(manager.getMonitoredRegions().contains(region(A)));
		assertEquals(-1f, sensors.getBeaconDistance(A), 0f);
		assertTrue(manager.getRangedRegions().contains(region(B)));

		// A wildcard region (null major and minor) is found again by its key "..._0_0".
		engine.unregisterSensor("ABCD-EF01", 0, 0);
		TestSdk.waitFor(() -> !manager.getRangedRegions().contains(region("abcd-ef01_0_0")));
		// Of A, B and the wildcard, only B is left.
		assertEquals(1, sensors.beaconList.size());
	}

	@Test
	public void clearStateForgetsDistancesAndClearJNIInstanceUnbinds() {
		registerAndScan();
		manager.getMonitorNotifier().didEnterRegion(rangedRegion(A));
		range(A, -70, 2.5);
		assertSensorData(A, -70, 2.5f);

		// clearState forgets distances, and ranging after it needs a fresh entry.
		sensors.clearState();
		assertEquals(-1f, sensors.getBeaconDistance(A), 0f);
		range(A, -65, 1.0);
		TestSdk.syncRenderingThread();
		assertEquals("no ranging without a new entry", -1f, sensors.getBeaconDistance(A), 0f);

		// Ranging and an exit still queued on the rendering thread when the instance is cleared report nothing
		CountDownLatch busy = new CountDownLatch(1);
		// Blocks the rendering thread so the entry, ranging and exit below queue behind it.
		VDARSDKController.getInstance().runInRenderingThread(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		manager.getMonitorNotifier().didEnterRegion(rangedRegion(A));
		range(A, -60, 3.0);
		manager.getMonitorNotifier().didExitRegion(rangedRegion(A));
		// Cleared while those reports are still queued.
		sensors.clearJNIInstance();
		busy.countDown();
		TestSdk.syncRenderingThread();
		// The -70 ranged before clearState is still the last value the engine received.
		assertEquals(-70f, VDARSDKEngineJNI.sensorData(A)[0], 0f);

		// Clearing the instance also unbinds and stops all ranging and monitoring.
		assertFalse(manager.isBound(sensors));
		assertTrue(manager.getRangedRegions().isEmpty());
		assertTrue(manager.getMonitoredRegions().isEmpty());
	}

	@Test
	public void availableOnlyWithBluetoothLe() {
		// isAvailable needs both the Bluetooth LE feature and an enabled adapter; each is switched
		// off in turn.
		PackageManager pm = activity.getPackageManager();
		BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter).setEnabled(true);
		assertTrue(sensors.isAvailable());
		shadowOf(adapter).setEnabled(false);
		assertFalse("Bluetooth off", sensors.isAvailable());
		shadowOf(adapter).setEnabled(true);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertFalse("no Bluetooth LE", sensors.isAvailable());
	}
}
