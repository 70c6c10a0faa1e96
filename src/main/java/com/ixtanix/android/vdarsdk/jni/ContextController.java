/*
 * Wraps a native context controller: each method passes the stored native pointer and this object
 * to a matching VDARSDKEngineJNI native method, which does the work on contexts named by string
 * IDs. getInstance wraps the native instance without owning it, so delete() on that wrapper clears
 * the pointer but frees nothing natively. Context and Journal results are non-owning too, while
 * getContextNotifications returns an owning vector. After delete(), every call passes a zero
 * pointer.
 */
package com.ixtanix.android.vdarsdk.jni;

import java.util.Observer;

public class ContextController extends VDARObject {
  /**
   * Address of the native object as a ContextController; the superclass keeps the upcast address
   * separately.
   */
  private long swigCPtr;

  /**
   * cMemoryOwn true means delete() frees the native object.
   */
  protected ContextController(long cPtr, boolean cMemoryOwn) {
    super(VDARSDKEngineJNI.ContextController_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  /**
   * Static, so a null wrapper maps to 0 when it is passed as a native argument.
   */
  protected static long getCPtr(ContextController obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Lets the garbage collector free owned native memory. A second delete is harmless because the
   * pointer has already been zeroed.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Ownership is cleared before the native delete, and the pointer is zeroed after it, so at most
   * one native free happens even under repeated or concurrent calls. The superclass then releases
   * its own pointer.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_ContextController(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public String getContextPath(String cID) {
    return VDARSDKEngineJNI.ContextController_getContextPath(swigCPtr, this, cID);
  }

  public void releaseMemory() {
    VDARSDKEngineJNI.ContextController_releaseMemory(swigCPtr, this);
  }

  /**
   * Returns null when the native side has no instance.
   */
  public static ContextController getInstance() {
    long cPtr = VDARSDKEngineJNI.ContextController_getInstance();
    return (cPtr == 0) ? null : new ContextController(cPtr, false);
  }

  public boolean initializeContexts() {
    return VDARSDKEngineJNI.ContextController_initializeContexts(swigCPtr, this);
  }

  /**
   * Passes both the native pointer of context and the Java object itself, along with the Observer.
   */
  public boolean previewContext(Context context, Observer callback) {
    return VDARSDKEngineJNI.ContextController_previewContext(swigCPtr, this, Context.getCPtr(context), context, callback);
  }

  public void cancelPreview() {
    VDARSDKEngineJNI.ContextController_cancelPreview(swigCPtr, this);
  }

  /**
   * Returns null when the native call yields a zero pointer; a non-null wrapper does not own its
   * object.
   */
  public Context getContext(String cID) {
    long cPtr = VDARSDKEngineJNI.ContextController_getContext(swigCPtr, this, cID);
    return (cPtr == 0) ? null : new Context(cPtr, false);
  }

  public Journal getJournal() {
    long cPtr = VDARSDKEngineJNI.ContextController_getJournal(swigCPtr, this);
    return (cPtr == 0) ? null : new Journal(cPtr, false);
  }

  public boolean areRootContextsLoaded() {
    return VDARSDKEngineJNI.ContextController_areRootContextsLoaded(swigCPtr, this);
  }

  public String getContextRootPath() {
    return VDARSDKEngineJNI.ContextController_getContextRootPath(swigCPtr, this);
  }

  public long getNumberOfContexts() {
    return VDARSDKEngineJNI.ContextController_getNumberOfContexts(swigCPtr, this);
  }

  /**
   * Fills the caller's vector instead of returning a new one.
   */
  public void getContextIDs(StringVector IDs) {
    VDARSDKEngineJNI.ContextController_getContextIDs(swigCPtr, this, StringVector.getCPtr(IDs), IDs);
  }

  /**
   * Owning wrapper: the native vector is freed when this result is deleted or finalized.
   */
  public ContextNotificationVector getContextNotifications() {
    return new ContextNotificationVector(VDARSDKEngineJNI.ContextController_getContextNotifications(swigCPtr, this), true);
  }

  /**
   * Each overload calls its own native entry point; the shorter forms leave the omitted flags to
   * the native side.
   */
  public boolean loadContext(String cID, boolean executeMainJS, boolean createDirectories) {
    return VDARSDKEngineJNI.ContextController_loadContext__SWIG_0(swigCPtr, this, cID, executeMainJS, createDirectories);
  }

  public boolean loadContext(String cID, boolean executeMainJS) {
    return VDARSDKEngineJNI.ContextController_loadContext__SWIG_1(swigCPtr, this, cID, executeMainJS);
  }

  public boolean loadContext(String cID) {
    return VDARSDKEngineJNI.ContextController_loadContext__SWIG_2(swigCPtr, this, cID);
  }

  public void unloadContext(String cID, boolean keepMemory) {
    VDARSDKEngineJNI.ContextController_unloadContext__SWIG_0(swigCPtr, this, cID, keepMemory);
  }

  public void unloadContext(String cID) {
    VDARSDKEngineJNI.ContextController_unloadContext__SWIG_1(swigCPtr, this, cID);
  }

  public boolean shouldUpdateContext(String cID, long remoteTimestamp) {
    return VDARSDKEngineJNI.ContextController_shouldUpdateContext(swigCPtr, this, cID, remoteTimestamp);
  }

  public boolean addContext(String zipPath, String cID) {
    return VDARSDKEngineJNI.ContextController_addContext__SWIG_0(swigCPtr, this, zipPath, cID);
  }

  public boolean removeContext(String cID) {
    return VDARSDKEngineJNI.ContextController_removeContext(swigCPtr, this, cID);
  }

  public void unloadAllNonRootContexts() {
    VDARSDKEngineJNI.ContextController_unloadAllNonRootContexts(swigCPtr, this);
  }

  public void unloadAllContexts() {
    VDARSDKEngineJNI.ContextController_unloadAllContexts(swigCPtr, this);
  }

  public boolean save() {
    return VDARSDKEngineJNI.ContextController_save(swigCPtr, this);
  }

  /**
   * contextsToKeep maps context IDs to booleans and is passed by native pointer plus the Java
   * object.
   */
  public boolean removeUnnecessaryContexts(StringBoolUnorderedMap contextsToKeep) {
    return VDARSDKEngineJNI.ContextController_removeUnnecessaryContexts(swigCPtr, this, StringBoolUnorderedMap.getCPtr(contextsToKeep), contextsToKeep);
  }

  public void refreshContexts(StringBoolUnorderedMap contextsToKeep) {
    VDARSDKEngineJNI.ContextController_refreshContexts(swigCPtr, this, StringBoolUnorderedMap.getCPtr(contextsToKeep), contextsToKeep);
  }

  public void cleanContexts() {
    VDARSDKEngineJNI.ContextController_cleanContexts(swigCPtr, this);
  }

  public boolean addContext(String contextPath, String cID, Runnable contextCallbackAfterInsert) {
    return VDARSDKEngineJNI.ContextController_addContext__SWIG_1(swigCPtr, this, contextPath, cID, contextCallbackAfterInsert);
  }

}
