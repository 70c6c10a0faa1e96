package com.ixtanix.android.vdarsdk;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixtanix.android.vdarsdk.jni.ContextController;
import com.ixtanix.android.vdarsdk.json.JSONValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Talks to the SDK's content server: synchronizes and fetches contexts, their images and files,
 * notification scripts and certificate signatures, and reports detection hits, journal events and
 * the push registration ID.
 *
 * Files are fetched with GET requests whose query string names them on the API URL
 * (<code>?getContext=</code>, <code>?getImage=</code>, <code>?getImageThumbnail=</code>,
 * <code>?getModelFile=&amp;file=</code>, <code>?getNotificationScript=</code>). Other requests are
 * POSTed to the API URL as form fields, the first being <code>action</code>; a synchronization
 * sends them compressed, as the one value of the post data. Observers get an
 * {@link ObserverUpdateInfo} on the download threads.
 */
public final class VDARRemoteController {
    private static final String TAG = "VDARRemoteController";

    /**
     * The images kept by the server for each remote context.
     */
    public enum VDARModelImageType {
        VDAR_IMAGE_THUMBNAIL,
        VDAR_IMAGE_TRACKING
    }

    private static volatile VDARRemoteController instance = null;

    private volatile boolean useTestServer = false;

    private final AtomicBoolean syncing = new AtomicBoolean(false);

    private VDARRemoteController() {
    }

    /**
     * Returns the singleton instance, created on first use.
     */
    public static VDARRemoteController getInstance() {
        if (instance == null) {
            synchronized (VDARRemoteController.class) {
                if (instance == null) {
                    instance = new VDARRemoteController();
                }
            }
        }
        return instance;
    }

    /**
     * The API URL of the content server.
     * @param allowTestServer whether the test server is returned when it is in use; with false, the production server is returned.
     */
    public String getRemoteAPIServer(boolean allowTestServer) {
        return VDARSDKController.getAndroidActivity().getString(allowTestServer && useTestServer ? R.string.vdarsdk_test_api_url : R.string.vdarsdk_api_url);
    }

    /**
     * Sets whether the requests go to the test server instead of the production server.
     */
    public void setUseRemoteTestServer(boolean useTestServer) {
        this.useTestServer = useTestServer;
    }

    public boolean isUsingRemoteTestServer() {
        return useTestServer;
    }

    /**
     * Asks the server which contexts match the priors, then fetches and installs those that are
     * missing or older than the server's. Only one synchronization runs at a time. On completion,
     * getFetchedContexts lists the matching contexts that are installed.
     */
    public void syncRemoteContextsAsynchronouslyWithPriors(ArrayList<VDARPrior> priors, final Observer obs) {
        if (!checkSystemLoaded(obs)) {
            return;
        }
        if (!syncing.compareAndSet(false, true)) {
            notifyCompleted(obs, Translator.translate("Cannot start concurrent context synchronization."), null, null);
            return;
        }

        StringBuilder request = new StringBuilder("action=sync");
        for (VDARPrior p : priors) {
            request.append("&prior=").append(encode(formEncode(p.getPriorData())));
        }
        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("request", request.toString());

        VDARDownload.createDownloader(apiURL(""), postData, true, new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                VDARDownload d = (VDARDownload) observable;
                if (d.getStatus() == VDARDownload.COMPLETE) {
                    ArrayList<String> ids = new ArrayList<String>();
                    ArrayList<Long> timestamps = new ArrayList<Long>();
                    Object answer = JSONValue.parse(d.getContentAsString());
                    JSONArray contexts = answer instanceof JSONObject ? ((JSONObject) answer).optJSONArray("contexts") : null;
                    try {
                        if (contexts == null) {
                            throw new JSONException("No contexts");
                        }
                        for (int i = 0; i < contexts.length(); i++) {
                            JSONObject c = contexts.getJSONObject(i);
                            ids.add(c.getString("id"));
                            timestamps.add(c.getLong("lastUpdate"));
                        }
                    } catch (JSONException e) {
                        syncing.set(false);
                        notifyCompleted(obs, Translator.translate("Error while parsing the answer of the server."), null, null);
                        return;
                    }
                    new ContextInstaller(ids, timestamps, obs, true).next();
                } else if (d.getStatus() == VDARDownload.CANCELLED || d.getStatus() == VDARDownload.ERROR) {
                    syncing.set(false);
                    notifyCompleted(obs, serverError(d), null, null);
                }
            }
        });
    }

    /**
     * Fetches and installs one context. On success, getFetchedContexts holds it.
     */
    public void fetchRemoteModelAsynchronously(String remoteID, Observer obs) {
        if (!checkSystemLoaded(obs)) {
            return;
        }
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(remoteID);
        new ContextInstaller(ids, null, obs, false).next();
    }

    /**
     * Fetches an image of a context. The result is the image file's bytes.
     */
    public void fetchRemoteModelImageAsynchronously(String remoteID, final VDARModelImageType type, final Observer obs) {
        String query = (type == VDARModelImageType.VDAR_IMAGE_THUMBNAIL ? "?getImageThumbnail=" : "?getImage=") + encode(remoteID);
        VDARDownload.createDownloader(apiURL(query), new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                VDARDownload d = (VDARDownload) observable;
                if (d.getStatus() == VDARDownload.COMPLETE) {
                    byte[] b = d.getContent();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    if (b != null && b.length > 0) {
                        BitmapFactory.decodeByteArray(b, 0, b.length, options);
                    }
                    if (options.outWidth > 0) {
                        notifyCompleted(obs, null, b, null);
                    } else {
                        notifyCompleted(obs, Translator.translate(type == VDARModelImageType.VDAR_IMAGE_THUMBNAIL ?
                                "Error while getting the model image thumbnail: Invalid image." : "Error while parsing the image data."), null, null);
                    }
                } else if (d.getStatus() == VDARDownload.CANCELLED || d.getStatus() == VDARDownload.ERROR) {
                    notifyCompleted(obs, serverError(d), null, null);
                }
            }
        });
    }

    /**
     * Downloads a content file of a context into outputFile, reporting the progress (0 to 1) on
     * the way. The result is the file's path; a failed download's file is removed.
     */
    public void fetchModelFileAsynchronously(String remoteID, String filename, final File outputFile, final Observer obs) {
        VDARDownload.createDownloader(apiURL("?getModelFile=" + encode(remoteID) + "&file=" + encode(filename)), null, false, outputFile, new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                VDARDownload d = (VDARDownload) observable;
                if (d.getStatus() == VDARDownload.COMPLETE) {
                    notifyCompleted(obs, null, outputFile.getAbsolutePath(), null);
                } else if (d.getStatus() == VDARDownload.CANCELLED || d.getStatus() == VDARDownload.ERROR) {
                    outputFile.delete();
                    notifyCompleted(obs, serverError(d), null, null);
                } else if (obs != null) {
                    obs.update(null, new ObserverUpdateInfo(ObserverUpdateInfo.IN_PROGRESS, d.getProgress() / 100, null, null, null));
                }
            }
        });
    }

    /**
     * Fetches the script of a remote notification. The result is the script's text.
     */
    public void fetchNotificationScriptAsynchronously(String notificationID, final Observer obs) {
        VDARDownload.createDownloader(apiURL("?getNotificationScript=" + encode(notificationID)), new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                VDARDownload d = (VDARDownload) observable;
                if (d.getStatus() == VDARDownload.COMPLETE) {
                    notifyCompleted(obs, null, d.getContentAsString(), null);
                } else if (d.getStatus() == VDARDownload.CANCELLED || d.getStatus() == VDARDownload.ERROR) {
                    VDARSDKController.log(Log.ERROR, TAG, "Notification script request failed: " + d.getErrorMessage());
                    notifyCompleted(obs, Translator.translate("An error occured while getting the notification script."), null, null);
                }
            }
        });
    }

    /**
     * Asks the server to sign a certificate request. The result is the signature's bytes.
     */
    public void fetchRemoteCertificateSignatureAsynchronously(String certifRequest, final Observer obs) {
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("action", "signCertificate");
        fields.put("request", certifRequest);
        post(fields, new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                VDARDownload d = (VDARDownload) observable;
                if (d.getStatus() == VDARDownload.COMPLETE) {
                    notifyCompleted(obs, null, d.getContent(), null);
                } else if (d.getStatus() == VDARDownload.CANCELLED || d.getStatus() == VDARDownload.ERROR) {
                    VDARSDKController.log(Log.ERROR, TAG, "Certificate signature request failed: " + d.getErrorMessage());
                    notifyCompleted(obs, Translator.translate("An error occured while getting the certificate signature."), null, null);
                }
            }
        });
    }

    /**
     * Sends the device's push registration ID (null once unregistered) to the server.
     */
    public void sendDeviceNotificationRegistrationID(String registrationID, final Observer obs) {
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("action", "registerDevice");
        fields.put("registrationID", registrationID != null ? registrationID : "");
        post(fields, new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                VDARDownload d = (VDARDownload) observable;
                if (d.getStatus() == VDARDownload.COMPLETE) {
                    notifyCompleted(obs, null, null, null);
                } else if (d.getStatus() == VDARDownload.CANCELLED || d.getStatus() == VDARDownload.ERROR) {
                    notifyCompleted(obs, serverError(d), null, null);
                }
            }
        });
    }

    /**
     * Reports that a context's model was detected.
     */
    public void sendDetectionHitForModel(String remoteID) {
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("action", "hit");
        fields.put("type", "model");
        fields.put("id", remoteID);
        post(fields, new ErrorLogger("The server has not accepted the Model visual click hit request."));
    }

    /**
     * Reports that a QR code was recognized.
     */
    public void sendDetectionHitForQRCode(String codeData) {
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("action", "hit");
        fields.put("type", "qrcode");
        fields.put("data", codeData);
        post(fields, new ErrorLogger("The server has not accepted the QRCode visual click hit request."));
    }

    /**
     * Sends an event to the remote journal.
     * @param jsonParameters the event's parameters as JSON text
     */
    public void sendJournalEvent(String eventType, String jsonParameters) {
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("action", "journal");
        fields.put("type", eventType);
        fields.put("parameters", jsonParameters);
        post(fields, new ErrorLogger("Error while getting an answer from the server."));
    }

    /**
     * What observers of the remote controller are told, as the operation goes on and when it completes.
     */
    public static final class ObserverUpdateInfo {
        public static final int COMPLETED = 0;
        public static final int IN_PROGRESS = 1;

        private final int status;
        private final float progress;
        private final Object result;
        private final String error;
        private final ArrayList<VDARContext> fetchedContexts;

        ObserverUpdateInfo(int status, float progress, Object result, String error, ArrayList<VDARContext> fetchedContexts) {
            this.status = status;
            this.progress = progress;
            this.result = result;
            this.error = error;
            this.fetchedContexts = fetchedContexts != null ? fetchedContexts : new ArrayList<VDARContext>();
        }

        public boolean isCompleted() {
            return status == COMPLETED;
        }

        public int getStatus() {
            return status;
        }

        /**
         * @return the progress, from 0 to 1
         */
        public float getProgress() {
            return progress;
        }

        /**
         * @return the fetched data once completed without error, null otherwise
         */
        public Object getResult() {
            return result;
        }

        /**
         * @return the error message, or null if there was no error
         */
        public String getError() {
            return error;
        }

        /**
         * @return the contexts installed by a synchronization or a model fetch (never null)
         */
        public ArrayList<VDARContext> getFetchedContexts() {
            return fetchedContexts;
        }
    }

    /**
     * Downloads the contexts one after the other and installs them in the rendering thread.
     */
    private final class ContextInstaller {
        private final ArrayList<String> ids;
        private final ArrayList<Long> timestamps;
        private final Observer obs;
        private final boolean sync;
        private final ArrayList<String> installed = new ArrayList<String>();
        private int index = 0;
        private String error = null;

        /**
         * @param timestamps the server's last updates, or null to install each context anyway
         * @param sync whether the running synchronization ends with this installer
         */
        ContextInstaller(ArrayList<String> ids, ArrayList<Long> timestamps, Observer obs, boolean sync) {
            this.ids = ids;
            this.timestamps = timestamps;
            this.obs = obs;
            this.sync = sync;
        }

        void next() {
            VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
                @Override
                public void run() {
                    step();
                }
            });
        }

        private void step() {
            if (index == ids.size()) {
                finish();
                return;
            }
            if (index > 0 && obs != null) {
                obs.update(null, new ObserverUpdateInfo(ObserverUpdateInfo.IN_PROGRESS, (float) index / ids.size(), null, null, null));
            }
            final String id = ids.get(index);
            if (timestamps != null && !ContextController.getInstance().shouldUpdateContext(id, timestamps.get(index))) {
                installed.add(id);
                index++;
                step();
                return;
            }
            final File zip;
            try {
                zip = File.createTempFile("context", ".zip", VDARSDKController.getAndroidActivity().getCacheDir());
            } catch (IOException e) {
                VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e));
                error = Translator.translate("Error while downloading some of the content.");
                index++;
                step();
                return;
            }
            VDARDownload.createDownloader(apiURL("?getContext=" + encode(id)), null, false, zip, new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    final VDARDownload d = (VDARDownload) observable;
                    if (d.getStatus() == VDARDownload.COMPLETE) {
                        VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ContextController.getInstance().addContext(zip.getAbsolutePath(), id)) {
                                    installed.add(id);
                                } else {
                                    error = Translator.translate("Unable to insert model: ") + id;
                                }
                                zip.delete();
                                index++;
                                step();
                            }
                        });
                    } else if (d.getStatus() == VDARDownload.CANCELLED || d.getStatus() == VDARDownload.ERROR) {
                        zip.delete();
                        error = serverError(d);
                        index++;
                        next();
                    }
                }
            });
        }

        private void finish() {
            ArrayList<VDARContext> fetched = new ArrayList<VDARContext>();
            for (String id : installed) {
                VDARContext c = VDARSDKController.getInstance().getContext(id);
                if (c != null) {
                    fetched.add(c);
                }
            }
            if (error != null) {
                VDARSDKController.log(Log.ERROR, TAG, "Error while fetching contexts " + ids + ": " + error);
            }
            if (sync) {
                syncing.set(false);
            }
            notifyCompleted(obs, error, null, fetched);
        }
    }

    /**
     * Logs a request that failed, for the requests that have no observer.
     */
    private static final class ErrorLogger implements Observer {
        private final String message;

        ErrorLogger(String message) {
            this.message = message;
        }

        @Override
        public void update(Observable observable, Object data) {
            VDARDownload d = (VDARDownload) observable;
            if (d.getStatus() == VDARDownload.CANCELLED || d.getStatus() == VDARDownload.ERROR) {
                VDARSDKController.log(Log.ERROR, TAG, Translator.translate(message) + " (" + d.getErrorMessage() + ")");
            }
        }
    }

    private boolean checkSystemLoaded(Observer obs) {
        if (VDARSDKController.getInstance() == null || !VDARSDKController.getInstance().isLoaded()) {
            notifyCompleted(obs, Translator.translate("The system is not yet loaded. Please retry later."), null, null);
            return false;
        }
        return true;
    }

    private void post(Map<String, String> fields, Observer obs) {
        VDARDownload.createDownloader(apiURL(""), fields, false, obs);
    }

    private URL apiURL(String query) {
        try {
            return new URL(getRemoteAPIServer(true) + query);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Invalid API URL setting", e);
        }
    }

    private static void notifyCompleted(Observer obs, String error, Object result, ArrayList<VDARContext> fetchedContexts) {
        if (obs != null) {
            obs.update(null, new ObserverUpdateInfo(ObserverUpdateInfo.COMPLETED, 1, error == null ? result : null, error, fetchedContexts));
        }
    }

    /**
     * The error of a failed request: the server's status code if it answered with one.
     */
    private static String serverError(VDARDownload d) {
        int code = d.getServerStatusCode();
        if (code != 0 && code / 100 != 2) {
            return String.format(Translator.translate("Server returned status code %d"), code);
        }
        return Translator.translate("Error while getting an answer from the server.");
    }

    private static String formEncode(Map<String, String> map) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (s.length() > 0) {
                s.append('&');
            }
            s.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return s.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
