// Stand-in for a protection server's HTTPS proxy, the far end of the app's tunnel: a TLS listener
// on 127.0.0.1 (a free port) with the test certificate of proxy-server.p12 (CN and SAN 127.0.0.1,
// made once with keytool), and behind it an HTTP forward proxy. Each request must carry Basic
// proxy credentials that the given check accepts, or it gets 407; plain requests are forwarded to
// their origin and CONNECT is spliced through. Header lines may end in CRLF or LF alone.
package proxyserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiPredicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * <pre>
 * ProxyServer proxy = ProxyServer.start(accountServer::checkCredentials);
 * TLSSocketFactory.setTrustStore(ProxyServer.trustStore());   // the app trusts the test certificate
 * proxy.seen;   // "alice@mail.example GET http://127.0.0.1:8080/page", "407 CONNECT ..." per request
 * proxy.stop();
 * </pre>
 */
public class ProxyServer {

    private static final char[] PASSWORD = "stand-in".toCharArray();

    public final List<String> seen = new CopyOnWriteArrayList<>();
    private final ServerSocket listener;
    private final BiPredicate<String, String> credentials;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private ProxyServer(BiPredicate<String, String> credentials) throws Exception {
        this.credentials = credentials;
        listener = tls().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        executor.execute(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket client = listener.accept();
                    executor.execute(() -> serve(client));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    public static ProxyServer start(BiPredicate<String, String> credentials) {
        try {
            return new ProxyServer(credentials);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = ProxyServer.class.getResourceAsStream("/proxy-server.p12")) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }

    /** The test certificate alone, as a trust store. */
    public static KeyStore trustStore() {
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("proxy", keyStore().getCertificate("proxy"));
            return trust;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** TLS with the test certificate, for a server, and trusting it, for a client. */
    public static SSLContext tls() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trustStore());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return tls;
    }

    public int port() {
        return listener.getLocalPort();
    }

    public void stop() {
        try {
            listener.close();
        } catch (IOException e) {
            // closed already
        }
        executor.shutdownNow();
    }

    private void serve(Socket client) {
        try (Socket in = client) {
            InputStream fromClient = in.getInputStream();
            OutputStream toClient = in.getOutputStream();
            // Only the first request head on a connection is read and authorized, and any later
            // bytes go to the origin unread, unlike an HTTP/1.1 forward proxy, which keeps the
            // connection open and parses and checks each following request.
            String[] lines = readHead(fromClient).split("\r?\n");
            String[] request = lines[0].split(" ");
            String user = null;
            for (String line : lines) {
                if (line.regionMatches(true, 0, "Proxy-Authorization: Basic ", 0, 27)) {
                    String[] pair = new String(Base64.getDecoder().decode(line.substring(27).trim()), StandardCharsets.UTF_8).split(":", 2);
                    user = pair.length == 2 && credentials.test(pair[0], pair[1]) ? pair[0] : null;
                }
            }
            if (user == null) {
                seen.add("407 " + request[0] + " " + request[1]);
                toClient.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n"
                        + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                return;
            }
            seen.add(user + " " + request[0] + " " + request[1]);
            if (request[0].equals("CONNECT")) {
                String[] hostPort = request[1].split(":");
                try (Socket origin = new Socket(hostPort[0], Integer.parseInt(hostPort[1]))) {
                    toClient.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    splice(in, origin);
                }
                return;
            }
            URI target = URI.create(request[1]);
            StringBuilder head = new StringBuilder(request[0] + " " + target.getRawPath()
                    + (target.getRawQuery() != null ? "?" + target.getRawQuery() : "") + " " + request[2] + "\r\n");
            for (int i = 1; i < lines.length; i++) {
                String name = lines[i].split(":", 2)[0].toLowerCase();
                if (!name.startsWith("proxy-") && !name.equals("connection") && !name.isEmpty()) {
                    head.append(lines[i]).append("\r\n");
                }
            }
            head.append("Connection: close\r\n\r\n");
            try (Socket origin = new Socket(target.getHost(), target.getPort() != -1 ? target.getPort() : 80)) {
                origin.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
                splice(in, origin);
            }
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    /**
     * Reads up to and including the empty line that ends the request head.
     */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int previous = -1;
        for (int b; (b = in.read()) != -1; ) {
            if (b == '\n' && previous == '\n') {
                break;
            }
            if (b != '\r') {
                head.write(b);
                previous = b;
            }
        }
        return head.toString("ISO-8859-1");
    }

    /**
     * Copies the client's further bytes to the origin and the origin's answer back until the
     * origin closes.
     */
    private void splice(Socket client, Socket origin) throws IOException {
        executor.execute(() -> {
            try {
                client.getInputStream().transferTo(origin.getOutputStream());
            } catch (IOException e) {
                // one side closed
            }
        });
        origin.getInputStream().transferTo(client.getOutputStream());
    }
}
