/*
 * Each request gets only a status and headers, with no body, and the exchange is closed at once,
 * whatever the path or method.
 */
package ru.talvibex.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's own https server, talvibex.ru, on this machine's port 443 (surefire points
 * talvibex.ru here through stubs/hosts and trusts stubs/talvibex.p12). It answers 401 with the
 * "Talvibex beta" realm unless the request's Basic pair is the one it was started with, then 200.
 */
public final class BetaServer implements AutoCloseable {

    private static final char[] STORE_PASSWORD = "talvibex".toCharArray();

    private final HttpsServer server;

    public BetaServer(String login, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(new File("stubs/talvibex.p12"), STORE_PASSWORD);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        String expected = "Basic " + Base64.getEncoder()
            .encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            boolean signedIn = expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            if (!signedIn) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Talvibex beta\"");
            }
            exchange.sendResponseHeaders(signedIn ? 200 : 401, -1);
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
