/*
 * Wraps the native vision engine: it takes camera frames with a timestamp and device rotation,
 * recognizes codes of the chosen types, and exposes the pose aggregator and the model count.
 * Wrappers for the controller and the aggregator never own native memory, whereas the code list
 * from recognizeCodes is owned by its wrapper.
 */
package com.ixtanix.android.vdarsdk.jni;

public class VisionSensorController extends VDARObject {
  private long swigCPtr;

  protected VisionSensorController(long cPtr, boolean cMemoryOwn) {
    super(VDARSDKEngineJNI.VisionSensorController_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VisionSensorController obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_VisionSensorController(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public static VisionSensorController getInstance() {
    long cPtr = VDARSDKEngineJNI.VisionSensorController_getInstance();
    // Wrapped without ownership, so delete() on the result never frees the native controller; 0
    // from native gives null.
    return (cPtr == 0) ? null : new VisionSensorController(cPtr, false);
  }

  public void setDeviceOrientation(VDARDeviceOrientation orientation) {
    // A null orientation throws NullPointerException here, before any native call.
    VDARSDKEngineJNI.VisionSensorController_setDeviceOrientation(swigCPtr, this, orientation.swigValue());
  }

  public void setRecognizableCode(int codeTypes) {
    VDARSDKEngineJNI.VisionSensorController_setRecognizableCode(swigCPtr, this, codeTypes);
  }

  public void setCodeRecognitionState(boolean enabled) {
    VDARSDKEngineJNI.VisionSensorController_setCodeRecognitionState(swigCPtr, this, enabled);
  }

  public VDARPoseAggregator getPoseAggregator() {
    long cPtr = VDARSDKEngineJNI.VisionSensorController_getPoseAggregator(swigCPtr, this);
    return (cPtr == 0) ? null : new VDARPoseAggregator(cPtr, false);
  }

  /**
   * Lock and unlock are forwarded as they are; nothing here counts or pairs them.
   */
  public void lockEngine() {
    VDARSDKEngineJNI.VisionSensorController_lockEngine(swigCPtr, this);
  }

  public void unlockEngine() {
    VDARSDKEngineJNI.VisionSensorController_unlockEngine(swigCPtr, this);
  }

  public long getNbModelsInDB() {
    return VDARSDKEngineJNI.VisionSensorController_getNbModelsInDB(swigCPtr, this);
  }

  public void processNewFrame(VDARImage frame, double timestamp, VDARMatrix3x3 deviceRotation) {
    // A null deviceRotation is passed as handle 0, since VDARMatrix3x3.getCPtr maps null to 0.
    VDARSDKEngineJNI.VisionSensorController_processNewFrame(swigCPtr, this, VDARImage.getCPtr(frame), frame, timestamp, VDARMatrix3x3.getCPtr(deviceRotation), deviceRotation);
  }

  public VDARCodeImplVector recognizeCodes() {
    long cPtr = VDARSDKEngineJNI.VisionSensorController_recognizeCodes(swigCPtr, this);
    // The vector's wrapper owns it, so its delete() or finalization frees the native list.
    return (cPtr == 0) ? null : new VDARCodeImplVector(cPtr, true);
  }

}
