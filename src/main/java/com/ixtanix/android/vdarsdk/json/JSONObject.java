package com.ixtanix.android.vdarsdk.json;

/**
 * JSON object of the SDK, handed on to org.json's implementation.
 */
public class JSONObject extends org.json.JSONObject {
}
