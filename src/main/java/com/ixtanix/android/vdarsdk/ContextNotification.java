package com.ixtanix.android.vdarsdk;

import java.util.Date;

/**
 * A notification posted by a context and waiting in the pending list: its title, message, date
 * and the ID of the context it belongs to.
 */
public class ContextNotification {
	private String title = null;
	private String message = null;
	private Date date = null;
	private String contextID = null;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getContextID() {
		return contextID;
	}

	public void setContextID(String contextID) {
		this.contextID = contextID;
	}
}
