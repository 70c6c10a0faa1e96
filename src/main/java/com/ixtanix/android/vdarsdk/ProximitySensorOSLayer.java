/*
 * Bridges BLE beacon detection to the native proximity layer. Regions added through registerSensor
 * are ranged and monitored by the beacon manager, and the enter, range and exit callbacks update
 * the per-beacon distance and timestamp maps. Those callbacks then forward readings to
 * jniLayer.updateSensorData on the rendering thread. Operations that need the beacon service are
 * posted to the UI thread and, until onBeaconServiceConnect sets binded, are queued in
 * runnableAfterBind and replayed once the connection completes. In demo mode a timer sends a fixed
 * reading for the first registered region instead of scanning.
 */
package com.ixtanix.android.vdarsdk;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import com.ixtanix.android.vdarsdk.jni.ProximityOSLayer_Android;
import com.ixtanix.android.vdarsdk.jni.SDKController;
import com.ixtanix.vidibeacon.Beacon;
import com.ixtanix.vidibeacon.BeaconConsumer;
import com.ixtanix.vidibeacon.BeaconManager;
import com.ixtanix.vidibeacon.BleNotAvailableException;
import com.ixtanix.vidibeacon.Identifier;
import com.ixtanix.vidibeacon.MonitorNotifier;
import com.ixtanix.vidibeacon.RangeNotifier;
import com.ixtanix.vidibeacon.Region;
import com.ixtanix.vidibeacon.powersave.BackgroundPowerSaver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

/** Proximity sensors implementation handler. Uses the BLE beacon library to detect Bluetooth Beacons.
 *
 * */
public class ProximitySensorOSLayer implements BeaconConsumer {
    /**
     * Age in milliseconds after which a stored reading counts as stale. getBeaconDistance returns
     * -1 at 60000 ms or more, and stopScanning reports beacons older than 60000 ms as gone.
     */
    private static final long MAX_NON_DETECTED_TIME = 60000; //60 seconds
    private static final String TAG = "ProximitySensorOSLayer";
    private BeaconManager beaconManager;
    ProximityOSLayer_Android jniLayer = null;
    boolean prepared = false;
    private boolean binded = false;
    /**
     * Keys are region unique IDs, the string built in registerSensor from the lower-cased beacon
     * ID, major and minor joined by underscores, e.g. ending in "_3_7".
     */
    HashMap<String, Float> beaconDistance = new HashMap<String, Float>(); //Beacon ID -> distance (m)
    /**
     * The timestamp doubles as an inside-region marker: didEnterRegion creates the entry, and the
     * range callback stores distances only for IDs already present here.
     */
    HashMap<String, Long> beaconLastUpdate = new HashMap<String, Long>(); //Beacon ID -> Last time update
    private BackgroundPowerSaver backgroundPowerSaver;
    /**
     * Guarded by synchronizing on the list itself; it is walked when scanning starts or stops, so
     * every region added here gets ranged and monitored on the next start.
     */
    ArrayList<Region> beaconList = new ArrayList<Region>();
    /**
     * Actions that need a bound service. They are added under the instance lock and run in
     * insertion order by the drain that onBeaconServiceConnect posts.
     */
    Queue<Runnable> runnableAfterBind = new LinkedBlockingQueue<Runnable>();

    private boolean useDemoLayer = false;
    private Timer tmrDemoLayer = null;

    /**
     * Needs VDARSDKController to already hold an activity, because the application context is
     * taken from it here.
     */
    public ProximitySensorOSLayer(ProximityOSLayer_Android _jniLayer) {
        jniLayer = _jniLayer;
        Context ctx = VDARSDKController.getAndroidActivity().getApplicationContext();

        if (!useDemoLayer) {
            // The power saver is created only on API 18 (JELLY_BEAN_MR2) and above, the level at
            // which Android added BLE support.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                backgroundPowerSaver = new BackgroundPowerSaver(ctx);
                backgroundPowerSaver.toString();
            }

            beaconManager = BeaconManager.getInstanceForApplication(ctx);
        }

    }

    /**
     * Holding the instance lock while clearing binded and jniLayer pairs with the binded checks in
     * the posted runnables, so they see both changes together. stopScanning only posts its work,
     * so that work may run after this method returns.
     */
    public void clearJNIInstance() {
        synchronized (this) {
            stopScanning();
            if (binded) {
                beaconManager.unbind(this);
                binded = false;
            }
            jniLayer = null;
        }
    }

    /**
     * Background scanning is reported as supported whenever demo mode is on or BLE is available.
     */
    public boolean isSupportingBackgroundScan() {
        return useDemoLayer || isAvailable();
    }

    /**
     * Reports a fixed 2 m distance with RSSI -75 for the first registered region, and does nothing
     * while no region is registered.
     */
    private void sendDemoLayerUpdates() {
        if (beaconList.size() > 0) {
            final Region region = beaconList.get(0);

            VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
               @Override
                public void run() {
                   int distance = 2;
                    String beaconId = region.getUniqueId();

                    VDARSDKController.log(Log.INFO, TAG, "Beacon " + beaconId + " proximity distance: " + distance);
                    // clearJNIInstance may have run since this was queued
                    if (jniLayer != null)
                        jniLayer.updateSensorData(beaconId, -75, (float) distance, (float) distance);
                }
            });
        }
    }

    /**
     * Returns true right away because the real work is posted. In demo mode it starts a 1-second
     * timer with no initial delay, and only if none exists yet.
     */
    public boolean startScanning() {
        if (useDemoLayer) {
            if (tmrDemoLayer == null) {
                tmrDemoLayer = new Timer("TimerProximityDemolayer");
                tmrDemoLayer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendDemoLayerUpdates();
                    }
                }, 0, 1000);
            }
        } else {
            VDARSDKController.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (ProximitySensorOSLayer.this) {
                        // When not yet bound, the start is queued before bind is called, so it is
                        // already waiting when the connect callback drains the queue.
                        if (!binded) {
                            VDARSDKController.log(Log.INFO, TAG, "Starting BLE Scanning...");
                            //Bind now both listeners
                            runnableAfterBind.add(new Runnable() {
                                @Override
                                public void run() {
                                    // The drain loop also checks binded, but this check keeps a
                                    // queued start from touching the manager if the binding was
                                    // dropped before this ran.
                                    if (binded) {
                                        //Start Ranging
                                        synchronized (beaconList) {
                                            for (Region r : beaconList) {
                                                try {
                                                    beaconManager.startRangingBeaconsInRegion(r);
                                                    beaconManager.startMonitoringBeaconsInRegion(r);
                                                } catch (RemoteException e) {
                                                    VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e));
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                            beaconManager.bind(ProximitySensorOSLayer.this);
                        } else {
                            //Start Ranging
                            synchronized (beaconList) {
                                for (Region r : beaconList) {
                                    try {
                                        beaconManager.startRangingBeaconsInRegion(r);
                                        beaconManager.startMonitoringBeaconsInRegion(r);
                                    } catch (RemoteException e) {
                                        VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e));
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
        return true;
    }

    /**
     * Mirrors startScanning. In demo mode it cancels the timer; otherwise it posts work that
     * reports stale beacons as gone and then stops ranging and monitoring every registered region.
     */
    public boolean stopScanning() {
        if (useDemoLayer) {
            if (tmrDemoLayer != null) tmrDemoLayer.cancel();
        } else {
            VDARSDKController.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (ProximitySensorOSLayer.this) {
                        // Before binding there is nothing to stop yet, so the whole call is
                        // re-queued. It then runs after any start queued earlier, preserving the
                        // call order.
                        if (!binded) {
                            runnableAfterBind.add(new Runnable() {
                                @Override
                                public void run() {
                                    stopScanning();
                                }
                            });
                            return;
                        }
                    }

                    VDARSDKController.log(Log.INFO, TAG, "Stopping BLE Scanning...");

                    if (binded) {
                        synchronized (beaconList) {
                            //Report as gone the beacons not detected recently
                            for (Map.Entry<String, Long> s : ((HashMap<String, Long>) beaconLastUpdate.clone()).entrySet()) {
                                // The comparison is strict. For example, with a last update at
                                // 10000 and now at 75000, the age is 65000 > 60000, so the beacon
                                // is reported gone with RSSI -9999 and distances -1. At exactly
                                // 60000 the entry is kept, although getBeaconDistance already
                                // returns -1.
                                if (System.currentTimeMillis() - s.getValue() > MAX_NON_DETECTED_TIME) {
                                    beaconDistance.remove(s.getKey());
                                    beaconLastUpdate.remove(s.getKey());

                                    VDARSDKController.log(Log.INFO, TAG, "Beacon " + s.getKey() + " proximity: no");
                                    jniLayer.updateSensorData(s.getKey(), -9999, -1, -1);
                                }
                            }

                            //Stop ranging and monitoring
                            for (Region r : beaconList) {
                                try {
                                    beaconManager.stopRangingBeaconsInRegion(r);
                                    beaconManager.stopMonitoringBeaconsInRegion(r);
                                } catch (RemoteException e) {
                                    VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e));
                                }
                            }
                        }
                    }
                }
            });
        }
        return true;
    }

    /**
     * The pending queue is cleared under the instance lock because it is filled under that lock.
     * Without a queue, actions requested before binding will not run after connect.
     */
    public boolean clearState() {
        beaconDistance.clear();
        beaconLastUpdate.clear();
        synchronized (this) {
            runnableAfterBind.clear();
        }
        return true;
    }

    /**
     * checkAvailability may throw BleNotAvailableException on devices without BLE, which is
     * reported as false, as is a missing manager.
     */
    public boolean isAvailable() {
        try {
            return (useDemoLayer || (beaconManager != null && beaconManager.checkAvailability()));
        } catch (BleNotAvailableException bnae) {
            return false;
        }
    }

    /**
     * Returns -1 when the beacon never entered, has no ranged distance yet, or is stale. For
     * example, with an update at 1000 and now at 61000, the age is 60000 >= 60000, so the result
     * is -1.
     */
    public float getBeaconDistance(String beaconID) {
        long t = System.currentTimeMillis();

        if (beaconLastUpdate.get(beaconID) == null || beaconDistance.get(beaconID) == null || t - beaconLastUpdate.get(beaconID) >= MAX_NON_DETECTED_TIME) {
            return -1;
        }

        return beaconDistance.get(beaconID);
    }

    /**
     * No separate accuracy is tracked; the ranged distance is also passed as accuracy to
     * updateSensorData.
     */
    public float getBeaconAccuracy(String beaconID) {
        return getBeaconDistance(beaconID);
    }

    /**
     * Always returns true, including for duplicates, which are detected with beaconList.contains
     * and so depend on Region's equality.
     */
    public boolean registerSensor(final String beaconID, final int major, final int minor, final boolean canGroup) {
        final String k = beaconID.toLowerCase(Locale.US) + "_" + major + "_" + minor;
        // A major or minor of zero or less becomes a null identifier in the region, while the key
        // still holds the raw number, e.g. "_0_5".
        final Region r = new Region(k, Identifier.parse(beaconID),
                major > 0 ? Identifier.parse("" + major) : null,
                minor > 0 ? Identifier.parse("" + minor) : null);

        synchronized (beaconList) {
            if (beaconList.contains(r)) {
                //Already registered, ignore
                VDARSDKController.log(Log.INFO, TAG, "Proximity sensor " + k + " already registered. Ignoring call.");
                return true;
            }

            // The region joins the list before the service call, so a later startScanning also
            // covers it even if the posted work has not run yet.
            beaconList.add(r);
        }

        if (!useDemoLayer) {
            VDARSDKController.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (ProximitySensorOSLayer.this) {
                            if (!binded) {
                                //Do it later after binding
                                runnableAfterBind.add(new Runnable() {
                                    @Override
                                    public void run() {
                                        registerSensor(beaconID, major, minor, canGroup);
                                    }
                                });
                                return;
                            }
                        }
                        VDARSDKController.log(Log.INFO, TAG, "Starting monitoring beacon " + k);
                        beaconManager.startMonitoringBeaconsInRegion(r);
                        beaconManager.startRangingBeaconsInRegion(r);
                    } catch (RemoteException e) {
                        VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e));
                    }
                }
            });
        }
        return true;
    }

    /**
     * The region is removed from the list at once. Once bound, the posted work stops ranging and
     * monitoring and forgets the stored readings for key k without sending a gone report to the
     * native layer.
     */
    public boolean unregisterSensor(final String beaconID, final int major, final int minor) {
        final String k = beaconID.toLowerCase(Locale.US) + "_" + major + "_" + minor;
        // Unlike registerSensor, major and minor are parsed here for every value, including zero.
        final Region r = new Region(k, Identifier.parse(beaconID),
                Identifier.parse("" + major),
                Identifier.parse("" + minor));

        synchronized (beaconList) {
            beaconList.remove(r);
        }

        if (!useDemoLayer) {
            VDARSDKController.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (ProximitySensorOSLayer.this) {
                            if (!binded) {
                                //Do it later after binding
                                runnableAfterBind.add(new Runnable() {
                                    @Override
                                    public void run() {
                                        unregisterSensor(beaconID, major, minor);
                                    }
                                });
                                return;
                            }
                        }
                        VDARSDKController.log(Log.INFO, TAG, "Stopping monitoring beacon " + k);
                        beaconManager.stopRangingBeaconsInRegion(r);
                        beaconManager.stopMonitoringBeaconsInRegion(r);
                        beaconDistance.remove(k);
                        beaconLastUpdate.remove(k);
                    } catch (RemoteException e) {
                        VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e));
                    }
                }
            });
        }
        return true;
    }

    /**
     * Called by the beacon library once the service binding completes. The background mode comes
     * from the SDK's application state, so ranging starts in background mode if the app is
     * backgrounded at connect time.
     */
    @Override
    public void onBeaconServiceConnect() {
        VDARSDKController.log(Log.INFO, TAG, "Connected to BLE Beacon Service");

        beaconManager.setBackgroundMode(SDKController.getInstance().getCurrentApplicationState().equals(SDKController.ApplicationState.ACTIVE_IN_BACKGROUND));

        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(final Collection<Beacon> beacons, final Region region) {
                // Empty results are ignored, so a missed scan does not clear a distance; only an
                // exit, stopScanning staleness or unregistering removes it.
                if (beacons.size() > 0) {
                    VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
                        @Override
                        public void run() {
                            String beaconId = region.getUniqueId();

                            // Distances are kept only for beacons that didEnterRegion has stamped.
                            // Once an exit or stopScanning removes the stamp, ranging is ignored
                            // until the next entry, and so is ranging queued before clearJNIInstance.
                            if (beaconLastUpdate.get(beaconId) != null && jniLayer != null) {
                                // When several beacons match the region, the first one in the
                                // collection supplies the reading.
                                Beacon b = beacons.iterator().next();

                                beaconDistance.put(beaconId, (float) b.getDistance());
                                // Each ranged reading refreshes the timestamp, which keeps
                                // getBeaconDistance returning a value as long as readings keep
                                // arriving within 60 seconds.
                                beaconLastUpdate.put(beaconId, System.currentTimeMillis());

                                VDARSDKController.log(Log.INFO, TAG, "Beacon " + beaconId + " proximity distance: " + b.getDistance());
                                jniLayer.updateSensorData(beaconId, b.getRssi(), (float) b.getDistance(), (float) b.getDistance());
                            }
                        }
                    });
                }
            }
        });

        beaconManager.setMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                // Runs on the library's callback thread and only stamps the time. Nothing is sent
                // to the native layer until the first ranging result arrives.
                String beaconId = region.getUniqueId();

                beaconLastUpdate.put(beaconId, System.currentTimeMillis());
            }

            @Override
            public void didExitRegion(final Region region) {
                // Exits are reported with RSSI -9999 and distances -1, the same gone markers
                // stopScanning uses for stale beacons.
                VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
                    @Override
                    public void run() {
                        String beaconId = region.getUniqueId();
                        beaconDistance.remove(beaconId);
                        beaconLastUpdate.remove(beaconId);

                        VDARSDKController.log(Log.INFO, TAG, "Beacon " + beaconId + " proximity: no");
                        // clearJNIInstance may have run since this was queued
                        if (jniLayer != null)
                            jniLayer.updateSensorData(beaconId, -9999, -1, -1);
                    }
                });
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {
            }
        });

        // Set under the instance lock so the posted runnables that test binded under the same lock
        // see it; this happens only after the notifiers are installed.
        synchronized (this) {
            binded = true;
        }

        // The drain is posted rather than run inline so that queued actions run on the UI thread,
        // like their direct counterparts. It stops early if binded is cleared partway, for
        // instance by clearJNIInstance.
        VDARSDKController.getInstance().getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (ProximitySensorOSLayer.this) {
                    // A queued action may itself post or queue more work, such as a re-queued
                    // stopScanning. Anything it adds back to this queue is picked up by this same
                    // loop.
                    while (runnableAfterBind.size() > 0 && binded) {
                        Runnable r = runnableAfterBind.poll();
                        r.run();
                    }
                }
            }
        });
    }

    @Override
    public Context getApplicationContext() {
        return VDARSDKController.getAndroidActivity().getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        // Unbinding goes through the same application context used in bindService below, since a
        // connection must be released on the context that bound it.
        VDARSDKController.getAndroidActivity().getApplicationContext().unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        // Returns Context.bindService's result, false when the service could not be bound; in that
        // case onBeaconServiceConnect never runs and queued actions stay pending.
        return VDARSDKController.getAndroidActivity().getApplicationContext().bindService(intent, serviceConnection, flags);
    }

}
