/*
 * A WebView that sends every link the page follows through checkUpdateURLAndLayout, by way of an
 * internal client. That method either hands the link to an external browser, drops it, or resolves
 * it against internalBrowserPath and loads it. The internal client stays installed for the life of
 * the view, and any client set from outside only receives the callbacks it forwards. The "vdarsdk"
 * JavaScript bridge is added at construction and is then added or removed on each load, depending
 * on whether the target shares bridgeOrigin. Script runs on the UI thread, and destroy() is
 * deferred.
 */
package com.ixtanix.android.vdarsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewConfiguration;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.URL;

public class VDARWebView extends WebView {
	
	private final static String TAG = "VDARWebView";
	
    /**
     * Delay before the deferred super.destroy() runs: the platform zoom-controls timeout plus 1000
     * ms.
     */
    private final long ZOOM_CONTROLS_TIMEOUT =
        ViewConfiguration.getZoomControlsTimeout() + 1000;
    /**
     * Bound to the looper of the constructing thread; it only carries the deferred destroy
     * runnable.
     */
    private final Handler mPrivateHandler = new Handler();
	private Runnable mZoomControlRunnable;
	
    /**
     * When set by the package constructor, JavaScript evaluation and internal URL opens go to the
     * annotation, and closeBrowser does nothing.
     */
    private VDARHTMLAnnotation htmlAnnot = null;
    /**
     * Holds the client given to setWebViewClient; the internal client forwards callbacks to it, or
     * falls back to the WebViewClient defaults when it is null.
     */
    private WebViewClient externalWebClient = null;
	private String internalBrowserPath;
	// Origin of the page the SDK opened: only pages of that origin get the "vdarsdk" bridge
	private String bridgeOrigin = null;


    /**
     * Callback called by the view client when the web view tries loading a URL
     */
	public String checkUpdateURLAndLayout(String urlwv, Boolean shouldLoad) {
		URL url = null;
		try {
			url = new URL(urlwv);
		} catch (Exception e2) {
			// Ignore, URL is not a valid one
		}
		
		// The two prefix checks are case-insensitive and need more than 8 characters, so a bare
		// "external" falls through and is resolved like a relative link.
		if (urlwv == null) {
			return null;
		} else if (urlwv.length() > 8 && urlwv.toLowerCase().substring(0,8).equals("external")) {
			if (getContext() instanceof Activity) {
				Activity activity = (Activity) getContext();
				activity.finish();
			}
			
			urlwv = urlwv.substring(8, urlwv.length());
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlwv));
			
			VDARSDKController.getAndroidActivity().startActivity(browserIntent);
			return null;
		} else if (urlwv.length() > 8 && urlwv.toLowerCase().substring(0,8).equals("js-frame")) {
			// Links starting with js-frame are only logged and never loaded.
			VDARSDKController.log(Log.VERBOSE, TAG, "JS call successfully aborted by browser");
			return null;
		}
		
		if (url == null) {				
			try {
				url = new URL("file://" + internalBrowserPath + "/" + urlwv);
			} catch (Exception e) {
				// Ignore, URL is not a valid one
			}
			urlwv = "file://" + internalBrowserPath + "/" + urlwv;
		}
		
		// When shouldLoad is false, only the resolved string is returned and the bridge is left as
		// it is.
		if (shouldLoad) {
			// The first load fixes bridgeOrigin from the page currently shown, or from the target
			// if none is shown yet. The bridge is then added or removed before loadUrl, so the new
			// page starts with the right set.
			if (bridgeOrigin == null) {
				bridgeOrigin = originOf(getUrl() != null ? getUrl() : urlwv);
			}
			if (originOf(urlwv).equals(bridgeOrigin)) {
				addJavascriptInterface(new VDARJavascriptInterface(this), "vdarsdk");
			} else {
				removeJavascriptInterface("vdarsdk");
			}
			loadUrl(urlwv);
		}
		
		return urlwv;
	}

	private static String originOf(String url) {
		Uri uri = Uri.parse(url);
		return uri.getScheme() + "://" + uri.getAuthority();
	}
	
	/**
	 * Stores the client instead of installing it, so InternalCustomWebViewClient stays in charge.
	 */
	@Override
	public void setWebViewClient(WebViewClient client) {
		externalWebClient = client;
	}

	/**
	 * attrs are ignored; the view is built as if no intent were given.
	 */
	public VDARWebView(Context context, AttributeSet attrs) {
		this(null, context);
	}

	@SuppressLint("NewApi")
	public VDARWebView(Intent i, Context context) {
		super(context);

		// getInstance throws IllegalStateException until createInstance has run, so the catch
		// creates the manager once and starts syncing.
		try {
		    CookieSyncManager.getInstance();
		} catch (Exception e) {
		    CookieSyncManager.createInstance(context);
		    CookieSyncManager.getInstance().startSync();
		}

		if (i != null) {
            Bundle extras = i.getExtras();
            internalBrowserPath = extras.getString("internalBrowserPath");					
		} else {
			internalBrowserPath = "";
		}
		
        getSettings().setJavaScriptEnabled(true);
		getSettings().setAllowFileAccess(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        setScrollbarFadingEnabled(true);
        getSettings().setAppCacheEnabled(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setSupportZoom(true);
        getSettings().setDomStorageEnabled(true);
		
		getSettings().setAllowFileAccess(true);
		getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		// From API 16, pages loaded from file URLs may not read other file URLs or other origins.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			getSettings().setAllowFileAccessFromFileURLs(false);
			getSettings().setAllowUniversalAccessFromFileURLs(false);		 
		}
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Allows auto playing embedded videos
			getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
				
		// Both cache directories sit under PlatformHelper.getCachePathForModel(null) and are
		// created if absent before being handed to the settings.
		File appCachePathFile = new File(PlatformHelper.getCachePathForModel(null) + "/appCache");
		if (!appCachePathFile.exists()) {
			appCachePathFile.mkdirs();
		}

		File dbCache = new File(PlatformHelper.getCachePathForModel(null)+ "/dbCache");
		if (!dbCache.exists()) {
			dbCache.mkdirs();
		}
		
		getSettings().setDatabaseEnabled(true);
		getSettings().setDatabasePath(dbCache.getAbsolutePath());
		
		getSettings().setAppCacheEnabled(true);
		getSettings().setAppCachePath(appCachePathFile.getAbsolutePath());

		getSettings().setDomStorageEnabled(true);
		
		// Available to the first page; checkUpdateURLAndLayout later adds or removes it on each
		// load.
		addJavascriptInterface(new VDARJavascriptInterface(this), "vdarsdk");

		// Discards remembered choices about SSL certificate errors.
		clearSslPreferences();
		
		// super is required here because this class's own setWebViewClient only stores the client.
		super.setWebViewClient(new InternalCustomWebViewClient());	
	}

	public VDARWebView(Context context) {
		this(null, context);
	}
	
	/**
	 * Used for HTML annotations.
	 */
	VDARWebView(Context context, VDARHTMLAnnotation annotation) {
		this(null, context);
		this.htmlAnnot = annotation;
	}

	void evalAnnotationJS(String js) {
		if (htmlAnnot != null) {
			htmlAnnot.evalAnnotationJS(js);
		}
	}
	
	/**
	 * Without an annotation, loadUrl must run on the UI thread, so calls from other threads are
	 * posted through the controller.
	 */
	void openInternalURL(final String url) {
		if (htmlAnnot != null) {
			htmlAnnot.openInternalURL(url);
		} else if (!Looper.getMainLooper().equals(Looper.myLooper())) {
			// Not on the UI thread: post the load to it
            VDARSDKController.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadUrl(url);
				}
			});
		} else {
			loadUrl(url);
		}
	}

    @Override
    protected void onDetachedFromWindow() {
    	getSettings().setBuiltInZoomControls(false);    	
    	super.onDetachedFromWindow();
    }
    
    /**
     * From KitKat, evaluateJavascript is used with no result callback; older versions load a
     * javascript: URL. The script runs inline on the main thread and is otherwise posted to this
     * view's queue.
     */
    @SuppressLint("NewApi")
	public void executeJS(final String js) {
    	Runnable r = new Runnable() {
			
			@Override
			public void run() {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					evaluateJavascript(js, null);
				} else {
					loadUrl("javascript:" + js);
				}
			}
		};
		
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			r.run();
		} else {
	    	post(r);				
		}		
	}
    
    /**
     * Cookies are synced at once, while the real destroy waits ZOOM_CONTROLS_TIMEOUT. A repeat
     * call cancels the pending runnable and restarts the delay, so only the last call leads to
     * super.destroy().
     */
    @Override
    public void destroy() {
    	CookieSyncManager.getInstance().sync();

		if (mZoomControlRunnable != null) {
			mPrivateHandler.removeCallbacks(mZoomControlRunnable);
		}
        mZoomControlRunnable = new Runnable() {
            public void run() {
            	VDARWebView.super.destroy();
            }
        };
        mPrivateHandler.postDelayed(mZoomControlRunnable, ZOOM_CONTROLS_TIMEOUT);
    }


	/**
	 * Only a standalone browser, one with no annotation hosted in an Activity, closes its
	 * activity.
	 */
	public void closeBrowser() {
		if (htmlAnnot == null && getContext() instanceof Activity) {
			Activity a = (Activity) getContext();
			a.finish();
		}
	}
	
    private class InternalCustomWebViewClient extends WebViewClient {
    	
        /**
         * The URL is handled first. If the external client then returns false, the WebView also
         * loads the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	checkUpdateURLAndLayout(url, true);
	    
        	if (externalWebClient != null) {
        		return externalWebClient.shouldOverrideUrlLoading(view, url);
        	} else {
        		// checkUpdateURLAndLayout has loaded the URL or handed it on: the view must not load it again
        		return true;
        	}
    	}
        
        /**
         * Redefines the callback array on every page. Each helper pushes its JavaScript callback
         * and sends the native side the string naming its slot; the first call after load passes
         * "window.vdarsdkcallbacks_android[0]".
         */
        @Override
        public void onPageFinished(WebView view, String url) {
        	String js = "window.vdarsdkcallbacks_android=[];";
        	js += "vdarsdk.getPhoneLanguage = function(callback) {window.vdarsdkcallbacks_android.push(callback); vdarsdk.getPhoneLanguageCallbackString('window.vdarsdkcallbacks_android['+(window.vdarsdkcallbacks_android.length-1)+']');};";
        	js += "vdarsdk.getUserLocalization = function(callback) {window.vdarsdkcallbacks_android.push(callback); vdarsdk.getUserLocalizationCallbackString('window.vdarsdkcallbacks_android['+(window.vdarsdkcallbacks_android.length-1)+']');};";
        	executeJS(js);
        	
        	if (externalWebClient != null) {
        		externalWebClient.onPageFinished(view, url);
        	} else {
        		super.onPageFinished(view, url);
        	}
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	if (externalWebClient != null) {
        		externalWebClient.onPageStarted(view, url, favicon);
        	} else {
        		super.onPageStarted(view, url, favicon);
        	}
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	if (externalWebClient != null) {
        		externalWebClient.onReceivedError(view, errorCode, description, failingUrl);
        	} else {
        		super.onReceivedError(view, errorCode, description, failingUrl);
        	}
        }
    }    
}
