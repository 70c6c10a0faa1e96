package com.ixtanix.android.vdarsdk;

import java.util.ArrayList;

/**
 * Receives the events of the SDK. Register it with VDARSDKController.registerEventReceiver.
 */
public interface VDARSDKControllerEventReceiver {
    /**
     * Called when codes have been recognized in an image, from the recognition thread.
     */
    void onCodesRecognized(ArrayList<VDARCode> codes);

    /**
     * Called when a fatal error happened in the SDK.
     */
    void onFatalError(String errorDescription);

    /**
     * Called when content starts being shown.
     */
    void onPresentAnnotations();

    /**
     * Called when no more content is shown.
     */
    void onAnnotationsHidden();

    /**
     * Called when the tracking of a model started, with the size of the tracked image.
     */
    void onTrackingStarted(int width, int height);

    /**
     * Called when a context is entered.
     */
    void onEnterContext(VDARContext context);

    /**
     * Called when a context is left.
     */
    void onExitContext(VDARContext context);

    /**
     * Called, on the UI thread, when the contexts matching these priors should be synchronized.
     */
    void onRequireSynchronization(ArrayList<VDARPrior> priors);
}
