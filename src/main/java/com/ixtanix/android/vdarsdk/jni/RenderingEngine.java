/*
 * Wraps the native rendering engine; each method forwards the native pointer and this object to a
 * VDARSDKEngineJNI native method. getInstance returns a non-owning wrapper, so deleting it frees
 * nothing natively. Callers drive the engine through start and stop, pose updates, events, runFor
 * and render, and can register Java rendering callbacks.
 */
package com.ixtanix.android.vdarsdk.jni;

public class RenderingEngine extends VDARObject {
  /**
   * Address of the native object as a RenderingEngine; the superclass keeps the upcast address.
   */
  private long swigCPtr;

  protected RenderingEngine(long cPtr, boolean cMemoryOwn) {
    super(VDARSDKEngineJNI.RenderingEngine_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(RenderingEngine obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Ownership is cleared before the native delete so a second call cannot free it again.
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_RenderingEngine(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  /**
   * Both clipping-plane getters read native static values and need no instance.
   */
  public static float getFarClippingPlane() {
    return VDARSDKEngineJNI.RenderingEngine_farClippingPlane_get();
  }

  public static float getNearClippingPlane() {
    return VDARSDKEngineJNI.RenderingEngine_nearClippingPlane_get();
  }

  public void setDisplayDebugMode(boolean displayDebug) {
    VDARSDKEngineJNI.RenderingEngine_setDisplayDebugMode(swigCPtr, this, displayDebug);
  }

  public boolean getDisplayDebugMode() {
    return VDARSDKEngineJNI.RenderingEngine_getDisplayDebugMode(swigCPtr, this);
  }

  public void unloadRenderingData() {
    VDARSDKEngineJNI.RenderingEngine_unloadRenderingData(swigCPtr, this);
  }

  public void stopRendering() {
    VDARSDKEngineJNI.RenderingEngine_stopRendering(swigCPtr, this);
  }

  public void startRendering() {
    VDARSDKEngineJNI.RenderingEngine_startRendering(swigCPtr, this);
  }

  /**
   * The pose is passed as its native matrix pointer together with the Java object.
   */
  public void setCurrentPose(VDARMatrix4x4 pose) {
    VDARSDKEngineJNI.RenderingEngine_setCurrentPose(swigCPtr, this, VDARMatrix4x4.getCPtr(pose), pose);
  }

  public void processEvent(Event ev) {
    VDARSDKEngineJNI.RenderingEngine_processEvent(swigCPtr, this, Event.getCPtr(ev), ev);
  }

  public void postEvent(Event ev) {
    VDARSDKEngineJNI.RenderingEngine_postEvent(swigCPtr, this, Event.getCPtr(ev), ev);
  }

  /**
   * The second overload omits the timestamp and calls a separate native entry point.
   */
  public void runFor(long nbMilliseconds, double currentTimeStamp) {
    VDARSDKEngineJNI.RenderingEngine_runFor__SWIG_0(swigCPtr, this, nbMilliseconds, currentTimeStamp);
  }

  public void runFor(long nbMilliseconds) {
    VDARSDKEngineJNI.RenderingEngine_runFor__SWIG_1(swigCPtr, this, nbMilliseconds);
  }

  public void render(double timestamp) {
    VDARSDKEngineJNI.RenderingEngine_render(swigCPtr, this, timestamp);
  }

  public boolean isRenderingFullscreen() {
    return VDARSDKEngineJNI.RenderingEngine_isRenderingFullscreen(swigCPtr, this);
  }

  /**
   * Callbacks are passed by native pointer and Java reference; removeRenderingCallback takes the
   * same kind of argument.
   */
  public void addRenderingCallback(RenderingCallbackJava callback) {
    VDARSDKEngineJNI.RenderingEngine_addRenderingCallback(swigCPtr, this, RenderingCallbackJava.getCPtr(callback), callback);
  }

  public void removeRenderingCallback(RenderingCallbackJava callback) {
    VDARSDKEngineJNI.RenderingEngine_removeRenderingCallback(swigCPtr, this, RenderingCallbackJava.getCPtr(callback), callback);
  }

  /**
   * Returns null when the native side has no instance.
   */
  public static RenderingEngine getInstance() {
    long cPtr = VDARSDKEngineJNI.RenderingEngine_getInstance();
    return (cPtr == 0) ? null : new RenderingEngine(cPtr, false);
  }

}
