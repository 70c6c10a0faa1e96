package com.ixtanix.android.vdarsdk.RootTools.exceptions;

/**
 * Use this {@link Exception} when your app does not have Root. 
 */
public class RootDeniedException extends Exception {

	private static final long serialVersionUID = -8713947214162841310L;
	
	public RootDeniedException(String error) {
		super(error);
	}
	

}
