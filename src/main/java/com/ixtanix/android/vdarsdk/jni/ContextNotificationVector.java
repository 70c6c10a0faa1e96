/*
 * Exposes a native vector of notifications as a Java Iterable, indexing into it with size and get.
 */
package com.ixtanix.android.vdarsdk.jni;

public class ContextNotificationVector implements Iterable<ContextNotification> {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected ContextNotificationVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ContextNotificationVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_ContextNotificationVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long size() {
    return VDARSDKEngineJNI.ContextNotificationVector_size(swigCPtr, this);
  }

  /**
   * Returns a non-owning wrapper, so deleting or finalizing the element never frees memory held by
   * the vector.
   */
  public ContextNotification get(int i) {
    return new ContextNotification(VDARSDKEngineJNI.ContextNotificationVector_get(swigCPtr, this, i), false);
  }

  /**
   * The iterator keeps a Java index and asks for the native size on every hasNext, so each step
   * costs a JNI call and a vector that changes size between steps is seen at its current length.
   */
  public java.util.Iterator<ContextNotification> iterator() {
    return new java.util.Iterator<ContextNotification>() {
      private int i = 0;

      public boolean hasNext() {
        return i < size();
      }

      public ContextNotification next() {
        return get(i++);
      }
    };
  }

}
