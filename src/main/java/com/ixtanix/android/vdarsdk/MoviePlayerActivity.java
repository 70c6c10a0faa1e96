/*
 * Full-screen video player that takes its source from the intent's data URI and an optional
 * "startTime" extra given in seconds. Absolute file: URIs are opened as a FileInputStream and
 * passed to the view as a descriptor. Any other URI goes to setVideoURI. onCreate builds exactly
 * one of two VideoView variants, chosen by API level, and each helper acts on whichever one
 * exists, checking the Jelly Bean view first. While the activity is resumed it suppresses SDK
 * notifications and forces beacon background mode, then restores both in onPause. It finishes
 * itself when playback completes.
 */
package com.ixtanix.android.vdarsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.ixtanix.vidibeacon.BeaconManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

public class MoviePlayerActivity extends Activity implements MediaPlayer.OnCompletionListener {

	/**
	 * Set only on devices below Jelly Bean. Otherwise mVideoViewJB is used and this stays null.
	 */
	private CustomVideoViewBeforeJB mVideoView_old;
	private CustomVideoViewJellyBeans mVideoViewJB;
	private Uri url;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Seconds from the start of the video, converted for seekTo in milliseconds. For example, 2.5
	 * becomes 2500.
	 */
	private double startTime = 0;
	/**
	 * Stays open while a local file plays, because its descriptor was handed to the view. It is
	 * closed in onStop.
	 */
	private FileInputStream stream = null;
	/**
	 * Beacon background-mode value saved in onResume, so onPause can put back the mode that was in
	 * force before the player appeared.
	 */
	private boolean isScanningInBackground = false;
	
	private void pauseMovie()
	{
		if(mVideoViewJB!=null)
		{
			mVideoViewJB.pause();
		}
		else if(mVideoView_old!=null)
		{
			mVideoView_old.pause();
		}
	}

	private void stopAndFinish()
	{
		if(mVideoViewJB!=null)
		{
			mVideoViewJB.stopPlayback();
		}
		else if(mVideoView_old!=null)
		{
			mVideoView_old.stopPlayback();
		}
		finish();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Re-allows the SDK notifications that onResume suppressed.
		if (VDARSDKController.getInstance() != null)
			VDARSDKController.getInstance().setPreventNotification(false);

		pauseMovie();
		
		BeaconManager mBeaconManager = BeaconManager.getInstanceForApplication(this);
		if (mBeaconManager != null)
			mBeaconManager.setBackgroundMode(isScanningInBackground);

		// The lock is acquired only in onCreate and may be null if that failed or after onStop
		// cleared it. isHeld guards against releasing twice.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		if (VDARSDKController.getInstance() != null)
			VDARSDKController.getInstance().setPreventNotification(true);

		BeaconManager mBeaconManager = BeaconManager.getInstanceForApplication(this);
		if (mBeaconManager != null) {
			// The prior mode must be read before it is overwritten with true, or onPause would
			// restore the wrong value.
			isScanningInBackground = mBeaconManager.isBackgroundMode();
			mBeaconManager.setBackgroundMode(true);
		}

		if(mVideoViewJB!=null)
		{
			mVideoViewJB.start();
		}
		else if(mVideoView_old!=null)
		{
			mVideoView_old.start();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Release already happened in onPause, which always runs before onStop.
		wakeLock = null;
		if(stream!=null)
		{
			try{
				stream.close();
			}catch(Exception e){}
			stream = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// isFinishing is false when the activity is recreated for a configuration change, so only
		// a real exit tells the SDK that content playback ended.
		if (isFinishing() && VDARSDKController.getInstance() != null)
			VDARSDKController.getInstance().setPlayingContent(false);
		mVideoView_old = null;
		mVideoViewJB = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);

		// A missing intent or extra gives 0, so playback starts at the beginning.
		startTime = getIntent() != null ? getIntent().getDoubleExtra("startTime", 0) : 0;

		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
		{
			mVideoViewJB = new CustomVideoViewJellyBeans(this);
			mVideoViewJB.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Color 0 is fully transparent.
			mVideoViewJB.setBackgroundColor(0);
			layout.addView(mVideoViewJB);
		}
		else
		{
			mVideoView_old = new CustomVideoViewBeforeJB(this);
			mVideoView_old.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			layout.addView(mVideoView_old);
		}
		setContentView(layout);

		url = getIntent().getData();

		VDARSDKController.log(Log.INFO, "", url.toString());

		// The scheme is compared case-insensitively. Relative URIs and all non-file schemes take
		// the setVideoURI branch.
		if (url.isAbsolute() && url.getScheme().toLowerCase().equals("file")) {
			VDARSDKController.log(Log.ERROR, "VideoPlayer", "Loading local video " + new File(URI.create(url.toString())).getAbsolutePath());

			try {
				stream = new FileInputStream(new File(URI.create(url.toString())).getAbsolutePath());
			} catch (FileNotFoundException e) {
				// The dialog cannot be cancelled, and its OK button stops playback and finishes.
				// Returning here skips the listener, seek, start and wake-lock setup below.
				new AlertDialog.Builder(this).setTitle("Video error").setMessage("Unable to play video: " + e.getLocalizedMessage())
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								stopAndFinish();
							}
						}).setCancelable(false).show();
				return;
			}

			if (stream != null) {
				try {
					if(mVideoViewJB!=null)
					{
						mVideoViewJB.setVideoFD(stream.getFD());
					}
					else
					{
						mVideoView_old.setVideoFD(stream.getFD());
					}
				} catch (IOException e) {
					// Shows the same dialog and closes the stream, but does not return, so the
					// playback setup below still runs.
					new AlertDialog.Builder(this).setTitle("Video error").setMessage("Unable to play video: " + e.getLocalizedMessage())
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							stopAndFinish();
						}
					}).setCancelable(false).show();

					try {
						stream.close();
						stream = null;
					} catch (Exception error) {
					}
				}
			}
		} else {
			if(mVideoViewJB!=null)
			{
				mVideoViewJB.setVideoURI(url);
			}
			else
			{
				mVideoView_old.setVideoURI(url);
			}
		}
		
		if(mVideoViewJB!=null)
		{
			mVideoViewJB.setOnCompletionListener(this);
			// Devices whose model name contains "glass" get no on-screen controls.
			if(!Build.MODEL.toLowerCase().contains("glass"))
			{
				mVideoViewJB.setMediaController(new CustomMovieController(this));
			}
			mVideoViewJB.seekTo((int) (startTime * 1000));
			mVideoViewJB.start();
		}
		else
		{
			mVideoView_old.setOnCompletionListener(this);
			if(!Build.MODEL.toLowerCase().contains("glass"))
			{
				mVideoView_old.setMediaController(new CustomMovieController(this));
			}
			mVideoView_old.seekTo((int) (startTime * 1000));
			mVideoView_old.start();
		}

		// Keeps the screen fully on and wakes it when acquired. Any failure is swallowed, so
		// wakeLock may remain null.
		try {
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MoviePlayerActivity");
			wakeLock.acquire();
		}

		catch(Exception error)
		{

		}
	}

	@Override
	public void onSaveInstanceState(Bundle data) {
		super.onSaveInstanceState(data);
		if(mVideoViewJB!=null)
		{
			// Position in milliseconds, read back by onRestoreInstanceState.
			data.putInt("Position", mVideoViewJB.getCurrentPosition());
		}
		else if(mVideoView_old!=null)
		{
			data.putInt("Position", mVideoView_old.getCurrentPosition());
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle data) {
		super.onRestoreInstanceState(data);
		// A missing key gives 0. This runs after onCreate, so it overrides the startTime seek with
		// the saved position.
		int position = data.getInt("Position");
		if(mVideoViewJB!=null)
		{
			mVideoViewJB.seekTo(position);
		}
		else
		{
			mVideoView_old.seekTo(position);
		}
	}

	/**
	 * Behaves exactly like MediaController, since nothing is overridden.
	 */
	private class CustomMovieController extends MediaController {

		public CustomMovieController(Context context) {
			super(context);
		}

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}

}
