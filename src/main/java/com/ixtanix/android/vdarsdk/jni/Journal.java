/*
 * Handle on a native journal that accepts callbacks keyed by an integer event type.
 */
package com.ixtanix.android.vdarsdk.jni;

public class Journal extends VDARObject {
  private long swigCPtr;

  protected Journal(long cPtr, boolean cMemoryOwn) {
    super(VDARSDKEngineJNI.Journal_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Journal obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_Journal(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  /**
   * Passes both the callback's native pointer and the Java object itself; a null callback gives
   * pointer 0 from getCPtr. Nothing on the Java side keeps the callback here.
   */
  public void addJournalCallback(int eventType, JournalCallbackJava callback) {
    VDARSDKEngineJNI.Journal_addJournalCallback(swigCPtr, this, eventType, JournalCallbackJava.getCPtr(callback), callback);
  }

}
