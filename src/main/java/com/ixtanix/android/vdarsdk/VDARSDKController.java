package com.ixtanix.android.vdarsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.ixtanix.android.vdarsdk.jni.AndroidCpuFamily;
import com.ixtanix.android.vdarsdk.jni.CPUFeatures;
import com.ixtanix.android.vdarsdk.jni.ContextController;
import com.ixtanix.android.vdarsdk.jni.ContextNotificationVector;
import com.ixtanix.android.vdarsdk.jni.Event;
import com.ixtanix.android.vdarsdk.jni.EventType;
import com.ixtanix.android.vdarsdk.jni.JournalCallbackJava;
import com.ixtanix.android.vdarsdk.jni.RenderingCallbackJava;
import com.ixtanix.android.vdarsdk.jni.RenderingEngine;
import com.ixtanix.android.vdarsdk.jni.RenderingState;
import com.ixtanix.android.vdarsdk.jni.SDKController;
import com.ixtanix.android.vdarsdk.jni.StringVector;
import com.ixtanix.android.vdarsdk.jni.SystemEvent;
import com.ixtanix.android.vdarsdk.jni.VDARCamera;
import com.ixtanix.android.vdarsdk.jni.VDARCodeImpl;
import com.ixtanix.android.vdarsdk.jni.VDARCodeImplVector;
import com.ixtanix.android.vdarsdk.jni.VDARDeviceOrientation;
import com.ixtanix.android.vdarsdk.jni.VDARImage;
import com.ixtanix.android.vdarsdk.jni.VDARMatrix3x3;
import com.ixtanix.android.vdarsdk.jni.VDARPoseFilter;
import com.ixtanix.android.vdarsdk.jni.VDARSDKEngine;
import com.ixtanix.android.vdarsdk.jni.VisionSensorController;
import com.ixtanix.android.vdarsdk.json.JSONValue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Entry point of the Ixtanix AR Android SDK.
 */
public final class VDARSDKController implements VDARImageReceiver, Application.ActivityLifecycleCallbacks{
    /**
     * Name of the Android Intent action used to start the SDK.
     */
    public static final String SDK_START_INTENT = "com.ixtanix.vdarsdk.android.START_SDK";

    private final static String TAG = "VDARSDKController";
    
    /**
     * Number of supported ImageStreamType.
     */
    public final static int ImageStreamTypeSize = 2;
    
    private VDARImage internalFrame = null;
    
    private boolean notificationSupport = false;

    private boolean playingContent = false;

    private NotificationFactory notifFactory = null;

    private long lambdaToRunAfterARActivity = 0;

    private Object gcm = null;

    private String notifRegistrationID = null;

    private String notifSenderID = null;

    private AtomicBoolean registeringNotif = new AtomicBoolean(false);

    private boolean enableDefaultNotificationController = true;

    private boolean needNotifDisplay = false;

    private NotificationListView dialogNotifsView = null;

    private boolean contentShown = false;

    private static boolean nativeLibLoadingError;

    private AtomicBoolean fakeRenderingThreadEnabled = new AtomicBoolean(false);

    private ARViewOpenEventListener arViewOpenListener = null;

    private final static int FAKE_RENDERING_PERIOD = 100; //100ms

    private LocalNotificationListener notificationListener = null;

    private boolean preventNotifications = false;

    private boolean[] imageStreamEnabled = new boolean[ImageStreamTypeSize];

    private static volatile VDARSDKController instance = null;
    private static volatile Context androidContext = null;
    private static volatile Handler uiHandler = null;
    private static volatile Method mLogMethod = null;
    private String apiKey;
    private static volatile RenderingThread fakeRenderingThread = null;
    private String localDBDir;

    private RenderingCallback renderCallback = new RenderingCallback();

    private JournalCallbackEnter contextEnterCallback = new JournalCallbackEnter();
    private JournalCallbackExit contextExitCallback = new JournalCallbackExit();
    private JournalCallbackNotificationPosted notificationPosted = new JournalCallbackNotificationPosted();

    private VisionSensorController visionEngine = null;
    private boolean engineLoaded = false;
    private VDARAnnotationView annotationView = null;

    private boolean enableCodesRecognition = false;
    private ArrayList<VDARCode> codes = new ArrayList<VDARCode>();
    private EnumSet<VDARCodeType> recognizableCode = EnumSet.of(VDARCodeType.VDAR_CODE_TYPE_QRCODE);

    private Timer saveDBTimer;

    private final ThreadPoolExecutor recognitionTask = new ThreadPoolExecutor(1, 1,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    private ArrayList<Runnable> afterCompletionTask = new ArrayList<Runnable>();

    private ArrayList<VDARSDKControllerEventReceiver> eventReceivers = new ArrayList<VDARSDKControllerEventReceiver>();

    private VDARAjaxAppDataProvider ajaxAppDataProvider = null;

    
    private VDAROpenGLFrameRenderer frameReceiver = null;

    private final Object frameReceiverLock = new Object();

    private VDARLocalizationManager localizationManager = null;

    private VDARImageSender imageSender = null;

    private Class<? extends Activity> webviewActivity = VDARModalWebView.class;

    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_REG_ID = "registration_id";

    static {
		try {
	        log(Log.VERBOSE, "VDARSDKController", "Loading CPUFeature Shared library...");
	        System.loadLibrary("CPUFeatureJava");
	        
            if (isDeviceSupported()){
                log(Log.VERBOSE, "VDARSDKController", "Loading VDARSDK Shared library...");
                System.loadLibrary("VDARSDKEngine");
                log(Log.VERBOSE, "VDARSDKController", "VDARSDK Shared library loaded");
            }else{
                log(Log.ERROR, "VDARSDKController", "VDARSDK Not loaded: Unsupported CPU architecture. Only ARMv7 with Neon and x86 CPUs are supported.");
            }
		}catch(UnsatisfiedLinkError e){
			log(Log.ERROR, "VDARSDKController", "VDARSDK Not loaded: JNI librairy not found: ");
			log(Log.ERROR, "VDARSDKController", Log.getStackTraceString(e));
			nativeLibLoadingError = true;
		}
	}

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {Log.i(TAG, "activityCreated");}
    @Override public void onActivityStarted(Activity activity) {Log.i(TAG, "activityStarted");}
    @Override public void onActivityResumed(Activity activity) {
        Log.i(TAG, "activityResumed");
        androidContext = activity;
        addNewAfterLoadingTask(new Runnable() {
            @Override
            public void run() {
                if (getCurrentAnnotationView() == null){
                    SDKController.getInstance().applicationStateChanged(SDKController.ApplicationState.ACTIVE_IN_FOREGROUND_AR_VIEW_HIDDEN);
                    startFakeRenderingThread();
                }
            }
        });

        if(activity instanceof VDARDefaultARActivity && lambdaToRunAfterARActivity != 0){
            final long l = lambdaToRunAfterARActivity;
            
            getUIHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
                        @Override
                        public void run() {
                            VDARSDKEngine.runLambda(l);
                        }
                    });
                }
            }, 500);
            lambdaToRunAfterARActivity = 0;
        }
        
        if(saveDBTimer != null){
            saveDBTimer.cancel();
        }
        saveDBTimer = new Timer("PeriodicDBSaver");
        
        saveDBTimer.scheduleAtFixedRate(new TimerTask() {
            
            @Override
            public void run() {
                save();
            }
        }, 15000, 15000);
    }
    @Override public void onActivityPaused(Activity activity) {
        Log.i(TAG, "onActivityPaused");
        addNewAfterLoadingTask(new Runnable() {
            @Override
            public void run() {
                if (getCurrentAnnotationView() == null){
                    SDKController.getInstance().applicationStateChanged(SDKController.ApplicationState.ACTIVE_IN_BACKGROUND);
                    stopFakeRenderingThread();
                }
            }
        });
        if(saveDBTimer != null){
            saveDBTimer.purge();
            saveDBTimer.cancel();
            saveDBTimer = null;
        }
        save();
    }
    @Override public void onActivityStopped(Activity activity) {Log.i(TAG, "onActivityStopped");}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {Log.i(TAG, "onActivitySaveInstanceState");}
    @Override public void onActivityDestroyed(Activity activity) {Log.i(TAG, "onActivityDestroyed");}

    private VDARSDKController(final Context androidContext, String localDBDir, String apiKey){
        this.apiKey = apiKey;
        this.localDBDir = localDBDir;
        engineLoaded = false;
        VDARSDKController.androidContext = androidContext;
        uiHandler = new Handler(androidContext.getMainLooper());
        renderCallback.swigReleaseOwnership();

        Arrays.fill(imageStreamEnabled, false);
        localizationManager = new VDARLocalizationManager();

        // Start the fake rendering thread
        fakeRenderingThread = new RenderingThread();
        fakeRenderingThread.start();
        synchronized(fakeRenderingThread){
            try {
                // wait for the fake rendering thread to be ready
                while(fakeRenderingThread.getHandler() == null){
                    fakeRenderingThread.wait();
                }
            } catch (InterruptedException e) {}
        }

        Application app = null;
        if(androidContext instanceof Application){
            app = (Application)androidContext;
        }else if(androidContext instanceof Activity){
            app = ((Activity) androidContext).getApplication();
        } else if(androidContext.getApplicationContext() instanceof Application){
            app = (Application)androidContext.getApplicationContext();
        }

        if(app == null){
            throw new RuntimeException("The SDK has to be started with a valid Application context.");
        }

        //Register the listeners on activity state
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){ // The ActivityLifecycleCallbacks are available from API 14
            app.registerActivityLifecycleCallbacks(this);
        }

        // Init AR
        init(apiKey);
    }

    void onRequireSynchronization(final ArrayList<VDARPrior> priors){
        VDARSDKController.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for(VDARSDKControllerEventReceiver r : eventReceivers){
                    r.onRequireSynchronization(priors);
                }
            }
        });
    }

    String onAjaxAppRequestGenerated(String url, String data) {
        if(ajaxAppDataProvider != null){
            return ajaxAppDataProvider.produceDataForAppAjaxRequest(url, data);
        }else{
            return null;
        }
    }

    /**
     * Indicates if the user's device is supported by the SDK.
     */
    public static boolean isDeviceSupported(){
        // On ARM, both the ARMv7 (1) and NEON (4) feature bits are required
    	return !nativeLibLoadingError && (CPUFeatures.android_getCpuFamily().equals(AndroidCpuFamily.ANDROID_CPU_FAMILY_X86) || 
				CPUFeatures.android_getCpuFamily().equals(AndroidCpuFamily.ANDROID_CPU_FAMILY_ARM64) ||
				CPUFeatures.android_getCpuFamily().equals(AndroidCpuFamily.ANDROID_CPU_FAMILY_X86_64) ||
                (CPUFeatures.android_getCpuFamily().equals(AndroidCpuFamily.ANDROID_CPU_FAMILY_ARM) &&
		               (CPUFeatures.android_getCpuFeatures() & 1L) != 0L &&
		               (CPUFeatures.android_getCpuFeatures() & 4L) != 0L));
    }

    VDARAnnotationView getCurrentAnnotationView(){
    	return annotationView;
    }

    void generateFatalError(final String errorDescr){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VDARSDKController.this) {
                    for (VDARSDKControllerEventReceiver i : eventReceivers) {
                        i.onFatalError(errorDescr);
                    }
                }
            }
        });
    }

    /**
     * List of all code types (e.g. QR code, linear barcode, etc.) that should be recognized in the images processed by the SDK. By default, only QR codes are recognized.
     **/
    public synchronized EnumSet<VDARCodeType> getRecognizableCode() {
        return recognizableCode;
    }

    /** 
     Allows to set a custom subclass of VDARModalWebView to replace the default implementation. 
     **/
    public void setCustomWebviewActivityClass(Class<? extends Activity> c){
        webviewActivity = c == null ? VDARModalWebView.class : c;
    }

    /** 
     Returns the class used by Ixtanix AR SDK to display webpages. 
     **/
    public Class<? extends Activity> getCustomWebviewActivityClass(){
        return webviewActivity;
    }

    /** 
     * Generate a text report with all information to help debugging problems with cameras and media integration.
     * @param camera: The image sender currently used by the SDK. Can be null, in which case the registered image sender is used.
     * @param errorDetails: An optional error message. Can be null
     * @return The text report describing the device.
     **/
    public String generateDeviceReport(VDARImageSender camera, String errorDetails){
        VDARImageSender cameraToUse = camera;
        if(cameraToUse == null && imageSender != null){
            cameraToUse = imageSender;
        }
        String s = cameraToUse != null ? cameraToUse.generateCameraReport() : "";
        String rep = "";
        Point screenSize = new Point(0, 0);
        WindowManager w = (WindowManager) androidContext.getSystemService(Context.WINDOW_SERVICE);
        screenSize.x = w.getDefaultDisplay().getWidth();
        screenSize.y = w.getDefaultDisplay().getHeight();

        if(errorDetails != null){
            rep += "Error detail: " + errorDetails + "\n";
        }

        rep +=  "Screen size: " +
                screenSize.x + "x" + screenSize.y+ "\n" +
                (s == null ? "<N/A>" : s);

        rep += "\nApplication ID: " + PlatformHelper.getAppID()
                + "\nApplication version: " + PlatformHelper.getAppVersion()+"\n";

        rep += "Device UDID: " + PlatformHelper.getDeviceUUID();

        rep += "\nSDK Version: "+getSDKVersion()+"\n";
        rep +="OS Version: android/"+Build.VERSION.CODENAME+"/"+Build.VERSION.RELEASE+"\n";
        rep +="Device name: "+Build.MODEL+"/"+Build.MANUFACTURER+"/"+Build.PRODUCT+"\n";

        return rep;
    }

    /** 
     * Set the list of all code types (e.g. QR code, linear barcode, etc.) that should be recognized in the images processed by the SDK. By default, only QR codes are recognized. The setting is applied to the engine once the SDK is loaded.
    **/
    public void setRecognizableCode(EnumSet<VDARCodeType> recognizableCode) {
        synchronized (this) {
            this.recognizableCode = recognizableCode;
        }
        if(isLoaded()) {
            int r = 0;
            for (VDARCodeType t : recognizableCode) {
                r |= t.swigValue();
            }
            visionEngine.setRecognizableCode(r);
        }
    }

    /**
     * Gets the version of Ixtanix's AR SDK.
     */
    public static String getSDKVersion(){
        return SDKController.getSDK_VERSION();
    }

    /**
     * Get the current API key used by the SDK.
     * @return The API key used by the SDK, or null if none is used.
     */
    public String getAPIKey(){
        return apiKey;
    }

    /**
     * Returns the manager used to translate strings of the SDK
     */
    public VDARLocalizationManager getLocalizationManager(){
        return localizationManager;
    }

    /**
     * Returns the current Android context, which is the last resumed activity if any.
     */
    public static Context getAndroidActivity(){
        return androidContext;
    }

    /**
     * Runs a block on the UI thread of the currently started activity or
     * on the main thread if the activity has not been started
     */
    public static void runOnUiThread(Runnable r){
        if(androidContext != null && androidContext instanceof Activity){
            ((Activity)androidContext).runOnUiThread(r);
        }else{
            if(uiHandler != null){
                uiHandler.post(r);
            }else{
                // Run on current thread as an exception
                r.run();
            }
        }
    }

    /**
     * Indicates whether the SDK should display the models debug overlay, useful to debug recognition issues.
     */
    public void setDisplayModelDebugOverlay(boolean showOverlay) {
        if(isLoaded()){
            RenderingEngine.getInstance().setDisplayDebugMode(showOverlay);
        }
    }

    /**
     * Asks the image sender used by the VDARSDKController to focus.
     */
    public void autofocus(){
        if(imageSender != null){
            imageSender.autofocus();
        }
    }

    /**
     * Enables or disabled the notification presentation managed by default by the Ixtanix AR SDK. If set to false, the application can listen to changes to the notification queue using the pending notification API. The default value is true.
     * @param val Whether the SDK should manage notifications received
     */
    public void setEnableDefaultNotificationController(boolean val){
        this.enableDefaultNotificationController = val;
    }

    /**
     * Sets a listener that is invoked when the AR view should be opened. If none is set, the SDK opens its own default activity.
     * @param listener The listener that should be invoked when the AR view is about to appear
     */
    public void setARViewOpenEventListener(ARViewOpenEventListener listener){
        this.arViewOpenListener = listener;
    }

    /**
     * Sets a listener that is told when a notification is posted, whether or not the default notification list is shown.
     */
    public synchronized void setLocalNotificationListener(LocalNotificationListener listener){
        this.notificationListener = listener;
    }

    /**
     * Sets the image sender that will send images to process by the SDK.
     */
    public void setImageSender(VDARImageSender sender){
        sender.setSDKController(this);
        this.imageSender = sender;
    }

    VDARImageSender getImageSender(){
        return imageSender;
    }

    /**
     * Configure the pose filter to apply on the homographies computed for each model detected.
     */
    public void setPoseFilter(VDARPoseFilter poseFilter) {
        if(isLoaded()){
            visionEngine.lockEngine();
            visionEngine.getPoseAggregator().setPoseFilter(poseFilter);
            visionEngine.unlockEngine();
        }
    }

    /**
     * Adds a task that will be run as soon as the SDK has been loaded. If the SDK has already been loaded, the task will be run immediately.
     */
    public void addNewAfterLoadingTask(Runnable t){
        if(isLoaded()){
            t.run();
        }else{
            synchronized (this) {
                if(!engineLoaded){
                    afterCompletionTask.add(t);
                    return;
                }
            }
            // Loading ended since the check above, after the tasks were run
            t.run();
        }
    }

    private void startFakeRenderingThread() {
        fakeRenderingThreadEnabled.set(true);
        fakeRenderingThread.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(fakeRenderingThreadEnabled.get()){
                    // One loop at a time: this one replaces the loop that an earlier start began
                    fakeRenderingThread.getHandler().removeMessages(FAKE_RENDERING_PERIOD);
                    fakeRenderingThread.getHandler().sendEmptyMessageDelayed(FAKE_RENDERING_PERIOD, FAKE_RENDERING_PERIOD);
                }
            }
        }, 1000);
    }

    private void stopFakeRenderingThread() {
        fakeRenderingThreadEnabled.set(false);
    }

    synchronized void registerAnnotationView(VDARAnnotationView a){
		stopFakeRenderingThread();
		annotationView = a;
        SDKController.getInstance().applicationStateChanged(SDKController.ApplicationState.ACTIVE_IN_FOREGROUND_AR_VIEW_SHOWN);
	}
	synchronized void unregisterAnnotationView(VDARAnnotationView a){
		if(a == annotationView){
			annotationView = null;
            SDKController.getInstance().applicationStateChanged(SDKController.ApplicationState.ACTIVE_IN_FOREGROUND_AR_VIEW_HIDDEN);
            startFakeRenderingThread();
		}

        releaseMemory();
	}

    void triggerEvent(EventType type, int parameter){
        if(isLoaded()){
            RenderingEngine.getInstance().postEvent(new Event(type, parameter));
        }
    }
	
	/**
	 * Gets the number of models currently in the database.
	 * @return The number of models in the database, or -1 if the SDK is not loaded.
	 */
	public long getNbModelsInDB(){
        if(!isLoaded()){
            return -1;
        }else{
            return visionEngine.getNbModelsInDB();
        }
	}

    void stopCamera(ImageStreamType type){
        imageStreamEnabled[type.ordinal()] = false;
        if(imageSender != null && !imageStreamEnabled[ImageStreamType.RENDERING.ordinal()]){
            imageSender.stopImageStream();
        }
    }

    void startCamera(ImageStreamType type){
        imageStreamEnabled[type.ordinal()] = true;
        if(imageSender != null && imageStreamEnabled[ImageStreamType.RENDERING.ordinal()]){
            imageSender.startImageStream();
        }
    }

    /**
     * Run a block in the rendering thread, if a VDARAnnotationView is active, the block is run in the GLSurfaceView thread, otherwise it is run in a separate thread
     */
    public void runInRenderingThread(final Runnable r){
        if(annotationView != null && annotationView.isRendering()){
            annotationView.queueEvent(r);
        }else{
            fakeRenderingThread.getHandler().post(new Runnable() {

                @Override
                public void run() {
                    PlatformHelper.setRenderingThread(r);
                }
            });
        }
    }

    /**
     * Loads (if needed) and previews the context corresponding to the given remote identifier.
     * @param contextID Context remote identifier. If null, cancels the current preview.
     * @param callback Optional observer notified when the preview could not be started or was cancelled.
     */
    public void previewContext(final String contextID, final Observer callback){
        if(contextID == null){
            ContextController.getInstance().cancelPreview();
            if(callback != null){
                callback.update(null, null);
            }
        }else{
            runInRenderingThread(new Runnable() {
                @Override
                public void run() {
                    boolean ret = ContextController.getInstance().loadContext(contextID);
                    com.ixtanix.android.vdarsdk.jni.Context c = ContextController.getInstance().getContext(contextID);

                    if(c != null && ret){
                        ContextController.getInstance().previewContext(c, callback);
                    }else{
                        if(callback != null){
                            callback.update(null, "Unable to load context");
                        }
                    }
                }
            });
        }
    }

    /**
     * Indicates whether the SDK is currently attempting to recognize codes in the images processed. Whether the codes are actually recognized depends on the  recognizable codes list given by setRecognizableCode. Code recognition is disabled by default. It is possible to enable it using  the setEnableCodesRecognition method.
     **/
    public synchronized boolean isCodesRecognitionEnabled() {
        return enableCodesRecognition;
    }

    /**
     * Register for receiving events from the SDK. The receiver will be retained by the SDK until it is released using unregisterEventReceiver. Each invocation of this method should match an invocation of unregisterEventReceiver. Important: make sure that VDARSDKControllerEventReceiver callbacks don't introduce any deadlock.
     * @param receiver object to register to receive events from the SDK.
     */
    public void registerEventReceiver(VDARSDKControllerEventReceiver receiver){
        synchronized (this) {
            eventReceivers.add(receiver);
        }
    }

    public NotificationFactory getNotificationFactory() {
        return notifFactory;
    }

    public void setNotificationFactory(NotificationFactory creator){
        this.notifFactory = creator;
    }

    /**
     * Unregister from receiving events from the SDK.
     * @param receiver object to unregister.
     */
    public void unregisterEventReceiver(VDARSDKControllerEventReceiver receiver){
        synchronized (this) {
            eventReceivers.remove(receiver);
        }
    }

    private boolean checkPlayServices(){
        Class c = null;
        try {
            c = VDARSDKController.this.getClass().getClassLoader().loadClass("com.google.android.gms.common.GooglePlayServicesUtil");
        } catch (ClassNotFoundException e) {
            log(Log.ERROR, "VDARSDKController", "Unable to enable notification on this device: " + Log.getStackTraceString(e));
            return false;
        }

        boolean ret = true;
        try {
            Method m = c.getMethod("isGooglePlayServicesAvailable", Context.class);
            int resultCode = (Integer)m.invoke(null, VDARSDKController.getAndroidActivity());
            if (resultCode != 0) {
                m = c.getMethod("isUserRecoverableError", Integer.class);
                boolean test = (Boolean)m.invoke(null, resultCode);
                if(test) {
                    m = c.getMethod("getErrorDialog", Integer.class, Context.class, Integer.class);
                    Dialog obj = (Dialog)m.invoke(resultCode, VDARSDKController.getAndroidActivity(), 9000);
                    if(obj != null){
                        obj.show();
                    }
                } else {
                    log(Log.ERROR, "VDARSDKController", "Unable to enable notification on this device as it is not supported.");
                }
                ret = false;
            }
        } catch (NoSuchMethodException e) {
            log(Log.ERROR, "VDARSDKController", "Unable to enable notification on this device: " + Log.getStackTraceString(e));
            ret = false;
        } catch (IllegalArgumentException e){
            log(Log.ERROR, "VDARSDKController", "Unable to enable notification on this device: " + Log.getStackTraceString(e));
            ret = false;
        } catch (IllegalAccessException e) {
            log(Log.ERROR, "VDARSDKController", "Unable to enable notification on this device: " + Log.getStackTraceString(e));
            ret = false;
        } catch (InvocationTargetException e) {
            log(Log.ERROR, "VDARSDKController", "Unable to enable notification on this device: " + Log.getStackTraceString(e));
            ret = false;
        }
        return ret;
    }

    @SuppressWarnings("unused")
    private SharedPreferences getGCMPreferences(Context context) {
        return VDARSDKController.getAndroidActivity().getSharedPreferences(VDARSDKController.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unused")
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @SuppressWarnings("unused")
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId == null || registrationId.length() == 0) {
            log(Log.INFO, "VDARSDKController", "Registration not found.");
            return "";
        }
        // If the app version changed, the stored registration ID is discarded.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            log(Log.INFO, "VDARSDKController", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Processes a notification to be run in the AR view.
     * @param notification ID of the notification to process
     * @param remote boolean indicating if the ID is for a remote notification
     */
    public void processNotification(final String notification, boolean remote){
        if(notification == null) {
            // Do nothing
            return;
        }

        if(remote){
            VDARRemoteController.getInstance().fetchNotificationScriptAsynchronously(notification, new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    VDARRemoteController.ObserverUpdateInfo obsInfo = (VDARRemoteController.ObserverUpdateInfo) data;

                    if(obsInfo.getStatus() == VDARRemoteController.ObserverUpdateInfo.COMPLETED){
                        if(obsInfo.getError() != null){
                            log(Log.ERROR, "VDARSDKController", "Unable to fetch notification script: " + obsInfo.getError());
                        }else if(obsInfo.getResult() != null && obsInfo.getResult() instanceof String){
                            final String script = (String)obsInfo.getResult();
                            runInRenderingThread(new Runnable() {
                                @Override
                                public void run() {
                                    log(Log.VERBOSE, "VDARSDKController", "Running notification script");
                                    SDKController.getInstance().processRemoteNotification(notification, script);
                                }
                            });
                        }
                    }
                }
            });
        }else{
            runInRenderingThread(new Runnable() {
                @Override
                public void run() {
                    log(Log.VERBOSE, "VDARSDKController", "Running local notification");
                    SDKController.getInstance().processLocalNotification(notification, "");
                }
            });
        }
    }

    private void loadGCM(){
        Class c = null;
        try {
            c = VDARSDKController.this.getClass().getClassLoader().loadClass("com.google.android.gms.gcm.GoogleCloudMessaging");
            Method m = c.getMethod("getInstance", Context.class);
            gcm  = m.invoke(null, VDARSDKController.getAndroidActivity());
        } catch (ClassNotFoundException e) {
            log(Log.ERROR, "VDARSDKController", "Unable to enable notification on this device: " + Log.getStackTraceString(e));
        } catch (NoSuchMethodException e) {
            log(Log.ERROR, "VDARSDKController", "Unable to enable notification on this device: " + Log.getStackTraceString(e));
        } catch (IllegalArgumentException e){
            log(Log.ERROR, "VDARSDKController", "Unable to enable notification on this device: " + Log.getStackTraceString(e));
        } catch (IllegalAccessException e) {
            log(Log.ERROR, "VDARSDKController", "Unable to enable notification on this device: " + Log.getStackTraceString(e));
        } catch (InvocationTargetException e) {
            log(Log.ERROR, "VDARSDKController", "Unable to enable notification on this device: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Enables and disables the support of remote notifications. By default, notifications are not enabled.
     * @param enabled     Whether notification support should be enabled.
     * @param senderID    The sender ID used to register the device for notifications.
     */
    public void setNotificationsSupport(boolean enabled, String senderID){
        if(!enabled && gcm == null && notifRegistrationID == null){
            // Don't even worry about checking play services
            return;
        }

        if(!checkPlayServices()){
            return;
        }

        this.notificationSupport = enabled;
        this.notifSenderID = senderID;

        if(enabled && (gcm == null || notifRegistrationID == null)){
            loadGCM();
            if(gcm != null){
                notifRegistrationID = getRegistrationId(VDARSDKController.getAndroidActivity().getApplicationContext());
                if(notifRegistrationID == null || notifRegistrationID.length() == 0){
                    registerInBackground();
                }else{
                    sendRegistrationIdToBackend();
                }
            }
        }else if(!enabled && gcm != null && notifRegistrationID != null){
            unregisterInBackground();
        }
    }


    private void registerInBackground() {
        if(registeringNotif.get()){
            return;
        }

        registeringNotif.set(true);

        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    if(gcm == null){
                        loadGCM();
                        if(gcm == null){
                            return null;
                        }
                    }

                    try {
                        Class c = VDARSDKController.this.getClass().getClassLoader().loadClass("com.google.android.gms.gcm.GoogleCloudMessaging");
                        Method m = c.getMethod("register", String[].class);
                        notifRegistrationID = (String)m.invoke(gcm, new Object[] { new String[] { notifSenderID } });
                    } catch (ClassNotFoundException e) {
                        log(Log.ERROR, "VDARSDKController", "Unable to enable notification on this device: " + Log.getStackTraceString(e));
                        return null;
                    } catch (NoSuchMethodException e) {
                        log(Log.ERROR, "VDARSDKController", "Unable to enable notification on this device: " + Log.getStackTraceString(e));
                        return null;
                    } catch (IllegalArgumentException e){
                        log(Log.ERROR, "VDARSDKController", "Unable to enable notification on this device: " + Log.getStackTraceString(e));
                        return null;
                    } catch (IllegalAccessException e) {
                        log(Log.ERROR, "VDARSDKController", "Unable to enable notification on this device: " + Log.getStackTraceString(e));
                        return null;
                    } catch (InvocationTargetException e) {
                        log(Log.ERROR, "VDARSDKController", "Unable to enable notification on this device: " + Log.getStackTraceString(e));
                        return null;
                    }

                    // Persist the registration ID - no need to register again.
                    sendRegistrationIdToBackend();
                    storeRegistrationId(VDARSDKController.getAndroidActivity(), notifRegistrationID);
                } catch (Exception ex) {
                    log(Log.ERROR, "VDARSDKController", "Error while registering the device: " + Log.getStackTraceString(ex));
                } finally {
                    // The early returns above end the task too
                    registeringNotif.set(false);
                }

                return null;
            }
        }.execute(null, null, null);
    }


    private void unregisterInBackground() {
        if(registeringNotif.get()){
            return;
        }

        registeringNotif.set(true);

        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    if(gcm == null){
                        loadGCM();
                        if(gcm == null){
                            return null;
                        }
                    }

                    notifRegistrationID = null;

                    try {
                        Class c = VDARSDKController.this.getClass().getClassLoader().loadClass("com.google.android.gms.gcm.GoogleCloudMessaging");
                        Method m = c.getMethod("unregister");
                        notifRegistrationID = (String)m.invoke(gcm);
                    } catch (ClassNotFoundException e) {
                        log(Log.ERROR, "VDARSDKController", "Unable to enable notification on this device: " + Log.getStackTraceString(e));
                        return null;
                    } catch (NoSuchMethodException e) {
                        log(Log.ERROR, "VDARSDKController", "Unable to enable notification on this device: " + Log.getStackTraceString(e));
                        return null;
                    } catch (IllegalArgumentException e){
                        log(Log.ERROR, "VDARSDKController", "Unable to enable notification on this device: " + Log.getStackTraceString(e));
                        return null;
                    } catch (IllegalAccessException e) {
                        log(Log.ERROR, "VDARSDKController", "Unable to enable notification on this device: " + Log.getStackTraceString(e));
                        return null;
                    } catch (InvocationTargetException e) {
                        log(Log.ERROR, "VDARSDKController", "Unable to enable notification on this device: " + Log.getStackTraceString(e));
                        return null;
                    }

                    // Persist the registration ID
                    sendRegistrationIdToBackend();
                    storeRegistrationId(VDARSDKController.getAndroidActivity(), notifRegistrationID);
                } catch (Exception ex) {
                    log(Log.ERROR, "VDARSDKController", "Error while registering the device: " + Log.getStackTraceString(ex));
                } finally {
                    // The early returns above end the task too
                    registeringNotif.set(false);
                }

                return null;
            }
        }.execute(null, null, null);
    }

    private void sendRegistrationIdToBackend() {
        VDARRemoteController.getInstance().sendDeviceNotificationRegistrationID(notifRegistrationID, new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                VDARRemoteController.ObserverUpdateInfo obsInfo = (VDARRemoteController.ObserverUpdateInfo) data;

                if(obsInfo.isCompleted()){
                    if(obsInfo.getError() != null){
                        notifRegistrationID = null;
                        storeRegistrationId(VDARSDKController.getAndroidActivity(), notifRegistrationID);
                    }
                }
            }
        });
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        if(regId == null){
            editor.remove(PROPERTY_REG_ID);
            editor.remove(PROPERTY_APP_VERSION);
            editor.commit();
        }else {
            int appVersion = getAppVersion(context);
            log(Log.INFO, "VDARSDKController", "Saving regId on app version " + appVersion);
            editor.putString(PROPERTY_REG_ID, regId);
            editor.putInt(PROPERTY_APP_VERSION, appVersion);
            editor.commit();
        }
    }

    public boolean isNotificationSupportEnabled(){
        return notificationSupport;
    }

    void setFrameReceiver(VDAROpenGLFrameRenderer receiver){
        synchronized (frameReceiverLock) {
            frameReceiver = receiver;
        }
    }

    void unsetFrameReceiver(VDAROpenGLFrameRenderer receiver){
        synchronized (frameReceiverLock) {
            if(receiver == frameReceiver){
                frameReceiver = null;
            }
        }
    }

    /**
     * Recursively gives read permission to all files and folder in a directory.
     * @param path The path of the directory to be recursively browsed
     */
    public static void setReadPermissionRecursively(String path){
        File root = new File(path);
        File list[] = root.listFiles();
        if(list == null){
            return;
        }
        for(File f : list ) {
            if( f.isDirectory() ) {
                setReadPermissionRecursively(f.getAbsolutePath());
            }else {
                try {
                    // Pass the path as a separate argument so that spaces and quotes in it are kept as is
                    String[] cmd = new String[] { "chmod", "ugo+r", f.getAbsolutePath() };
                    Process p = Runtime.getRuntime().exec(cmd);
                    p.waitFor();
                    p.destroy();
                }catch (Exception e){}
            }
        }
     }

    /**
     *  Enable or disable actual recognition of codes (e.g. QR codes, linear bar codes, etc.). Once enabled, the SDK will attempt to recognize codes in every image processed and send the results to registered VDARSDKControllerEventReceivers. By default, codes recognition is disabled. This method can be called from any thread.
     **/
    public void setEnableCodesRecognition(boolean enableCodesRecognition) {
        synchronized (this){
            this.enableCodesRecognition = enableCodesRecognition;
        }
        if(isLoaded()) {
            visionEngine.setCodeRecognitionState(enableCodesRecognition);
        }
    }

    /**
     * Replace the current Android activity controlled by the VDARSDKController
     * @param activity The new activity
     */
    public void setActivity(Activity activity){
        VDARSDKController.androidContext = activity;

        setNotificationsSupport(notificationSupport, notifSenderID);
    }

    /**
     * Releases the memory used by the Ixtanix SDK. This function can be used to bring down the memory usage by the SDK. It is automatically called when an annotation view is unregistered. Note that you should not call it multiple times or continuously as it takes some time to execute.
     */
    public void releaseMemory(){
        if(isLoaded()){
            System.gc();
            SDKController.getInstance().releaseMemory();
            System.gc();
        }
    }

    /**
     * Set the device orientation used by the recognition engine.
     * @param d VDARDeviceOrientation instance.
     */
    public void setDeviceOrientation(VDARDeviceOrientation d){
        if(isLoaded()){
            visionEngine.setDeviceOrientation(d);
        }
    }

	private void init(final String apiKey){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String visionFolderPath = localDBDir;
             
                File dirFile = new File(visionFolderPath);
                if(!dirFile.exists()){
                	dirFile.mkdirs();
                }

                VDARSDKEngine.setRenderingThread();
                SDKController.initialize(visionFolderPath, apiKey, !(androidContext instanceof Activity));
                
                VisionSensorController visionSensor = VisionSensorController.getInstance();
                visionSensor.setDeviceOrientation(VDARDeviceOrientation.VDAR_DEVICE_ORIENTATION_PORTRAIT); // Default orientation is portrait. You can update the device orientation later using VDARSDKController.setDeviceOrientation
                
            	// Add the rendering callback
            	RenderingEngine.getInstance().addRenderingCallback(renderCallback);

            	// Add the journal callback
            	ContextController.getInstance().getJournal().addJournalCallback(SystemEvent.IN_CONTEXT.swigValue(), contextEnterCallback);
            	ContextController.getInstance().getJournal().addJournalCallback(SystemEvent.OUT_CONTEXT.swigValue(), contextExitCallback);

                ContextController.getInstance().getJournal().addJournalCallback(SystemEvent.NOTIFICATION_POSTED.swigValue(), notificationPosted);

                synchronized (VDARSDKController.this){
                    int ret = 0;
                    for (VDARCodeType t : recognizableCode) {
                        ret |= t.swigValue();
                    }
                    visionSensor.setRecognizableCode(ret);
                    visionSensor.setCodeRecognitionState(enableCodesRecognition);

                    visionEngine = visionSensor;
                    engineLoaded = true;

                    log(Log.VERBOSE, "VDARSDKController", "Loaded Ixtanix AR SDK successfully. Platform details:\n" + VDARSDKEngine.getPlatformInfo());

                    // Inform on the current application state
                    SDKController.getInstance().applicationStateChanged(SDKController.ApplicationState.ACTIVE_IN_BACKGROUND);

                    // Check if test mode was enabled and show a warning on the app
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean useTestServer = getAndroidActivity().getSharedPreferences(PlatformHelper.getAppID()+"_sdk_settings", Context.MODE_PRIVATE).getBoolean("useTestServer", false);
                            if(useTestServer){
                                AlertDialog.Builder c = new AlertDialog.Builder(getAndroidActivity())
                                        .setTitle(Translator.translate("Test mode"))
                                        .setMessage(Translator.translate("Warning: this application is using Ixtanix AR test servers."))
                                        .setNeutralButton("OK", null);
                                c.create().show();

                                VDARRemoteController.getInstance().setUseRemoteTestServer(useTestServer);
                            }
                        }
                    });

                    for (Runnable r : afterCompletionTask) {
                        runOnUiThread(r);
                    }
                }
            }
        });
        t.setName("VDARSDK Initialization Thread");
        t.start();
    }
    
    /**
     * Returns whether the SDK has been loaded successfully.
     * @return Returns whether the SDK has been loaded successfully.
     */
    public boolean isLoaded(){
        synchronized (this) {
            return engineLoaded;
        }
    }

    Handler getUIHandler(){
        return uiHandler;
    }

    /**
     * Gets information about a remote context already installed on the current device.
     * @param remoteID The remote identifier of the context to retrieve information from.
     * @return A VDARContext object containing information about the context or null if unable to retrieve data for this identifier
     **/
    public VDARContext getContext(String remoteID){
        com.ixtanix.android.vdarsdk.jni.Context c = new com.ixtanix.android.vdarsdk.jni.Context(remoteID, ContextController.getInstance().getContextPath(remoteID));

        VDARContext context;
        if(c.hasError()){
            c.delete();
            context = null;
        }else{
            context = new VDARContext(c);
            c.delete();
        }
        return context;
    }

    /**
     * Gets the list of IDs corresponding to installed contexts on the current device. 
     * @return An array containing the identifiers of the available contexts or null if the SDK is not loaded. 
     **/
    public ArrayList<String> getAllContextIDs(){
        if(!isLoaded()){
            return null;
        }

        StringVector ret = new StringVector();
        ContextController.getInstance().getContextIDs(ret);

        ArrayList<String> retJava = new ArrayList<String>();
        for(Object rID : ret){
            if(rID instanceof String)
                retJava.add((String)rID);
        }

        return retJava;
    }

    /**
     * Open the given URL in the internal browser. This method should be used internally in the SDK only. Use PlatformHelper.openURL to open a URL in the app.
     */
    public void openURLInInternalBrowser(URL url){
        PlatformHelper.openURL(url.toString(), true, false, true, null);
    }
	
	/**
	 * Save the database if it needs to be saved. This method should be called periodically by the app to ensure that a crash or abrupt termination of the app in the background don't corrupt the database.
	 * @return The result of the save, or false if the SDK is not loaded.
	 */
    public boolean save(){
        if(isLoaded()){
            return SDKController.getInstance().save();
        }else{
            return false;
        }
    }

	/**
	 * Returns the singleton instance. The first call to the method will start the SDK.
	 */
	public final static VDARSDKController startSDK(Context androidContext, String localDBDir, String apiKey) {
		if (instance == null) {
			synchronized (VDARSDKController.class) {
				if (instance == null) {
                    File localDBDirFile = new File(localDBDir);
                    if((localDBDirFile.exists() && !localDBDirFile.isDirectory()) || !localDBDirFile.exists()){
                        localDBDirFile.delete();
                        localDBDirFile.mkdirs();
                    }

					instance = new VDARSDKController(androidContext, localDBDir, apiKey);
				}
			}
		}
		return instance;
	}

    public final static VDARSDKController startSDK(Activity activity, String localDBDir, String apiKey){
        return startSDK((Context)activity, localDBDir, apiKey);
    }

    /**
     * Log method used by the SDK
     */
    @SuppressWarnings("ResourceType")
    public static void log(int priority, String tag, String msg){
        if(mLogMethod == null){
            //Try to load the crashlytics report method
            try{
                Class c = VDARSDKController.class.getClassLoader().loadClass("com.crashlytics.android.Crashlytics");
                mLogMethod = c.getMethod("log", int.class, String.class, String.class);
            }catch (Exception e){
                // Unable to use crashlytics, fall back to Log.println
                try {
                    mLogMethod = android.util.Log.class.getMethod("println", int.class, String.class, String.class);
                }catch (Exception e1) {

                }
            }
        }

        if(mLogMethod != null){
            //Log using the resolved method
            try{
                mLogMethod.invoke(null, priority, tag, msg);
            }catch (Exception e){
                // Default to Log
                android.util.Log.println(priority, tag, msg);
            }
        }else{
            android.util.Log.println(priority, tag, msg);
        }
    }
	
	/**
	 * Returns the singleton instance. Only returns a value after startSDK() has been called.
	 */
	public final static VDARSDKController getInstance() {
        return instance;
	}

    private int getDeviceDefaultOrientation() {
        final WindowManager lWindowManager = (WindowManager) androidContext.getSystemService(Context.WINDOW_SERVICE);
        final Configuration cfg = androidContext.getResources().getConfiguration();
        VDARSDKController.log(Log.VERBOSE, "VDARSDKController", "Config orientation: " + cfg.orientation);
        final int lRotation = lWindowManager.getDefaultDisplay().getRotation();
        VDARSDKController.log(Log.VERBOSE, "VDARSDKController", "Default display orientation: " + lRotation);

        if (((lRotation == Surface.ROTATION_0 || lRotation == Surface.ROTATION_180) && cfg.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((lRotation == Surface.ROTATION_90 || lRotation == Surface.ROTATION_270) && cfg.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        return Configuration.ORIENTATION_PORTRAIT;
    }

    boolean isTablet(){
        VDARSDKController.log(Log.VERBOSE, "VDARSDKController", "Screen layout value: " +
                androidContext.getResources().getConfiguration().screenLayout);
        return getDeviceDefaultOrientation() == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void processSpecialCode(ArrayList<VDARCode> codes) {
        for(final VDARCode code : codes) {
            if(code.isSpecialCode()){
                String queryString = code.getCodeData().substring(10);

                String[] comp = queryString.split("/");
                if(comp.length >= 2){
                    String action = comp[0];
                    final String value = comp[1];

                    if(action.equals("mdl") && value.length() > 2){
                        PlatformHelper.vibrate();
                        VDARRemoteController.getInstance().fetchRemoteModelAsynchronously(value, new Observer() {
                            @Override
                            public void update(Observable observable, Object data) {
                                VDARRemoteController.ObserverUpdateInfo info = (VDARRemoteController.ObserverUpdateInfo) data;
                                if(info.isCompleted()){
                                    if(info.getError() != null){
                                        log(Log.ERROR, TAG, "Error while fetching remote context " + value + " from QR Code: " + info.getError());
                                    }
                                }
                            }
                        });
                    }else if(action.equals("tsc") && value.length() > 0){
                        final ArrayList<VDARPrior> priors = new ArrayList<VDARPrior>();
                        for(int i = 1 ; i < comp.length ; i++){
                            String tagStr = comp[i];
                            if(tagStr != null && tagStr.length() > 0) {
                                priors.add(new VDARTagPrior(tagStr));
                            }
                        }

                        if(priors.size() > 0){
                            PlatformHelper.vibrate();
                            VDARRemoteController.getInstance().syncRemoteContextsAsynchronouslyWithPriors(priors, new Observer() {
                                @Override
                                public void update(Observable observable, Object data) {
                                    VDARRemoteController.ObserverUpdateInfo info = (VDARRemoteController.ObserverUpdateInfo) data;
                                    if (info.isCompleted()) {
                                        if (info.getError() != null) {
                                            log(Log.ERROR, TAG, "Error while syncing remote contexts from priors " + priors + " from QR Code: " + info.getError());
                                        }
                                    }
                                }
                            });
                        }
                    }else if(queryString.equals("switchtest/token/fwjfeijrf536")){
                        PlatformHelper.vibrate();
                        boolean useTestServer;

                        if(!VDARRemoteController.getInstance().isUsingRemoteTestServer()){
                            useTestServer = true;
                        }else{
                            useTestServer = false;
                        }

                        VDARRemoteController.getInstance().setUseRemoteTestServer(useTestServer);
                        PlatformHelper.showAlert(useTestServer ? Translator.translate("This application is now using Ixtanix AR test servers.") : Translator.translate("This application is now using Ixtanix AR production servers."), Translator.translate("Test mode"));

                        //Save the preference
                        SharedPreferences settings = getAndroidActivity().getSharedPreferences(PlatformHelper.getAppID() + "_sdk_settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("useTestServer", useTestServer);
                        editor.commit();
                    }else if(queryString.equals("dltestmodel/token/fwjfeijrf536")){
                        PlatformHelper.vibrate();
                        PlatformHelper.showAlert(Translator.translate("Test models will be downloaded. A new message will appear when the download is finished."), Translator.translate("Test mode"));

                        ArrayList<VDARPrior> tagTest = new ArrayList<VDARPrior>();
                        tagTest.add(new VDARTagPrior("testmodel.dtzrnbzrutz45674564"));
                        VDARRemoteController.getInstance().syncRemoteContextsAsynchronouslyWithPriors(tagTest, new Observer() {
                            @Override
                            public void update(Observable observable, Object data) {
                                VDARRemoteController.ObserverUpdateInfo info = (VDARRemoteController.ObserverUpdateInfo) data;
                                if(info.isCompleted()){
                                    PlatformHelper.showAlert(Translator.translate("Test models have been download. You can now follow the test procedure."), Translator.translate("Test mode"));
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    private void treatFrame(VDARImage frame, double currentTime){
        visionEngine.processNewFrame(frame, currentTime, null);

        if(enableCodesRecognition){
            VDARCodeImplVector v = visionEngine.recognizeCodes();

            if(v != null){
                codes.clear();
                for(Object code : v){
                    if(code != null && code instanceof VDARCodeImpl) {
                        codes.add(new VDARCode((VDARCodeImpl) code));
                        ((VDARCodeImpl) code).delete();
                    }
                }
                v.delete();

                if(codes.size() > 0){

                    final ArrayList<VDARCode> copyCodes = (ArrayList<VDARCode>)codes.clone();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Special codes
                            processSpecialCode(copyCodes);

                            for (VDARCode c : copyCodes) {
                                if (c != null && c.getCodeType().equals(VDARCodeType.VDAR_CODE_TYPE_QRCODE) && c.getCodeData() != null) {
                                    VDARRemoteController.getInstance().sendDetectionHitForQRCode(c.getCodeData());
                                }
                            }

                        }
                    }).start();


                    synchronized (this) {
                        for (VDARSDKControllerEventReceiver r : eventReceivers) {
                            r.onCodesRecognized(copyCodes);
                        }
                    }
                }
            }
        }
    }

    private boolean shouldProcessFrame() {
        for(Boolean b : imageStreamEnabled){
            if(b){
                return true;
            }
        }
        return false;
    }

    @Override
    public void processNewImageFrame(final VDARFrame openGLFrame, final double currentTime) {
        if(!isLoaded() || !shouldProcessFrame()){
            return;
        }

        if(internalFrame == null){
            internalFrame = new VDARImage(openGLFrame.getWidth(), openGLFrame.getHeight());
            VDARCamera.get().setCameraDeviceFrameSize(internalFrame.height(), internalFrame.width());
        }

        Runnable r = new Runnable() {
            public void run() {
                if(openGLFrame.getFrameBuffer() != null){
                    internalFrame.setData(openGLFrame.getFrameBuffer());
                }
                treatFrame(internalFrame, currentTime);
                internalFrame.unlock();
            }
        };

        if(imageStreamEnabled[ImageStreamType.RECOGNITION.ordinal()] && internalFrame.tryLock()){
            // Copied only under the lock, so as not to change a frame that recognition still reads
            if(openGLFrame.getFrameBuffer() == null){
                internalFrame.setDataNormalArray(openGLFrame.getStandardBuffer());
            }
            boolean asyncUpdate;
            synchronized (this) {
                asyncUpdate = recognitionTask.getQueue().size() == 0;
            }
            if(asyncUpdate){
                recognitionTask.execute(r);
            }else{
                r.run();
            }
        }

        if(imageStreamEnabled[ImageStreamType.RENDERING.ordinal()]){
            VDARMatrix3x3 m = visionEngine.getPoseAggregator().getCurrentHomography();
            synchronized (frameReceiverLock){
                if(frameReceiver != null){
                    frameReceiver.didCaptureAndProcessedFrame(openGLFrame, m);
                }
            }
        }
    }

    boolean getPlayingContent(){
        return playingContent;
    }

    void setPlayingContent(boolean isPlaying){
        playingContent = isPlaying;
    }

    public void setPreventNotification(boolean v) {
        preventNotifications = v;
        if(!preventNotifications){
            didPostNotification();
        }
    }

    private void didPostNotification(){
        if(!contentShown &&
                !preventNotifications &&
                needNotifDisplay &&
                (SDKController.getInstance().getCurrentApplicationState().compareTo(SDKController.ApplicationState.ACTIVE_IN_FOREGROUND_AR_VIEW_HIDDEN) == 0 ||
                SDKController.getInstance().getCurrentApplicationState().compareTo(SDKController.ApplicationState.ACTIVE_IN_FOREGROUND_AR_VIEW_SHOWN) == 0)){
            synchronized (this) {
                if(notificationListener != null) {
                    notificationListener.onNotificationPosted();
                }
            }

            if(enableDefaultNotificationController) {
                presentNotificationsList();
            }

            needNotifDisplay = false;
        }
    }

    private class RenderingCallback extends RenderingCallbackJava{
        @Override
        public void run(RenderingState state, long width, long height) {
            switch (state) {
	        	case RENDERING_EMPTY:
	        		contentShown = false;
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            didPostNotification();
                        }
                    }, 1000);
	        		break;
	        	case RENDERING_FULL:
	        		contentShown = true;
	        		break;
	        }
            
            // Send the events to the receivers
            synchronized (VDARSDKController.this) {
                for(VDARSDKControllerEventReceiver r : eventReceivers){
                    switch (state) {
                        case RENDERING_EMPTY:
                            r.onAnnotationsHidden();
                            break;
                        case RENDERING_FULL:
                            r.onPresentAnnotations();
                            break;
                        case RENDERING_TRACKING_STARTED:
                            r.onTrackingStarted((int)width, (int)height);
                            break;
                    }
                }
            }
        }
    }
    
    private class JournalCallbackEnter extends JournalCallbackJava{
        @Override
        public void run(String eventStr) {
            Object v = JSONValue.parse(eventStr);
            if(v instanceof String && eventReceivers.size() > 0){
                String contextID = (String)v;
                VDARContext c = getContext(contextID);

                if(c != null){
                    synchronized (VDARSDKController.this) {
                        for(VDARSDKControllerEventReceiver r : eventReceivers){
                            r.onEnterContext(c);
                        }
                    }
                }
            }
        }
    }
    
    private class JournalCallbackExit extends JournalCallbackJava{
        @Override
        public void run(String eventStr) {
            Object v = JSONValue.parse(eventStr);
            if(v instanceof String && eventReceivers.size() > 0){
                String contextID = (String)v;
                VDARContext c = getContext(contextID);

                if(c != null){
                    synchronized (VDARSDKController.this) {
                        for(VDARSDKControllerEventReceiver r : eventReceivers){
                            r.onExitContext(c);
                        }
                    }
                }
            }
        }
    }

    private class JournalCallbackNotificationPosted extends JournalCallbackJava{
        @Override
        public void run(String eventStr) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    needNotifDisplay = true;
                    didPostNotification();
                }
            });
        }
    }

    public ArrayList<ContextNotification> getPendingNotifications(){
        ArrayList<ContextNotification> ret = new ArrayList<ContextNotification>();
        ContextNotificationVector v = ContextController.getInstance().getContextNotifications();
        for(com.ixtanix.android.vdarsdk.jni.ContextNotification obj : v){
            ContextNotification newNotif = new ContextNotification();
            newNotif.setTitle(obj.getTitle());
            newNotif.setMessage(obj.getMessage());
            newNotif.setDate(new Date(obj.getDate()));
            newNotif.setContextID(obj.getContextId());
            ret.add(newNotif);
        }

        return ret;
    }

    /**
     * Let the SDK know when the application goes in the background or foreground to switch its state accordingly.
     * @param isAppForeground Whether the application is in foreground currently.
     */
    public void setAppForeground(boolean isAppForeground) {
        if(isAppForeground){
            if(getCurrentAnnotationView() == null){
                SDKController.getInstance().applicationStateChanged(SDKController.ApplicationState.ACTIVE_IN_FOREGROUND_AR_VIEW_HIDDEN);
                startFakeRenderingThread();
            }
        }else{
            if(getCurrentAnnotationView() == null){
                SDKController.getInstance().applicationStateChanged(SDKController.ApplicationState.ACTIVE_IN_BACKGROUND);
                stopFakeRenderingThread();
            }
        }
    }

    /**
     * Displays the default notification list, or refreshes it if it is already displayed.
     */
    public void presentNotificationsList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(dialogNotifsView == null){
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(VDARSDKController.getAndroidActivity());
                    builderSingle.setTitle(Translator.translate("Available content"));

                    builderSingle.setNegativeButton(
                            VDARSDKController.getAndroidActivity().getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.cancel();
                                }
                            });

                    final AlertDialog dialog = builderSingle.create();

                    dialogNotifsView = new NotificationListView(VDARSDKController.getAndroidActivity(), dialog);
                    dialog.setView(dialogNotifsView);
                    dialog.show();

                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialogNotifsView = null;
                        }
                    });

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialogNotifsView = null;
                        }
                    });
                }else{
                    // The dialog is already displayed
                    dialogNotifsView.refresh();
                }
            }
        });
    }

    enum ImageStreamType{
        /**
         * Image stream used for recognition.
         */
        RECOGNITION,

        /**
         * Image stream used for rendering, forwarded to the frame receiver.
         */
        RENDERING,
    };

    void openARView(final long lambda) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(arViewOpenListener == null) {
                    /* Start the default AR activity */
                    if (getCurrentAnnotationView() == null) {
                        Intent intentAR = new Intent(Intent.ACTION_VIEW);
                        intentAR.setClass(getAndroidActivity(), VDARDefaultARActivity.class);
                        intentAR.putExtra("cameraStartingDelay", 3);
                        if (lambdaToRunAfterARActivity != 0) {
                            final long l = lambdaToRunAfterARActivity;
                            VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
                                public void run() {
                                    VDARSDKEngine.runLambda(l);
                                }
                            });
                            lambdaToRunAfterARActivity = 0;
                        }
                        /* From API 14, the lambda is run when the AR activity is resumed.
                      On older systems it is run after a fixed delay.
                      */
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            lambdaToRunAfterARActivity = lambda;
                        }
                        try {
                            getAndroidActivity().startActivity(intentAR);
                        } catch (Exception e) {
                            lambdaToRunAfterARActivity = 0;
                            PlatformHelper.showAlert(Translator.translate("Unable to load the AR activity"), "Error");
                            VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
                                public void run() {
                                    VDARSDKEngine.runLambda(lambda);
                                }
                            });
                        }

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) { //Android 4.0
                            final Timer t = new Timer("Delayed Open AR Launch");
                            t.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    VDARSDKController.getInstance().runInRenderingThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            VDARSDKEngine.runLambda(lambda);
                                        }
                                    });
                                    t.cancel();
                                }
                            }, 2000);
                        }
                    } else {
                        VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
                            public void run() {
                                VDARSDKEngine.runLambda(lambda);
                            }
                        });
                    }
                }else{
                    arViewOpenListener.onARViewRequested();

                    /*
                     * The listener is responsible for opening the AR view, so the lambda is run right away.
                     */
                    VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
                        public void run() {
                            VDARSDKEngine.runLambda(lambda);
                        }
                    });
                }
            }
        });
    }

    public VDARAjaxAppDataProvider getAjaxAppDataProvider() {
        return ajaxAppDataProvider;
    }

    public void setAjaxAppDataProvider(VDARAjaxAppDataProvider ajaxAppDataProvider) {
        this.ajaxAppDataProvider = ajaxAppDataProvider;
    }

    private static class CustomHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FAKE_RENDERING_PERIOD) {
                if(VDARSDKController.getInstance().fakeRenderingThreadEnabled.get()){
                    PlatformHelper.setRenderingThread(new Runnable() {
                        public void run() {
                            RenderingEngine.getInstance().runFor(1, System.currentTimeMillis()/1000.0);
                        }
                    });
                    
                    VDARSDKController.getInstance().fakeRenderingThread.getHandler().sendEmptyMessageDelayed(FAKE_RENDERING_PERIOD, FAKE_RENDERING_PERIOD);
                }
    		} else {
    			super.handleMessage(msg);
    		}
    	}
    }

	/*************************************************************************
	 * HANDLER THREAD (runs the rendering loop when no annotation view is active)
	 *************************************************************************/
	private static class RenderingThread extends Thread{
		private Handler mHandler;

		public RenderingThread() {
		    this.setName("Fake Rendering Thread");
		}
		
		public Handler getHandler(){
			return mHandler;
		}

		public void run(){
		    Looper.prepare();
		    mHandler = new CustomHandler();
			synchronized (this) {
				this.notifyAll();
			}
		    Looper.loop();
		}
    };
}
