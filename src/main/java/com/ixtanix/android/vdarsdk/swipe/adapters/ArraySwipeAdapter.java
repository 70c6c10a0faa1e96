package com.ixtanix.android.vdarsdk.swipe.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixtanix.android.vdarsdk.swipe.SwipeLayout;

import java.util.List;

/**
 * An ArrayAdapter whose rows hold a SwipeLayout. A row is built once by generateView and filled by
 * fillValues each time it is shown; every row starts closed.
 */
public abstract class ArraySwipeAdapter<T> extends ArrayAdapter<T> {

	public ArraySwipeAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}

	/** The id of the SwipeLayout in the row at this position. */
	public abstract int getSwipeLayoutResourceId(int position);

	/** Builds a new row. */
	public abstract View generateView(int position, ViewGroup parent);

	/** Shows the item at this position in a row built by generateView. */
	public abstract void fillValues(int position, View convertView);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView : generateView(position, parent);
		// A new row starts closed, and so does a row left open while it showed another item.
		SwipeLayout swipe = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
		if (swipe != null) {
			swipe.close();
		}
		fillValues(position, v);
		return v;
	}
}
