/*
 * Rendering states numbered 0 to 2 in declaration order, passed as integers to
 * RenderingCallbackJava.run.
 */
package com.ixtanix.android.vdarsdk.jni;

public enum RenderingState {
  RENDERING_EMPTY,
  RENDERING_FULL,
  RENDERING_TRACKING_STARTED;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Looks the code up by index first and falls back to a scan; with these values 1 returns
   * RENDERING_FULL and 3 throws IllegalArgumentException.
   */
  public static RenderingState swigToEnum(int swigValue) {
    RenderingState[] swigValues = RenderingState.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (RenderingState swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + RenderingState.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private RenderingState() {
    this.swigValue = SwigNext.next++;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
