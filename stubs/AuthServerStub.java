// Stand-in for the OpenID Connect sign-in server and the protected service, so the library can
// be tried and tested here. It is not a real token server: it knows the users given at start,
// issues random tokens and serves the files of DATA_DIR to holders of a valid access token.
//   java [-Dexpires=S] [-Drefresh.expires=S] [-Dkeystore=FILE] stubs/AuthServerStub.java PORT DATA_DIR USER:PASSWORD...
// With -Dkeystore it serves HTTPS from that PKCS12 store (password changeit). JDK only.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AuthServerStub {

    /** The path that RequestValues.PATH_TOKEN_ACCESS names. */
    static final String TOKEN_PATH = "/auth/realms/sherlock/protocol/openid-connect/token";

    private final Path dataDir;
    private final Map<String, String> passwords = new HashMap<>();
    private final long expires;
    private final long refreshExpires;
    /** Issued tokens and the time, in milliseconds, at which each expires. */
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Long> refreshTokens = new ConcurrentHashMap<>();

    private AuthServerStub(Path dataDir, String[] users, long expires, long refreshExpires) {
        this.dataDir = dataDir;
        for (String user : users) {
            String[] nameAndPassword = user.split(":", 2);
            passwords.put(nameAndPassword[0], nameAndPassword[1]);
        }
        this.expires = expires;
        this.refreshExpires = refreshExpires;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Paths.get(args[1]), Arrays.copyOfRange(args, 2, args.length),
                Long.getLong("expires", 300), Long.getLong("refresh.expires", 1800), System.getProperty("keystore"));
    }

    /** Starts serving on loopback; port 0 takes a free port. keystore null serves plain HTTP. */
    public static HttpServer start(int port, Path dataDir, String[] users, long expires, long refreshExpires,
                                   String keystore) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (keystore == null) {
            server = HttpServer.create(address, 0);
        } else {
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = httpsServer;
        }
        server.createContext("/", new AuthServerStub(dataDir, users, expires, refreshExpires)::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String grantType = "";
        int status;
        byte[] body;

        if ("GET".equals(method) && "/auth".equals(path)) {
            status = 200;
            body = "{\"status\":\"up\"}".getBytes(StandardCharsets.UTF_8);
        } else if ("POST".equals(method) && TOKEN_PATH.equals(path)) {
            Map<String, String> form = readForm(exchange.getRequestBody());
            grantType = String.valueOf(form.get("grant_type"));
            if ("password".equals(grantType)) {
                String password = passwords.get(form.get("username"));
                status = password != null && password.equals(form.get("password")) ? 200 : 401;
            } else if ("refresh_token".equals(grantType)) {
                status = isValid(refreshTokens, form.get("refresh_token")) ? 200 : 400;
            } else {
                status = 400;
            }
            body = (status == 200 ? newTokenPair() : status == 401
                    ? "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid user credentials\"}"
                    : "{\"error\":\"invalid_grant\"}").getBytes(StandardCharsets.UTF_8);
        } else if ("GET".equals(method)) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Path file = dataDir.resolve(path.substring(1));
            if (authorization == null || !authorization.startsWith("Bearer ")
                    || !isValid(accessTokens, authorization.substring("Bearer ".length()))) {
                status = 401;
                body = "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8);
            } else if (Files.isRegularFile(file)) {
                status = 200;
                body = Files.readAllBytes(file);
            } else {
                status = 404;
                body = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            }
        } else {
            status = 405;
            body = new byte[0];
        }

        System.out.println(method + " " + path + (grantType.isEmpty() ? "" : " " + grantType) + " " + status);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String newTokenPair() {
        long now = System.currentTimeMillis();
        // Tokens here are random UUIDs with no claims, unlike the signed JWTs that the sign-in
        // server under /auth/realms issues, so nothing can be read from them.
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, now + expires * 1000);
        refreshTokens.put(refreshToken, now + refreshExpires * 1000);
        return "{\"access_token\":\"" + accessToken + "\",\"expires_in\":" + expires
                + ",\"refresh_expires_in\":" + refreshExpires + ",\"refresh_token\":\"" + refreshToken
                + "\",\"token_type\":\"Bearer\"}";
    }

    private static boolean isValid(Map<String, Long> tokens, String token) {
        Long expiry = token == null ? null : tokens.get(token);
        return expiry != null && System.currentTimeMillis() < expiry;
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        String line = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
        for (String pair : line == null ? new String[0] : line.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameAndValue[0], "UTF-8"),
                    nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "");
        }
        return form;
    }
}
