package com.ixtanix.android.vdarsdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The SDK's internal browser. Shows the intent's data URL in a VDARWebView (relative URLs resolve against the
 * "internalBrowserPath" extra), below a toolbar with a close button unless the "hideToolbar" extra is set.
 * An app may replace it by a subclass, see VDARSDKController.setCustomWebviewActivityClass.
 */
public class VDARModalWebView extends Activity {

	private VDARWebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		if (!getIntent().getBooleanExtra("hideToolbar", false)) {
			LinearLayout toolbar = new LinearLayout(this);
			toolbar.setGravity(Gravity.RIGHT);
			Button close = new Button(this);
			close.setText(Translator.translate("Close"));
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			toolbar.addView(close);
			layout.addView(toolbar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		webView = new VDARWebView(getIntent(), this);
		layout.addView(webView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		webView.checkUpdateURLAndLayout(getIntent().getDataString(), true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		webView.destroy();
		// The content that opened this browser is over once it closes (not when it is only recreated).
		if (isFinishing() && VDARSDKController.getInstance() != null)
			VDARSDKController.getInstance().setPlayingContent(false);
	}
}
