package com.ixtanix.android.vdarsdk;

/**
 * Answers the ajax requests that content sends to the application instead of the network.
 */
public interface VDARAjaxAppDataProvider {
    /**
     * Produces the response to an ajax request made by content to the application.
     * @param url The URL requested.
     * @param data The data sent with the request.
     * @return The response, or null if the application has none (the request then fails with status 404).
     */
    String produceDataForAppAjaxRequest(String url, String data);
}
