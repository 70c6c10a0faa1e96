package com.tallelia.automotoreader;

import android.os.Bundle;

import com.ixtanix.android.vdarsdk.VDARSDKController;

import org.apache.cordova.CordovaActivity;

import java.io.File;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must run first, because the base class reads config.xml and sets launchUrl.
        super.onCreate(savedInstanceState);

        // Set by <content src> in config.xml
        loadUrl(launchUrl);

        // Start the AR SDK on a folder under the app's files; once loaded, run the notification this intent opens, if any
        final VDARSDKController sdk = VDARSDKController.startSDK(this, new File(getFilesDir(), "vdarsdk").getAbsolutePath(), getString(R.string.vdarsdk_api_key));
        sdk.addNewAfterLoadingTask(() -> sdk.processNotification(getIntent().getStringExtra("nid"), getIntent().getBooleanExtra("remote", false)));
    }
}
