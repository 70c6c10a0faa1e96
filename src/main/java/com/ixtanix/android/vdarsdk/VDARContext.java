package com.ixtanix.android.vdarsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixtanix.android.vdarsdk.jni.Context;
import com.ixtanix.android.vdarsdk.jni.ContextController;
import com.ixtanix.android.vdarsdk.jni.StringVectorIterator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Represents a context and provides information
 * about it such as its thumbnail, its ID, its files...
 *
 */
public final class VDARContext extends Observable
{
	private static final String TAG = "VDARContext";
	private String remoteID = null;
	private String name = null;
	private String contextPath = null;
	private String description = null;
	private String notifTitle = null;
	private String notifMessage = null;
	private Date lastModified = null;
	private ArrayList<String> contextFiles = new ArrayList<String>();
	
	/**
	 * Takes a snapshot of the native context; the getters return these copies and never read impl
	 * again.
	 */
	VDARContext(Context impl) {
		this.remoteID = impl.getRemoteId();
		// The native timestamp is in seconds and Date expects milliseconds, so 1,500 s becomes
		// 1,500,000 ms. The long literal keeps the product from overflowing int.
		this.lastModified = new Date(impl.getLastUpdated()*1000l);
		// An empty remote ID is stored as null, so equals, the thumbnail download and
		// getContextFile treat it as having no remote ID.
		if(this.remoteID != null && this.remoteID.length() == 0) this.remoteID = null;
		this.name = impl.getName();
		this.contextPath = impl.getContextPath();
		this.description = impl.getDesc();
		this.notifMessage = impl.getNotifMessage();
		this.notifTitle = impl.getNotifTitle();
		
		// Copies the native string vector into a Java list, which getContextFile later checks
		// requested names against.
		StringVectorIterator itr = impl.getContextFiles().iterator();
		while(itr.hasNext()) {
			this.contextFiles.add(itr.next());
		}
		

	}
	
	String getContextPath() {
		return contextPath;
	}
	
	/**
	 * The description of the visual content.
	 * 
	 * @return  the description of the visual content or <code>null</code>
	 */
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * The last modification date of the context.
	 * 
	 * @return the date of last context modification
	 */
	public Date getLastModifiedDate() {
		return lastModified;
	}
	
	/**
	 * Compare the given object (must be a VDARContext) with this VDARContext. VDARContext which
	 * have the same remote ID will be considered as equal.
	 */
	public boolean equals(Object o) {
		// Contexts without a remote ID are never equal to anything, not even to themselves.
		boolean result = false;
		if(o != null && o instanceof VDARContext) {
			VDARContext p = (VDARContext)o;
			if(remoteID != null && remoteID.equals(p.remoteID)) result = true;	
		}
		return result;
	}

	public int hashCode() {
		return remoteID == null ? 0 : remoteID.hashCode();
	}
	/**
	 * The name of this Context
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the image of this context, if it has one.
	 * 
	 * @return the image of this context in jpeg format, <code>null</code> if no image is available.
	 * 
	 */
	public Bitmap getContextImageThumbnail() {
		
		// Create cache folder
		new File(contextPath+"/cache").mkdirs();
		File imgThum = new File(contextPath+"/cache/image_thumbnail.jpg");
				
		// Single-element arrays let the anonymous observer pass its result back, since captured
		// locals must be effectively final.
		Bitmap ret[] = new Bitmap[]{null};
		final boolean done[] = new boolean[]{false};

		if(imgThum.exists())
		{
			return BitmapFactory.decodeFile(imgThum.getAbsolutePath());
		}
		
		// Fetch picture synchronously
		final Object lockObject = new Object();
		// This can block for the whole download. isContextImageThumbnailDownloaded tells whether
		// this call returns at once. On a cache hit or with no remote ID, the observer runs before
		// this call returns, so done is already true.
		getContextImageThumbnailAsynchronously(new Observer() {

			@Override
			public void update(Observable observable, Object data) {
				ret[0] = (Bitmap)data;
				
				// The flag is set under the lock and checked in a loop by the waiter, so a notify
				// that comes before the wait starts is not lost.
				synchronized (lockObject) {
					done[0] = true;
					lockObject.notifyAll();
				}	
			}
			
		});

		
		// Wait until picture is downloaded
		synchronized (lockObject) {
			while(!done[0]) {
				try {
					lockObject.wait();
				} catch (InterruptedException e) {
					// An interrupt stops the wait early and returns whatever ret holds at that
					// moment, possibly null.
					break;
				}
			}
		}
		
		// Null when there is no remote ID, the fetch failed, or the bytes could not be decoded.
		return ret[0];
	}
	
	/**
	 * Returns true if the thumbnail is already present in local and
	 * returning it is "instantaneous", that is, it is possible to call
	 * {@link VDARContext#getContextImageThumbnail()} without blocking the main thread.
	 *  
	 * @return  true if calls to {@link VDARContext#getContextImageThumbnail()} are probably instantaneous
	 */
	public boolean isContextImageThumbnailDownloaded() {
		// Must stay the same path as the one the thumbnail methods write to.
		File imgThum = new File(contextPath+"/cache/image_thumbnail.jpg");
		
		return imgThum.exists();
	}
	
	/**
	 * Returns the image of this context, if it has one.
	 * 
	 * @param obs Observer who will be notified of the result of the operation, its data argument
	 *            will be a Bitmap of the image or <code>null</code> if the image download failed.
	 * 
	 */
	public void getContextImageThumbnailAsynchronously(final Observer obs) {

		// Create cache folder
		new File(contextPath+"/cache").mkdirs();
		final File imgThum = new File(contextPath+"/cache/image_thumbnail.jpg");
		
		// A cache hit notifies on the caller's thread; download results are posted through
		// runOnUiThread instead.
		if(imgThum.exists())
		{
			obs.update(this, BitmapFactory.decodeFile(imgThum.getAbsolutePath()));
			return;
		}
		
		// Download the image
		if(remoteID != null) {
			
			VDARRemoteController.getInstance().fetchRemoteModelImageAsynchronously(remoteID, VDARRemoteController.VDARModelImageType.VDAR_IMAGE_THUMBNAIL, new Observer() {
				
				@Override
				public void update(Observable observable, Object data) {
					
					VDARRemoteController.ObserverUpdateInfo info = (VDARRemoteController.ObserverUpdateInfo)data;
					
					// Progress updates are ignored; obs hears only the final result.
					if(!info.isCompleted()) 
					{
						return;
					} 
					else
					{
						final byte b[] = (byte[])info.getResult();
						
						// A null result means the fetch failed, and obs is told with null.
						if(b == null) {
							VDARSDKController.log(android.util.Log.ERROR, TAG, "Unable to fetch thumbnail for context "+remoteID+": "+info.getError());
							VDARSDKController.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									obs.update(VDARContext.this, null);
								}
								
							});
						}
						else {
							// Write image to disk cache
							FileOutputStream output = null;
							// Write failures are ignored; the image is still decoded from the
							// bytes in memory and delivered.
							try {
								try {
									output = new FileOutputStream(imgThum);
									output.write(b);
								} catch (FileNotFoundException e) {
								} catch (IOException e) {
									// A partly written file would pass for the cached thumbnail
									imgThum.delete();
								}
							}
							finally {
								if(output != null) {
									try {
										output.close();
									} catch (IOException e) {}
								}
							}
							
							// Decode and return the image
							final Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
							VDARSDKController.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									obs.update(VDARContext.this, bmp);
								}
								
							});
						}
					}
				}
				
			});
		}
		else {
			// With no remote ID there is nothing to download, so obs gets null on the caller's
			// thread.
			obs.update(this, null);
		}

	}
	
	/**
	 * The ID of the context on the remote server. 
	 * The context ID is a string that uniquely identifies the context.
	 * 
	 * @return the unique context identifier
	 */
	public String getRemoteID() {
		return remoteID;
	}
	
	/**
	 * Get a string representation of this context, which will contain the remote ID of this context.
	 */
	public String toString() {
		return super.toString() + "[ID:" + getRemoteID() + "]";
	}
	
	/**
	 * Force the context to be activated.
	 */
	public void activate() {
		VDARSDKController.getInstance().runInRenderingThread(new Runnable() {

			@Override
			public void run() {
				// Runs on the rendering thread and loads the context before looking it up. If
				// getContext still returns null, nothing happens.
				ContextController.getInstance().loadContext(remoteID);
				com.ixtanix.android.vdarsdk.jni.Context c = ContextController.getInstance().getContext(remoteID);
				if(c !=null) c.activate();
			}		
		});
	}
	
	/**
	 * Force the context to be ignored.
	 */
	public void ignore() {
		VDARSDKController.getInstance().runInRenderingThread(new Runnable() {

			@Override
			public void run() {
				ContextController.getInstance().loadContext(remoteID);
				com.ixtanix.android.vdarsdk.jni.Context c = ContextController.getInstance().getContext(remoteID);
				if(c !=null) c.ignore();
			}
		});
	}
	
	/**
	 * Get the URL of the image for this context
	 * 
	 * @return the URL of the image for this context
	 */
	public String getImageHiResURL() {
		return VDARRemoteController.getInstance().getRemoteAPIServer(true)+"?getImage="+getRemoteID();
	}
	
	/**
	 * Get the URL of the image thumbnail for this context
	 * 
	 * @return the URL of the image thumbnail for this context
	 */
	public String getImageThumbnailURL() {
		return VDARRemoteController.getInstance().getRemoteAPIServer(true)+"?getImageThumbnail="+getRemoteID();
	}
	
	/**
	 * Get the notification's text of the context, or null if not available
	 *  
	 * @return the notification's text
	 */
	public String getNotificationMessage() {
		return notifMessage;
	}
	
	/**
	 * Get the notification's title of the context, or null if not available
	 *  
	 * @return the notification's title
	 */
	public String getNotificationTitle() {
		return notifTitle;
	}
	
	/**
	 * Get the list of all content files that are part of this context
	 * 
	 * @return the list of all content files
	 */
	public ArrayList<String> getContextFiles() {
		// Returns the internal list, so changes by callers alter which names getContextFile
		// accepts.
		return contextFiles;
	}
	
	/**
	 * Fetch a particular content file for this context. The content file will be downloaded on disk
	 * and the path to the local file will be returned when the download is complete.
	 * 
	 * @param filename the name of the context file (which can be obtained using getContextFiles()
	 * @param obs the observer that will be notified when downloading
	 * @return true if filename is part of this context's files, false otherwise
	 */
	public boolean getContextFile(final String filename, final Observer obs) {
		boolean result = false;
		
		// Only names listed in contextFiles are fetched; any other name returns false and obs is
		// never called.
		if(contextFiles.contains(filename)) {
			new File(contextPath+"/cache/modelfiles").mkdirs();
			final File modelFile = new File(contextPath+"/cache/modelfiles/"+filename);
			
			final ContextObserverUpdateInfo obsInfo = new ContextObserverUpdateInfo();

			// An already-downloaded file is reported as complete, with progress 1, on the caller's
			// thread.
			if(modelFile.exists())
			{
				if(obs != null) {
					obsInfo.status = ContextObserverUpdateInfo.COMPLETED;
					obsInfo.filename = modelFile.getAbsolutePath();
					obsInfo.progress = 1;
					obs.update(this, obsInfo);
				}
				result = true;
			}
			else {
				// One obsInfo instance is shared by every progress and completion callback of this
				// download.
				obsInfo.status = ContextObserverUpdateInfo.IN_PROGRESS;
				VDARRemoteController.getInstance().fetchModelFileAsynchronously(remoteID, filename, modelFile, new Observer() {
					
					public void update(Observable observable, Object data) {
						VDARRemoteController.ObserverUpdateInfo info = (VDARRemoteController.ObserverUpdateInfo)data;
						
						if(info.isCompleted() && obs != null) 
						{
							VDARSDKController.runOnUiThread(new Runnable() {

								public void run() {
									// Set on the UI thread, after the progress callbacks queued
									// before: they still report the download in progress.
									// An error clears the path, so getDownloadedFilePath is non-null only
									// on success.
									if(info.getError() != null) {
										obsInfo.error = info.getError();
										obsInfo.filename = null;
									} else {
										obsInfo.error =null;
										obsInfo.filename = modelFile.getAbsolutePath();
									}
									obsInfo.status = ContextObserverUpdateInfo.COMPLETED;	
									obs.update(VDARContext.this, obsInfo);
								}
								
							});
						}
						else if(!info.isCompleted() && obs != null)
						{
							VDARSDKController.runOnUiThread(new Runnable() {

								public void run() {
									// Progress is read from info when the runnable runs, so it can
									// be newer than the update that posted it.
									obsInfo.progress = info.getProgress();
									obs.update(VDARContext.this, obsInfo);
								}
								
							});
						}
					}
				});
				result = true;
			}
		}
		
		return result;
	}
	
	public final class ContextObserverUpdateInfo  {
		public static final int COMPLETED = 0; 
		public static final int IN_PROGRESS = 1;
		
		/**
		 * The default status is COMPLETED, and progress starts at 1.
		 */
		private int status = COMPLETED;
		private float progress = 1;
		private String error = null;
		private String filename = null;
		
		public int getStatus() {
			return status;
		}

		public float getProgress() {
			return progress;
		}
		public String getDownloadedFilePath() {
			return filename;
		}
		public String getError() {
			return error;
		}
		public boolean isCompleted() {
			return status == COMPLETED;
		}
		
	}
}
