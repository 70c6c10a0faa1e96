package com.ixtanix.android.vdarsdk.json;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Parses JSON text into Java values, handed on to org.json.
 */
public class JSONValue {

	/**
	 * Parses a JSON value: a JSON string gives a java String, an object a JSONObject, an array a
	 * JSONArray, numbers and booleans their boxed values.
	 * @return the parsed value, or null when the text is not valid JSON
	 */
	public static Object parse(String s) {
		if(s == null) return null;
		try {
			return new JSONTokener(s).nextValue();
		} catch (JSONException e) {
			return null;
		}
	}
}
