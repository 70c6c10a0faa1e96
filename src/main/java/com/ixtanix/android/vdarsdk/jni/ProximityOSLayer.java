/*
 * Handle on a native proximity layer that has no operations of its own beyond lifetime management;
 * its pointer is also passed, upcast, to VDARObject.
 */
package com.ixtanix.android.vdarsdk.jni;

public class ProximityOSLayer extends VDARObject {
  private long swigCPtr;

  protected ProximityOSLayer(long cPtr, boolean cMemoryOwn) {
    super(VDARSDKEngineJNI.ProximityOSLayer_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ProximityOSLayer obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native object only when owned, then releases the base VDARObject part.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_ProximityOSLayer(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

}
