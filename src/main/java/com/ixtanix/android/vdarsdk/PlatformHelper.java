/*
 * Static bridge the native engine calls for platform services: device and display facts, sharing,
 * alerts, notifications, timers, HTTP requests, downloads, stored license signatures and loading
 * images into OpenGL textures. Asynchronous results go back to native code by calling
 * VDARSDKEngine with the long callback and user handles the caller passed in, mostly posted to the
 * rendering thread through runInRenderingThread, while dialogs, intents and notifications are
 * posted to the UI thread. Most methods assume VDARSDKController already holds an activity and an
 * instance. Shared static state is the lazily built UUID factory, the timer map with its ID
 * counter, the notification ID counter and the lock around rendering thread changes.
 */
package com.ixtanix.android.vdarsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.ixtanix.android.vdarsdk.jni.ImageTexture;
import com.ixtanix.android.vdarsdk.jni.SDKController;
import com.ixtanix.android.vdarsdk.jni.ShareType;
import com.ixtanix.android.vdarsdk.jni.VDARSDKEngine;
import com.ixtanix.android.vdarsdk.jni.VDARSDKEngineJNI;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Internal class to manage the interface between the C++ part of the VDARSDK and the implementation on Android.*/
final class PlatformHelper {
	private final static String TAG = "PlatformHelper";
	
	/**
	 * Built on the first getDeviceUUID call from the activity current at that moment, then reused
	 * for every later call even if the activity changes.
	 */
	private static DeviceUUIDFactory uuidFactory = null;
	/**
	 * Maps each ID handed out by scheduleTimer to its Timer so unscheduleTimer can cancel it;
	 * entries are added and removed from whichever threads call these methods, hence the
	 * concurrent map.
	 */
	private static ConcurrentHashMap<Integer,Timer> timerList = new ConcurrentHashMap<Integer, Timer>();
	/**
	 * getAndIncrement hands out 0, 1, 2, … so each scheduled timer gets a distinct ID until the
	 * int wraps around.
	 */
	private static AtomicInteger timerIDs = new AtomicInteger(0);
	/**
	 * Post-incremented for every notification shown, so each notify call uses a new ID and does
	 * not replace the previous notification; the fallback builder also uses it as the
	 * PendingIntent request code.
	 */
	static int idNotif = 1;
	
	/** Synchronization objects. */
	static Object lockRenderingThreadChange = new Object();
	
	/** Set whether to use the remote test server. */
	public static void setUseRemoteTestServer(boolean remote) {
		VDARRemoteController.getInstance().setUseRemoteTestServer(remote);
	}
	
	/** Returns the device UUID. */
	public static String getDeviceUUID() {
		// The factory needs the activity, so the first call must happen once VDARSDKController has
		// one.
		if(uuidFactory==null)
			uuidFactory = new DeviceUUIDFactory(VDARSDKController.getAndroidActivity());
		
		return uuidFactory.getDeviceUuid().toString();
	}
	
	/** Returns a readable device name built from the manufacturer and the model. */
	private static String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  // Avoids repeating the maker when the model already starts with it: maker "acme", model
	  // "acme X1" gives "Acme X1", while model "X1" gives "Acme/X1", with the model part left as
	  // is.
	  if (model.startsWith(manufacturer)) {
	    return capitalize(model);
	  } else {
	    return capitalize(manufacturer) + "/" + model;
	  }
	}


	/** Returns the string with its first character in upper case, or an empty string for null or empty input. */
	private static String capitalize(String s) {
	  // Null and empty input both become "", so callers never get null back.
	  if (s == null || s.length() == 0) {
	    return "";
	  }
	  char first = s.charAt(0);
	  // Only the first character changes: "x1" becomes "X1", and "X1" is returned unchanged.
	  if (Character.isUpperCase(first)) {
	    return s;
	  } else {
	    return Character.toUpperCase(first) + s.substring(1);
	  }
	}

	/** Returns the device model. */
	public static String getDeviceModel(){
		return getDeviceName();
	}
	
	/** Returns the width of the display. */
	public static int getDisplayWidth() {
		// -1 signals that no annotation view exists yet, so callers must treat a negative width as
		// unknown.
		return VDARSDKController.getInstance().getCurrentAnnotationView()!=null?VDARSDKController.getInstance().getCurrentAnnotationView().getWidth():-1;
	}
	
	/** Returns the PPI of the device display. */
	public static int getDisplayPPI() {
		// Without an annotation view the value falls back to the fixed 163 rather than a measured
		// density.
		return VDARSDKController.getInstance().getCurrentAnnotationView()!=null?VDARSDKController.getInstance().getCurrentAnnotationView().getPPI():163;
	}
	
	/** Renders the current camera image and annotations to the given image path. Returns whether or not it succeeded. */
	public static boolean renderToImage(String outputFile) {
		// Without an annotation view nothing is rendered and false is returned.
		return VDARSDKController.getInstance().getCurrentAnnotationView()!=null?VDARSDKController.getInstance().getCurrentAnnotationView().renderToImage(outputFile):false;
	}
	
	/** Whether or not the platform supports screen rotation (false if compatible Google Glass device). */
	public static boolean isSupportingScreenRotation() {
		// Lower-casing with Locale.US keeps the match independent of the device locale, and
		// indexOf finds the word anywhere in the model name.
		if(Build.MODEL.toLowerCase(Locale.US).indexOf("glass")!=-1) {
			return false;
		}
		return true;
	}
	
	/** This method handles sharing. Please overload ShareType.java if you want to add a new service.**/
	public static boolean shareImage(int shareType,String file) {
		// Stays true for the three handled share types and the save-to-phone type; any other type
		// returns false without doing anything.
		boolean showByDefault = true;
		switch(ShareType.swigToEnum(shareType)) {
		case SHARE_BY_TWITTER:
		case SHARE_BY_FACEBOOK:
		case SHARE_BY_EMAIL:
			// The chooser is started later on the UI thread, so true is returned before the user
			// sees anything.
			VDARSDKController.runOnUiThread(new Runnable() {
			    @Override
			    @SuppressLint("DefaultLocale")
			    public void run() {
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("image/jpeg");
					share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+file));
					String title = "Share Image";
					// Matching uses contains on the lower-cased language code, so "fr" picks the
					// French title; any language not listed keeps the English default.
					String language = getPhoneLanguage();
					language = language.toLowerCase();
					if (language.contains("fr"))
						title = "Partager l'image";
					else if(language.contains("de"))
						title = "Bild teilen";
					else if(language.contains("it"))
						title = "immagine Condividi";
					else if(language.contains("ja"))
						title = "画像をシェアする";
					else if(language.contains("es"))
						title = "Compartir Fotos";
					VDARSDKController.getAndroidActivity().startActivity(Intent.createChooser(share, title));
			    }
			});
			break;
		case SHARE_BY_SAVING_INTO_PHONE:
			try {
				// Copies the image file into the system media store with empty title and
				// description; a missing file is only logged and the method still returns true.
				MediaStore.Images.Media.insertImage(VDARSDKController.getAndroidActivity().getContentResolver(),file,"","");
			} catch (FileNotFoundException e) {
				VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e));
			}
			break;
		default:
			// Unknown share types fall through here and make the method report false.
			showByDefault = false;
			break;
		}
		return showByDefault;
	}
	
	/** This method handles facebook/twitter sharing. Please overload ShareType.java if you want to add a new service.**/
	public static boolean share(int shareType,final String message,final String url, HashMap<String, String> appSettings) {
		ShareType type = ShareType.swigToEnum(shareType);
		String socialNetwork = null;
		String shareClass = null;
		
		switch (type) {
		case SHARE_BY_TWITTER:
			socialNetwork = "twitter";
			break;
		case SHARE_BY_FACEBOOK:
			socialNetwork = "facebook";
			// Only the Facebook branch names an activity class to check; the Twitter branch later
			// goes through a web URL instead.
			shareClass = "com.ixtanix.android.vdarsdk.VDARFacebookShareActivity";
			break;

		default:
			VDARSDKController.log(Log.ERROR, TAG, "Wrong shareType. Only SHARE_BY_TWITTER and SHARE_BY_FACEBOOK are considered.");
			return false;
		}
		try {
			if(socialNetwork=="facebook")
			{
				// Loading the share activity class up front lets a missing class be reported and
				// false returned before any UI work is queued.
				if(PlatformHelper.class.getClassLoader().loadClass(shareClass)== null) {
						VDARSDKController.log(Log.ERROR, TAG, "Unable to load Facebook/Twitter share class. Add missing activity in application manifest.");
						return false;
					}
			}
			} catch (ClassNotFoundException e) {
				VDARSDKController.log(Log.ERROR, TAG, "Unable to load Facebook/Twitter share class. Add missing activity in application manifest.");
				e.printStackTrace();
				return false;
			}
		// socialNetwork is assigned in several switch branches, so it is copied into a final local
		// that the anonymous Runnable can capture.
		final String s = socialNetwork;
		VDARSDKController.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	if(s=="facebook")
				{
					// The message and url reach the share activity as bundle extras under the keys
					// "message" and "url".
					Intent intent = new Intent(VDARSDKController.getAndroidActivity(), VDARFacebookShareActivity.class);
					Bundle bundle = new Bundle();

		            bundle.putString("message", message);
		    		bundle.putString("url", url);
		            intent.putExtras(bundle);
		            
		            try {
		            	// Failure to start the activity happens on the UI thread after share has
		            	// already returned true, so it can only be logged.
		            	VDARSDKController.getAndroidActivity().startActivity(intent);
		            } catch(Exception e) {
		            	VDARSDKController.log(Log.ERROR, TAG, "Unable to load Facebook share activity.");
		            	VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e));
		            }
				}
		    	else//twitter
		    	{
		    		// JSONObject.quote escapes and quotes the message and url joined by a space,
		    		// producing a valid JSON string value inside the hand-built object.
		    		String s = "{\"type\": \"tw\", \"action\": \"tweet\", \"defaultMessage\":" + JSONObject.quote(message +" "+ url) + ", \"url\":\"\"}";
					// Uri.encode percent-encodes the whole JSON text so it travels as one query
					// parameter value.
					String params = "?startSocial&params="+Uri.encode(s);
					// Opened in the internal browser with the toolbar shown, animation on and no
					// internal browser path.
					PlatformHelper.openURL("http://social-callback.example/socialCallback.php" + params, true, false, true, "");
		    	}
		    }
		});
		// True only means the request was queued on the UI thread, not that sharing happened.
		return true;
	}
	
	/** Returns the height of the display. */
	public static int getDisplayHeight() {
		// Like the width, -1 means no annotation view is present.
		return VDARSDKController.getInstance().getCurrentAnnotationView()!=null?VDARSDKController.getInstance().getCurrentAnnotationView().getHeight():-1;
	}
	
	/** Returns the latitude of the current best location estimate or 0. */
	public static float getDeviceLatitude() {
		// Without a location estimate the result is 0; the double latitude is narrowed to float.
		return VDARSDKController.getInstance().getLocalizationManager().getCurrentBestLocationEstimate()!=null
				?(float)VDARSDKController.getInstance().getLocalizationManager().getCurrentBestLocationEstimate().getLatitude()
				:0.f;
	}
	
	/** Returns the longitude of the current best location estimate or 0. */
	public static float getDeviceLongitude() {
		// Same rule as the latitude: 0 when no estimate exists, narrowed from double to float.
		return VDARSDKController.getInstance().getLocalizationManager().getCurrentBestLocationEstimate()!=null
				?(float)VDARSDKController.getInstance().getLocalizationManager().getCurrentBestLocationEstimate().getLongitude()
				:0.f;
	}
	
	/** Returns the app id of this app. */
	public static String getAppID() {
		return VDARSDKController.getAndroidActivity().getPackageName();
	}
	
	/** Returns whether the SDK is supporting speech recognition. */
	public static boolean isSupportingSpeechRecAnnotation() {
		// Without an activity speech recognition cannot be queried, so the answer is false.
		if(VDARSDKController.getAndroidActivity()!=null)
			return SpeechRecognizer.isRecognitionAvailable(VDARSDKController.getAndroidActivity());
		else return false;
	}
	
	/** Returns whether the SDK is supporting HTML visualization. */
	public static boolean isSupportingHTMLAnnotation() {
        try {
			// Both the SurfaceTexture class and an API level of at least ICE_CREAM_SANDWICH_MR1
			// are required; a missing class ends in the catch and returns false.
			Class<?> surfaceClass = PlatformHelper.class.getClassLoader().loadClass( "android.graphics.SurfaceTexture" );
			if(surfaceClass!=null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				return true;
        } catch (ClassNotFoundException e) {
        }
		return false;
	}
	

	/** Returns the application version string. */
	public static String getAppVersion() {
		PackageManager manager = VDARSDKController.getAndroidActivity().getPackageManager();
		PackageInfo info;
		try {
			// Any failure looking up the package yields "Unknown", as does a package without a
			// versionName.
			info = manager.getPackageInfo(VDARSDKController.getAndroidActivity().getPackageName(), 0);	
		} catch (Exception e) {
			return "Unknown";
		}
		return info.versionName!=null?info.versionName:"Unknown";
	}
	
	/** Returns the phone language (two letters language code e.g. "fr" or "en").  */
	public static String getPhoneLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	/** Fetches the specified model remotely. The update method has two arguments: boolean success, String errorMessage */
	public static void fetchRemoteModel(String remoteModelID, final long callback, final long userInfo) {
		// The observer can be notified several times; only the completed update triggers the
		// native callback, which therefore runs once per fetch.
		VDARRemoteController.getInstance().fetchRemoteModelAsynchronously(remoteModelID,new Observer() {
			@Override
			public void update(Observable obs,Object data) {
				VDARRemoteController.ObserverUpdateInfo r = (VDARRemoteController.ObserverUpdateInfo)data;
				if(r.isCompleted()) {
					boolean ret = false;
					// Success means at least one context was fetched; the error text is sent only
					// on failure and "" otherwise.
					if( r.getFetchedContexts().size()>0)
						ret = true;
					VDARSDKEngine.runCallback(callback, ret, ret?"":r.getError(), userInfo);
					
				}
			}
		});
	}
	
	/** Sends a notification. Returns true if it succeeds.*/
	public static boolean presentNotification(final String contextId, final String title,final String message,final String button,final boolean sound,final long dateTimestamp) {
		
		// All work is posted to the UI thread, so the true returned below does not depend on the
		// notification being shown.
		VDARSDKController.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
				Context androidActivity = VDARSDKController.getAndroidActivity();
				NotificationManager mNotificationManager = (NotificationManager) androidActivity.getSystemService(Context.NOTIFICATION_SERVICE);
				// A notification factory set on the controller takes precedence; if it returns
				// null, nothing is posted at all.
				NotificationFactory factory = VDARSDKController.getInstance().getNotificationFactory();
				if(factory != null) {
					Notification notif = factory.createNotification(title,message,contextId);
					if(notif!=null) {
						mNotificationManager.notify(idNotif++, notif);
					}
				} else {
					// The tap intent relaunches the activity's own class with the extras "nid" and
					// "remote"=false; using idNotif as request code keeps each PendingIntent
					// separate, so FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier
					// notification.
					PendingIntent contentIntent = PendingIntent.getActivity(androidActivity, idNotif,
						      new Intent(androidActivity, androidActivity.getClass()).putExtra("nid",contextId).putExtra("remote",false), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					// Falls back to a system star icon when the application declares no icon (icon
					// 0).
					ApplicationInfo ai = androidActivity.getApplicationInfo();
					
					// The vibration pattern alternates off and on times in milliseconds: wait 100,
					// vibrate 400, wait 200, vibrate 800.
					NotificationCompat.Builder mBuilder =
					        new NotificationCompat.Builder(androidActivity)
					        .setSmallIcon(ai.icon!=0?ai.icon:android.R.drawable.star_big_off)
					        .setContentTitle(title)
					        .setContentText(message)
					        .setContentIntent(contentIntent)
					        .setAutoCancel(true)
							.setVibrate(new long[] { 100, 400, 200, 800});
					// The default notification ringtone is set on this fallback path.
					mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					
					// Same post-increment as in the factory branch, so IDs stay unique across both
					// paths.
					mNotificationManager.notify(idNotif++, mBuilder.getNotification());
				}
		    }
		});
		return true;
	}
	
	/** Opens the AR view for the remote model. */
	public static void openARView(long completionLambda) {
		VDARSDKController.getInstance().openARView(completionLambda);
	}
	
	/** Sends a journal detection hit for the given remote model. */
	public static void sendDetectionHit(String remoteID) {
		VDARRemoteController.getInstance().sendDetectionHitForModel(remoteID);
	}
	
	/** Sends a journal event on remote journal. */
	public static void broadcastJournalEvent(String eventType,String jsonParameters) {
		VDARRemoteController.getInstance().sendJournalEvent(eventType,jsonParameters);
	}

	/** Synchronizes remote models (simple version using tags) */
	public static void syncRemoteModels(String[] tags) {
		ArrayList<VDARPrior> priors = new ArrayList<VDARPrior>();
		// Each tag becomes one VDARTagPrior in the same order; an empty array still triggers a
		// synchronization request with an empty list.
		for(String s : tags)
			priors.add(new VDARTagPrior(s));
		VDARSDKController.getInstance().onRequireSynchronization(priors);
	}

	/** Runs the given lambda as a block in the rendering thread, with the given parameters. The result is ignored. */
	public static void runJNICallbackInRenderingThread(final long callback,final long user1,final long user2) {
		// Without a controller instance the callback is dropped after logging and never runs.
		if(VDARSDKController.getInstance()==null) {
			VDARSDKController.log(Log.ERROR,TAG,"Fatal error: Trying to call a rendering method in the rendering thread without having an annotation view created.");
			return;
		}
		// The native callback runs later on the rendering thread, receiving the two user values
		// unchanged.
		VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
			public void run() {
				VDARSDKEngine.runCallback2(callback,user1, user2);
			}
		});
	}

	/** Runs the given lambda as a block in the rendering thread. The result is ignored. */
	public static void runJNIBlockInRenderingThread(final long callback) {
		// Same guard as above: no controller instance means the lambda is never executed.
		if(VDARSDKController.getInstance()==null) {
			VDARSDKController.log(Log.ERROR,TAG,"Fatal error: Trying to call a rendering method in the rendering thread without having an annotation view created.");
			return;
		}
		VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
			public void run() {
				VDARSDKEngine.runLambda(callback);
			}
		});
	}

	/** Grabs a frame of the still image. The lambdaCallback will be executed from the rendering thread once the frame is ready with the PlatformImageTexture passed as the first parameter. */
	public static boolean grabStillCameraFrame(final long lambdaCallback) {
		// The view is checked before queueing and again inside the queued event, because it may be
		// gone by the time the event runs; in both missing cases the lambda is called with null
		// rather than dropped.
		if(VDARSDKController.getInstance().getCurrentAnnotationView()!=null) {
			VDARSDKController.getInstance().getCurrentAnnotationView().queueEvent(new Runnable() {
				public void run() {
					if(VDARSDKController.getInstance().getCurrentAnnotationView()!=null) {
						VDARSDKController.getInstance().getCurrentAnnotationView().grabStillCameraFrame(new FrameGrabberCallback() {
							@Override
							public void frameGrabbed(ImageTexture imageTexture) {
								VDARSDKEngine.runLambdaFrameGrabber(lambdaCallback, imageTexture);	
							}
						});
					} else {
						VDARSDKEngine.runLambdaFrameGrabber(lambdaCallback, null);
					}
				}
			});
		} else {
			// Here the null result is delivered at once on the calling thread, not on the
			// rendering thread.
			VDARSDKEngine.runLambdaFrameGrabber(lambdaCallback, null);
		}
		return true;
	}
	
	/** Grabs a frame of the streaming image. The lambdaCallback will be executed from the rendering thread once the frame is ready with the PlatformImageTexture passed as the first parameter. */
	public static boolean grabStreamingCameraFrame(final long lambdaCallback) {
		// Same flow as grabStillCameraFrame, but it grabs from the streaming image.
		if(VDARSDKController.getInstance().getCurrentAnnotationView()!=null) {
			VDARSDKController.getInstance().getCurrentAnnotationView().queueEvent(new Runnable() {
				public void run() {
					if(VDARSDKController.getInstance().getCurrentAnnotationView()!=null) {
						VDARSDKController.getInstance().getCurrentAnnotationView().grabStreamingCameraFrame(new FrameGrabberCallback() {
							@Override
							public void frameGrabbed(ImageTexture imageTexture) {
								VDARSDKEngine.runLambdaFrameGrabber(lambdaCallback, imageTexture);	
							}
						});
					} else {
						VDARSDKEngine.runLambdaFrameGrabber(lambdaCallback, null);
					}
				}
			});
		} else {
			VDARSDKEngine.runLambdaFrameGrabber(lambdaCallback, null);
		}
		return true;
	}
	
	/** Checks if the specified certificate and signature are valid for the hash. Returns true if ok, false otherwise. */
	public static boolean verifyCertificateSignature(byte[] certif,byte[] signature,byte[] hash) {
		PublicKey pubkey;
		X509Certificate cert;
		
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// Any parsing problem with the certificate bytes, including a type that is not X.509,
			// ends in the catch and gives false.
			cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(certif));
			pubkey = cert.getPublicKey();
		} catch (Exception e) {
			VDARSDKController.log(Log.ERROR,TAG,Log.getStackTraceString(e));
			return false;
		}
		VDARSDKController.log(Log.VERBOSE,TAG,"Verifying signature with "+cert.getSubjectDN().getName());
		boolean isOK = false;
		try {
			// Signature digests what is passed to update itself, so the value checked against the
			// signature is the SHA-1 of the hash bytes as given.
			Signature sig = Signature.getInstance("SHA1withRSA");
		    sig.initVerify(pubkey);
		    sig.update(hash);
		    isOK = sig.verify(signature);
	    } catch (Exception e) {
			VDARSDKController.log(Log.ERROR,TAG,Log.getStackTraceString(e));
	    }
		// False if verification failed or any exception was thrown during it.
		return isOK;
	}
	
	/** Saves the specified data as license signature. */
	public static void setStoredSignature(byte[] s) {
		PackageManager manager = VDARSDKController.getAndroidActivity().getPackageManager();
		String versionString = "Unknown";
		try {
			// The file name depends on package name and versionCode, so after an app update the
			// signature stored by the older version is no longer found; if the lookup fails,
			// "Unknown" is used instead.
			PackageInfo info = manager.getPackageInfo(VDARSDKController.getAndroidActivity().getPackageName(), 0);
			versionString = info.packageName+"_"+info.versionCode;
		} catch (PackageManager.NameNotFoundException e2) {}
		
		try {
			String FILENAME = "vdarsdk_license_"+versionString;
		    // MODE_PRIVATE replaces any existing file of the same name, so only the last signature
		    // stored for this version remains.
		    FileOutputStream fos = VDARSDKController.getAndroidActivity().openFileOutput(FILENAME, Context.MODE_PRIVATE);
		    fos.write(s);
		    fos.close();
		} catch (Exception e) {
			VDARSDKController.log(Log.ERROR,TAG,"Error while saving signature:");
			VDARSDKController.log(Log.ERROR,TAG,Log.getStackTraceString(e));
		}
	}
	
	/** Returns the stored license signature, or null if none could be read. */
	public static byte[] getStoredSignature() {
		PackageManager manager = VDARSDKController.getAndroidActivity().getPackageManager();
		String versionString = "Unknown";
		try {
			// The name must be derived exactly as in setStoredSignature, or the stored file is
			// never found.
			PackageInfo info = manager.getPackageInfo(VDARSDKController.getAndroidActivity().getPackageName(), 0);
			versionString = info.packageName+"_"+info.versionCode;
		} catch (PackageManager.NameNotFoundException e2) {}
		
		byte[] ret = null;
		try {
			String FILENAME = "vdarsdk_license_"+versionString;
			int n;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileInputStream input = VDARSDKController.getAndroidActivity().openFileInput(FILENAME);
			byte[] buf = new byte[512];
			// Reads in 512-byte chunks until read returns -1 at the end of the file; an existing
			// empty file yields an empty array.
			do {
				n = input.read(buf);
				if(n>0)
					out.write(buf,0,n);
			}while(n>0);
			input.close();

		    ret = out.toByteArray();
		} catch (Exception e) {}
		return ret;
	}
	
	/** Show an alert */
	public static void showAlert(final String msg,final String title) {
		VDARSDKController.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		        // The neutral "OK" button only dismisses the dialog.
		        AlertDialog al = new AlertDialog.Builder(VDARSDKController.getAndroidActivity()).setMessage(msg).setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		        // A null or empty title leaves the dialog without a title.
		        if(title!=null && title.length()>0) {
		        	al.setTitle(title);
		        }
		        // Touching outside also dismisses the alert.
		        al.setCanceledOnTouchOutside(true);
				al.show();
		    }
		});
	}
	
	/** Opens the web browser to a given URL */
	public static void openURL(final String url,final boolean openInInternalBrowser,final boolean hideToolbar,final boolean animated,final String internalBrowserPath) {
		VDARSDKController.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	// The previous state is kept so it can be restored if launching fails; on success
		    	// the state stays ACTIVE_IN_FOREGROUND_AR_VIEW_HIDDEN.
		    	SDKController.ApplicationState currentState = SDKController.getInstance().getCurrentApplicationState();
				SDKController.getInstance().applicationStateChanged(SDKController.ApplicationState.ACTIVE_IN_FOREGROUND_AR_VIEW_HIDDEN);
				if(!openInInternalBrowser) {
					try {
						VDARSDKController.getInstance().setPlayingContent(true);
						// The external branch lets the system pick an application for the URI.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						VDARSDKController.getAndroidActivity().startActivity(browserIntent);
					} catch (Exception e) {
				    	showAlert("Unable to load the URL: "+url, "Error");
				    	SDKController.getInstance().applicationStateChanged(currentState);
					}
				} else {
					VDARSDKController.getInstance().setPlayingContent(true);
					Intent internalBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					Class<? extends Activity> launchClass;
					// A custom web view activity set on the controller replaces VDARModalWebView.
					if((launchClass = VDARSDKController.getInstance().getCustomWebviewActivityClass())==null)
						launchClass = VDARModalWebView.class;
					internalBrowserIntent.setClass(VDARSDKController.getAndroidActivity(), launchClass);
					Bundle bundle = new Bundle();
					// hideToolbar and internalBrowserPath are passed to the web view activity as
					// bundle extras.
					bundle.putBoolean("hideToolbar", hideToolbar);
					bundle.putString("internalBrowserPath", internalBrowserPath);
					internalBrowserIntent.putExtras(bundle);
				    try {
				    	VDARSDKController.getAndroidActivity().startActivity(internalBrowserIntent);
				    } catch (Exception e) {
				    	showAlert("Unable to load the internal browser", "Error");
				    	SDKController.getInstance().applicationStateChanged(currentState);
				    }
				}
		    }
		});
	}
	
	/** Vibrate the phone */
	public static void vibrate() {
		((Vibrator) VDARSDKController.getAndroidActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
	}
	
	/** Fetches the certificate for the specified request. The update method has one argument: byte[] */
	public static void fetchRemoteSignature(String certifRequest,final long callback, final long userInfo) {
		VDARRemoteController.getInstance().fetchRemoteCertificateSignatureAsynchronously(certifRequest,new Observer() {
			@Override
			public void update(Observable obs,Object data) {
				VDARRemoteController.ObserverUpdateInfo r = (VDARRemoteController.ObserverUpdateInfo)data;
				if(r.isCompleted()) {
					if(r.getResult()!=null && r.getResult() instanceof byte[] && ((byte[])r.getResult()).length>0) {
						// Only a non-empty byte array counts as a signature and is passed with its
						// length.
						VDARSDKEngine.VDARSDK_callback_CertificateSignature(callback, userInfo, ((byte[])r.getResult()),((byte[])r.getResult()).length);
					}
					else {
						// On failure a one-byte dummy array is passed with length 0, so the native
						// side always receives a non-null array and detects failure from the zero
						// length.
						byte[] b = new byte[1];
						VDARSDKEngine.VDARSDK_callback_CertificateSignature(callback, userInfo, b,0);
					}
				}
			}
		});
	}
	
	/** Plays a movie. */
	public static void playMovie(final String url,final String modelPath,final boolean animated,final double startTime) {
		VDARSDKController.runOnUiThread(new Runnable() {
			@Override
		    public void run() {
				// As in openURL, the AR view is marked hidden and the old state is restored only
				// if the player cannot start.
				SDKController.ApplicationState currentState = SDKController.getInstance().getCurrentApplicationState();
				SDKController.getInstance().applicationStateChanged(SDKController.ApplicationState.ACTIVE_IN_FOREGROUND_AR_VIEW_HIDDEN);
				String urlS = url;
				URL u = null;
				try {
					u = new URL(url);
				} catch (Exception e) {}
					
				if(u==null || u.getHost()==null) {
					urlS = "file://"+modelPath+"/"+url;
				}
					
			    Intent movieIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlS));
			    movieIntent.setClass(VDARSDKController.getAndroidActivity(), MoviePlayerActivity.class);
			    // The start position is passed to MoviePlayerActivity as the double extra
			    // "startTime".
			    movieIntent.putExtra("startTime", startTime);
				try {
					VDARSDKController.getInstance().setPlayingContent(true);
			    	VDARSDKController.getAndroidActivity().startActivity(movieIntent);
			    }
			    catch(Exception e) {
			    	showAlert("Unable to load the movie player", "Error");
			    	SDKController.getInstance().applicationStateChanged(currentState);
			    }
				
			}
		});
	}
	
	/** Performs an ajax request. The callback receives the response string and the status code (for app requests 200, or 404 if the app returned nothing).**/
	public static boolean xmlHttpSend(final String url,int httpMethod,String postData,final long callback,HashMap<String, String> headers) {
		String method;
		
		// Native method codes 1 to 6 map to method names; any other code is treated as GET after a
		// warning.
		switch(httpMethod) {
		case 1:
			method = "GET";
			break;
		case 2:
			method = "POST";
			break;
		case 3:
			method = "PUT";
			break;
		case 4:
			method = "DELETE";
			break;
		case 5:
			method = "HEAD";
			break;
		case 6:
			method = "APP";
			break;
		default:
			method = "GET";
			VDARSDKController.log(Log.ERROR,TAG, "Warning: Unknown HTTP Method: "+httpMethod);
			break;
		}
		
		// "APP" requests never reach the network: the application answers on the UI thread and the
		// result is passed to the rendering thread.
		if(method.equals("APP")) {
			VDARSDKController.runOnUiThread(new Runnable() {
				public void run() {
					final String ret = VDARSDKController.getInstance().onAjaxAppRequestGenerated(url, postData);
					VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
						@Override
						public void run() {
							// A null answer becomes "" with status 404; any string, even empty, is
							// sent with status 200.
							VDARSDKEngine.runLambda(callback, ret!=null?ret:"", ret!=null?200:404);
						}
					});
				}
			});
			return true;
		} else {
			byte[] body = null;
			// A null or empty postData means no body and a content length of 0.
			if(postData!=null && postData.length()>0) {
				try {
					body = postData.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e1) {
					VDARSDKController.log(Log.ERROR,TAG,Log.getStackTraceString(e1));
					// False is returned only for an encoding failure or a malformed URL; otherwise
					// the request is started and true returned below.
					return false;
				}
			}
			URL urlObj;
			
	        try {
				urlObj = new URL(url);
			} catch (MalformedURLException e1) {
				VDARSDKController.log(Log.ERROR,TAG,Log.getStackTraceString(e1));
				return false;
			}
	        
			InputStream inputStream = (postData!=null && postData.length()>0)?new ByteArrayInputStream(body):null;
			
			VDARDownload.createDownloader(urlObj, inputStream, postData!=null && postData.length()>0?body.length:0, method, headers, new Observer() {
				@Override
				public void update(Observable obs,Object data) {
					final VDARDownload d = (VDARDownload)obs;
					// Only the terminal statuses reach native code; other status updates from the
					// download are ignored.
					if(d.getStatus() == VDARDownload.COMPLETE) {
						if(VDARSDKController.getInstance()!=null) {
							VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
								@Override
								public void run() {
									// The response body and the server status code are delivered
									// on the rendering thread.
									VDARSDKEngine.runLambda(callback, d.getContentAsString(), d.getServerStatusCode());
								}
							});
						}
					} else if(d.getStatus() == VDARDownload.CANCELLED || d.getStatus() == VDARDownload.ERROR) {
						VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
							@Override
							public void run() {
								// Cancelled and failed downloads report an empty body together
								// with whatever status code the download recorded.
								VDARSDKEngine.runLambda(callback, "", d.getServerStatusCode());
							}
						});
					}
				}
			});
		}
		
		return true;
	}
	
	/** Completely erases a directory. */
	public static boolean removeEntireDirectory(File path) {
		// Deletes depth first, since a directory can only be removed once empty; a path that does
		// not exist skips straight to the final delete.
		if ( path.exists() ) {
			File[] files = path.listFiles();
			// listFiles returns null when the path is not a directory or cannot be read, in which
			// case only the path itself is deleted.
			if(files!=null) {
				for(int i=0; i<files.length; i++) {
					if(files[i] != null && files[i].isDirectory()) {
						removeEntireDirectory(files[i]);
					}
					else if(files[i] != null) {
						files[i].delete();
					}
				}
			}
		}
		// The result reflects only this last delete; failures on the children are ignored but
		// leave the directory non-empty, so this returns false.
		return( path.delete() );
	}
	
	/** Set a timer to run after a certain timeout. Returns a timerID that can be used to unschedule a timer. */
	public static int scheduleTimer(final long callback,final long userInfo,int delay,boolean repeating) {
		final int tID = timerIDs.getAndIncrement();
		// Each timer gets its own Timer, and therefore its own background thread, until it is
		// cancelled.
		Timer t = new Timer();
		
		// Registered before scheduling, so unscheduleTimer can find the timer even if it fires
		// immediately.
		timerList.put(tID,t);
		if(repeating)
			t.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
						public void run() {
							// The callback receives the timer ID as its first value, so native
							// code can unschedule a repeating timer from inside it.
							VDARSDKEngine.runCallback2(callback, tID, userInfo);
						}
					});
				}
			},delay,delay);
		else
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
						public void run() {
							VDARSDKEngine.runCallback2(callback, tID, userInfo);
						}
					});
				}
			},delay);
		return tID;
	}
	
	/** Unschedule a timer. Does nothing if the timer id is not active anymore. */
	public static void unscheduleTimer(int tID) {
		// An unknown or already removed ID finds null, and remove is then a no-op.
		Timer t = timerList.get(tID);
		if(t!=null)
			t.cancel();
		timerList.remove(tID);
	}
	
	/** Deletes the cache entries for model with "modelID". Returns true if it was properly deleted. */
	public static boolean deleteCacheForModel(String modelID) {
		// getCachePathForModel creates the directory if needed, so the directory removed here
		// always exists beforehand; a null or empty ID targets the general cache.
		String cachePath = getCachePathForModel(modelID);
		return removeEntireDirectory(cachePath);
	}
	
	/** Completely erases a directory. */
	public static boolean removeEntireDirectory(String dir) {
		// A null path string returns false without touching the file system.
		if(dir==null) return false;
		File path = new File(dir);
		return removeEntireDirectory(path);
	}
	
	/** Method that generate a unique filename for a cached model's resource. */
	private static String generateUniqueFilenameForCache(String url) {
		String filename = url.replace('/', '_');
		filename = filename.replace(':', '_');
		// Replacing ".." keeps the name from stepping into a parent directory.
		filename = filename.replaceAll("\\.\\.","_");
		filename = filename.replace('%', '_');
		filename = filename.replace(';', '_');
		filename = filename.replace('?', '_');
		return filename;
	}
	
	/** Internal method to create a scaled ARGB_8888 copy of a bitmap. */
	private static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter) {
		Matrix m = new Matrix();
		
		// Separate x and y factors, so the aspect ratio follows the requested size, not the
		// source.
		m.setScale(((float) dstWidth) / src.getWidth(), ((float) dstHeight) / src.getHeight());
		
		// A new ARGB_8888 bitmap is created on every call, so the result is never the source and
		// the caller may recycle the source.
		Bitmap result = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setFilterBitmap(filter);
		canvas.drawBitmap(src, m, paint);
		return result;
	}
	
	/** Internal method that widens the bitmap by one pixel when its row size in bytes equals its width. */
	private static Bitmap correctBitmapSize(Bitmap b) {
		// A row of exactly width bytes means one byte per pixel; such a bitmap is redrawn into a
		// new ARGB_8888 bitmap one pixel wider.
		if(b.getRowBytes()==b.getWidth()) {
			int w = b.getWidth()+1;
			// Height scales with the width: width 100 and height 50 give w=101 and
			// h=(int)(1.01*50)=50.
			int h = (int)((float)w/b.getWidth()*b.getHeight());
			Bitmap b2 = createScaledBitmap(b, w, h, false);
			if (b2 != b)
				b.recycle();
			return b2;
		} else return b;
	}
	
	/**
	 * Packs the bitmap into a square power-of-two bitmap of at most 1024 pixels per side, drawn
	 * into the top-left corner, and writes into scaleOut the fraction of each axis the image
	 * covers. For 600×300 nothing is scaled down, the sides round up to 1024 and 512, the square
	 * becomes 1024×1024 and scaleOut is 600/1024≈0.586 and 300/1024≈0.293; 2000×1000 is first
	 * scaled by 0.512 to 1024×512 and gives 1.0 and 0.5.
	 */
	private static Bitmap createPOTBitmap(Bitmap b,float[] scaleOut) {
		float scale = 1.f;
		int width = b.getWidth();
		int height = b.getHeight();

		if(Math.max(width,height)>1024) { //Scale the image down to at most 1024 pixels on its longest side
			scale = (float)Math.min(Math.max(width,height),1024)/Math.max(width,height);
			width = (int)(width*scale);
			height = (int)(height*scale);
		}
		
		int origWidth = width;
		int origHeight = height;

		// Rounds each side up to the next power of two via log base 2; an exact power such as 512
		// stays 512.
		width =  (int)Math.pow(2.0,Math.ceil(Math.log(width)/Math.log(2.0)));
		height = (int)Math.pow(2.0,Math.ceil(Math.log(height)/Math.log(2.0)));
		
		// The larger side wins, so the result is always square.
		if(width>height) height = width;
		else width = height;
		
		if(width>1024) {//cap at 1024
			float scale2 = 1024.f/width;
			width = height = 1024;
			origWidth *= scale2;
			origHeight *= scale2;

			scale *= scale2;
		}
		
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setFilterBitmap(false);
		// The whole source is drawn scaled into the top-left origWidth×origHeight area without
		// filtering; the rest stays transparent.
		canvas.drawBitmap(b, null, new Rect(0,0,origWidth,origHeight), paint);
		
		// These fractions are what the caller multiplies into the texture coordinates so they
		// cover only the image area.
		scaleOut[0] = (float)origWidth/width;
		scaleOut[1] = (float)origHeight/height;
		
		return result;
	}
	
	/** Internal method to get the path of a cache. */
	public static String getCachePathForModel(String contextID) {
		String cachedPath;
		
		try {
			// A null or empty ID maps to "general_cache" and any other ID to "cache_model_<id>",
			// both inside the app cache directory.
			if(contextID==null || contextID.length()==0)
				cachedPath = VDARSDKController.getAndroidActivity().getCacheDir().getAbsolutePath()+"/"+"general_cache";
			else
				cachedPath = VDARSDKController.getAndroidActivity().getCacheDir().getAbsolutePath()+"/"+"cache_model_"+contextID;
			
			File f = new File(cachedPath);
			// The directory is created on demand, so callers may write into the returned path
			// directly.
			if(!f.exists())
				f.mkdirs();
		} catch(Exception e) {
			// If anything above throws, the plain cache directory is used; without an activity the
			// system download cache directory is returned instead.
			if(VDARSDKController.getAndroidActivity() != null) {
				cachedPath = VDARSDKController.getAndroidActivity().getCacheDir().getAbsolutePath();
				try {
					File f = new File(cachedPath);
					if(!f.exists())
						f.mkdirs();
				} catch(Exception e2) {}
			} else {
				cachedPath = Environment.getDownloadCacheDirectory().toString();
			}
		}
		return cachedPath;
	}
	
	/** Internal method to get the path of a cache. */
	public static String getCachePathForURL(String url,String contextID) {
		// Combines the model cache directory with the sanitized URL, e.g.
		// ".../cache_model_7/http___h_a.png".
		String cachedPath = getCachePathForModel(contextID);
		cachedPath += "/";
		cachedPath += generateUniqueFilenameForCache(url);
		return cachedPath;
	}
	
	/** Fetches a model resource. */
	public static boolean fetchModelResource(final String url,final String modelPath,final String modelID,boolean cache,final long callback, final long userInfo) {
		URL urlObj;
		
		try {
			// A malformed URL is reported through the callback at once and false is returned; true
			// below only means the download was started.
			urlObj = new URL(url);
		} catch (MalformedURLException e1) {
			VDARSDKEngine.runCallback(callback, false, "Invalid URL", userInfo);
			return false;
		}
		String filePath;
		if(!cache) {
			
			int slashIndex = url.lastIndexOf('/');
			if(slashIndex==-1) {
				VDARSDKEngine.runCallback(callback, false, "Invalid URL", userInfo);
				return false;
			}
			String filename = url.substring(slashIndex+1);
			// Replacing ".." keeps the file name from leaving the model directory.
			filename = filename.replace("..","_").replace("/","_");
			filePath = modelPath+"/"+filename;
		} else {
			filePath = getCachePathForURL(url, modelID);
		}
		
		final File outputFile = new File(filePath);
		
		VDARDownload.createDownloader(urlObj, null, false, outputFile, new Observer() {
			@Override
			public void update(Observable obs,Object data) {
				VDARDownload d = (VDARDownload)obs;
				if(d.getStatus() == VDARDownload.COMPLETE) {
					VDARSDKEngine.runCallback(callback, true, "", userInfo);
					return;
				}
				if(d.getStatus() == VDARDownload.CANCELLED || d.getStatus() == VDARDownload.ERROR) {
					// A failed or cancelled download deletes the partial file so it is not
					// mistaken for a complete resource later.
					outputFile.delete();
					VDARSDKEngine.runCallback(callback, false, "Error while retrieving resource: " + d.getErrorMessage(), userInfo);
				}
			}
		});
			
		return true;
	}
	
	/** Fetches a tracking model image and saves it to filePath. The callback receives whether it succeeded and an error message (otherwise empty). **/
	public static boolean fetchTrackingImage(String remoteID,final String filePath, final long callback, final long userInfo) {
		// The remote request is started from the UI thread; the method returns true before
		// anything is fetched.
		VDARSDKController.runOnUiThread(new Runnable() {
			public void run() {
				VDARRemoteController.getInstance().fetchRemoteModelImageAsynchronously(remoteID,VDARRemoteController.VDARModelImageType.VDAR_IMAGE_TRACKING,new Observer() {
					@Override
					public void update(Observable obs,Object data) {
						VDARRemoteController.ObserverUpdateInfo r = (VDARRemoteController.ObserverUpdateInfo)data;
						
						if(r.isCompleted()) {
							if(r.getResult()!=null) {
								//Save the image data
								byte[] d = (byte[])r.getResult();
								// Data of 512 bytes or less is rejected as invalid rather than
								// written to filePath.
								if(d.length>512) {
									FileOutputStream fos = null;
						            
						            try {
						                fos = new FileOutputStream(filePath);
						                fos.write(d);
						            } catch (FileNotFoundException e) {
										VDARSDKController.log(Log.ERROR,TAG,Log.getStackTraceString(e));
										VDARSDKEngine.runCallback(callback, false, e.getMessage(), userInfo);
										return;
						            } catch (IOException e) {
										VDARSDKController.log(Log.ERROR,TAG,Log.getStackTraceString(e));
										VDARSDKEngine.runCallback(callback, false, e.getMessage(), userInfo);
										return;
						            } finally {
						                try {
						                    // If opening the file failed, fos is null and the
						                    // resulting exception is swallowed by the empty catch.
						                    fos.close();
						                } catch (Exception e) {}
						            }
									VDARSDKEngine.runCallback(callback, true, "", userInfo);
								} else VDARSDKEngine.runCallback(callback, false, "Invalid data received", userInfo);
							} else VDARSDKEngine.runCallback(callback, false, r.getError(), userInfo);
						}
					}
				});		
			}
		});
		return true;
	}
	
	public static String resolveURLFromPartialFilenameAndPath(String url,String modelPath,String modelID) {
		if(modelPath!=null && modelPath.length()!=0) {
			URL urlObj;
			try {
				urlObj = new URL(url);
			} catch (MalformedURLException e) {
				return modelPath+"/"+url;
			}
			return (urlObj.getHost()!=null && urlObj.getHost().length()>0 || "file".equals(urlObj.getProtocol()))?url:(modelPath+"/"+url);
		} else {
			URL urlObj;
			try {
				urlObj = new URL(url);
			} catch (MalformedURLException e) {
				return null;
			}
			return (urlObj.getHost()==null || urlObj.getHost().length()==0) && !"file".equals(urlObj.getProtocol())?null:url;
		}
	}
		
	/** Returns the VDAR API key. */
	public static String getAPIKey() {
		return VDARSDKController.getInstance().getAPIKey();
	}
	
	/** Returns the width and height of the image indicated by the path. */
	public static int[] getImageSize(String path) {
		// The whole image is decoded just to read its size and then recycled; null is returned
		// when the file is missing or cannot be decoded.
		Bitmap b = BitmapFactory.decodeFile(path);
		int[] size;
		if(b==null)
			size = null;
		else {
			size = new int[2];
			size[0] = b.getWidth();
			size[1] = b.getHeight();
			b.recycle();
		}
		return size;
	}
	
	/** Downloads a remote file to outFile. The lambda receives whether an error occurred and an error message. */
	public static void fetchRemoteFile(String url,String outFile,final long lambdaCallback) {
		URL urlObj;
		try {
			urlObj = new URL(url);
		} catch (MalformedURLException e1) {
			// The lambda's boolean means an error occurred: true with a message on failure, false
			// with "" on success.
			VDARSDKEngine.runLambda(lambdaCallback, true, "Invalid URL");
			return;
		}
		final File outFileObj = new File(outFile);
		VDARDownload.createDownloader(urlObj, null, false, outFileObj, new Observer() {
			@Override
			public void update(Observable obs,Object data) {
				VDARDownload d = (VDARDownload)obs;
				if(d.getStatus() == VDARDownload.COMPLETE) {
					VDARSDKEngine.runLambda(lambdaCallback, false, "");
					return;
				}
				if(d.getStatus() == VDARDownload.CANCELLED || d.getStatus() == VDARDownload.ERROR) {
					// The partial output file is deleted before the error is reported.
					outFileObj.delete();
					VDARSDKEngine.runLambda(lambdaCallback, true, "Error while downloading file: " + d.getErrorMessage());
				}
			}
		});
	}
	
	/** Loads an image from a path/URL into an OpenGL texture. Returns whether or not it succeeded. The callback method glLambdaTextureCallback will be executed in the OpenGL rendering thread. */
	public static boolean loadImageDataIntoOpenGLTexture(final String url,final String modelPath,final boolean wantMipmap,final String modelID,final long callback, final long userInfo) {
		//Determine the texture coordinates for non-Power-of-two texture. The coordinates are relative to the actual data size within the texture.
		final float[] textureCoordinates = new float[8];
		
		// Checked before anything else; the failure callback then carries zero target, zero
		// texture ID and all-zero coordinates.
		if(VDARSDKController.getInstance().getCurrentAnnotationView()==null) {
			VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
				@Override
				public void run() {
					VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(0, 0, textureCoordinates, callback,userInfo,"Unable to load remote image: No AR view loaded.");
				}
			});
			return false;
		}
		// Default corners cover the whole image; they are scaled later when the image is padded to
		// a power-of-two texture.
		textureCoordinates[0] = 0;// x1
		textureCoordinates[1] = 1;// y1

		textureCoordinates[2] = 0;// x2
		textureCoordinates[3] = 0;// y2

		textureCoordinates[4] = 1;// x3
		textureCoordinates[5] = 1;// y3

		textureCoordinates[6] = 1;// x4
		textureCoordinates[7] = 0;// y4
		
		final String cachedPathFinal;
		boolean cached = false;
		String cachedPath;
		
		// Without a model ID the root cache directory is used, not the "general_cache" folder used
		// by getCachePathForModel.
		if(modelID==null || modelID.length()<=0)
			cachedPath = VDARSDKController.getAndroidActivity().getCacheDir().getAbsolutePath()+"/";
		else
			cachedPath = getCachePathForModel(modelID)+"/";
		// Caching is only possible with a model path; otherwise cachedPathFinal stays null and
		// remote images are never written to disk.
		if(modelPath!=null && modelPath.length()>0) {
			cachedPath += generateUniqueFilenameForCache(url);
			if(new File(cachedPath).exists()) {
				cached = true;
				VDARSDKController.log(Log.VERBOSE,TAG,"Will load image from cache at "+cachedPath);
			}
			cachedPathFinal = cachedPath;
		} else cachedPathFinal = null;
		
		if(url.matches("\\w+://.+") && !cached) { //Check if remote file
			//Remote file (assuming it starts with anything of the form "protocol://")
			new Thread(new Runnable() {
				public void run() {
					Bitmap b; //Load the image data from the stream	
					
					try	{
						URL urlObj = new URL(url);
						try
						{
							BitmapFactory.Options opts = new BitmapFactory.Options();
					        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
					        opts.inDither = true;
					        Rect outPad = new Rect();
						    InputStream stream = urlObj.openStream();
						    
						    // Without a model path the image is decoded straight from the network
						    // stream.
						    if(modelPath==null || modelPath.length()<=0) {
								b = BitmapFactory.decodeStream(stream,outPad, opts);
							} else {
							    try {
							    	byte[] buf = new byte[1024];
							    	
									FileOutputStream outStream = new FileOutputStream(new File(cachedPathFinal));
									int bytesRead;
									
									// Copies the stream into the cache file in 1 KB chunks until
									// read returns -1.
									while((bytesRead=stream.read(buf))!=-1) {
										outStream.write(buf, 0, bytesRead);
									}
									outStream.close();
									// Setting stream to null marks a successful copy, so the image
									// is then decoded from the cached file.
									stream = null;
								} catch(IOException e) {
									// A partly written file would pass for the cached image at the next load
									new File(cachedPathFinal).delete();
									// After a copy failure the URL is opened again and decoded
									// directly from the network.
									stream = urlObj.openStream();
								}
								if(stream!=null)
									b = BitmapFactory.decodeStream(stream,outPad, opts);
								else
									b = BitmapFactory.decodeFile(cachedPathFinal,opts);
							}
						}	
						catch (final Exception e)
						{
							// Any failure while opening or decoding ends the thread after an error
							// callback on the rendering thread.
							VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
								public void run() {
									VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(0, 0, textureCoordinates, callback, userInfo,"Unable to load remote image: "+e.getMessage());
								}
							});
							return;
						}
					} catch(final MalformedURLException e) {
						VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
							public void run() {
								VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(0, 0, textureCoordinates, callback, userInfo,"Invalid image URL: "+e.getMessage());
							}
						});
						return;
					}
					
					// A null bitmap means the data could not be decoded as an image.
					if(b==null) {
						VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
							public void run() {
								VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(0, 0, textureCoordinates, callback, userInfo,"Invalid image: "+url);
							}
						});
						
					} else {
						final float scale[] = new float[2];
						final Bitmap b2;
						// Mipmapping needs the power-of-two square; otherwise only the
						// single-byte-row case is widened.
						if(wantMipmap) b2 = createPOTBitmap(b,scale);
						else b2 = correctBitmapSize(b);
						
						if(wantMipmap) {
							// The original is recycled only on the mipmap path; correctBitmapSize
							// recycles it itself when it replaces it, and otherwise returns the
							// same bitmap, which must stay alive.
							b.recycle();
							// Shrinks the coordinates to the drawn area: with 600×300 in a 1024
							// texture, the corner (0,1) becomes (0,0.293).
							for(int i=0; i<8; i+=2)
							{
								textureCoordinates[i] *= scale[0];
								textureCoordinates[i+1] *= scale[1];
							}
						}
						
						// The AR view may have closed during the download, so it is checked again
						// before the GL upload.
						if(VDARSDKController.getInstance().getCurrentAnnotationView()==null) {
							VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
								@Override
								public void run() {
									VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(0, 0, textureCoordinates, callback,userInfo,"Unable to load remote image: No AR view loaded.");
								}
							});
						} else {
							// OpenGL calls need the GL context, which is current only on the
							// rendering thread.
							VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
								public void run() {
									if(!wantMipmap) {
										//Not mipmapped OpenGL texture
										
										/** Create the target texture name. */
										int textures[] = new int[1];
										GLES20.glGenTextures(1, textures, 0);
										int textureID = textures[0];

										/** Unpack pixel rows with a 1-byte alignment. */
										GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT,1);
										
										/** Default OpenGL texture parameters. */
										GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
										// Set minification filter
										GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
												GLES20.GL_LINEAR);
										// Set magnification filter
										GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
												GLES20.GL_LINEAR);
										// Set wrapping mode
										GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
												GLES20.GL_CLAMP_TO_EDGE);
										// Set wrapping mode
										GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
												GLES20.GL_CLAMP_TO_EDGE);

										// texImage2D copies the pixels into GL, so the bitmap can
										// be recycled right after.
										GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b2, 0);
										b2.recycle();
										// Success reports the texture target, the new texture ID
										// and the coordinates.
										VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(GLES20.GL_TEXTURE_2D, textureID, textureCoordinates, callback, userInfo,"");
									} else {
										//Mipmapped OpenGL texture
										/** Create the target texture name. */
										int textures[] = new int[1];
										GLES20.glGenTextures(1, textures, 0);
										int textureID = textures[0];

										/** Unpack pixel rows with a 1-byte alignment. */
										GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT,1);
										
										/** Default OpenGL texture parameters. */
										GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
										// Set wrapping mode
										GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
												GLES20.GL_CLAMP_TO_EDGE);
										// Set wrapping mode
										GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
												GLES20.GL_CLAMP_TO_EDGE);

										// Level 0 is uploaded before glGenerateMipmap builds the
										// smaller levels; OpenGL ES 2.0 mipmapping needs the
										// power-of-two size produced by createPOTBitmap.
										GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b2, 0);
											
										// Set minification filter
										GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
												GLES20.GL_LINEAR_MIPMAP_LINEAR);
										// Set magnification filter
										GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
												GLES20.GL_LINEAR);
										
										GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
										b2.recycle();
										
										VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(GLES20.GL_TEXTURE_2D, textureID, textureCoordinates, callback, userInfo,"");
									}
								}
							});
						}
					}
				}
			}).start();
			return true;
		} else {/*Local File*/
			// The local branch runs synchronously on the calling thread, GL calls included, so it
			// only works when called on the rendering thread.
			Bitmap b;
			//Load the image
			BitmapFactory.Options opts = new BitmapFactory.Options();
	        // inScaled false keeps the pixel size as stored in the file instead of scaling it for
	        // screen density.
	        opts.inScaled = false;
	        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			try
			{
				// A cached remote image is read from the cache file; otherwise the url is taken as
				// relative to modelPath.
				b = BitmapFactory.decodeFile(cached?cachedPath:modelPath+"/"+url,opts);
			}
			catch (final Exception e)
			{
				VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
					public void run() {
						VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(0, 0, textureCoordinates, callback,userInfo,"Unable to load remote image: "+e.getMessage());
					}
				});
				return false;
			}

			// A missing or undecodable file reports the path that was tried.
			if(b==null)
			{
				final String p = cached?cachedPath:modelPath+"/"+url;
				VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
					public void run() {
						VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(0, 0, textureCoordinates, callback,userInfo,"Invalid image (Not Found): "+p);
					}
				});
				return false;
			}
			//Determine the texture coordinates for non-POT texture. The coordinates are relative to the actual data size within the texture.

			if(VDARSDKController.getInstance().getCurrentAnnotationView()==null) {
				VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(0, 0, textureCoordinates, callback,userInfo,"Unable to load remote image: No AR view loaded.");
				return false;
			}
			if(!wantMipmap) {
				//Not mipmapped OpenGL texture
				b = correctBitmapSize(b);
				
				/** Create the target texture name. */
				int textures[] = new int[1];
				GLES20.glGenTextures(1, textures, 0);
				int textureID = textures[0];

				/** Unpack pixel rows with a 1-byte alignment. */
				GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT,1);
				
				/** Default OpenGL texture parameters. */
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
				// Set minification filter
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
						GLES20.GL_LINEAR);
				// Set magnification filter
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
						GLES20.GL_LINEAR);
				// Set wrapping mode
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
						GLES20.GL_CLAMP_TO_EDGE);
				// Set wrapping mode
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
						GLES20.GL_CLAMP_TO_EDGE);

				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);

				b.recycle();
				
				VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(GLES20.GL_TEXTURE_2D, textureID, textureCoordinates, callback, userInfo,"");
			} else {
				/** Create the target texture name. */
				int textures[] = new int[1];
				GLES20.glGenTextures(1, textures, 0);
				int textureID = textures[0];

				final float scale[] = new float[2];
				// createPOTBitmap always returns a new bitmap, so the decoded original can be
				// recycled at once.
				Bitmap b2 = createPOTBitmap(b,scale);
				b.recycle();
				
				// Same coordinate scaling as on the remote path, using the covered fractions from
				// createPOTBitmap.
				for(int i=0; i<8; i+=2)
				{
					textureCoordinates[i] *= scale[0];
					textureCoordinates[i+1] *= scale[1];
				}
				b = b2;

				GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT,1);
				
				/** Default OpenGL texture parameters. */
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
				// Set wrapping mode
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
						GLES20.GL_CLAMP_TO_EDGE);
				// Set wrapping mode
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
						GLES20.GL_CLAMP_TO_EDGE);

				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);
					
				// Set minification filter
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
						GLES20.GL_LINEAR_MIPMAP_LINEAR);
				// Set magnification filter
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
						GLES20.GL_LINEAR);
				
				// Mipmap levels are generated after the filters are set and before the bitmap is
				// recycled.
				GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
				b.recycle();
				
				VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(GLES20.GL_TEXTURE_2D, textureID, textureCoordinates, callback, userInfo,"");
			}
		
			return true;
		}
	}
	
	/** Starts the camera. */
	static public void startCamera(boolean forRendering) {
		// forRendering picks the RENDERING stream, otherwise the RECOGNITION stream is started.
		VDARSDKController.getInstance().startCamera(forRendering?VDARSDKController.ImageStreamType.RENDERING:VDARSDKController.ImageStreamType.RECOGNITION);
	}
	
	/** Sets the current thread as the rendering thread and runs the provided method. */
	static public void setRenderingThread(Runnable r) {
		// The lock lets only one thread at a time register itself and run r; since r runs while
		// the lock is held, it must not wait on another thread that calls setRenderingThread.
		synchronized(lockRenderingThreadChange) {
			VDARSDKEngineJNI.setRenderingThread();
			r.run();
		}
	}
	
	
	/** Stops the camera. */
	static public void stopCamera(boolean forRendering) {
		// Stops the same stream type that startCamera selects for the given flag.
		VDARSDKController.getInstance().stopCamera(forRendering?VDARSDKController.ImageStreamType.RENDERING:VDARSDKController.ImageStreamType.RECOGNITION);
	}
	

}
