/*
 * Builds, once per instance, an Apache HttpClient whose HTTPS connections allow only TLSv1.2, take
 * trust from the platform default store and use the library's default host name check; the getter
 * hands every caller that same client.
 */
package com.quaredex.httpconnection.resource;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

public class HttpSSLClient {
    private CloseableHttpClient closeableHttpClient;
    
    public HttpSSLClient(){
        try {
            // trust material from the platform's default trust store
            SSLContext sslContext;
            sslContext = SSLContexts.custom().loadTrustMaterial((KeyStore) null, null).build();
            // The plain JSSE factory is wrapped below so that the protocol limit and host name
            // check sit on top of it.
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            
            // set with only TLSv1.2, with default host name verification
            SSLConnectionSocketFactory sslConnSocketFactory = new SSLConnectionSocketFactory(sslSocketFactory,
                                                                                         new String[] { "TLSv1.2" },
                                                                                         null,
                                                                                         SSLConnectionSocketFactory.getDefaultHostnameVerifier());

            // The connection manager is this client's own, so closing the client shuts it down.
            closeableHttpClient = HttpClients.custom().setSSLSocketFactory(sslConnSocketFactory)
                            .setConnectionManagerShared(false)
                            .build();
 
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex) {
            // On any of these failures the client field is left null, so the getter returns null;
            // the message goes to the logger named after HttpClient, not this class.
            Logger.getLogger(HttpClient.class.getName()).log(Level.SEVERE, null, ex);
        }
    } 

    /**
     * Returns the single client built in the constructor, shared by all callers.
     */
    public HttpClient getHttpClientSSL() {
        return closeableHttpClient;
    }
    
}
