/*
 * Four device orientations with integer codes 0 to 3 in declaration order, exchanged with native
 * code through swigValue and swigToEnum.
 */
package com.ixtanix.android.vdarsdk.jni;

public enum VDARDeviceOrientation {
  VDAR_DEVICE_ORIENTATION_PORTRAIT,
  VDAR_DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN,
  VDAR_DEVICE_ORIENTATION_LANDSCAPE_LEFT,
  VDAR_DEVICE_ORIENTATION_LANDSCAPE_RIGHT;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * A code equal to its index returns at once, so 2 gives VDAR_DEVICE_ORIENTATION_LANDSCAPE_LEFT;
   * the scan matters only if codes and positions differ, and no match throws
   * IllegalArgumentException.
   */
  public static VDARDeviceOrientation swigToEnum(int swigValue) {
    VDARDeviceOrientation[] swigValues = VDARDeviceOrientation.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (VDARDeviceOrientation swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + VDARDeviceOrientation.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private VDARDeviceOrientation() {
    this.swigValue = SwigNext.next++;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
