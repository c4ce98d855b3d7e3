/*
 * Logs in to an OAuth2-style authorization server with a username and password, keeps the returned
 * access and refresh tokens, and sends the access token as a Bearer header on GET requests to a
 * second host. Each request first probes the authorization server with keepAlive, then builds a
 * fresh Apache HttpClient and closes it when done, so the client field is replaced on every call.
 * postRequest parses each token response by string splitting and sets the expiry times and both
 * tokens together. updateToken later compares the elapsed time with those expiries to choose
 * between a refresh grant and a new password login.
 */
package com.quaredex.httpconnection.controller;

import com.quaredex.httpconnection.resource.HttpNoSSLClient;
import com.quaredex.httpconnection.resource.HttpSSLClient;
import com.quaredex.httpconnection.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpClient {

    /**
     * Replaced by instanceHttpClient before each request and closed in that request's finally
     * block, so it is not reused once a call returns.
     */
    private CloseableHttpClient httpClient;
    private String host;
    private int port;
    private String keycloakHost;
    private int keycloakPort;
    private boolean ssl;
    /**
     * Shared by the target URL and the authorization URL, so both hosts use the same scheme.
     */
    private String protocol = "http";
    private String username;
    private String password;
    private Map<String, String> usernamePasswordMap;

    private String accessToken;
    private String refreshToken;

    private String urlAuthorization;
    /**
     * Lifetimes in seconds, parsed from expires_in and refresh_expires_in, stay 0 until the first
     * successful parse; lastGetToken holds the epoch milliseconds of that parse, or 0.
     */
    long tokenExpireSeconds;
    long refreshExpireSeconds;
    long lastGetToken;



    private HttpClient(String host, int port, boolean ssl,
                       String keycloakHost, int keycloakPort) {

        if (ssl) {
            protocol = "https";
        }

        this.port = port;
        this.ssl = ssl;
        this.host = host;

        this.keycloakHost = keycloakHost;
        this.keycloakPort = keycloakPort;

        this.urlAuthorization = protocol + "://" + this.keycloakHost + ":" + this.keycloakPort;
    }

    protected HttpClient(String host, int port,
              boolean ssl, String username, String password,
              String keycloakHost, int keycloakPort) {


        this(host,port,ssl,keycloakHost,keycloakPort);
        this.username = username;
        this.password = password;

        // Login happens during construction and failures are not thrown: a rejected login leaves
        // both tokens "" and lastGetToken 0, while a failed probe leaves the token fields null.
        getToken();
    }

    /**
     * Callers read tokens from the fields; the return value is only the raw response, the fixed
     * unauthorized JSON, "Status code 404", an error text, or "invalid" when a runtime exception
     * escapes.
     */
    protected String getToken() {

        usernamePasswordMap = new HashMap<String,String>();
        usernamePasswordMap.put("user", username);
        usernamePasswordMap.put("password", password);

        try {
            return postTokenRequest(usernamePasswordMap);
        } catch (RuntimeException e) {
            Logger.errorLog("Error on getToken: " + e);
            return "invalid";
        }
    }

    protected void updateToken() {
        // lastGetToken is 0 until a token response has been parsed, and again after a failed token
        // request, so such a call sees a huge age and takes the full login path.
        long diff = (System.currentTimeMillis()-this.lastGetToken)/1000;

        // With expires_in 300 and refresh_expires_in 1800, an age of 200 s does nothing, 600 s
        // posts a refresh, and 1800 s or more logs in again; an age of exactly 300 also does
        // nothing, because the first test needs strictly more.
        if (diff > tokenExpireSeconds && diff < refreshExpireSeconds) {
            postRefreshToken();
        } else if (diff >= refreshExpireSeconds) {
            getToken();
        }
    }

    private void instanceHttpClient() {

        if(this.ssl) {
            // The result is cast because the close calls in each request need the
            // CloseableHttpClient type.
            this.httpClient = (CloseableHttpClient) new HttpSSLClient().getHttpClientSSL();
        } else {
            this.httpClient = (CloseableHttpClient) new HttpNoSSLClient().getHttpNoSSLClient();
        }
    }

    /**
     * Any HTTP response from the authorization server's base auth path counts as reachable,
     * whatever its status; only an exception gives false. The body is consumed so the connection
     * is released before the response and client are closed.
     */
    protected boolean keepAlive() {
        instanceHttpClient();

        CloseableHttpResponse httpResponse = null;
        HttpGet httpGet;
        HttpEntity httpEntity;
        try {
            httpGet = new HttpGet(urlAuthorization + RequestValues.PATH_AUTH);
            httpResponse = httpClient.execute(httpGet);
            httpEntity = httpResponse.getEntity();

            EntityUtils.consume(httpEntity);
        } catch(Exception e) {
            Logger.errorLog("Lost communication with Sherlock: " + e.getMessage());
            return false;
        } finally {
            try {
                if (httpResponse != null) {
                    httpResponse.close();
                }
                this.httpClient.close();
            } catch (IOException e) {
                Logger.errorLog("Error to close httpClient " + e.getMessage());
            }
        }

        return true;
    }

    /**
     * Returns the body for any status code, "" only for an empty body, and null when execution or
     * reading throws.
     */
    private String getRequest(String url) {
        instanceHttpClient();

        String resultResponse = "";

        CloseableHttpResponse httpResponse = null;
        HttpGet httpGet = null;
        
        try {
            httpGet = new HttpGet(url);
            // Uses whatever accessToken holds at call time; nothing here renews it, and
            // updateToken is the only step that does.
            httpGet.addHeader(RequestValues.HEADER_AUTHORIZATION,"Bearer " + accessToken);

            httpResponse = httpClient.execute(httpGet);
            resultResponse = getResponse(httpResponse);
        } catch (Exception e) {
            Logger.errorLog("Error to get response: " + url + " " + e.getMessage());
            return null;
        } finally {
            try {
                if (httpResponse != null) {
                    httpResponse.close();
                }
                this.httpClient.close();
            } catch (IOException e) {
                Logger.errorLog("Error to close httpClient " + e.getMessage());
            }
        }

        return resultResponse;
    }

    /**
     * Password grant: the form carries the username, the password, scope read and the client
     * credentials, and the same client id and secret also go Base64-encoded in a Basic
     * Authorization header.
     */
    private String postTokenRequest(Map<String,String> map) {

        if (keepAlive()) {
            List<NameValuePair> urlParamList = new ArrayList<NameValuePair>();
            urlParamList.add(new BasicNameValuePair(RequestValues.PARAMETER_URL_USERNAME, map.get("user")));
            urlParamList.add(new BasicNameValuePair(RequestValues.PARAMETER_URL_PASSWORD, map.get("password")));
            // The grant_type value reuses the PARAMETER_URL_PASSWORD constant, so it is the string
            // "password".
            urlParamList.add(new BasicNameValuePair(RequestValues.PARAMETER_URL_GRANT_TYPE, RequestValues.PARAMETER_URL_PASSWORD));
            urlParamList.add(new BasicNameValuePair(RequestValues.PARAMETER_URL_SCOPE, "read"));
            urlParamList.add(new BasicNameValuePair(RequestValues.PARAMETER_URL_CLIENT_ID, RequestValues.CLIENT_ID));
            urlParamList.add(new BasicNameValuePair(RequestValues.PARAMETER_URL_CLIENT_SECRET, RequestValues.APP_SECRET));

            // keepAlive closed the previous client in its finally block, so a new one is needed
            // before postRequest executes.
            instanceHttpClient();

            // Encodes "id:secret" using the platform default charset through getBytes().
            byte[] bytesEncoded = Base64
                    .encodeBase64((RequestValues.CLIENT_ID + ":" + RequestValues.APP_SECRET).getBytes());
            String clientCredentials = new String(bytesEncoded);

            HttpPost httpPost = new HttpPost(urlAuthorization + RequestValues.PATH_TOKEN_ACCESS);

            httpPost.addHeader(RequestValues.HEADER_CONTENT_TYPE, RequestValues.HEADER_APPLICATION_X_WWW_FORM_URLENCODED);
            httpPost.addHeader(RequestValues.HEADER_ACCEPT, RequestValues.HEADER_APPLICATION_JSON);
            httpPost.addHeader(RequestValues.HEADER_AUTHORIZATION,
                    RequestValues.HEADER_AUTHORIZATION_BASIC + " " + clientCredentials);

            return postRequest(httpPost, urlParamList);
        }

        // Returned when the probe fails; postRequest is skipped, so the tokens and lastGetToken
        // keep their previous values.
        return "Status code 404";
    }

    /**
     * Refresh grant sends the stored refreshToken with the client id and secret in the form only,
     * without the Basic and Accept headers that the password grant adds.
     */
    private String postRefreshToken() {
        if (keepAlive()) {
            instanceHttpClient();

            List<NameValuePair> urlParamList = new ArrayList<NameValuePair>();
            urlParamList.add(new BasicNameValuePair(RequestValues.PARAMETER_URL_GRANT_TYPE, "refresh_token"));
            urlParamList.add(new BasicNameValuePair("refresh_token", refreshToken));
            urlParamList.add(new BasicNameValuePair(RequestValues.PARAMETER_URL_CLIENT_ID, RequestValues.CLIENT_ID));
            urlParamList.add(new BasicNameValuePair(RequestValues.PARAMETER_URL_CLIENT_SECRET, RequestValues.APP_SECRET));

            HttpPost httpPost = new HttpPost(urlAuthorization + RequestValues.PATH_TOKEN_ACCESS);
            httpPost.addHeader(RequestValues.HEADER_CONTENT_TYPE,
                    RequestValues.HEADER_APPLICATION_X_WWW_FORM_URLENCODED);

            return postRequest(httpPost, urlParamList);
        }

        return "Status code 404";
    }

    /**
     * Expects the caller to have just created httpClient, and closes it afterwards. Status 200
     * yields the body, 400 and 401 yield a fixed JSON text, any other status leaves "", and an
     * IOException yields an error text.
     */
    private String postRequest(HttpPost httpPost, List<NameValuePair> urlParamList) {

        String resultResponse = "";

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(urlParamList, "UTF-8"));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            int statusCode = httpResponse.getStatusLine().getStatusCode();

            if (statusCode == 200) {
                resultResponse = getResponse(httpResponse);
            } else if (statusCode == 401 || statusCode == 400) {
                resultResponse = "{\"status_code\": 401 , \"status_description\":\"unauthorized\"}";
            }
        } catch (IOException ex) {
            Logger.errorLog("Unknown error requestToken");
            resultResponse = "Unknown error requestToken";
        } finally {
            try {
                this.httpClient.close();
            } catch (IOException e) {
                Logger.errorLog("Error to close httpClient");
            }
        }

        // Runs on every outcome, including failures, so a failed request clears both stored tokens
        // and resets lastGetToken, and the next update logs in again.
        setTimeAttributes(resultResponse);
        setAccessToken(resultResponse);
        setRefreshToken(resultResponse);
        
        return resultResponse;
    }

    /**
     * The probe checks the authorization server, not host. The result is "" when the probe fails
     * and null when the GET fails; path is appended right after the port, so it begins with "/".
     */
    protected String getInterests(String path) {

        String url = protocol + "://" + host + ":" + port + path;
        String result = "";

        if (keepAlive())
            result = getRequest(url);

        return result;
    }

    /**
     * Joins the body's lines with no separators, using the platform default charset, so a
     * multi-line JSON body becomes one line for the split-based parsers below.
     */
    private String getResponse(HttpResponse httpResponse)
            throws UnsupportedOperationException, IOException {

        StringBuffer resultStringBuffer = new StringBuffer();
        InputStream inputStream = httpResponse.getEntity().getContent();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        while ((line = bufferedReader.readLine()) != null) {
            resultStringBuffer.append(line);
        }
        inputStream.close();
        bufferedReader.close();

        return resultStringBuffer.toString();
    }

    private void setTimeAttributes(String response) {
        if (response.contains("expires_in")) {
            // For {"access_token":"abc","expires_in":300,"refresh_expires_in":1800}, the text
            // after "expires_in": begins 300, and splitting on non-digits gives 300. The leading
            // quote in the pattern stops a match inside "refresh_expires_in":, and the next line
            // reads 1800 the same way.
            String value = response.split("\"expires_in\":")[1].split("\\D+")[0].trim();
            tokenExpireSeconds = Long.valueOf(value);

            value = response.split("\"refresh_expires_in\":")[1].split("\\D+")[0].trim();
            refreshExpireSeconds = Long.valueOf(value);

            this.lastGetToken = System.currentTimeMillis();
        } else {
            this.lastGetToken = 0;
        }
    }

    private void setAccessToken(String response) {
        if (response.contains("access_token")) {
            // For "access_token":"abc", the text after the key begins "abc", and splitting on
            // quotes gives "", abc, and so on, so index 1 is the token value.
            accessToken = response.split("\"access_token\":")[1].split("\"")[1];
        } else {
            accessToken = "";
        }

    }

    private void setRefreshToken(String response) {
        if (response.contains("refresh_token")) {
            refreshToken = response.split("\"refresh_token\":")[1].split("\"")[1];
        } else {
            refreshToken = "";
        }
    }

    protected String getAccessToken() {
        return this.accessToken;
    }

    protected String getRefreshToken() {
        return this.refreshToken;
    }

}
