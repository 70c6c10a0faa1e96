/*
 * Sharing channels with integer codes 0 to 3 in declaration order, for exchange with native code.
 */
package com.ixtanix.android.vdarsdk.jni;

public enum ShareType {
  SHARE_BY_TWITTER,
  SHARE_BY_FACEBOOK,
  SHARE_BY_EMAIL,
  SHARE_BY_SAVING_INTO_PHONE;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * The index fast path relies on codes matching positions; for example, 2 returns SHARE_BY_EMAIL,
   * while 4 fails both paths and throws IllegalArgumentException.
   */
  public static ShareType swigToEnum(int swigValue) {
    ShareType[] swigValues = ShareType.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ShareType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ShareType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ShareType() {
    this.swigValue = SwigNext.next++;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
