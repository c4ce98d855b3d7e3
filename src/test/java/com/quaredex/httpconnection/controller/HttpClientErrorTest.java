/*
 * Tests how HttpClient behaves when sign-in fails. It runs against one plain-HTTP stub server that
 * the class rule starts for both tests. A refused password leaves the access token empty. A
 * sign-in server that cannot be reached makes getInterests return an empty string.
 */
package com.quaredex.httpconnection.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.ClassRule;
import org.junit.Test;

public class HttpClientErrorTest {

    @ClassRule
    public static final StubServer HTTP = new StubServer(false);

    @Test
    public void wrongPasswordLeavesNoTokenAndTheServiceRefuses() {
        HttpClient client = HTTP.client("wrong");

        assertEquals("", client.getAccessToken());
        // The request still goes out without a valid token, so the stub's request log shows the
        // service refusing it with 401.
        assertTrue(StubServer.log(() -> client.getInterests(StubServer.PATH))
                .contains("GET " + StubServer.PATH + " 401"));
    }

    @Test
    public void unreachableSignInServerGivesAnEmptyAnswer() throws IOException {
        int closedPort;
        // Binding port 0 and then closing the socket gives a free port that nothing should be
        // listening on once the client connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HttpClient client = new HttpClient("localhost", HTTP.port(), false,
                StubServer.USER, StubServer.PASSWORD, "localhost", closedPort);

        assertEquals("", client.getInterests(StubServer.PATH));
    }
}
