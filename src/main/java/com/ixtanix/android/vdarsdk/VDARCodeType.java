package com.ixtanix.android.vdarsdk;

/**
 * Types of codes that the SDK can recognize in the images it processes. Each type is one bit of
 * the mask given to the engine.
 */
public enum VDARCodeType {
    VDAR_CODE_TYPE_QRCODE(1),
    VDAR_CODE_TYPE_EAN13(2),
    VDAR_CODE_TYPE_EAN8(4),
    VDAR_CODE_TYPE_UPCA(8),
    VDAR_CODE_TYPE_UPCE(16),
    VDAR_CODE_TYPE_CODE39(32),
    VDAR_CODE_TYPE_CODE128(64);

    private final int swigValue;

    private VDARCodeType(int swigValue) {
        this.swigValue = swigValue;
    }

    /**
     * The engine's value for this type.
     */
    public final int swigValue() {
        return swigValue;
    }

    /**
     * The type for the engine's value.
     */
    public static VDARCodeType swigToEnum(int swigValue) {
        for (VDARCodeType t : values()) {
            if (t.swigValue == swigValue) {
                return t;
            }
        }
        throw new IllegalArgumentException("No enum " + VDARCodeType.class + " with value " + swigValue);
    }
}
