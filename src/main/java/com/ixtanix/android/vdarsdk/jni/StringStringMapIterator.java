/*
 * Walks a native string map one entry at a time, handing out each entry as an owning
 * StringStringMapIteratorElement.
 */
package com.ixtanix.android.vdarsdk.jni;

public class StringStringMapIterator {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected StringStringMapIterator(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StringStringMapIterator obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_StringStringMapIterator(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean hasNext() {
    return VDARSDKEngineJNI.StringStringMapIterator_hasNext(swigCPtr, this);
  }

  /**
   * Each call allocates a new element wrapper that owns its native entry, so each element is freed
   * by its own delete or finalize, not by the iterator.
   */
  public StringStringMapIteratorElement next() {
    return new StringStringMapIteratorElement(VDARSDKEngineJNI.StringStringMapIterator_next(swigCPtr, this), true);
  }

}
