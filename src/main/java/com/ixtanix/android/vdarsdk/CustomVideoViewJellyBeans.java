package com.ixtanix.android.vdarsdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * The movie player's video view (Jelly Bean and later). Besides URIs it plays from an open file descriptor
 * (setVideoFD), through a MediaPlayer of its own: the playback calls and the media controller then go to that
 * player. A call made before the player is prepared (start, seekTo) is kept and applied once it is.
 */
public class CustomVideoViewJellyBeans extends VideoView {

	private MediaPlayer fdPlayer = null;
	private boolean fdPrepared = false;
	private boolean fdStartWhenPrepared = false;
	private int fdSeekWhenPrepared = 0;
	private MediaPlayer.OnCompletionListener completionListener = null;
	private MediaController controller = null;

	public CustomVideoViewJellyBeans(Context context) {
		super(context);
		getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				if (fdPlayer != null)
					fdPlayer.setDisplay(holder);
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				if (fdPlayer != null)
					fdPlayer.setDisplay(null);
			}
		});
	}

	/** Plays the video read from fd (the player keeps its own copy of the descriptor). */
	public void setVideoFD(FileDescriptor fd) throws IOException {
		fdPlayer = new MediaPlayer();
		fdPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				fdPrepared = true;
				mp.seekTo(fdSeekWhenPrepared);
				if (fdStartWhenPrepared)
					mp.start();
				if (controller != null) {
					// As VideoView does for its own player
					controller.setMediaPlayer(CustomVideoViewJellyBeans.this);
					controller.setAnchorView(getParent() instanceof View ? (View) getParent() : CustomVideoViewJellyBeans.this);
					controller.setEnabled(true);
				}
			}
		});
		fdPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (completionListener != null)
					completionListener.onCompletion(mp);
			}
		});
		fdPlayer.setDataSource(fd);
		fdPlayer.prepareAsync();
	}

	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		completionListener = l;
		super.setOnCompletionListener(l);
	}

	@Override
	public void setMediaController(MediaController controller) {
		this.controller = controller;
		super.setMediaController(controller);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (fdPlayer == null)
			return super.onTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN && fdPrepared && controller != null) {
			if (controller.isShowing())
				controller.hide();
			else
				controller.show();
		}
		return true;
	}

	@Override
	public void start() {
		if (fdPlayer == null)
			super.start();
		else if (fdPrepared)
			fdPlayer.start();
		else
			fdStartWhenPrepared = true;
	}

	@Override
	public void pause() {
		if (fdPlayer == null) {
			super.pause();
		} else {
			fdStartWhenPrepared = false;
			if (fdPrepared && fdPlayer.isPlaying())
				fdPlayer.pause();
		}
	}

	@Override
	public void seekTo(int msec) {
		if (fdPlayer == null)
			super.seekTo(msec);
		else if (fdPrepared)
			fdPlayer.seekTo(msec);
		else
			fdSeekWhenPrepared = msec;
	}

	@Override
	public int getCurrentPosition() {
		if (fdPlayer == null)
			return super.getCurrentPosition();
		return fdPrepared ? fdPlayer.getCurrentPosition() : fdSeekWhenPrepared;
	}

	@Override
	public int getDuration() {
		if (fdPlayer == null)
			return super.getDuration();
		return fdPrepared ? fdPlayer.getDuration() : -1;
	}

	@Override
	public boolean isPlaying() {
		if (fdPlayer == null)
			return super.isPlaying();
		return fdPrepared && fdPlayer.isPlaying();
	}

	@Override
	public boolean canPause() {
		return fdPlayer != null || super.canPause();
	}

	@Override
	public boolean canSeekBackward() {
		return fdPlayer != null || super.canSeekBackward();
	}

	@Override
	public boolean canSeekForward() {
		return fdPlayer != null || super.canSeekForward();
	}

	@Override
	public void stopPlayback() {
		if (fdPlayer != null) {
			fdPlayer.release();
			fdPlayer = null;
			fdPrepared = false;
		}
		super.stopPlayback();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The player is this view's own: it goes with the view.
		stopPlayback();
	}
}
