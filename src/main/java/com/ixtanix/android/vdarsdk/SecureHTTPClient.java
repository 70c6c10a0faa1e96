package com.ixtanix.android.vdarsdk;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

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
        // The downloads read the body of 2xx answers only. Any other body is read here at once, so
        // that its connection goes back to the pool instead of staying leased.
        addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
                HttpEntity entity = response.getEntity();
                if (entity != null && response.getStatusLine().getStatusCode() / 100 != 2) {
                    response.setEntity(new BufferedHttpEntity(entity));
                }
            }
        });
    }
}
