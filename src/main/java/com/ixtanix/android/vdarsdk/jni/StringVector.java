/*
 * Native vector of strings, such as a context's file list, iterated through StringVectorIterator.
 */
package com.ixtanix.android.vdarsdk.jni;

public class StringVector implements Iterable<String> {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected StringVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StringVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_StringVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public StringVector() {
    this(VDARSDKEngineJNI.new_StringVector(), true);
  }

  /**
   * Hands out a new native iterator that the returned wrapper owns, so each for-each loop over the
   * vector allocates one and leaves it to finalize.
   */
  public StringVectorIterator iterator() {
    return new StringVectorIterator(VDARSDKEngineJNI.StringVector_iterator(swigCPtr, this), true);
  }

}
