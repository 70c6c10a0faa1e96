/*
 * Wraps a native notification record and reads its title, message, date and context ID through
 * VDARSDKEngineJNI, using the stored pointer.
 */
package com.ixtanix.android.vdarsdk.jni;

public class ContextNotification {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  /**
   * cMemoryOwn decides whether delete frees the record; ContextNotificationVector.get passes
   * false.
   */
  protected ContextNotification(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ContextNotification obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Repeated calls do nothing: the native record is freed only if owned, and the pointer is
   * zeroed, so later getters pass 0.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_ContextNotification(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public String getTitle() {
    return VDARSDKEngineJNI.ContextNotification_getTitle(swigCPtr, this);
  }

  public String getMessage() {
    return VDARSDKEngineJNI.ContextNotification_getMessage(swigCPtr, this);
  }

  public long getDate() {
    return VDARSDKEngineJNI.ContextNotification_getDate(swigCPtr, this);
  }

  public String getContextId() {
    return VDARSDKEngineJNI.ContextNotification_getContextId(swigCPtr, this);
  }

}
