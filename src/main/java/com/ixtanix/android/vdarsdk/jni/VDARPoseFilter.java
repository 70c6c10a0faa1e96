/*
 * Wraps a native pose filter handle and frees it on delete() or finalization only while this
 * wrapper owns it.
 */
package com.ixtanix.android.vdarsdk.jni;

public class VDARPoseFilter {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected VDARPoseFilter(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VDARPoseFilter obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_VDARPoseFilter(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public VDARPoseFilter() {
    // Creates a new native filter and takes ownership of it, so this object's delete() or
    // finalizer frees it.
    this(VDARSDKEngineJNI.new_VDARPoseFilter(), true);
  }

}
