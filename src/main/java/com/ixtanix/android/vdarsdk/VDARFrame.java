/*
 * Holds one video frame's size and pixel format, together with either a native-order direct buffer
 * or a plain byte array for the pixel planes. Both buffers can be replaced through setters.
 */
package com.ixtanix.android.vdarsdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VDARFrame {

	public enum VDARFrameFormat {
		YV12Format,
		NV12Format,
		DirectFormat
	}

	private byte[] standardBuffer = null;
	private int width = 0;
	private int height = 0;
	private VDARFrameFormat frameFormat = VDARFrameFormat.DirectFormat;
	private ByteBuffer yuvPlanes;


	public VDARFrame (int width, int height, int bufferSizeYUV, VDARFrameFormat frameFormat, boolean allocateDirectBuffer) {
		this.frameFormat = frameFormat;
		this.width = width;
		this.height = height;
		// A direct buffer in native byte order is allocated only on request. Otherwise the frame
		// buffer stays null until setFrameBuffer supplies one.
		if (allocateDirectBuffer)
			this.yuvPlanes = ByteBuffer.allocateDirect(bufferSizeYUV).order(ByteOrder.nativeOrder());
		else
			this.yuvPlanes = null;
	}

	public VDARFrameFormat getFrameFormat() {
		return frameFormat;
	}

	public void setFrameFormat(VDARFrameFormat frameFormat) {
		this.frameFormat = frameFormat;
	}

	public ByteBuffer getFrameBuffer() {
		return yuvPlanes;
	}

	public void setFrameBuffer(ByteBuffer buffer) {
		this.yuvPlanes = buffer;
	}

	public int getWidth() {
		return width;
	}

	public byte[] getStandardBuffer() {
		return standardBuffer;
	}

	public void setStandardBuffer(byte[] buffer) {
		standardBuffer = buffer;
	}

	public int getHeight() {
		return height;
	}
}
