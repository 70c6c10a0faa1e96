/*
 * One key/value pair taken from a StringStringMapIterator, read as two strings through JNI calls
 * on the stored pointer.
 */
package com.ixtanix.android.vdarsdk.jni;

public class StringStringMapIteratorElement {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected StringStringMapIteratorElement(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StringStringMapIteratorElement obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the entry only when owned, which is the case for elements from
   * StringStringMapIterator.next; afterwards getKey and getValue pass pointer 0.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_StringStringMapIteratorElement(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public String getKey() {
    return VDARSDKEngineJNI.StringStringMapIteratorElement_getKey(swigCPtr, this);
  }

  public String getValue() {
    return VDARSDKEngineJNI.StringStringMapIteratorElement_getValue(swigCPtr, this);
  }

}
