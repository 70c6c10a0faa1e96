/*
 * System events with codes 0 to 2 in declaration order: IN_CONTEXT, OUT_CONTEXT and
 * NOTIFICATION_POSTED.
 */
package com.ixtanix.android.vdarsdk.jni;

public enum SystemEvent {
  IN_CONTEXT,
  OUT_CONTEXT,
  NOTIFICATION_POSTED;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Converts a native code to a constant, trying it as an index and then scanning; 2 returns
   * NOTIFICATION_POSTED, and any value outside 0 to 2 throws IllegalArgumentException.
   */
  public static SystemEvent swigToEnum(int swigValue) {
    SystemEvent[] swigValues = SystemEvent.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SystemEvent swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + SystemEvent.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private SystemEvent() {
    this.swigValue = SwigNext.next++;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
