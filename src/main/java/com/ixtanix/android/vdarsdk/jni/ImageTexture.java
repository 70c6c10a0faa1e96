/*
 * Wraps a native texture description built from a texture ID and a size; when created by the
 * public constructor this wrapper owns it and frees it once in delete.
 */
package com.ixtanix.android.vdarsdk.jni;

public class ImageTexture {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected ImageTexture(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Yields 0 for a null wrapper.
   */
  protected static long getCPtr(ImageTexture obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_ImageTexture(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public ImageTexture(int textureID, int width, int height) {
    this(VDARSDKEngineJNI.new_ImageTexture(textureID, width, height), true);
  }

}
