/*
 * Stand-in for the native engine libVDARSDKEngine: the JNI entry points that the SWIG proxies of
 * com.ixtanix.android.vdarsdk.jni call. It keeps the state that the Java side sets and reads back,
 * keyed by the pointers it hands out; it renders nothing and tracks nothing.
 * - Contexts live on disk under the folder given to SDKController.initialize:
 *   <root>/contexts/<id>/context.properties (name, description, notificationTitle,
 *   notificationMessage, lastUpdate in seconds, files comma-separated), read on each call.
 * - The journal and rendering callbacks fire on what happens: a context entered (IN_CONTEXT with the
 *   id as a JSON string, RENDERING_FULL), left (OUT_CONTEXT, RENDERING_EMPTY), a notification posted
 *   (NOTIFICATION_POSTED).
 * - recognizeCodes decodes the last frame's luminance (Y plane) with ZXing.
 * - Engine lambdas are Java Lambdas, by handle (registerLambda).
 * - At initialize it creates the ProximitySensorOSLayer for its ProximityOSLayer_Android and forwards
 *   start/stop/registerSensor/unregisterSensor to it.
 * The static methods at the end (proximityOSLayer() ...) are read-back hooks for tests.
 */
package com.ixtanix.android.vdarsdk.jni;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.ixtanix.android.vdarsdk.ProximitySensorOSLayer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class VDARSDKEngineJNI {

  public static final String SDK_VERSION = "1.0-standin";

  /** An engine lambda or callback, run by handle. */
  public interface Lambda {
    void run(Object... args);
  }

  // ---------------------------------------------------------------- pointers

  private static final Map<Long, Object> heap = new ConcurrentHashMap<Long, Object>();
  private static final AtomicLong nextPtr = new AtomicLong(0x10000);

  /**
   * Pointers here are counter values spaced 16 apart, starting at 0x10010. So no pointer is ever
   * 0, and none is handed out again after free, unlike native addresses, which the allocator can
   * reuse.
   */
  private static long alloc(Object o) {
    long p = nextPtr.addAndGet(16);
    heap.put(p, o);
    return p;
  }

  @SuppressWarnings("unchecked")
  private static <T> T at(long p) {
    // A freed or unknown pointer gives null here. A pointer to the wrong type fails with a
    // ClassCastException at the caller's assignment. In the native library, either would instead
    // read whatever memory lies at that address.
    return (T) heap.get(p);
  }

  private static void free(long p) {
    heap.remove(p);
  }

  public static long registerLambda(Lambda l) {
    return alloc(l);
  }

  private static void runLambda(long h, Object... args) {
    Object l = heap.get(h);
    if (!(l instanceof Lambda)) {
      throw new IllegalStateException("No engine lambda " + h);
    }
    ((Lambda) l).run(args);
  }

  // ---------------------------------------------------------------- state

  private static final class Ctx {
    final String id;
    final String path;

    Ctx(String id, String path) {
      this.id = id;
      this.path = path;
    }
  }

  private static final class Notif {
    final String title;
    final String message;
    final long date;
    final String contextId;

    Notif(String title, String message, long date, String contextId) {
      this.title = title;
      this.message = message;
      this.date = date;
      this.contextId = contextId;
    }
  }

  private static final class Image {
    final long width;
    final long height;
    volatile byte[] data;
    final AtomicBoolean locked = new AtomicBoolean(false);

    Image(long width, long height) {
      this.width = width;
      this.height = height;
    }
  }

  private static final class Code {
    final String data;
    final int type;
    final boolean special;

    Code(String data, int type, boolean special) {
      this.data = data;
      this.type = type;
      this.special = special;
    }
  }

  /** The Java object behind a director (callback) pointer: weakly held while Java owns it. */
  private static final class Director {
    volatile Object strong;
    volatile WeakReference<Object> weak = new WeakReference<Object>(null);

    Object get() {
      Object o = strong;
      return o != null ? o : weak.get();
    }
  }

  private static final class Cursor<T> {
    final List<T> items;
    int next = 0;

    Cursor(List<T> items) {
      this.items = items;
    }
  }

  /** Everything SDKController.initialize starts afresh. */
  private static final class Engine {
    final String root;
    final String apiKey;
    final boolean startedInBackground;
    final long sdk = alloc("SDKController");
    final long contexts = alloc("ContextController");
    final long journal = alloc("Journal");
    final long rendering = alloc("RenderingEngine");
    final long vision = alloc("VisionSensorController");
    final long aggregator = alloc("VDARPoseAggregator");
    final long camera = alloc("VDARCamera");
    final long proximity = alloc("ProximityOSLayer_Android");
    ProximityOSLayer_Android proximityLayer;
    ProximitySensorOSLayer sensorLayer;

    int applicationState = SDKController.ApplicationState.ACTIVE_IN_BACKGROUND.swigValue();
    final Map<String, Long> loaded = new LinkedHashMap<String, Long>();
    final Set<String> rootContexts = new HashSet<String>();
    boolean rootContextsLoaded = false;
    String active;
    String previewing;
    Observer previewObserver;
    final List<Notif> pending = new ArrayList<Notif>();
    final Map<Integer, List<Long>> journalCallbacks = new HashMap<Integer, List<Long>>();
    final List<Long> renderingCallbacks = new ArrayList<Long>();
    final Map<String, String> remoteNotifications = new LinkedHashMap<String, String>();
    int saves;
    int memoryReleases;
    Thread renderingThread;

    boolean displayDebug;
    boolean renderingStarted;
    long currentPose;
    final List<String> postedEvents = new ArrayList<String>();
    int runForCalls;
    double lastRunTimestamp;

    Integer deviceOrientation;
    int recognizableCodes;
    boolean codeRecognition;
    byte[] lastFrame;
    long lastFrameWidth;
    long lastFrameHeight;
    double lastFrameTimestamp;
    final long homography = alloc(new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 });
    Object poseFilter;
    long cameraFrameHeight;
    long cameraFrameWidth;

    final Map<String, float[]> sensorData = new HashMap<String, float[]>();

    Engine(String root, String apiKey, boolean startedInBackground) {
      this.root = root;
      this.apiKey = apiKey;
      this.startedInBackground = startedInBackground;
    }
  }

  private static final Object lock = new Object();
  /** VisionSensorController.lockEngine: frames are not processed while it is held. */
  private static final ReentrantLock visionLock = new ReentrantLock();
  private static volatile Engine engine = new Engine(null, null, false);

  // ---------------------------------------------------------------- contexts on disk

  private static File contextsDir() {
    return new File(engine.root, "contexts");
  }

  private static String contextPath(String id) {
    return new File(contextsDir(), id).getPath();
  }

  /** The context's descriptor, or null if it has none. */
  private static Properties descriptor(String path) {
    if (path == null) {
      return null;
    }
    File f = new File(path, "context.properties");
    if (!f.isFile()) {
      return null;
    }
    Properties p = new Properties();
    try (InputStreamReader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
      p.load(r);
    } catch (IOException e) {
      return null;
    }
    return p;
  }

  private static String field(Ctx c, String key) {
    Properties p = descriptor(c.path);
    return p == null ? "" : p.getProperty(key, "");
  }

  private static long lastUpdate(Properties p) {
    try {
      return Long.parseLong(p.getProperty("lastUpdate", "0").trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static List<String> installedContexts() {
    List<String> ids = new ArrayList<String>();
    File[] dirs = contextsDir().listFiles();
    if (dirs != null) {
      for (File d : dirs) {
        if (new File(d, "context.properties").isFile()) {
          ids.add(d.getName());
        }
      }
    }
    Collections.sort(ids);
    return ids;
  }

  private static boolean removeTree(File f) {
    File[] children = f.listFiles();
    if (children != null) {
      for (File c : children) {
        removeTree(c);
      }
    }
    return f.delete();
  }

  private static boolean unzip(String zipPath, String id) {
    File dir = new File(contextsDir(), id);
    removeTree(dir);
    dir.mkdirs();
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
      byte[] buf = new byte[8192];
      for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
        File out = new File(dir, entry.getName());
        if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
          continue;
        }
        if (entry.isDirectory()) {
          out.mkdirs();
          continue;
        }
        out.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(out)) {
          for (int n; (n = in.read(buf)) > 0;) {
            o.write(buf, 0, n);
          }
        }
      }
    } catch (IOException e) {
      removeTree(dir);
      return false;
    }
    return descriptor(dir.getPath()) != null;
  }

  // ---------------------------------------------------------------- what happens (callbacks fire outside the lock)

  private static void runAll(List<Runnable> after) {
    for (Runnable r : after) {
      r.run();
    }
  }

  private static void journal(int event, String eventStr) {
    List<Long> ptrs;
    synchronized (lock) {
      List<Long> l = engine.journalCallbacks.get(event);
      ptrs = l == null ? new ArrayList<Long>() : new ArrayList<Long>(l);
    }
    for (long p : ptrs) {
      Director d = at(p);
      Object o = d == null ? null : d.get();
      if (o != null) {
        SwigDirector_JournalCallbackJava_run((JournalCallbackJava) o, eventStr);
      }
    }
  }

  private static void rendering(RenderingState state) {
    List<Long> ptrs;
    long w, h;
    synchronized (lock) {
      ptrs = new ArrayList<Long>(engine.renderingCallbacks);
      w = engine.lastFrameWidth;
      h = engine.lastFrameHeight;
    }
    for (long p : ptrs) {
      Director d = at(p);
      Object o = d == null ? null : d.get();
      if (o != null) {
        SwigDirector_RenderingCallbackJava_run((RenderingCallbackJava) o, state.swigValue(), w, h);
      }
    }
  }

  /** Under the lock: leaves the active context; a preview that ends so is reported cancelled. */
  private static void leave(Engine e, List<Runnable> after) {
    final String id = e.active;
    final Observer o = id.equals(e.previewing) ? e.previewObserver : null;
    e.active = null;
    if (id.equals(e.previewing)) {
      e.previewing = null;
      e.previewObserver = null;
    }
    after.add(new Runnable() {
      public void run() {
        journal(SystemEvent.OUT_CONTEXT.swigValue(), JSONObject.quote(id));
        rendering(RenderingState.RENDERING_EMPTY);
        if (o != null) {
          o.update(null, null);
        }
      }
    });
  }

  /** Under the lock: enters the context, leaving the active one; its notification is done with. */
  private static void enter(Engine e, final String id, List<Runnable> after) {
    removePending(e, id);
    if (id.equals(e.active)) {
      return;
    }
    if (e.active != null) {
      leave(e, after);
    }
    e.active = id;
    after.add(new Runnable() {
      public void run() {
        journal(SystemEvent.IN_CONTEXT.swigValue(), JSONObject.quote(id));
        rendering(RenderingState.RENDERING_FULL);
      }
    });
  }

  private static void removePending(Engine e, String id) {
    for (int i = e.pending.size() - 1; i >= 0; i--) {
      if (e.pending.get(i).contextId.equals(id)) {
        e.pending.remove(i);
      }
    }
  }

  /** Under the lock. */
  private static void unload(Engine e, String id, List<Runnable> after) {
    e.loaded.remove(id);
    if (id.equals(e.active)) {
      leave(e, after);
    }
  }

  private static boolean load(String id) {
    if (id == null || descriptor(contextPath(id)) == null) {
      return false;
    }
    synchronized (lock) {
      Engine e = engine;
      if (!e.loaded.containsKey(id)) {
        e.loaded.put(id, alloc(new Ctx(id, contextPath(id))));
      }
    }
    return true;
  }

  private static void releaseMemory() {
    List<Runnable> after = new ArrayList<Runnable>();
    synchronized (lock) {
      Engine e = engine;
      e.memoryReleases++;
      for (String id : new ArrayList<String>(e.loaded.keySet())) {
        if (!id.equals(e.active)) {
          unload(e, id, after);
        }
      }
    }
    runAll(after);
  }

  private static boolean save() {
    synchronized (lock) {
      engine.saves++;
    }
    return true;
  }

  // ---------------------------------------------------------------- upcasts and deletes

  public static long VDARObject_SWIGUpcast(long p) { return p; }
  public static long ProximityOSLayer_SWIGUpcast(long p) { return p; }
  public static long ProximityOSLayer_Android_SWIGUpcast(long p) { return p; }
  public static long SDKController_SWIGUpcast(long p) { return p; }
  public static long ContextController_SWIGUpcast(long p) { return p; }
  public static long RenderingEngine_SWIGUpcast(long p) { return p; }
  public static long VisionSensorController_SWIGUpcast(long p) { return p; }
  public static long VDARPoseAggregator_SWIGUpcast(long p) { return p; }
  public static long VDARCamera_SWIGUpcast(long p) { return p; }
  public static long Journal_SWIGUpcast(long p) { return p; }
  public static long Context_SWIGUpcast(long p) { return p; }

  public static void delete_VDARObject(long p) { free(p); }
  public static void delete_ProximityOSLayer(long p) { free(p); }
  public static void delete_ProximityOSLayer_Android(long p) { free(p); }
  public static void delete_SDKController(long p) { free(p); }
  public static void delete_ContextController(long p) { free(p); }
  public static void delete_RenderingEngine(long p) { free(p); }
  public static void delete_VisionSensorController(long p) { free(p); }
  public static void delete_VDARPoseAggregator(long p) { free(p); }
  public static void delete_VDARCamera(long p) { free(p); }
  public static void delete_Journal(long p) { free(p); }
  public static void delete_Context(long p) { free(p); }
  public static void delete_VDARImage(long p) { free(p); }
  public static void delete_VDARCodeImpl(long p) { free(p); }
  public static void delete_VDARPoseFilter(long p) { free(p); }
  public static void delete_VDARMatrix3x3(long p) { free(p); }
  public static void delete_VDARMatrix4x4(long p) { free(p); }
  public static void delete_Event(long p) { free(p); }
  public static void delete_RenderingCallbackJava(long p) { free(p); }
  public static void delete_JournalCallbackJava(long p) { free(p); }
  public static void delete_ContextNotification(long p) { free(p); }
  public static void delete_StringVector(long p) { free(p); }
  public static void delete_StringVectorIterator(long p) { free(p); }
  public static void delete_StringBoolUnorderedMap(long p) { free(p); }
  public static void delete_StringStringMap(long p) { free(p); }
  public static void delete_StringStringMapIterator(long p) { free(p); }
  public static void delete_StringStringMapIteratorElement(long p) { free(p); }
  public static void delete_ImageTexture(long p) { free(p); }

  /** A vector owns its elements. */
  public static void delete_VDARCodeImplVector(long p) {
    List<Long> items = at(p);
    if (items != null) {
      for (long i : items) {
        free(i);
      }
    }
    free(p);
  }

  public static void delete_ContextNotificationVector(long p) {
    delete_VDARCodeImplVector(p);
  }

  // ---------------------------------------------------------------- SDKController

  public static void SDKController_initialize(String dataFolderPath, String apiKey, boolean startedInBackground) {
    Engine e = new Engine(dataFolderPath, apiKey, startedInBackground);
    new File(dataFolderPath, "contexts").mkdirs();
    e.proximityLayer = new ProximityOSLayer_Android(e.proximity, false);
    e.sensorLayer = new ProximitySensorOSLayer(e.proximityLayer);
    Engine old;
    synchronized (lock) {
      old = engine;
      engine = e;
    }
    if (old.sensorLayer != null) {
      old.sensorLayer.clearJNIInstance();
    }
  }

  public static long SDKController_getInstance() {
    return engine.sdk;
  }

  public static String SDKController_SDK_VERSION_get() {
    return SDK_VERSION;
  }

  public static void SDKController_getHeadersForRessourceLoader(long mapPtr, StringStringMap map) {
    Map<String, String> m = at(mapPtr);
    Engine e = engine;
    m.put("X-VDARSDK-Version", SDK_VERSION);
    if (e.apiKey != null) {
      m.put("X-VDARSDK-API-Key", e.apiKey);
    }
  }

  public static void SDKController_applicationStateChanged(long p, SDKController self, int state) {
    synchronized (lock) {
      engine.applicationState = state;
    }
  }

  public static int SDKController_getCurrentApplicationState(long p, SDKController self) {
    synchronized (lock) {
      return engine.applicationState;
    }
  }

  /** Posts the context's notification (one per context) and tells the journal. */
  public static void SDKController_processLocalNotification(long p, SDKController self, String contextID, String parameters) {
    Properties d = descriptor(contextPath(contextID));
    if (d == null) {
      return;
    }
    synchronized (lock) {
      Engine e = engine;
      removePending(e, contextID);
      e.pending.add(new Notif(d.getProperty("notificationTitle", ""), d.getProperty("notificationMessage", ""),
          lastUpdate(d) * 1000L, contextID));
    }
    journal(SystemEvent.NOTIFICATION_POSTED.swigValue(), JSONObject.quote(contextID));
  }

  /** The script is kept by notification id (there is no script engine to run it). */
  public static void SDKController_processRemoteNotification(long p, SDKController self, String notificationID, String script) {
    synchronized (lock) {
      engine.remoteNotifications.put(notificationID, script);
    }
  }

  public static void SDKController_releaseMemory(long p, SDKController self) {
    releaseMemory();
  }

  public static boolean SDKController_save(long p, SDKController self) {
    return save();
  }

  // ---------------------------------------------------------------- VDARSDKEngine (module functions)

  public static void runLambda__SWIG_0(long lambda) {
    runLambda(lambda, new Object[0]);
  }

  public static void runLambda__SWIG_1(long lambda, String result, int statusCode) {
    runLambda(lambda, result, statusCode);
  }

  public static void runLambda__SWIG_2(long lambda, boolean error, String message) {
    runLambda(lambda, error, message);
  }

  public static void runCallback(long callback, boolean success, String error, long userInfo) {
    runLambda(callback, success, error, userInfo);
  }

  public static void runCallback2(long callback, long user1, long user2) {
    runLambda(callback, user1, user2);
  }

  public static void runLambdaFrameGrabber(long lambda, long texPtr, ImageTexture imageTexture) {
    runLambda(lambda, imageTexture);
  }

  public static void VDARSDK_callback_CertificateSignature(long callback, long userInfo, byte[] signature, int length) {
    runLambda(callback, userInfo, signature, length);
  }

  public static void loadImageDataIntoOpenGLTexture_callback(int target, int textureID, float[] textureCoordinates, long callback, long userInfo, String error) {
    runLambda(callback, target, textureID, textureCoordinates, userInfo, error);
  }

  public static void setRenderingThread() {
    synchronized (lock) {
      engine.renderingThread = Thread.currentThread();
    }
  }

  public static String getPlatformInfo() {
    Engine e = engine;
    return "VDARSDK engine stand-in " + SDK_VERSION + ", " + System.getProperty("os.name") + "/" + System.getProperty("os.arch")
        + ", CPU family " + AndroidCpuFamily.swigToEnum(CPUFeaturesJNI.android_getCpuFamily())
        + " (features 0x" + Long.toHexString(CPUFeaturesJNI.android_getCpuFeatures()) + "), data folder " + e.root;
  }

  // ---------------------------------------------------------------- ContextController

  public static long ContextController_getInstance() {
    return engine.contexts;
  }

  public static String ContextController_getContextPath(long p, ContextController self, String cID) {
    return contextPath(cID);
  }

  public static void ContextController_releaseMemory(long p, ContextController self) {
    releaseMemory();
  }

  /** Loads every installed context: these are the root contexts. */
  public static boolean ContextController_initializeContexts(long p, ContextController self) {
    List<String> ids = installedContexts();
    for (String id : ids) {
      load(id);
    }
    synchronized (lock) {
      engine.rootContexts.addAll(ids);
      engine.rootContextsLoaded = true;
    }
    return true;
  }

  /** Enters the context as a preview; the observer hears if it could not start or ends other than by cancelPreview. */
  public static boolean ContextController_previewContext(long p, ContextController self, long ctxPtr, Context context, Observer callback) {
    Ctx c = at(ctxPtr);
    if (c == null || descriptor(c.path) == null) {
      if (callback != null) {
        callback.update(null, "Unable to preview context");
      }
      return false;
    }
    List<Runnable> after = new ArrayList<Runnable>();
    synchronized (lock) {
      Engine e = engine;
      enter(e, c.id, after);
      e.previewing = c.id;
      e.previewObserver = callback;
    }
    runAll(after);
    return true;
  }

  public static void ContextController_cancelPreview(long p, ContextController self) {
    List<Runnable> after = new ArrayList<Runnable>();
    synchronized (lock) {
      Engine e = engine;
      if (e.previewing != null) {
        e.previewObserver = null;
        if (e.previewing.equals(e.active)) {
          leave(e, after);
        }
        e.previewing = null;
      }
    }
    runAll(after);
  }

  public static long ContextController_getContext(long p, ContextController self, String cID) {
    synchronized (lock) {
      Long c = engine.loaded.get(cID);
      return c == null ? 0 : c;
    }
  }

  public static long ContextController_getJournal(long p, ContextController self) {
    return engine.journal;
  }

  public static boolean ContextController_areRootContextsLoaded(long p, ContextController self) {
    synchronized (lock) {
      return engine.rootContextsLoaded;
    }
  }

  public static String ContextController_getContextRootPath(long p, ContextController self) {
    return contextsDir().getPath();
  }

  public static long ContextController_getNumberOfContexts(long p, ContextController self) {
    return installedContexts().size();
  }

  public static void ContextController_getContextIDs(long p, ContextController self, long vecPtr, StringVector ids) {
    List<String> l = at(vecPtr);
    l.addAll(installedContexts());
  }

  public static long ContextController_getContextNotifications(long p, ContextController self) {
    List<Long> items = new ArrayList<Long>();
    synchronized (lock) {
      for (Notif n : engine.pending) {
        items.add(alloc(n));
      }
    }
    return alloc(items);
  }

  public static boolean ContextController_loadContext__SWIG_0(long p, ContextController self, String cID, boolean executeMainJS, boolean createDirectories) {
    return load(cID);
  }

  public static boolean ContextController_loadContext__SWIG_1(long p, ContextController self, String cID, boolean executeMainJS) {
    return load(cID);
  }

  public static boolean ContextController_loadContext__SWIG_2(long p, ContextController self, String cID) {
    return load(cID);
  }

  public static void ContextController_unloadContext__SWIG_0(long p, ContextController self, String cID, boolean keepMemory) {
    List<Runnable> after = new ArrayList<Runnable>();
    synchronized (lock) {
      unload(engine, cID, after);
    }
    runAll(after);
  }

  public static void ContextController_unloadContext__SWIG_1(long p, ContextController self, String cID) {
    ContextController_unloadContext__SWIG_0(p, self, cID, false);
  }

  public static boolean ContextController_shouldUpdateContext(long p, ContextController self, String cID, long remoteTimestamp) {
    Properties d = descriptor(contextPath(cID));
    return d == null || lastUpdate(d) < remoteTimestamp;
  }

  public static boolean ContextController_addContext__SWIG_0(long p, ContextController self, String zipPath, String cID) {
    return unzip(zipPath, cID);
  }

  public static boolean ContextController_addContext__SWIG_1(long p, ContextController self, String contextPath, String cID, Runnable contextCallbackAfterInsert) {
    boolean ok = unzip(contextPath, cID);
    if (ok && contextCallbackAfterInsert != null) {
      contextCallbackAfterInsert.run();
    }
    return ok;
  }

  public static boolean ContextController_removeContext(long p, ContextController self, String cID) {
    List<Runnable> after = new ArrayList<Runnable>();
    synchronized (lock) {
      Engine e = engine;
      unload(e, cID, after);
      removePending(e, cID);
      e.rootContexts.remove(cID);
    }
    runAll(after);
    return removeTree(new File(contextPath(cID)));
  }

  public static void ContextController_unloadAllNonRootContexts(long p, ContextController self) {
    List<Runnable> after = new ArrayList<Runnable>();
    synchronized (lock) {
      Engine e = engine;
      for (String id : new ArrayList<String>(e.loaded.keySet())) {
        if (!e.rootContexts.contains(id)) {
          unload(e, id, after);
        }
      }
    }
    runAll(after);
  }

  public static void ContextController_unloadAllContexts(long p, ContextController self) {
    List<Runnable> after = new ArrayList<Runnable>();
    synchronized (lock) {
      Engine e = engine;
      for (String id : new ArrayList<String>(e.loaded.keySet())) {
        unload(e, id, after);
      }
    }
    runAll(after);
  }

  public static boolean ContextController_save(long p, ContextController self) {
    return save();
  }

  /** Removes the installed contexts that the map does not name. */
  public static boolean ContextController_removeUnnecessaryContexts(long p, ContextController self, long mapPtr, StringBoolUnorderedMap contextsToKeep) {
    Map<String, Boolean> keep = at(mapPtr);
    boolean ok = true;
    for (String id : installedContexts()) {
      if (!keep.containsKey(id)) {
        ok &= ContextController_removeContext(p, self, id);
      }
    }
    return ok;
  }

  /** Makes the loaded contexts those the map sets to true. */
  public static void ContextController_refreshContexts(long p, ContextController self, long mapPtr, StringBoolUnorderedMap contextsToKeep) {
    Map<String, Boolean> keep = at(mapPtr);
    List<Runnable> after = new ArrayList<Runnable>();
    synchronized (lock) {
      Engine e = engine;
      for (String id : new ArrayList<String>(e.loaded.keySet())) {
        if (!Boolean.TRUE.equals(keep.get(id))) {
          unload(e, id, after);
        }
      }
    }
    runAll(after);
    for (Map.Entry<String, Boolean> k : keep.entrySet()) {
      if (k.getValue()) {
        load(k.getKey());
      }
    }
  }

  /** Removes the folders under contexts/ that hold no descriptor (broken installs). */
  public static void ContextController_cleanContexts(long p, ContextController self) {
    File[] dirs = contextsDir().listFiles();
    if (dirs != null) {
      for (File d : dirs) {
        if (!new File(d, "context.properties").isFile()) {
          removeTree(d);
        }
      }
    }
  }

  // ---------------------------------------------------------------- Context

  public static long new_Context(String remoteID, String contextPath) {
    return alloc(new Ctx(remoteID == null ? "" : remoteID, contextPath));
  }

  public static boolean Context_hasError(long p, Context self) {
    Ctx c = at(p);
    return descriptor(c.path) == null;
  }

  public static String Context_getRemoteId(long p, Context self) {
    Ctx c = at(p);
    return c.id;
  }

  public static long Context_getLastUpdated(long p, Context self) {
    Ctx c = at(p);
    Properties d = descriptor(c.path);
    return d == null ? 0 : lastUpdate(d);
  }

  public static String Context_getName(long p, Context self) {
    return field((Ctx) at(p), "name");
  }

  public static String Context_getContextPath(long p, Context self) {
    Ctx c = at(p);
    return c.path;
  }

  public static String Context_getDesc(long p, Context self) {
    return field((Ctx) at(p), "description");
  }

  public static String Context_getNotifTitle(long p, Context self) {
    return field((Ctx) at(p), "notificationTitle");
  }

  public static String Context_getNotifMessage(long p, Context self) {
    return field((Ctx) at(p), "notificationMessage");
  }

  public static long Context_getContextFiles(long p, Context self) {
    List<String> files = new ArrayList<String>();
    for (String f : field((Ctx) at(p), "files").split(",")) {
      if (f.trim().length() > 0) {
        files.add(f.trim());
      }
    }
    return alloc(files);
  }

  public static void Context_activate(long p, Context self) {
    Ctx c = at(p);
    List<Runnable> after = new ArrayList<Runnable>();
    synchronized (lock) {
      enter(engine, c.id, after);
    }
    runAll(after);
  }

  public static void Context_ignore(long p, Context self) {
    Ctx c = at(p);
    List<Runnable> after = new ArrayList<Runnable>();
    synchronized (lock) {
      Engine e = engine;
      removePending(e, c.id);
      if (c.id.equals(e.active)) {
        leave(e, after);
      }
    }
    runAll(after);
  }

  // ---------------------------------------------------------------- ContextNotification(Vector)

  public static String ContextNotification_getTitle(long p, ContextNotification self) {
    Notif n = at(p);
    return n.title;
  }

  public static String ContextNotification_getMessage(long p, ContextNotification self) {
    Notif n = at(p);
    return n.message;
  }

  public static long ContextNotification_getDate(long p, ContextNotification self) {
    Notif n = at(p);
    return n.date;
  }

  public static String ContextNotification_getContextId(long p, ContextNotification self) {
    Notif n = at(p);
    return n.contextId;
  }

  public static long ContextNotificationVector_size(long p, ContextNotificationVector self) {
    List<Long> l = at(p);
    return l.size();
  }

  public static long ContextNotificationVector_get(long p, ContextNotificationVector self, int i) {
    List<Long> l = at(p);
    return l.get(i);
  }

  // ---------------------------------------------------------------- Journal and the director callbacks

  public static void Journal_addJournalCallback(long p, Journal self, int eventType, long cbPtr, JournalCallbackJava callback) {
    synchronized (lock) {
      List<Long> l = engine.journalCallbacks.get(eventType);
      if (l == null) {
        l = new ArrayList<Long>();
        engine.journalCallbacks.put(eventType, l);
      }
      l.add(cbPtr);
    }
  }

  public static long new_JournalCallbackJava() {
    return alloc(new Director());
  }

  public static long new_RenderingCallbackJava() {
    return alloc(new Director());
  }

  private static void connect(Object self, long p, boolean memOwn, boolean weakGlobal) {
    Director d = at(p);
    d.weak = new WeakReference<Object>(self);
    // This holds the object weakly only when memOwn and weakGlobal are both true. SWIG's director
    // glue holds it weakly when weakGlobal is true or memOwn is false. So a callback connected
    // with memOwn false is held strongly here, but weakly by SWIG.
    d.strong = memOwn && weakGlobal ? null : self;
  }

  private static void changeOwnership(Object self, long p, boolean takeOrRelease) {
    Director d = at(p);
    d.weak = new WeakReference<Object>(self);
    d.strong = takeOrRelease ? null : self;
  }

  public static void JournalCallbackJava_director_connect(JournalCallbackJava self, long p, boolean memOwn, boolean weakGlobal) {
    connect(self, p, memOwn, weakGlobal);
  }

  public static void RenderingCallbackJava_director_connect(RenderingCallbackJava self, long p, boolean memOwn, boolean weakGlobal) {
    connect(self, p, memOwn, weakGlobal);
  }

  public static void JournalCallbackJava_change_ownership(JournalCallbackJava self, long p, boolean takeOrRelease) {
    changeOwnership(self, p, takeOrRelease);
  }

  public static void RenderingCallbackJava_change_ownership(RenderingCallbackJava self, long p, boolean takeOrRelease) {
    changeOwnership(self, p, takeOrRelease);
  }

  /** The engine's base callbacks do nothing. */
  public static void JournalCallbackJava_run(long p, JournalCallbackJava self, String eventStr) {
  }

  public static void RenderingCallbackJava_run(long p, RenderingCallbackJava self, int state, long width, long height) {
  }

  public static void SwigDirector_JournalCallbackJava_run(JournalCallbackJava self, String eventStr) {
    self.run(eventStr);
  }

  public static void SwigDirector_RenderingCallbackJava_run(RenderingCallbackJava self, int state, long width, long height) {
    self.run(RenderingState.swigToEnum(state), width, height);
  }

  // ---------------------------------------------------------------- RenderingEngine

  public static long RenderingEngine_getInstance() {
    return engine.rendering;
  }

  public static float RenderingEngine_farClippingPlane_get() {
    return 10000f;
  }

  public static float RenderingEngine_nearClippingPlane_get() {
    return 1f;
  }

  public static void RenderingEngine_setDisplayDebugMode(long p, RenderingEngine self, boolean displayDebug) {
    synchronized (lock) {
      engine.displayDebug = displayDebug;
    }
  }

  public static boolean RenderingEngine_getDisplayDebugMode(long p, RenderingEngine self) {
    synchronized (lock) {
      return engine.displayDebug;
    }
  }

  /** Nothing is rendered, so there is no rendering data to unload. */
  public static void RenderingEngine_unloadRenderingData(long p, RenderingEngine self) {
  }

  public static void RenderingEngine_stopRendering(long p, RenderingEngine self) {
    synchronized (lock) {
      engine.renderingStarted = false;
    }
  }

  public static void RenderingEngine_startRendering(long p, RenderingEngine self) {
    synchronized (lock) {
      engine.renderingStarted = true;
    }
  }

  public static void RenderingEngine_setCurrentPose(long p, RenderingEngine self, long posePtr, VDARMatrix4x4 pose) {
    synchronized (lock) {
      engine.currentPose = posePtr;
    }
  }

  /** Nothing is rendered, so an event processed at once changes nothing. */
  public static void RenderingEngine_processEvent(long p, RenderingEngine self, long evPtr, Event ev) {
  }

  public static void RenderingEngine_postEvent(long p, RenderingEngine self, long evPtr, Event ev) {
    int[] e = at(evPtr);
    synchronized (lock) {
      engine.postedEvents.add(EventType.swigToEnum(e[0]).name() + ":" + e[1]);
    }
  }

  public static void RenderingEngine_runFor__SWIG_0(long p, RenderingEngine self, long nbMilliseconds, double currentTimeStamp) {
    synchronized (lock) {
      engine.runForCalls++;
      engine.lastRunTimestamp = currentTimeStamp;
    }
  }

  public static void RenderingEngine_runFor__SWIG_1(long p, RenderingEngine self, long nbMilliseconds) {
    synchronized (lock) {
      engine.runForCalls++;
    }
  }

  /** Nothing is rendered. */
  public static void RenderingEngine_render(long p, RenderingEngine self, double timestamp) {
  }

  /** Content fills the view while a context is entered. */
  public static boolean RenderingEngine_isRenderingFullscreen(long p, RenderingEngine self) {
    synchronized (lock) {
      return engine.active != null;
    }
  }

  public static void RenderingEngine_addRenderingCallback(long p, RenderingEngine self, long cbPtr, RenderingCallbackJava callback) {
    synchronized (lock) {
      engine.renderingCallbacks.add(cbPtr);
    }
  }

  public static void RenderingEngine_removeRenderingCallback(long p, RenderingEngine self, long cbPtr, RenderingCallbackJava callback) {
    synchronized (lock) {
      engine.renderingCallbacks.remove(cbPtr);
    }
  }

  public static long new_Event(int type, int parameter) {
    return alloc(new int[] { type, parameter });
  }

  // ---------------------------------------------------------------- VisionSensorController, pose aggregator, camera, images, codes

  public static long VisionSensorController_getInstance() {
    return engine.vision;
  }

  public static void VisionSensorController_setDeviceOrientation(long p, VisionSensorController self, int orientation) {
    synchronized (lock) {
      engine.deviceOrientation = orientation;
    }
  }

  public static void VisionSensorController_setRecognizableCode(long p, VisionSensorController self, int codeTypes) {
    synchronized (lock) {
      engine.recognizableCodes = codeTypes;
    }
  }

  public static void VisionSensorController_setCodeRecognitionState(long p, VisionSensorController self, boolean enabled) {
    synchronized (lock) {
      engine.codeRecognition = enabled;
    }
  }

  public static long VisionSensorController_getPoseAggregator(long p, VisionSensorController self) {
    return engine.aggregator;
  }

  public static void VisionSensorController_lockEngine(long p, VisionSensorController self) {
    visionLock.lock();
  }

  public static void VisionSensorController_unlockEngine(long p, VisionSensorController self) {
    visionLock.unlock();
  }

  /** The models are those of the installed contexts. */
  public static long VisionSensorController_getNbModelsInDB(long p, VisionSensorController self) {
    return installedContexts().size();
  }

  /** Keeps the frame for recognizeCodes; there is no tracking. */
  public static void VisionSensorController_processNewFrame(long p, VisionSensorController self, long imgPtr, VDARImage frame, double timestamp, long rotPtr, VDARMatrix3x3 deviceRotation) {
    Image img = at(imgPtr);
    Engine e = engine;
    visionLock.lock();
    try {
      byte[] data = img.data;
      synchronized (lock) {
        e.lastFrame = data == null ? null : data.clone();
        e.lastFrameWidth = img.width;
        e.lastFrameHeight = img.height;
        e.lastFrameTimestamp = timestamp;
      }
    } finally {
      visionLock.unlock();
    }
  }

  /** The engine's code types: one bit each, as VDARCodeType numbers them. */
  private static final BarcodeFormat[] CODE_FORMATS = { BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
      BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_39, BarcodeFormat.CODE_128 };

  /** A special code is a QR code addressed to the SDK: "vdarsdk://" (10 characters) then action/value. */
  private static final String SPECIAL_CODE_PREFIX = "vdarsdk://";

  public static long VisionSensorController_recognizeCodes(long p, VisionSensorController self) {
    byte[] y;
    int w, h, types;
    boolean enabled;
    synchronized (lock) {
      Engine e = engine;
      y = e.lastFrame;
      w = (int) e.lastFrameWidth;
      h = (int) e.lastFrameHeight;
      types = e.recognizableCodes;
      enabled = e.codeRecognition;
    }
    List<Long> items = new ArrayList<Long>();
    List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
    for (int i = 0; i < CODE_FORMATS.length; i++) {
      if ((types & (1 << i)) != 0) {
        formats.add(CODE_FORMATS[i]);
      }
    }
    if (enabled && y != null && w > 0 && h > 0 && y.length >= w * h && !formats.isEmpty()) {
      Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
      hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
      MultiFormatReader reader = new MultiFormatReader();
      reader.setHints(hints);
      BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(y, w, h, 0, 0, w, h, false)));
      try {
        for (Result r : new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints)) {
          int type = 1 << Arrays.asList(CODE_FORMATS).indexOf(r.getBarcodeFormat());
          boolean special = r.getBarcodeFormat() == BarcodeFormat.QR_CODE && r.getText().startsWith(SPECIAL_CODE_PREFIX);
          items.add(alloc(new Code(r.getText(), type, special)));
        }
      } catch (NotFoundException e) {
        // no code in the frame
      }
    }
    return alloc(items);
  }

  public static long VDARCodeImplVector_size(long p, VDARCodeImplVector self) {
    List<Long> l = at(p);
    return l.size();
  }

  /** A copy of the element, owned by the caller. */
  public static long VDARCodeImplVector_get(long p, VDARCodeImplVector self, int i) {
    List<Long> l = at(p);
    Code c = at(l.get(i));
    return alloc(new Code(c.data, c.type, c.special));
  }

  public static String VDARCodeImpl_getData(long p, VDARCodeImpl self) {
    Code c = at(p);
    return c.data;
  }

  public static int VDARCodeImpl_getType(long p, VDARCodeImpl self) {
    Code c = at(p);
    return c.type;
  }

  public static boolean VDARCodeImpl_isSpecialCode(long p, VDARCodeImpl self) {
    Code c = at(p);
    return c.special;
  }

  public static void VDARPoseAggregator_setPoseFilter(long p, VDARPoseAggregator self, long filterPtr, VDARPoseFilter filter) {
    synchronized (lock) {
      engine.poseFilter = filter;
    }
  }

  public static long VDARPoseAggregator_getCurrentHomography(long p, VDARPoseAggregator self) {
    return engine.homography;
  }

  public static long new_VDARPoseFilter() {
    return alloc(new Object());
  }

  public static float VDARMatrix3x3_get(long p, VDARMatrix3x3 self, int row, int col) {
    float[] m = at(p);
    return m[row * 3 + col];
  }

  public static long VDARCamera_get() {
    return engine.camera;
  }

  public static void VDARCamera_setCameraDeviceFrameSize(long p, VDARCamera self, long height, long width) {
    synchronized (lock) {
      engine.cameraFrameHeight = height;
      engine.cameraFrameWidth = width;
    }
  }

  public static long new_VDARImage(long width, long height) {
    return alloc(new Image(width, height));
  }

  public static long VDARImage_width(long p, VDARImage self) {
    Image i = at(p);
    return i.width;
  }

  public static long VDARImage_height(long p, VDARImage self) {
    Image i = at(p);
    return i.height;
  }

  public static void VDARImage_setData(long p, VDARImage self, ByteBuffer data) {
    Image i = at(p);
    ByteBuffer b = data.duplicate();
    b.clear();
    byte[] copy = new byte[b.remaining()];
    b.get(copy);
    i.data = copy;
  }

  public static void VDARImage_setDataNormalArray(long p, VDARImage self, byte[] data) {
    Image i = at(p);
    i.data = data == null ? null : data.clone();
  }

  public static boolean VDARImage_tryLock(long p, VDARImage self) {
    Image i = at(p);
    return i.locked.compareAndSet(false, true);
  }

  public static void VDARImage_unlock(long p, VDARImage self) {
    Image i = at(p);
    i.locked.set(false);
  }

  public static long new_ImageTexture(int textureID, int width, int height) {
    return alloc(new int[] { textureID, width, height });
  }

  // ---------------------------------------------------------------- strings and maps

  public static long new_StringVector() {
    return alloc(new ArrayList<String>());
  }

  public static long StringVector_iterator(long p, StringVector self) {
    List<String> l = at(p);
    return alloc(new Cursor<String>(new ArrayList<String>(l)));
  }

  public static boolean StringVectorIterator_hasNext(long p, StringVectorIterator self) {
    Cursor<String> c = at(p);
    return c.next < c.items.size();
  }

  public static String StringVectorIterator_next(long p, StringVectorIterator self) {
    Cursor<String> c = at(p);
    return c.items.get(c.next++);
  }

  public static long new_StringBoolUnorderedMap() {
    return alloc(new HashMap<String, Boolean>());
  }

  public static void StringBoolUnorderedMap_set(long p, StringBoolUnorderedMap self, String key, boolean value) {
    Map<String, Boolean> m = at(p);
    m.put(key, value);
  }

  public static long new_StringStringMap() {
    return alloc(new LinkedHashMap<String, String>());
  }

  public static long StringStringMap_iterator(long p, StringStringMap self) {
    Map<String, String> m = at(p);
    List<String[]> entries = new ArrayList<String[]>();
    for (Map.Entry<String, String> e : m.entrySet()) {
      entries.add(new String[] { e.getKey(), e.getValue() });
    }
    return alloc(new Cursor<String[]>(entries));
  }

  public static boolean StringStringMapIterator_hasNext(long p, StringStringMapIterator self) {
    Cursor<String[]> c = at(p);
    return c.next < c.items.size();
  }

  public static long StringStringMapIterator_next(long p, StringStringMapIterator self) {
    Cursor<String[]> c = at(p);
    return alloc(c.items.get(c.next++));
  }

  public static String StringStringMapIteratorElement_getKey(long p, StringStringMapIteratorElement self) {
    String[] e = at(p);
    return e[0];
  }

  public static String StringStringMapIteratorElement_getValue(long p, StringStringMapIteratorElement self) {
    String[] e = at(p);
    return e[1];
  }

  // ---------------------------------------------------------------- proximity

  public static boolean ProximityOSLayer_Android_updateSensorData(long p, ProximityOSLayer_Android self, String beaconID, int proximity, float distance, float accuracy) {
    synchronized (lock) {
      engine.sensorData.put(beaconID, new float[] { proximity, distance, accuracy });
    }
    return true;
  }

  public static boolean ProximityOSLayer_Android_start(long p, ProximityOSLayer_Android self) {
    return engine.sensorLayer.startScanning();
  }

  public static boolean ProximityOSLayer_Android_stop(long p, ProximityOSLayer_Android self) {
    return engine.sensorLayer.stopScanning();
  }

  public static boolean ProximityOSLayer_Android_registerSensor(long p, ProximityOSLayer_Android self, String beaconID, int major, int minor, boolean addBefore) {
    return engine.sensorLayer.registerSensor(beaconID, major, minor, addBefore);
  }

  public static boolean ProximityOSLayer_Android_unregisterSensor(long p, ProximityOSLayer_Android self, String beaconID, int major, int minor) {
    return engine.sensorLayer.unregisterSensor(beaconID, major, minor);
  }

  // ---------------------------------------------------------------- read-back hooks for tests

  public static ProximityOSLayer_Android proximityOSLayer() {
    return engine.proximityLayer;
  }

  public static ProximitySensorOSLayer proximitySensorOSLayer() {
    return engine.sensorLayer;
  }

  /** {proximity, distance, accuracy} last received for the beacon, or null. */
  public static float[] sensorData(String beaconID) {
    synchronized (lock) {
      float[] d = engine.sensorData.get(beaconID);
      return d == null ? null : d.clone();
    }
  }

  /** RenderingEngine.postEvent calls, as "EVENTTYPE_NAME:parameter". */
  public static List<String> postedEvents() {
    synchronized (lock) {
      return new ArrayList<String>(engine.postedEvents);
    }
  }

  /** Notification id -> script given to SDKController.processRemoteNotification. */
  public static Map<String, String> remoteNotifications() {
    synchronized (lock) {
      return new LinkedHashMap<String, String>(engine.remoteNotifications);
    }
  }

  /** SDKController/ContextController.save calls. */
  public static int saves() {
    synchronized (lock) {
      return engine.saves;
    }
  }

  /** SDKController/ContextController.releaseMemory calls. */
  public static int memoryReleases() {
    synchronized (lock) {
      return engine.memoryReleases;
    }
  }

  /** RenderingEngine.runFor calls. */
  public static int runForCalls() {
    synchronized (lock) {
      return engine.runForCalls;
    }
  }

  /** The orientation last given to the vision engine, or null. */
  public static VDARDeviceOrientation deviceOrientation() {
    synchronized (lock) {
      return engine.deviceOrientation == null ? null : VDARDeviceOrientation.swigToEnum(engine.deviceOrientation);
    }
  }

  /** The filter last given to the pose aggregator, or null. */
  public static Object poseFilter() {
    synchronized (lock) {
      return engine.poseFilter;
    }
  }
}
