package com.ixtanix.android.vdarsdk;

import com.ixtanix.android.vdarsdk.jni.VDARCodeImpl;

/**
 * A code (e.g. QR code, linear barcode) recognized in an image processed by the SDK.
 */
public final class VDARCode {
    private final String codeData;
    private final VDARCodeType codeType;
    private final boolean specialCode;

    /**
     * Copies the engine's code, so it can be deleted afterwards.
     */
    VDARCode(VDARCodeImpl impl) {
        codeData = impl.getData();
        codeType = VDARCodeType.swigToEnum(impl.getType());
        specialCode = impl.isSpecialCode();
    }

    /**
     * The data held by the code.
     */
    public String getCodeData() {
        return codeData;
    }

    /**
     * The type of the code.
     */
    public VDARCodeType getCodeType() {
        return codeType;
    }

    /**
     * Whether the code is meant for the SDK itself rather than for the application.
     */
    public boolean isSpecialCode() {
        return specialCode;
    }
}
