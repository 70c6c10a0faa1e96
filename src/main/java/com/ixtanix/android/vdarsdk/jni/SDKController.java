/*
 * Java face of the native SDK controller. Static calls set up the SDK, report its version and fill
 * request headers, while the instance from getInstance reports application state changes, handles
 * notifications, frees memory and saves. getInstance wraps the pointer the native side returns
 * without owning it, so delete on that wrapper does not free the controller.
 */
package com.ixtanix.android.vdarsdk.jni;

public class SDKController extends VDARObject {
  private long swigCPtr;

  protected SDKController(long cPtr, boolean cMemoryOwn) {
    super(VDARSDKEngineJNI.SDKController_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SDKController obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_SDKController(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public static void initialize(String dataFolderPath, String apiKey, boolean startedInBackground) {
    VDARSDKEngineJNI.SDKController_initialize(dataFolderPath, apiKey, startedInBackground);
  }

  /**
   * Returns null when the native pointer is 0; otherwise it builds a new non-owning wrapper on
   * each call, so two calls give distinct Java objects for the same pointer.
   */
  public static SDKController getInstance() {
    long cPtr = VDARSDKEngineJNI.SDKController_getInstance();
    return (cPtr == 0) ? null : new SDKController(cPtr, false);
  }

  public static String getSDK_VERSION() {
    return VDARSDKEngineJNI.SDKController_SDK_VERSION_get();
  }

  /**
   * Fills the given map in place; passing null sends pointer 0.
   */
  public static void getHeadersForRessourceLoader(StringStringMap headers) {
    VDARSDKEngineJNI.SDKController_getHeadersForRessourceLoader(StringStringMap.getCPtr(headers), headers);
  }

  /**
   * The state is sent as its integer code: ACTIVE_IN_BACKGROUND is 0,
   * ACTIVE_IN_FOREGROUND_AR_VIEW_HIDDEN is 1 and ACTIVE_IN_FOREGROUND_AR_VIEW_SHOWN is 2.
   */
  public void applicationStateChanged(SDKController.ApplicationState state) {
    VDARSDKEngineJNI.SDKController_applicationStateChanged(swigCPtr, this, state.swigValue());
  }

  /**
   * Converts the native code back with swigToEnum, which throws IllegalArgumentException for a
   * code outside 0 to 2.
   */
  public SDKController.ApplicationState getCurrentApplicationState() {
    return SDKController.ApplicationState.swigToEnum(VDARSDKEngineJNI.SDKController_getCurrentApplicationState(swigCPtr, this));
  }

  public void processLocalNotification(String contextID, String parameters) {
    VDARSDKEngineJNI.SDKController_processLocalNotification(swigCPtr, this, contextID, parameters);
  }

  public void processRemoteNotification(String notificationID, String script) {
    VDARSDKEngineJNI.SDKController_processRemoteNotification(swigCPtr, this, notificationID, script);
  }

  public void releaseMemory() {
    VDARSDKEngineJNI.SDKController_releaseMemory(swigCPtr, this);
  }

  public boolean save() {
    return VDARSDKEngineJNI.SDKController_save(swigCPtr, this);
  }

  public enum ApplicationState {
    ACTIVE_IN_BACKGROUND,
    ACTIVE_IN_FOREGROUND_AR_VIEW_HIDDEN,
    ACTIVE_IN_FOREGROUND_AR_VIEW_SHOWN;

    public final int swigValue() {
      return swigValue;
    }

    public static ApplicationState swigToEnum(int swigValue) {
      ApplicationState[] swigValues = ApplicationState.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (ApplicationState swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + ApplicationState.class + " with value " + swigValue);
    }

    /**
     * Numbering uses a counter nested in its own class, because enum constructors cannot read the
     * enum's static fields; each enum has its own counter, so every one starts at 0.
     */
    @SuppressWarnings("unused")
    private ApplicationState() {
      this.swigValue = SwigNext.next++;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

}
