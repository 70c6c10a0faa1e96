/*
 * Native vector of codes exposed as a Java Iterable with size and index access.
 */
package com.ixtanix.android.vdarsdk.jni;

public class VDARCodeImplVector implements Iterable<VDARCodeImpl> {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected VDARCodeImplVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VDARCodeImplVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_VDARCodeImplVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long size() {
    return VDARSDKEngineJNI.VDARCodeImplVector_size(swigCPtr, this);
  }

  /**
   * Unlike ContextNotificationVector.get, this builds the element wrapper as owning, so its delete
   * or finalize frees the pointer returned for index i.
   */
  public VDARCodeImpl get(int i) {
    return new VDARCodeImpl(VDARSDKEngineJNI.VDARCodeImplVector_get(swigCPtr, this, i), true);
  }

  /**
   * The iterator keeps a Java index and queries size on each hasNext; for a vector of 3 it yields
   * get(0), get(1) and get(2), then stops when i reaches 3.
   */
  public java.util.Iterator<VDARCodeImpl> iterator() {
    return new java.util.Iterator<VDARCodeImpl>() {
      private int i = 0;

      public boolean hasNext() {
        return i < size();
      }

      public VDARCodeImpl next() {
        return get(i++);
      }
    };
  }

}
