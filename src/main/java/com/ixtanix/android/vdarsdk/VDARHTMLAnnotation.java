package com.ixtanix.android.vdarsdk;

import android.content.Context;

import com.ixtanix.android.vdarsdk.jni.VDARSDKEngine;

/**
 * An annotation shown as an HTML page in its own VDARWebView. The page's vdarsdk.evalAnnotationJS runs its script in
 * the engine (the lambda the engine gave for it, in the rendering thread); vdarsdk.openInternalURL loads the URL in
 * the annotation's view.
 */
class VDARHTMLAnnotation {

	private final long evalJSLambda;
	final VDARWebView webView;

	VDARHTMLAnnotation(Context context, long evalJSLambda) {
		this.evalJSLambda = evalJSLambda;
		webView = new VDARWebView(context, this);
	}

	void evalAnnotationJS(final String js) {
		VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
			@Override
			public void run() {
				// The engine's string lambda: the script, status 0
				VDARSDKEngine.runLambda(evalJSLambda, js, 0);
			}
		});
	}

	void openInternalURL(final String url) {
		VDARSDKController.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
	}
}
