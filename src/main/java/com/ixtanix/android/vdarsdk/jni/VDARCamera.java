/*
 * Handle on a native camera object obtained through get, used to pass the camera frame size to
 * native code.
 */
package com.ixtanix.android.vdarsdk.jni;

public class VDARCamera extends VDARObject {
  private long swigCPtr;

  protected VDARCamera(long cPtr, boolean cMemoryOwn) {
    super(VDARSDKEngineJNI.VDARCamera_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VDARCamera obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_VDARCamera(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  /**
   * Returns null for a 0 pointer, else a new non-owning wrapper, so deleting the wrapper never
   * frees the native camera.
   */
  public static VDARCamera get() {
    long cPtr = VDARSDKEngineJNI.VDARCamera_get();
    return (cPtr == 0) ? null : new VDARCamera(cPtr, false);
  }

  /**
   * Height comes before width here.
   */
  public void setCameraDeviceFrameSize(long height, long width) {
    VDARSDKEngineJNI.VDARCamera_setCameraDeviceFrameSize(swigCPtr, this, height, width);
  }

}
