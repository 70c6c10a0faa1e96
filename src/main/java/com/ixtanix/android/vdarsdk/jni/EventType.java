/*
 * Lists input event kinds with integer codes numbered by declaration order, used by Event to build
 * native events.
 */
package com.ixtanix.android.vdarsdk.jni;

public enum EventType {
  TOUCH_DOWN,
  TOUCH_MOVE,
  TOUCH_UP,
  ORIENTATION_CHANGED;

  public final int swigValue() {
    return swigValue;
  }

  public static EventType swigToEnum(int swigValue) {
    EventType[] swigValues = EventType.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (EventType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + EventType.class + " with value " + swigValue);
  }

  /**
   * Each constant takes the next value of the SwigNext counter, because an enum constructor may
   * not read the enum's own static fields; TOUCH_DOWN gets 0 and ORIENTATION_CHANGED gets 3.
   */
  @SuppressWarnings("unused")
  private EventType() {
    this.swigValue = SwigNext.next++;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
