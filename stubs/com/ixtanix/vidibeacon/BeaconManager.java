/*
 * Stand-in for the maker's beacon library (com.ixtanix.vidibeacon), which can't be had (upstream
 * AltBeacon lacks isBackgroundMode and needs a radio): the application's beacon manager. bind
 * connects at once; there is no radio, so whoever plays it reads the ranged and monitored regions
 * and calls the registered notifiers.
 */
package com.ixtanix.vidibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class BeaconManager {
    private static BeaconManager instance;

    private final Context context;
    private final Set<BeaconConsumer> consumers = new LinkedHashSet<BeaconConsumer>();
    private final Set<Region> rangedRegions = new LinkedHashSet<Region>();
    private final Set<Region> monitoredRegions = new LinkedHashSet<Region>();
    private RangeNotifier rangeNotifier;
    private MonitorNotifier monitorNotifier;
    private boolean backgroundMode = false;

    private BeaconManager(Context context) {
        this.context = context;
    }

    /** One manager per application. */
    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new BeaconManager(app);
        }
        return instance;
    }

    /** Binds the consumer to the beacon service, which connects at once. */
    public void bind(BeaconConsumer consumer) {
        synchronized (this) {
            consumers.add(consumer);
        }
        consumer.onBeaconServiceConnect();
    }

    public synchronized void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
    }

    public synchronized boolean isBound(BeaconConsumer consumer) {
        return consumers.contains(consumer);
    }

    public synchronized void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public synchronized boolean isBackgroundMode() {
        return backgroundMode;
    }

    public synchronized void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public synchronized RangeNotifier getRangeNotifier() {
        return rangeNotifier;
    }

    public synchronized void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public synchronized MonitorNotifier getMonitorNotifier() {
        return monitorNotifier;
    }

    public synchronized void startRangingBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        rangedRegions.add(region);
    }

    public synchronized void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        rangedRegions.remove(region);
    }

    public synchronized void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        monitoredRegions.add(region);
    }

    public synchronized void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        monitoredRegions.remove(region);
    }

    public synchronized Collection<Region> getRangedRegions() {
        return new ArrayList<Region>(rangedRegions);
    }

    public synchronized Collection<Region> getMonitoredRegions() {
        return new ArrayList<Region>(monitoredRegions);
    }

    /**
     * Whether Bluetooth is on. Throws when the device has no Bluetooth LE: no such feature, or no
     * Bluetooth adapter at all.
     */
    public boolean checkAvailability() throws BleNotAvailableException {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BleNotAvailableException("Bluetooth LE not supported by this device");
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (adapter == null) {
            throw new BleNotAvailableException("No Bluetooth adapter on this device");
        }
        return adapter.isEnabled();
    }

    /** Ranging and monitoring go through the beacon service: they need a bound consumer. */
    private void checkBound() throws RemoteException {
        if (consumers.isEmpty()) {
            throw new RemoteException("The beacon manager is not bound to the beacon service");
        }
    }
}
