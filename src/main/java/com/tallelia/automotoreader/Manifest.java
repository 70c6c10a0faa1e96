package com.tallelia.automotoreader;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * The application ID with .permission.C2D_MESSAGE appended.
     */
    public static final String C2D_MESSAGE = "com.tallelia.automotoreader.permission.C2D_MESSAGE";
  }
}
