package com.ixtanix.android.vdarsdk.RootTools;

/**
 * This class holds constant values that are at least used
 * in two different classes or more
 */	
public class Constants {

	/**
	 * Used to identify this as a class all by its own
	 */
	public static final String TAG = "RootTools v3.5";
	
	/**
	 * Pushing more than one file to the android system
	 */
	public static final int FPS = 1;
	
	/**
	 * Installing more apk's at the same time
	 */
	public static final int IAG = 2;
	
	/**
	 * Pushing one busybox to the android system
	 */
	public static final int BBA = 3;
	
	/**
	 * Pushing more versions of busybox to the android system
	 */
	public static final int BBV = 4;
	
	/**
	 * Install binaries
	 */
	public static final int GI = 5;
	
	/**
	 * Get space
	 */
	public static final int GS = 6;
	
	/**
	 * Grant Superuser permission to apk
	 */
	public static final int GSYM = 7;
	
	
}
