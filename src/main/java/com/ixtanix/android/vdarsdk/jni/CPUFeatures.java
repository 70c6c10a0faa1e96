/*
 * Static helpers that fetch the device's CPU family and its feature bit mask from native code.
 */
package com.ixtanix.android.vdarsdk.jni;

public class CPUFeatures {
  public static AndroidCpuFamily android_getCpuFamily() {
    return AndroidCpuFamily.swigToEnum(CPUFeaturesJNI.android_getCpuFamily());
  }

  public static long android_getCpuFeatures() {
    return CPUFeaturesJNI.android_getCpuFeatures();
  }

}
