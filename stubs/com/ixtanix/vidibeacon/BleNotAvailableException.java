/*
 * Stand-in for the maker's beacon library (com.ixtanix.vidibeacon), which can't be had: the device
 * has no Bluetooth LE.
 */
package com.ixtanix.vidibeacon;

public class BleNotAvailableException extends Exception {
    public BleNotAvailableException(String message) {
        super(message);
    }
}
