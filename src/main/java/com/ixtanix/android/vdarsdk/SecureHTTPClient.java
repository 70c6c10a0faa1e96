package com.ixtanix.android.vdarsdk;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpParams;

/**
 * Internal HTTP client shared by the downloads: HTTP and HTTPS (certificates and host names
 * checked by the platform's SSL socket factory) over one pool of connections.
 */
@SuppressWarnings("deprecation")
class SecureHTTPClient extends DefaultHttpClient {

    /**
     * A connection manager, safe for concurrent requests, for the http and https schemes.
     */
    static ClientConnectionManager getSSLClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        // The platform's SSLSocketFactory is a plain (layered) socket factory on Android, so it
        // goes through the constructor that adapts one.
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return new PoolingClientConnectionManager(registry);
    }

    SecureHTTPClient(ClientConnectionManager manager, HttpParams params) {
        super(manager, params);
    }
}
