/*
 * Wraps a native pose aggregator: it sets the pose filter and hands out the current homography as
 * a VDARMatrix3x3 that does not own its memory.
 */
package com.ixtanix.android.vdarsdk.jni;

public class VDARPoseAggregator extends VDARObject {
  private long swigCPtr;

  protected VDARPoseAggregator(long cPtr, boolean cMemoryOwn) {
    // The upcast handle goes to VDARObject, while this class keeps the derived handle for its own
    // native calls.
    super(VDARSDKEngineJNI.VDARPoseAggregator_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VDARPoseAggregator obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VDARSDKEngineJNI.delete_VDARPoseAggregator(swigCPtr);
      }
      swigCPtr = 0;
    }
    // Ownership was already cleared above, so the base delete() only zeroes the base handle and
    // frees nothing more.
    super.delete();
  }

  public void setPoseFilter(VDARPoseFilter filter) {
    VDARSDKEngineJNI.VDARPoseAggregator_setPoseFilter(swigCPtr, this, VDARPoseFilter.getCPtr(filter), filter);
  }

  public VDARMatrix3x3 getCurrentHomography() {
    long cPtr = VDARSDKEngineJNI.VDARPoseAggregator_getCurrentHomography(swigCPtr, this);
    // Wrapped without ownership, so deleting the returned matrix never frees native memory; 0 from
    // native gives null.
    return (cPtr == 0) ? null : new VDARMatrix3x3(cPtr, false);
  }

}
