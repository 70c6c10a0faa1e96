/*
 * Java Iterator over a native string vector in which hasNext and next are single JNI calls and all
 * position state lives on the native side.
 */
package com.ixtanix.android.vdarsdk.jni;

public class StringVectorIterator implements java.util.Iterator<String> {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected StringVectorIterator(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StringVectorIterator obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_StringVectorIterator(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean hasNext() {
    return VDARSDKEngineJNI.StringVectorIterator_hasNext(swigCPtr, this);
  }

  /**
   * Unlike the index-based iterators in this package, this one never tracks its position in Java;
   * next returns whatever string the native call yields.
   */
  public String next() {
    return VDARSDKEngineJNI.StringVectorIterator_next(swigCPtr, this);
  }

}
