/*
 * Enumerates CPU families as Java constants whose integer codes cross the JNI boundary;
 * CPUFeatures turns the native family code back into a constant through swigToEnum.
 */
package com.ixtanix.android.vdarsdk.jni;

public enum AndroidCpuFamily {
  ANDROID_CPU_FAMILY_UNKNOWN,
  ANDROID_CPU_FAMILY_ARM,
  ANDROID_CPU_FAMILY_X86,
  ANDROID_CPU_FAMILY_MIPS,
  ANDROID_CPU_FAMILY_ARM64,
  ANDROID_CPU_FAMILY_X86_64,
  ANDROID_CPU_FAMILY_MIPS64;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Maps an integer code to its constant, trying it as an index first and then scanning. With
   * codes 0 to 6 in declaration order, 4 yields ANDROID_CPU_FAMILY_ARM64 directly, while 9 or -1
   * throws IllegalArgumentException.
   */
  public static AndroidCpuFamily swigToEnum(int swigValue) {
    AndroidCpuFamily[] swigValues = AndroidCpuFamily.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (AndroidCpuFamily swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + AndroidCpuFamily.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private AndroidCpuFamily() {
    this.swigValue = SwigNext.next++;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
