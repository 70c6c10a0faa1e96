package com.ixtanix.android.vdarsdk;

import com.ixtanix.android.vdarsdk.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
* Defines a prior corresponding to the application.
*/
public class VDARApplicationPrior extends VDARPrior {

	/**
	 * @hide
	 * @return The prior's data as key/value pairs
	 */
	Map<String,String> getPriorData() {
		// A new map is built on every call, so callers may modify it. The only entry is the type
		// tag.
		Map<String,String> map = new HashMap<String,String>();
		map.put("classType","ApplicationPrior");
		return map;
	}
	
	public VDARApplicationPrior() {
	}
	
	/**
	 * No state is read from the JSON, because this prior has no fields.
	 */
	public VDARApplicationPrior(JSONObject json) {
	}
	
	public String toString() {
		return "<ApplicationPrior>";
	}

	/**
	 * With no fields, every instance equals every other, subclasses included.
	 */
	public boolean equals(Object o) {
		if(o instanceof VDARApplicationPrior) {
			return true;
		} else {
			return false;
		}
	}

}
