/*
 * Builds one Apache HttpClient with library defaults when constructed and hands that same instance
 * out through its getter, which returns it typed as the plain HttpClient interface.
 */
package com.quaredex.httpconnection.resource;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpNoSSLClient {
    private CloseableHttpClient closeableHttpClient;
    
    public HttpNoSSLClient(){
        try {
            // If creation throws, the failure is only logged and the field stays null, so the
            // getter returns null.
            closeableHttpClient = HttpClients.createDefault();
            
        } catch (Exception ex) {
            Logger.getLogger(HttpNoSSLClient.class.getName()).log(Level.SEVERE, null, ex);
        }
    } 

    public HttpClient getHttpNoSSLClient() {
        return closeableHttpClient;
    }
    
}
