/*
 * Native rendering callback linked to this Java object and invoked with a RenderingState plus a
 * width and a height.
 */
package com.ixtanix.android.vdarsdk.jni;

public class RenderingCallbackJava {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected RenderingCallbackJava(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(RenderingCallbackJava obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_RenderingCallbackJava(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * After this call, delete leaves the native object alone.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    VDARSDKEngineJNI.RenderingCallbackJava_change_ownership(this, swigCPtr, false);
  }

  /**
   * Allocates the native object first, then connects it to this instance with director_connect,
   * which needs the new pointer.
   */
  public RenderingCallbackJava() {
    this(VDARSDKEngineJNI.new_RenderingCallbackJava(), true);
    VDARSDKEngineJNI.RenderingCallbackJava_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  /**
   * The state crosses as its integer code; for example, RENDERING_TRACKING_STARTED is sent as 2.
   */
  public void run(RenderingState state, long width, long height) {
    VDARSDKEngineJNI.RenderingCallbackJava_run(swigCPtr, this, state.swigValue(), width, height);
  }

}
