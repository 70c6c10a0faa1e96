/*
 * Holds a native 4x4 matrix by its handle; delete() frees it through VDARSDKEngineJNI only when
 * owned, clearing ownership first and then the handle, so repeated calls or finalization free
 * nothing twice.
 */
package com.ixtanix.android.vdarsdk.jni;

public class VDARMatrix4x4 {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected VDARMatrix4x4(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VDARMatrix4x4 obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_VDARMatrix4x4(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

}
