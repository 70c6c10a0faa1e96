/*
 * Native map from strings to booleans that Java code can only create and fill; it owns its native
 * memory when built by the public constructor.
 */
package com.ixtanix.android.vdarsdk.jni;

public class StringBoolUnorderedMap {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected StringBoolUnorderedMap(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StringBoolUnorderedMap obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_StringBoolUnorderedMap(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public StringBoolUnorderedMap() {
    this(VDARSDKEngineJNI.new_StringBoolUnorderedMap(), true);
  }

  /**
   * Each call is one JNI round trip that writes the key and value into the native map.
   */
  public void set(String key, boolean value) {
    VDARSDKEngineJNI.StringBoolUnorderedMap_set(swigCPtr, this, key, value);
  }

}
