/*
 * Java handle on a native context object, reached through a raw pointer kept alongside the base
 * VDARObject pointer; each accessor forwards that pointer and this wrapper to VDARSDKEngineJNI.
 * Instances built from a remote ID and a path own their native memory and free it in delete, which
 * finalize also calls.
 */
package com.ixtanix.android.vdarsdk.jni;

public class Context extends VDARObject {
  private long swigCPtr;

  /**
   * The base class receives the pointer converted by Context_SWIGUpcast, while swigCPtr keeps the
   * Context pointer for the calls below.
   */
  protected Context(long cPtr, boolean cMemoryOwn) {
    super(VDARSDKEngineJNI.Context_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Context obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native object only while this wrapper owns it, clearing the flag first so a repeated
   * call or finalize frees nothing twice, then lets VDARObject release its part.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_Context(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public Context(String remoteID, String contextPath) {
    this(VDARSDKEngineJNI.new_Context(remoteID, contextPath), true);
  }

  public boolean hasError() {
    return VDARSDKEngineJNI.Context_hasError(swigCPtr, this);
  }

  public String getRemoteId() {
    return VDARSDKEngineJNI.Context_getRemoteId(swigCPtr, this);
  }

  public long getLastUpdated() {
    return VDARSDKEngineJNI.Context_getLastUpdated(swigCPtr, this);
  }

  public String getName() {
    return VDARSDKEngineJNI.Context_getName(swigCPtr, this);
  }

  public String getContextPath() {
    return VDARSDKEngineJNI.Context_getContextPath(swigCPtr, this);
  }

  public String getDesc() {
    return VDARSDKEngineJNI.Context_getDesc(swigCPtr, this);
  }

  public String getNotifTitle() {
    return VDARSDKEngineJNI.Context_getNotifTitle(swigCPtr, this);
  }

  public String getNotifMessage() {
    return VDARSDKEngineJNI.Context_getNotifMessage(swigCPtr, this);
  }

  public StringVector getContextFiles() {
    return new StringVector(VDARSDKEngineJNI.Context_getContextFiles(swigCPtr, this), true);
  }

  public void activate() {
    VDARSDKEngineJNI.Context_activate(swigCPtr, this);
  }

  public void ignore() {
    VDARSDKEngineJNI.Context_ignore(swigCPtr, this);
  }

}
