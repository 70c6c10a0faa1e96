/*
 * Wraps a native proximity layer for beacons. start and stop switch it on and off; registerSensor
 * and unregisterSensor take a beacon ID with major and minor numbers; updateSensorData pushes one
 * reading of proximity code, distance and accuracy. Each returns the native boolean result.
 */
package com.ixtanix.android.vdarsdk.jni;

public class ProximityOSLayer_Android extends ProximityOSLayer {
  private long swigCPtr;

  protected ProximityOSLayer_Android(long cPtr, boolean cMemoryOwn) {
    super(VDARSDKEngineJNI.ProximityOSLayer_Android_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ProximityOSLayer_Android obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native object only if this wrapper owns it, zeroes the pointer so a repeat does
   * nothing, then lets the superclass release its own pointer.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_ProximityOSLayer_Android(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public boolean updateSensorData(String beaconID, int proximity, float distance, float accuracy) {
    return VDARSDKEngineJNI.ProximityOSLayer_Android_updateSensorData(swigCPtr, this, beaconID, proximity, distance, accuracy);
  }

  public boolean start() {
    return VDARSDKEngineJNI.ProximityOSLayer_Android_start(swigCPtr, this);
  }

  public boolean stop() {
    return VDARSDKEngineJNI.ProximityOSLayer_Android_stop(swigCPtr, this);
  }

  public boolean registerSensor(String beaconID, int major, int minor, boolean addBefore) {
    return VDARSDKEngineJNI.ProximityOSLayer_Android_registerSensor(swigCPtr, this, beaconID, major, minor, addBefore);
  }

  public boolean unregisterSensor(String beaconID, int major, int minor) {
    return VDARSDKEngineJNI.ProximityOSLayer_Android_unregisterSensor(swigCPtr, this, beaconID, major, minor);
  }

}
