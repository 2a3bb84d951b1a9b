/*
 * Each instance builds its own TLS context once, with the trust managers chosen at that moment,
 * and delegates every socket call to that context's factory; each created socket then passes
 * through enableTLSOnSocket before it is returned. The static trust store is the only shared state
 * and is read once per constructor. Cipher suites are left exactly as the delegate reports them.
 */
package com.dordezo.privatebrowser.app.security.networking.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS client sockets with TLS 1.1-1.3 enabled wherever the platform supports them (older
 * platforms support them but leave them switched off). Server certificates are checked against
 * the platform's trusted certificates, or against the trust store set with setTrustStore.
 */
public class TLSSocketFactory extends SSLSocketFactory {

    private static final String[] TLS_PROTOCOLS = {"TLSv1.1", "TLSv1.2", "TLSv1.3"};

    /**
     * volatile so a store set on one thread is seen by constructors running on others.
     */
    private static volatile KeyStore trustStore;

    private final SSLSocketFactory delegate;

    /**
     * The certificates that server certificates are checked against from now on; null goes back to
     * the platform's own. Factories made before the call keep what they had.
     */
    public static void setTrustStore(KeyStore trustStore) {
        TLSSocketFactory.trustStore = trustStore;
    }

    public TLSSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; null trust managers, returned
        // by getTrustManagers when no store is set, make the context use the platform's default
        // trust; a null random source takes the default one.
        context.init(null, getTrustManagers(), null);
        delegate = context.getSocketFactory();
    }

    private static TrustManager[] getTrustManagers() throws NoSuchAlgorithmException, KeyManagementException {
        // Read once into a local so a concurrent setTrustStore cannot swap the store between the
        // null check and init.
        KeyStore keyStore = trustStore;
        if (keyStore == null) {
            return null;
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            factory.init(keyStore);
        } catch (KeyStoreException e) {
            // Rethrown as KeyManagementException so the constructor's declared exceptions stay the
            // same.
            throw new KeyManagementException("The trust store can not be used", e);
        }
        return factory.getTrustManagers();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket s; autoClose decides whether closing the TLS
        // socket also closes s.
        return enableTLSOnSocket(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLSOnSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLSOnSocket(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLSOnSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Adds the supported TLS versions to those already enabled; none is taken away.
     */
    private Socket enableTLSOnSocket(Socket socket) {
        // Sockets that are not TLS sockets pass through unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // Only versions the socket reports as supported are added, because setEnabledProtocols
            // rejects unsupported ones.
            Set<String> supported = new LinkedHashSet<>(Arrays.asList(sslSocket.getSupportedProtocols()));
            // LinkedHashSet keeps the existing order and drops duplicates. Example: enabled TLSv1
            // with TLSv1 to TLSv1.2 supported gives TLSv1, TLSv1.1, TLSv1.2.
            Set<String> enabled = new LinkedHashSet<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            for (String protocol : TLS_PROTOCOLS) {
                if (supported.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }
}
