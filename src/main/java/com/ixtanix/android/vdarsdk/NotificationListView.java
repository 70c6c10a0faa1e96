/*
 * List shown inside an AlertDialog that displays the SDK's pending context notifications. refresh
 * replaces the adapter with one built from VDARSDKController's current pending list. Each row is a
 * SwipeLayout holding the notification content and a hidden Ignore panel. Tapping a closed row
 * activates the notification's context, loading it first if needed. The Ignore button tells the
 * context to ignore it. Both paths dismiss the dialog passed to the constructor.
 */
package com.ixtanix.android.vdarsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtanix.android.vdarsdk.jni.ContextController;
import com.ixtanix.android.vdarsdk.swipe.SwipeLayout;
import com.ixtanix.android.vdarsdk.swipe.adapters.ArraySwipeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

class NotificationListView extends ListView {
	/**
	 * Dialog hosting this list. Both click handlers dismiss it after acting on a notification.
	 */
	private AlertDialog dialog = null;
	
	/**
	 * Builds a new adapter on each call, so rows show the pending notifications as they are at the
	 * moment of the call.
	 */
	public void refresh()
	{
		ArrayList<ContextNotification> todisplay = VDARSDKController.getInstance().getPendingNotifications();
		
		VDARSDKController.log(Log.INFO, TAG, "Displaying notification list view with "+todisplay.size()+" notifications.");
		
		this.setAdapter(new NotificationListViewAdapter(getContext(), todisplay));
	}
	
	@SuppressWarnings("deprecation")
	NotificationListView(Context context, AlertDialog dialog) {
		super(context);
		this.dialog = dialog;
		// The list is filled during construction, before the click listener is attached.
		refresh();

		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listadapter, View itemView, int position, long itemId) {

				// The cast holds because generateView always returns a SwipeLayout as the row
				// view.
				SwipeLayout swipeLayout = (SwipeLayout) itemView;
				// Taps on a row that is not fully closed are ignored, so a tap while the Ignore
				// panel is visible does not activate the context.
				if (swipeLayout.getOpenStatus() == SwipeLayout.Status.Close) {

					ContextNotification notif = ((NotificationListViewAdapter) listadapter.getAdapter()).getItem(position);
					
					// If the context is not yet known, it is loaded and looked up again. If it is
					// still null, nothing is activated, but the dialog is dismissed anyway.
					com.ixtanix.android.vdarsdk.jni.Context ctx = ContextController.getInstance().getContext(notif.getContextID());
					if (ctx == null) {
						ContextController.getInstance().loadContext(notif.getContextID());
						ctx = ContextController.getInstance().getContext(notif.getContextID());
					}

					if (ctx != null) {
						ctx.activate();
					}

					NotificationListView.this.dialog.dismiss();
				}

			}
		});
	}


	private class NotificationListViewAdapter extends ArraySwipeAdapter<ContextNotification> {

		@Override
		public int getSwipeLayoutResourceId(int position) {
			// Must match the id given to the SwipeLayout in generateView.
			return R.id.swipe;
		}

		public NotificationListViewAdapter(Context context, List<ContextNotification> entries) {
			// No layout resource is passed, because rows are built in code by generateView.
			super(context, -1, entries);
		}

		@Override
		public View generateView(int position, ViewGroup parent) {

			RelativeLayout layout_item = new RelativeLayout(getContext());

			// Sizes are given in dp and converted to pixels. At density 2.0, PADDING_M is 16 px
			// and the thumbnail is 160 by 160 px.
			float scale = getContext().getResources().getDisplayMetrics().density;
			int PADDING_M = (int) (8 * scale);
	        
			layout_item.setPadding(PADDING_M, PADDING_M, PADDING_M, PADDING_M);
			layout_item.setBackgroundResource(android.R.drawable.list_selector_background);
			// The fixed ids 2001, 2002 and 5001 to 5004 are how fillValues finds these views
			// again, so they must stay in step with it.
			layout_item.setId(2001);
			FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			layout_item.setLayoutParams(l);

			LinearLayout layout_delete = new LinearLayout(getContext());
			layout_delete.setBackgroundColor(Color.RED);
			layout_delete.setId(2002);
			FrameLayout.LayoutParams l2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			layout_delete.setLayoutParams(l2);

			SwipeLayout swipe = new SwipeLayout(getContext());
			swipe.setId(R.id.swipe);
			swipe.addView(layout_delete);
			swipe.addView(layout_item);

			// The thumbnail is pinned to the left, and the title and message are laid out to the
			// right of its id.
			int sizeImage = (int) (80 * scale);
			ImageView imageview = new ImageView(getContext());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sizeImage, sizeImage);
			params.setMargins(0, 0, PADDING_M, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			imageview.setLayoutParams(params);
			imageview.setId(5001);
			layout_item.addView(imageview);


			TextView title = new TextView(getContext());
			RelativeLayout.LayoutParams paramtitle = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			paramtitle.addRule(RelativeLayout.RIGHT_OF, imageview.getId());
			paramtitle.addRule(RelativeLayout.ALIGN_TOP);
			title.setLayoutParams(paramtitle);
			title.setTypeface(null, Typeface.BOLD);
			title.setId(5002);
			layout_item.addView(title);
			
			TextView footer = new TextView(getContext());
			RelativeLayout.LayoutParams paramfooter = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			paramfooter.addRule(RelativeLayout.RIGHT_OF, imageview.getId());
			// The footer is placed below the title by id, so the title's id must be set before
			// this rule is added.
			paramfooter.addRule(RelativeLayout.BELOW, title.getId());
			paramfooter.setMargins(0, PADDING_M, 0, 0);
			footer.setLayoutParams(paramfooter);
			layout_item.addView(footer);
			footer.setId(5003);

			Button btnDelete = new Button(getContext());
			btnDelete.setText(Translator.translate("Ignore"));
			LinearLayout.LayoutParams paramdelete = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			btnDelete.setLayoutParams(paramdelete);
			btnDelete.setId(5004);
			btnDelete.setBackgroundColor(Color.argb(255, 255, 34, 0));
			btnDelete.setTextColor(Color.WHITE);
			layout_delete.addView(btnDelete);

			return swipe;
		}

		@Override
		public void fillValues(int position, View swipe) {

			SwipeLayout swipeLayout = (SwipeLayout) swipe;


			RelativeLayout layout_item = (RelativeLayout) swipeLayout.findViewById(2001);
			LinearLayout layout_delete = (LinearLayout) swipeLayout.findViewById(2002);

			final ImageView imageview = (ImageView) layout_item.findViewById(5001);
			TextView title = (TextView) layout_item.findViewById(5002);
			TextView footer = (TextView) layout_item.findViewById(5003);
			Button btnIgnore = (Button) layout_delete.findViewById(5004);

			final ContextNotification notif = super.getItem(position);

			title.setText(notif.getTitle());
			footer.setText(notif.getMessage());

			// A thumbnail is requested only when the SDK knows the notification's context.
			// Otherwise the image view is left untouched.
			VDARContext contObj = VDARSDKController.getInstance().getContext(notif.getContextID());
			if (contObj != null) {
				// The bitmap arrives later through the Observer. A null argument leaves the
				// current image in place.
				contObj.getContextImageThumbnailAsynchronously(new Observer() {
					@Override
					public void update(Observable o, Object arg) {
						if (arg != null) {
							Bitmap b = (Bitmap) arg;
							imageview.setImageBitmap(b);
						}
					}
				});
			}
			btnIgnore.setOnClickListener(new View.OnClickListener() {

				@Override
	            public void onClick(View v) {
					// Ignores the notification only when the SDK still knows and loads its context. The
					// context is loaded before the native object is fetched. The dialog is
					// dismissed either way.
					VDARContext contObj = VDARSDKController.getInstance().getContext(notif.getContextID());
					if (contObj != null) {
						ContextController.getInstance().loadContext(notif.getContextID());
						com.ixtanix.android.vdarsdk.jni.Context ctx = ContextController.getInstance().getContext(notif.getContextID());
						if (ctx != null) {
							ctx.ignore();
						}
					}
					
					NotificationListView.this.dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Log tag used by refresh.
	 */
	private static final String TAG = "NotificationListView";
}
