package com.ixtanix.android.vdarsdk;

import android.location.Location;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * The "vdarsdk" object that a VDARWebView gives its pages. A page asks through the methods below; answers go back
 * by calling the JavaScript function the page named (see the script VDARWebView injects when a page finishes).
 */
public class VDARJavascriptInterface {

	private final VDARWebView webView;

	VDARJavascriptInterface(VDARWebView webView) {
		this.webView = webView;
	}

	/** Calls callback (a JavaScript function expression) with the phone language, e.g. "fr". */
	@JavascriptInterface
	public void getPhoneLanguageCallbackString(String callback) {
		webView.executeJS(callback + "(" + JSONObject.quote(PlatformHelper.getPhoneLanguage()) + ")");
	}

	/** Calls callback with the user's location as {latitude, longitude}, or with null while none is known. */
	@JavascriptInterface
	public void getUserLocalizationCallbackString(String callback) {
		Location l = VDARSDKController.getInstance().getLocalizationManager().getCurrentBestLocationEstimate();
		String location = l == null ? "null" : "{latitude:" + l.getLatitude() + ",longitude:" + l.getLongitude() + "}";
		webView.executeJS(callback + "(" + location + ")");
	}

	@JavascriptInterface
	public void closeBrowser() {
		webView.closeBrowser();
	}

	@JavascriptInterface
	public void openInternalURL(String url) {
		webView.openInternalURL(url);
	}

	@JavascriptInterface
	public void evalAnnotationJS(String js) {
		webView.evalAnnotationJS(js);
	}
}
