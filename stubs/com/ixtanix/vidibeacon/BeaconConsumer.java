/*
 * Stand-in for the maker's beacon library (com.ixtanix.vidibeacon), which can't be had: what binds
 * to the beacon service through BeaconManager.bind and is told once it is connected.
 */
package com.ixtanix.vidibeacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface BeaconConsumer {
    void onBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection serviceConnection);

    boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags);
}
