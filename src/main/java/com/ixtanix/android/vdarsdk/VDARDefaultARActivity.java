package com.ixtanix.android.vdarsdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import java.io.IOException;

public class VDARDefaultARActivity extends Activity {
	
	private static final String TAG = "VDARDefaultARActivity";

	private VDARAnnotationView annotationView = null;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without an SDK controller there is nothing to show, so the activity closes itself.
        if(VDARSDKController.getInstance() == null) {
        	this.finish();
        }
        else {
            // Binds the controller to this activity before the view that uses it is created.
            VDARSDKController.getInstance().setActivity(this);
            
	        /// Setup main view (camera view)
	        setupAnnotationView();
	        this.setTitle(Translator.translate("Content"));

	        // Run the notification that opened this activity, if any (see PlatformHelper.presentNotification)
	        VDARSDKController.getInstance().processNotification(getIntent().getStringExtra("nid"), getIntent().getBooleanExtra("remote", false));
        }
    }
    
    public void onPause() {
    	super.onPause();
    	
    	// Pause annotationView
    	annotationView.onPause();
    }
    
    
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    public void onResume() {
    	super.onResume();
    	
    	// Make sure that VDARSDKController is bound to this activity
        VDARSDKController.getInstance().setActivity(this);
        
        // Resume the annotationView!
        annotationView.onResume();
    }
    

     
    
    private void setupAnnotationView() {
        // A camera sender is created only when none is set. If creating it fails, the error is
        // logged and the view is still set up.
        if(VDARSDKController.getInstance().getImageSender() == null) {
	        // Construct default DeviceCameraImageSender if needed
	        try {
				VDARSDKController.getInstance().setImageSender(new DeviceCameraImageSender());
			} catch (IOException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
        }
        
        // Create the annotation view that will display the annotations over the live image
        annotationView = new VDARAnnotationView(this);
        setContentView(annotationView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        // Remove dark screen mode if activated and set animation speed to normal
        annotationView.setDarkScreenMode(false);
        annotationView.setAnimationSpeed(1);
    }
    
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	
    	// The controller may not exist, so releasing memory is skipped then.
    	if(VDARSDKController.getInstance() != null) {
    		VDARSDKController.getInstance().releaseMemory();
    	}
    }
}
