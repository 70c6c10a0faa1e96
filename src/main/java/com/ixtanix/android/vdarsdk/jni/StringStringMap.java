/*
 * Native string-to-string map, filled by SDKController.getHeadersForRessourceLoader and read
 * through StringStringMapIterator.
 */
package com.ixtanix.android.vdarsdk.jni;

public class StringStringMap {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected StringStringMap(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StringStringMap obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_StringStringMap(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public StringStringMap() {
    this(VDARSDKEngineJNI.new_StringStringMap(), true);
  }

  /**
   * Each call returns a fresh iterator that owns its native state and frees it in delete or
   * finalize; entries are read by pairing hasNext and next.
   */
  public StringStringMapIterator iterator() {
    return new StringStringMapIterator(VDARSDKEngineJNI.StringStringMap_iterator(swigCPtr, this), true);
  }

}
