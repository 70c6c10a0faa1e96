package com.ixtanix.android.vdarsdk;

import java.util.HashMap;
import java.util.Map;

/**
* Defines a prior selecting the remote contexts that carry a tag.
*/
public class VDARTagPrior extends VDARPrior {

	private String tag;

	/**
	 * @hide
	 * @return The prior's data as key/value pairs
	 */
	Map<String,String> getPriorData() {
		Map<String,String> map = new HashMap<String,String>();
		map.put("classType","TagPrior");
		map.put("tag",tag);
		return map;
	}

	public VDARTagPrior(String tag) {
		this.tag = tag;
	}

	public String toString() {
		return "<TagPrior:"+tag+">";
	}

	/**
	 * Tag priors are equal when their tags are.
	 */
	public boolean equals(Object o) {
		if(o instanceof VDARTagPrior) {
			return tag != null ? tag.equals(((VDARTagPrior)o).tag) : ((VDARTagPrior)o).tag == null;
		} else {
			return false;
		}
	}

}
