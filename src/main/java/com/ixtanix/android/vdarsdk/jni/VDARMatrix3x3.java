/*
 * Holds a native 3x3 matrix by its handle: entries are read by row and column through
 * VDARSDKEngineJNI, and delete() or the finalizer frees the native matrix only when this wrapper
 * owns it.
 */
package com.ixtanix.android.vdarsdk.jni;

public class VDARMatrix3x3 {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected VDARMatrix3x3(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VDARMatrix3x3 obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Ownership is cleared before the native free, so a later delete() or finalize() never
        // frees the same matrix twice.
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_VDARMatrix3x3(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public float get(int row, int col) {
    return VDARSDKEngineJNI.VDARMatrix3x3_get(swigCPtr, this, row, col);
  }

}
