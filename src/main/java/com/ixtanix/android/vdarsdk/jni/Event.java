/*
 * Builds a native input event from an EventType and an integer parameter, owning the native object
 * until delete or finalize frees it.
 */
package com.ixtanix.android.vdarsdk.jni;

public class Event {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected Event(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Event obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_Event(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * The enum is passed as its integer code from swigValue; for example, TOUCH_UP is sent as 2.
   */
  public Event(EventType type, int parameter) {
    this(VDARSDKEngineJNI.new_Event(type.swigValue(), parameter), true);
  }

}
