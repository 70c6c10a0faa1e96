/*
 * Native callback object tied to this Java instance and invoked with an event string;
 * Journal.addJournalCallback registers it.
 */
package com.ixtanix.android.vdarsdk.jni;

public class JournalCallbackJava {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected JournalCallbackJava(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(JournalCallbackJava obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_JournalCallbackJava(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Stops delete from freeing the native object and tells the native side, through
   * change_ownership with false, that Java no longer owns it.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    VDARSDKEngineJNI.JournalCallbackJava_change_ownership(this, swigCPtr, false);
  }

  /**
   * director_connect must follow the allocation because it needs swigCPtr; it links the native
   * object to this Java instance along with the current ownership flag.
   */
  public JournalCallbackJava() {
    this(VDARSDKEngineJNI.new_JournalCallbackJava(), true);
    VDARSDKEngineJNI.JournalCallbackJava_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void run(String eventStr) {
    VDARSDKEngineJNI.JournalCallbackJava_run(swigCPtr, this, eventStr);
  }

}
