package com.ixtanix.android.vdarsdk.swipe;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.FrameLayout;

/**
 * A row that can be swiped open. The first child is the bottom view, the second the surface laid
 * over it. Dragging the surface sideways to the right uncovers the bottom view, which sits at the
 * left; on release the surface settles open (bottom view fully shown) or closed.
 * A tap on the surface is passed on as an item click when the layout is a row of an AdapterView.
 */
public class SwipeLayout extends FrameLayout {

	public enum Status {
		Open, Middle, Close
	}

	private final int touchSlop;
	private float downX;
	private float downY;
	private float downOffset;
	private boolean dragging = false;

	public SwipeLayout(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Open when the bottom view is fully shown, Close when the surface covers it, else Middle. */
	public Status getOpenStatus() {
		float offset = getSurfaceView().getTranslationX();
		if (offset <= 0) {
			return Status.Close;
		}
		if (offset >= getBottomView().getWidth()) {
			return Status.Open;
		}
		return Status.Middle;
	}

	/** Covers the bottom view again. */
	public void close() {
		setOffset(0);
	}

	private View getBottomView() {
		return getChildAt(0);
	}

	private View getSurfaceView() {
		return getChildAt(1);
	}

	/** The bottom view is shown only while the surface is moved off it. */
	private void setOffset(float offset) {
		float clamped = Math.max(0, Math.min(getBottomView().getWidth(), offset));
		getSurfaceView().setTranslationX(clamped);
		getBottomView().setVisibility(clamped > 0 ? VISIBLE : INVISIBLE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Touches that start on the surface are handled here; those on the uncovered part of the
		// bottom view go to its children (the buttons).
		if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
			return false;
		}
		View surface = getSurfaceView();
		float left = surface.getLeft() + surface.getTranslationX();
		return ev.getX() >= left && ev.getX() < left + surface.getWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downOffset = getSurfaceView().getTranslationX();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				// A sideways drag: the list must not take the gesture over for scrolling.
				dragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (dragging) {
				setOffset(downOffset + dx);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				settle();
			} else {
				tap();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				settle();
			}
			return true;
		}
		return true;
	}

	private void settle() {
		dragging = false;
		setOffset(getSurfaceView().getTranslationX() * 2 >= getBottomView().getWidth() ? getBottomView().getWidth() : 0);
	}

	private void tap() {
		if (getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) getParent();
			int position = list.getPositionForView(this);
			if (position != AdapterView.INVALID_POSITION) {
				list.performItemClick(this, position, list.getItemIdAtPosition(position));
			}
		} else {
			performClick();
		}
	}
}
