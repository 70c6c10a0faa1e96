/*
 * One code held in native memory: its data string, an integer type and a special-code flag, each
 * fetched by a separate JNI call.
 */
package com.ixtanix.android.vdarsdk.jni;

public class VDARCodeImpl {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  /**
   * Ownership decides whether delete frees the code; VDARCodeImplVector.get passes true.
   */
  protected VDARCodeImpl(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VDARCodeImpl obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_VDARCodeImpl(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public String getData() {
    return VDARSDKEngineJNI.VDARCodeImpl_getData(swigCPtr, this);
  }

  /**
   * The type comes back as a raw integer, with no enum conversion.
   */
  public int getType() {
    return VDARSDKEngineJNI.VDARCodeImpl_getType(swigCPtr, this);
  }

  public boolean isSpecialCode() {
    return VDARSDKEngineJNI.VDARCodeImpl_isSpecialCode(swigCPtr, this);
  }

}
