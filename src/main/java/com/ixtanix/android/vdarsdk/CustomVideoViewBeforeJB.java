package com.ixtanix.android.vdarsdk;

import android.content.Context;

/**
 * The movie player's video view before Jelly Bean: the same view, playing from a URI or a file descriptor
 * (setVideoFD).
 */
public class CustomVideoViewBeforeJB extends CustomVideoViewJellyBeans {

	public CustomVideoViewBeforeJB(Context context) {
		super(context);
	}
}
