/*
 * Base wrapper for a native handle, extended by VDARPoseAggregator and VisionSensorController;
 * they clear its protected ownership flag in their own delete(), so this delete() frees only what
 * is still owned.
 */
package com.ixtanix.android.vdarsdk.jni;

public class VDARObject {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected VDARObject(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VDARObject obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_VDARObject(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

}
