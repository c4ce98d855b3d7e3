/*
 * Tests the successful paths for signing in and fetching the stub's one file: through
 * HttpConnection.getInstance, with a non-ASCII user and password, over HTTPS, and across token
 * expiry. Two stub servers, one plain and one TLS, start once for the class and are shared by
 * every test. The expiry tests do not wait for tokens to expire. They move client.lastGetToken
 * back in milliseconds and then read the stub's request log to see which grant updateToken sent.
 */
package com.quaredex.httpconnection.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

public class HttpConnectionTest {

    @ClassRule
    public static final StubServer HTTP = new StubServer(false);

    @ClassRule
    public static final StubServer HTTPS = new StubServer(true);

    @Test
    public void signsInAndFetchesFromTheServicePort() {
        HttpConnection connection = HttpConnection.getInstance("localhost", HTTP.port(), false,
                StubServer.USER, StubServer.PASSWORD, "localhost", HTTP.port());

        assertEquals(StubServer.TEXT, connection.getInterests(StubServer.PATH));
    }

    @Test
    public void signsInWithANonAsciiPassword() {
        HttpClient client = new HttpClient("localhost", HTTP.port(), false,
                "jos\u00e9", "caf\u00e9", "localhost", HTTP.port());

        assertEquals(StubServer.TEXT, client.getInterests(StubServer.PATH));
    }

    @Test
    public void staysSignedInByRefreshThenBySigningInAgain() {
        HttpClient client = HTTP.client(StubServer.PASSWORD);
        String first = client.getAccessToken();

        // Straight after sign-in the token is still fresh, so updateToken sends no request and the
        // captured log is empty.
        assertEquals("", StubServer.log(client::updateToken));
        assertEquals(first, client.getAccessToken());

        // Moving the sign-in time back by the token lifetime plus one second makes the access
        // token count as expired, so the next update uses the refresh grant. For example, if
        // tokenExpireSeconds is the stub's 300, that is 301000 ms.
        client.lastGetToken -= (client.tokenExpireSeconds + 1) * 1000;
        assertTrue(StubServer.log(client::updateToken).contains(" refresh_token 200"));
        String refreshed = client.getAccessToken();
        assertNotEquals(first, refreshed);
        assertEquals(StubServer.TEXT, client.getInterests(StubServer.PATH));

        // A further step back by the refresh lifetime also puts the refresh token past its expiry,
        // so the client has to sign in again with the password grant.
        client.lastGetToken -= client.refreshExpireSeconds * 1000;
        assertTrue(StubServer.log(client::updateToken).contains(" password 200"));
        assertNotEquals(refreshed, client.getAccessToken());
    }

    @Test
    public void signsInAgainOnceARefreshIsRefused() throws Exception {
        HttpClient client = HTTP.client(StubServer.PASSWORD);
        // The restarted stub has an empty token table, so it refuses the refresh token issued
        // before the restart with 400. The second updateToken then falls back to the password
        // grant.
        HTTP.restart();

        client.lastGetToken -= (client.tokenExpireSeconds + 1) * 1000;
        assertTrue(StubServer.log(client::updateToken).contains(" refresh_token 400"));
        assertTrue(StubServer.log(client::updateToken).contains(" password 200"));
        assertEquals(StubServer.TEXT, client.getInterests(StubServer.PATH));
    }

    @Test
    public void signsInAndFetchesOverHttps() {
        assertEquals(StubServer.TEXT, HTTPS.client(StubServer.PASSWORD).getInterests(StubServer.PATH));
    }
}
