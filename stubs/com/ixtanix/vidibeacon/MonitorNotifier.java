/*
 * Stand-in for the maker's beacon library (com.ixtanix.vidibeacon), which can't be had: told when
 * the device enters or leaves a monitored region, and of the region's state.
 */
package com.ixtanix.vidibeacon;

public interface MonitorNotifier {
    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
