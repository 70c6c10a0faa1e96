/*
 * Native image of a fixed width and height whose pixel data is set from a ByteBuffer or a byte
 * array. tryLock and unlock are plain JNI calls, so the caller must pair them.
 */
package com.ixtanix.android.vdarsdk.jni;

public class VDARImage {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected VDARImage(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VDARImage obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_VDARImage(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public VDARImage(long width, long height) {
    this(VDARSDKEngineJNI.new_VDARImage(width, height), true);
  }

  public long width() {
    return VDARSDKEngineJNI.VDARImage_width(swigCPtr, this);
  }

  public long height() {
    return VDARSDKEngineJNI.VDARImage_height(swigCPtr, this);
  }

  /**
   * Two setters exist so data can come from a java.nio.ByteBuffer or from an ordinary byte array;
   * nothing in Java checks the data size against width and height.
   */
  public void setData(java.nio.ByteBuffer data) {
    VDARSDKEngineJNI.VDARImage_setData(swigCPtr, this, data);
  }

  public void setDataNormalArray(byte[] data) {
    VDARSDKEngineJNI.VDARImage_setDataNormalArray(swigCPtr, this, data);
  }

  public boolean tryLock() {
    return VDARSDKEngineJNI.VDARImage_tryLock(swigCPtr, this);
  }

  public void unlock() {
    VDARSDKEngineJNI.VDARImage_unlock(swigCPtr, this);
  }

}
