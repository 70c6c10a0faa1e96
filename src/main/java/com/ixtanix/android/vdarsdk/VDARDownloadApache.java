/*
 * Runs one HTTP request per instance on a shared pool of worker threads and reports progress to
 * observers. Each constructor records the method, body and destination, then queues the instance
 * at once. run builds the Apache request, attaches a compressed, form-encoded or raw body, and
 * sends it through one client shared by every instance. It then streams the response into a file
 * or an in-memory buffer. The status field is written both by run on the worker and by cancel on
 * the caller's thread, and the read loop checks it before each chunk.
 */
package com.ixtanix.android.vdarsdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Internal class used to download a file asynchronously using Apache's HTTP
 * Client.
 *
 * Status values: DOWNLOADING, COMPLETE, CANCELLED, ERROR.
 */
class VDARDownloadApache extends VDARDownload {
    /**
     * Milliseconds. The static block uses this value once, for both the connect and socket-read
     * timeouts of the shared client, so changing it after the class has loaded has no effect.
     */
    private static int TIMEOUT = 30000;

    private static final ThreadPoolExecutor threadPool;

    private static ClientConnectionManager connectionManager;

    private static SecureHTTPClient httpClient;

    private Map<String, String> postData = null;

    private boolean compressPostData = false;

    private InputStream postDataStr = null;

    private File outputFile = null;

    private int postDataLength = 0;

    private ByteArrayOutputStream outputBuf = null;

    private String httpMethod = "GET";

    static {
        // Four core threads with an unbounded queue, so a fifth request waits in the queue instead
        // of creating a fifth thread. Because of allowCoreThreadTimeOut, idle threads end after
        // 5000 ms.
        threadPool = new ThreadPoolExecutor(4, 5, 5000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        threadPool.setThreadFactory(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setName("VDARDownloadApache");
                return t;
            }
        });
        threadPool.allowCoreThreadTimeOut(true);
        connectionManager = SecureHTTPClient.getSSLClientConnectionManager();
        final HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        // One client serves every instance, so concurrent runs share its connection manager.
        httpClient = new SecureHTTPClient(connectionManager, params);
    }

    VDARDownloadApache(final URL url, final InputStream postData, final int postDataLength, final String httpMethod, final HashMap<String, String> headers, Observer obs) {
        super(url, postData, obs);
        if (obs != null)
            addObserver(obs);

        this.postDataLength = postDataLength;
        this.compressPostData = false;
        this.outputFile = null;
        this.httpMethod = httpMethod;
        this.postDataStr = postData;
        this.headers = headers;
        this.url = url;
        this.size = -1;
        this.downloaded = new AtomicInteger(0);
        this.status = DOWNLOADING;
        // A body forces a method that can carry one. For example, "GET" with a length of 10
        // becomes "POST", while "PUT" and "POST" are kept.
        if (postDataLength > 0 && httpMethod.equals("PUT") == false && httpMethod.equals("POST") == false) {
            this.httpMethod = "POST";
        }

        // outputFile was just set to null, so this constructor always collects the response in
        // memory.
        if (outputFile == null)
            outputBuf = new ByteArrayOutputStream();

        // Every field that run reads is assigned above the call that queues the request, because a
        // worker may start run as soon as the request is queued.
        fillHeaders();
        // Start the request right away
        download();
    }

    /**
     * Starts the request asynchronously on the shared thread pool.
     */
    VDARDownloadApache(final URL url, final Map<String, String> postData, final boolean compressPostData, final File outputFile, Observer obs) {
        super(url, postData, compressPostData, outputFile, obs);
        // At this point httpMethod still holds its initial "GET", so any non-empty map turns the
        // request into a POST. A null or empty map keeps GET.
        if (postData != null && postData.size() > 0 && httpMethod.equals("PUT") == false && httpMethod.equals("POST") == false) {
            this.httpMethod = "POST";
        }
        // Compression sends only the first map value, so more than one pair is rejected before any
        // state is set or the request is queued.
        if (compressPostData && postData != null && postData.size() > 1)
            throw new InternalError("Compressing multiple key/value pairs for VDARDownload request is not permitted.");

        if (obs != null)
            addObserver(obs);

        this.compressPostData = compressPostData;
        this.postData = postData;
        this.outputFile = outputFile;
        this.url = url;
        this.size = -1;
        this.downloaded = new AtomicInteger(0);
        this.status = DOWNLOADING;

        if (outputFile == null)
            outputBuf = new ByteArrayOutputStream();

        fillHeaders();
        // Start the request right away
        download();
    }

    @Override
    String getContentAsString() {
        // Content is returned only once the status is COMPLETE. It is null while in progress,
        // after cancel or error, or when writing to a file.
        if (status == COMPLETE && outputBuf != null) {
            // Decodes with the platform default charset.
            return new String(outputBuf.toByteArray());
        } else {
            return null;
        }
    }

    @Override
    byte[] getContent() {
        if (status == COMPLETE && outputBuf != null) {
            return outputBuf.toByteArray();
        } else {
            return null;
        }
    }

    @Override
    void cancel() {
        // Nothing is interrupted: run sees the flag at its next loop check and stops reading. If
        // run later fails, error() replaces CANCELLED with ERROR.
        status = CANCELLED;
        // setChanged should be always called before notifyObservers
        stateChanged();
    }

    private void error() {
        status = ERROR;
        // setChanged should be always called before notifyObservers
        stateChanged();
    }

    private void download() {
        // Run the request within the thread pool.
        threadPool.execute(this);
    }

    @Override
    public void run() {
        InputStream is = null;
        RandomAccessFile file = null;
        try {
            URL requestUrl = url;
            if (compressPostData && postData != null) {
                requestUrl = new URL(url.toString() + (url.getQuery() == null ? "?" : "&") + "binReq=1");
            }
            HttpUriRequest method;

            if (httpMethod.equals("PUT")) {
                method = new HttpPut(requestUrl.toURI());
            } else if (httpMethod.equals("DELETE")) {
                method = new HttpDelete(requestUrl.toURI());
            } else if (httpMethod.equals("HEAD")) {
                method = new HttpHead(requestUrl.toURI());
            } else if (httpMethod.equals("GET")) {
                method = new HttpGet(requestUrl.toURI());
            } else if (httpMethod.equals("POST")) {
				method = new HttpPost(requestUrl.toURI());
            } else {
                // Any unrecognised method name falls back to POST.
                method = new HttpPost(requestUrl.toURI());
            }
            // Attach the request body for methods that carry one
            if ((postData != null || postDataStr != null) && method instanceof HttpEntityEnclosingRequestBase) {
                if (compressPostData && this.postData != null) {
                    // Binary compressed request!
                    String pDataStr = this.postData.values().iterator().next();
                    // The first map value is UTF-8 encoded and deflated at the highest level. The
                    // finish call makes deflate run until all input is consumed, so the loop below
                    // ends once finished() is true.
                    Deflater compressor = new Deflater(Deflater.BEST_COMPRESSION);
                    byte[] data = pDataStr.getBytes("UTF-8");
                    compressor.setInput(data);
                    compressor.finish();
                    ByteArrayOutputStream compressed = new ByteArrayOutputStream(data.length);
                    // The buffer is at least 64 bytes: a 10-byte value uses a 64-byte chunk, and a
                    // 1000-byte value uses a 1000-byte chunk.
                    byte[] chunk = new byte[Math.max(data.length, 64)];
                    while (!compressor.finished()) {
                        int count = compressor.deflate(chunk);
                        compressed.write(chunk, 0, count);
                    }
                    compressor.end();
                    byte[] compressedData = compressed.toByteArray();
                    int length = compressedData.length;
                    ByteArrayInputStream bis = new ByteArrayInputStream(compressedData, 0, length);
                    ((HttpEntityEnclosingRequestBase) method).setEntity(new InputStreamEntity(bis, length));
                } else if (this.postData != null) {
                    // Standard key/value pairs
                    ArrayList<NameValuePair> arr = new ArrayList<NameValuePair>();
                    for (String key : this.postData.keySet()) {
                        arr.add(new BasicNameValuePair(key, postData.get(key)));
                    }
                    ((HttpEntityEnclosingRequestBase) method).setEntity(new UrlEncodedFormEntity(arr));
                } else if (this.postDataStr != null) {
                    // Raw stream body
                    ((HttpEntityEnclosingRequestBase) method).setEntity(new InputStreamEntity(postDataStr, postDataLength));
                }
            }

            if (headers != null) {
                for (final Map.Entry<String, String> item : headers.entrySet()) {
                    // setHeader replaces any header of the same name already on the request.
                    method.setHeader(item.getKey(), item.getValue());
                }
            }


            final HttpResponse response = httpClient.execute(method);
            final HttpEntity entity = response.getEntity();
            // Recorded for every response, including non-2xx ones.
            serverCode = response.getStatusLine().getStatusCode();
            // Integer division keeps only the class of the code. For example, 204 / 100 == 2 is
            // read as success, and 301 / 100 == 3 is treated as an error.
            if (response.getStatusLine().getStatusCode() / 100 == 2) {
                int len = 0;
                try {
                    // A missing header makes getFirstHeader return null, and a malformed value
                    // fails to parse. Both are caught, so len stays 0.
                    len = Integer.parseInt(response.getFirstHeader("Content-Length").getValue());
                } catch (Exception e) {
                }
                // size is set once, only from a length above 1. A length of 0 or 1 leaves it at
                // -1.
                if (size == -1 && len > 1) {
                    size = len;
                    // setChanged should be always called before notifyObservers
                    stateChanged();
                }
                // Begin downloading to outputFile
                if (outputFile != null) {
                    // The file is opened only after a 2xx status, so an error response never
                    // touches it.
                    file = new RandomAccessFile(outputFile, "rw");
                    // An older, longer file of the same name must not keep its tail
                    file.setLength(0);
                    file.seek(0);
                }

                // Read the stream
                final byte[] bArray = new byte[MAX_BUFFER_SIZE];
                int read;
                // A response without a body (HEAD, 204) has no entity: there is nothing to read
                if (entity != null)
                    is = entity.getContent();
                // A cancel from another thread ends the loop before the next read. The bytes
                // already buffered are kept, but the getters return null because the status is not
                // COMPLETE.
                while (status == DOWNLOADING && is != null) {
                    read = is.read(bArray);
                    if (read == -1)
                        break;

                    if (outputFile != null) {
                        file.write(bArray, 0, read);
                    } else {
                        outputBuf.write(bArray, 0, read);
                    }
                    // Save the number of byte which has been read
                    downloaded.addAndGet(read);
                    // Observers are notified on the worker thread after every chunk of up to
                    // MAX_BUFFER_SIZE bytes.
                    stateChanged();
                }
                // Either the stream ended or the download has been cancelled
                if (status == DOWNLOADING) {
                    // Only a still-running download becomes COMPLETE, so a CANCELLED status
                    // survives the end of the loop.
                    status = COMPLETE;
                    stateChanged();
                }
            } else {
                // The body is not read: release it so that the connection goes back to the pool
                EntityUtils.consumeQuietly(entity);
                errorMessage = "Server error " + response.getStatusLine().getStatusCode();
                error();
            }
        } catch (Exception e) {
            // Any failure, such as a bad URI, a timeout or an I/O error, becomes ERROR with the
            // exception's message.
            errorMessage = e.getMessage();
            error();
        } finally {
            // Always close the file and stream
            try {
                if (file != null)
                    file.close();
            } catch (Exception e) {
            }
            try {
                if (is != null)
                    is.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Observable notifies only while its changed flag is set. Observers run on the calling thread:
     * the worker for progress, completion and errors, and the caller's thread for cancel.
     */
    private void stateChanged() {
        setChanged();
        notifyObservers();
    }
}
