package com.ixtanix.android.vdarsdk;

import com.ixtanix.android.vdarsdk.jni.SDKController;
import com.ixtanix.android.vdarsdk.jni.StringStringMap;
import com.ixtanix.android.vdarsdk.jni.StringStringMapIterator;
import com.ixtanix.android.vdarsdk.jni.StringStringMapIteratorElement;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for downloads; every createDownloader overload returns a VDARDownloadApache.
 */
abstract class VDARDownload extends Observable implements Runnable {
	/**
	 * Indexed by the status constants. Index 1, "Paused", has no constant here.
	 */
	public static final String[] STATUSES = { "Downloading", "Paused",
			"Complete", "Cancelled", "Error" };
	
	// Downloading has started but has not yet completed
	public static final int DOWNLOADING = 0;

	// This download is complete
	public static final int COMPLETE = 2;

	// This download has been cancelled
	public static final int CANCELLED = 3;

	// This download has an error
	public static final int ERROR = 4;

	// Max size of our download buffer
	protected static final int MAX_BUFFER_SIZE = 8096;

	// Current download status
	protected volatile int status;

	// Download's error message
	protected String errorMessage = null;

	// Download's Http code
	protected int serverCode;

	protected URL url;

	protected int size;

	// headers to send to the server
	protected HashMap<String, String> headers = null;

	// Number of bytes downloaded
	protected AtomicInteger downloaded;
	
	VDARDownload(URL url, Map<String, String> postData, boolean compressPostData, File outputFile, Observer obs) {}
	
	VDARDownload(URL url, InputStream postData, Observer obs) {}
	
	static VDARDownload createDownloader(URL url, Map<String, String> postData, boolean compressPostData, File outputFile, Observer obs) {
		return new VDARDownloadApache(url, postData, compressPostData, outputFile, obs);
	}
	
	static VDARDownload createDownloader(URL url, InputStream postData, int dataLength, String httpMethod, HashMap<String, String> headers, Observer obs) {
		return new VDARDownloadApache(url, postData, dataLength, httpMethod, headers, obs);
	}
	
	static VDARDownload createDownloader(URL url, Map<String, String> postData, boolean compressPostData, Observer obs) {
		return createDownloader(url, postData, compressPostData, null, obs);
	}

	static VDARDownload createDownloader(URL url, Observer obs) {
		// The cast selects the Map overload, because a bare null would be ambiguous.
		return createDownloader(url, (Map<String, String>) null, false, null, obs);
	}

	/**
	 * Adds the SDK's resource-loader headers, replacing any existing value with the same key. The
	 * map is created on first use, and nothing is added when there is no SDK controller.
	 */
	protected void fillHeaders() {
		if(VDARSDKController.getInstance() != null) {
			if(headers == null) headers = new HashMap<String,String>(5);
			StringStringMap map = new StringStringMap();
			SDKController.getHeadersForRessourceLoader(map);

			StringStringMapIterator it = map.iterator();
			while(it.hasNext()) {
				StringStringMapIteratorElement entry = it.next();
				headers.put(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * Same as the full constructor, with no output file.
	 */
	VDARDownload(URL url, Map<String, String> postData, boolean compressPostData, Observer obs) {
		this(url, postData, compressPostData, null, obs);
	}

	VDARDownload(URL url, Observer obs) {
		// The cast picks the Map-based constructor for the null post data.
		this(url, (Map<String, String>) null, false, null, obs);
	}

	// Get this download's source.
	String getUrl() {
		return url.toString();
	}

	// Get this download's size.
	int getSize() {
		return size;
	}

	// Get this download's error message;
	String getErrorMessage() {
		return errorMessage;
	}

	// Get this download's progress.
	float getProgress() {
		// Percentage from 0 to 100; for example, 512 of 2,048 bytes gives 25. Unknown while the size is.
		if (size <= 0)
			return 0;
		return ((float) downloaded.intValue() / size) * 100;
	}

	// Get this download's status.
	int getStatus() {
		return status;
	}

	// Get HTTP status code.
	int getServerStatusCode() {
		return serverCode;
	}

	// Cancel this download.
	abstract void cancel();

	abstract byte[] getContent();

	abstract String getContentAsString();
}
