package com.quaredex.httpconnection.controller;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

import stubs.AuthServerStub;

/**
 * Runs stubs/AuthServerStub in the test JVM on a free loopback port, with one user and one
 * file in a temporary data folder.
 */
class StubServer extends TemporaryFolder {
    static final String USER = "alice";
    static final String PASSWORD = "secret";
    static final String PATH = "/interests.txt";
    static final String TEXT = "[\"java\",\"http\"]";

    private final boolean ssl;
    private HttpServer server;

    StubServer(boolean ssl) {
        this.ssl = ssl;
    }

    @Override
    protected void before() throws Throwable {
        super.before();
        // substring(1) drops the leading slash, so the file lands in the root the stub serves
        // from.
        Files.write(newFile(PATH.substring(1)).toPath(), TEXT.getBytes(StandardCharsets.UTF_8));
        start(0);
    }

    private void start(int port) throws Exception {
        // Access tokens last 300 s, refresh tokens 1800 s; the second user backs the non-ASCII
        // password test.
        server = AuthServerStub.start(port, getRoot().toPath(),
                new String[] {USER + ":" + PASSWORD, "jos\u00e9:caf\u00e9"}, 300, 1800, ssl ? "stubs/localhost.p12" : null);
    }

    /** Starts a new stand-in on the same port, which knows none of the tokens issued so far. */
    void restart() throws Exception {
        int port = port();
        // Stop comes before start so the port is free to bind again; stop(0) waits for no open
        // exchange.
        server.stop(0);
        start(port);
    }

    @Override
    protected void after() {
        server.stop(0);
        super.after();
    }

    int port() {
        return server.getAddress().getPort();
    }

    HttpClient client(String password) {
        return new HttpClient("localhost", port(), ssl, USER, password, "localhost", port());
    }

    /** What the stand-in prints, one line per request, while the job runs. */
    static String log(Runnable job) {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush puts each stub line in the buffer at once; the finally restores System.out
        // even if the job throws.
        System.setOut(new PrintStream(log, true));
        try {
            job.run();
        } finally {
            System.setOut(out);
        }
        return log.toString();
    }
}
