package com.ixtanix.android.vdarsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Shares the extras "message" and "url" as text: the user picks the app (Facebook or other) in the system chooser. */
public class VDARFacebookShareActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("message") + " " + getIntent().getStringExtra("url"));
		startActivity(Intent.createChooser(share, null));
		finish();
	}
}
