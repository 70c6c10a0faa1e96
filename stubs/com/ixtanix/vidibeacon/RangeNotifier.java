/*
 * Stand-in for the maker's beacon library (com.ixtanix.vidibeacon), which can't be had: told the
 * beacons seen in a ranged region on each ranging pass.
 */
package com.ixtanix.vidibeacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
