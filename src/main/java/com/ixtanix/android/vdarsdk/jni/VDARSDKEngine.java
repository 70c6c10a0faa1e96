/*
 * Static entry points that forward to VDARSDKEngineJNI: they run native lambdas and callbacks,
 * named by long handles, with their result values, pass a frame texture, signature bytes or a
 * loaded texture back, mark the rendering thread and read platform information.
 */
package com.ixtanix.android.vdarsdk.jni;

public class VDARSDKEngine {
  public static void runLambda(long lambda) {
    VDARSDKEngineJNI.runLambda__SWIG_0(lambda);
  }

  /**
   * Each runLambda overload goes to its own native entry, chosen by Java overload resolution on
   * the argument types, so the types the caller passes decide which native call runs.
   */
  public static void runLambda(long lambda, String result, int statusCode) {
    VDARSDKEngineJNI.runLambda__SWIG_1(lambda, result, statusCode);
  }

  public static void runLambda(long lambda, boolean error, String message) {
    VDARSDKEngineJNI.runLambda__SWIG_2(lambda, error, message);
  }

  public static void runCallback(long callback, boolean success, String error, long userInfo) {
    VDARSDKEngineJNI.runCallback(callback, success, error, userInfo);
  }

  public static void runCallback2(long callback, long user1, long user2) {
    VDARSDKEngineJNI.runCallback2(callback, user1, user2);
  }

  public static void runLambdaFrameGrabber(long lambda, ImageTexture imageTexture) {
    // The image texture is passed both as its native handle and as the Java object.
    VDARSDKEngineJNI.runLambdaFrameGrabber(lambda, ImageTexture.getCPtr(imageTexture), imageTexture);
  }

  public static void VDARSDK_callback_CertificateSignature(long callback, long userInfo, byte[] signature, int length) {
    VDARSDKEngineJNI.VDARSDK_callback_CertificateSignature(callback, userInfo, signature, length);
  }

  public static void loadImageDataIntoOpenGLTexture_callback(int target, int textureID, float[] textureCoordinates, long callback, long userInfo, String error) {
    VDARSDKEngineJNI.loadImageDataIntoOpenGLTexture_callback(target, textureID, textureCoordinates, callback, userInfo, error);
  }

  public static void setRenderingThread() {
    VDARSDKEngineJNI.setRenderingThread();
  }

  public static String getPlatformInfo() {
    return VDARSDKEngineJNI.getPlatformInfo();
  }

}
