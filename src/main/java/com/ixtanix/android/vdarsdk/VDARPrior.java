package com.ixtanix.android.vdarsdk;

import java.util.Map;

/**
* Base class of the priors that select which remote contexts are synchronized.
*/
public abstract class VDARPrior {

	/**
	 * @hide
	 * @return The prior's data as key/value pairs, sent to the server when synchronizing
	 */
	abstract Map<String,String> getPriorData();
}
