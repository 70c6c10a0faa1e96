/*
 * Stand-in for the maker's beacon library (com.ixtanix.vidibeacon), which can't be had: saves
 * power by putting the application's beacon manager in background mode while none of the
 * application's activities is in the foreground, and back in foreground mode when one resumes.
 */
package com.ixtanix.vidibeacon.powersave;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.ixtanix.vidibeacon.BeaconManager;

public class BackgroundPowerSaver implements Application.ActivityLifecycleCallbacks {
    private final BeaconManager beaconManager;
    private int activeActivities = 0;

    public BackgroundPowerSaver(Context context) {
        beaconManager = BeaconManager.getInstanceForApplication(context);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activeActivities++;
        if (activeActivities == 1) {
            beaconManager.setBackgroundMode(false);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // An activity already in the foreground when this was made was never counted.
        if (activeActivities > 0) {
            activeActivities--;
        }
        if (activeActivities == 0) {
            beaconManager.setBackgroundMode(true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
