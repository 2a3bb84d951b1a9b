/*
 * Wraps TLSSocketFactory as an SSLSocketFactory whose every createSocket variant runs the TLS
 * handshake before returning. A returned socket is therefore already negotiated, and a failed
 * handshake reaches the caller as an IOException at creation time.
 * PrivateBrowserProxyServer.connect relies on this to report STATUS_HANDSHAKE_ERROR. Cipher suite
 * queries pass straight through to the delegate.
 */
package com.dordezo.privatebrowser.app.security.networking.ssl;

import com.dordezo.privatebrowser.Unit.LogUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLTunnelSocketFactory extends SSLSocketFactory {
    /**
     * Uses SSLSocketFactory's simple name, so this class's handshake logs appear under that tag.
     */
    public static final String LOG_TAG = SSLSocketFactory.class.getSimpleName();

    private TLSSocketFactory delegate;

    public SSLTunnelSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        delegate = new TLSSocketFactory();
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
        // Layers TLS over the existing socket s. autoClose decides whether closing the TLS socket
        // also closes s.
        return doAllHandshakes((SSLSocket) delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return doAllHandshakes((SSLSocket) delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return doAllHandshakes((SSLSocket) delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return doAllHandshakes((SSLSocket) delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return doAllHandshakes((SSLSocket) delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Each delegate result is cast to SSLSocket, so the delegate must return one. The listener is
     * added before startHandshake so that it sees this first handshake. startHandshake blocks
     * until the handshake finishes or throws.
     */
    private SSLSocket doAllHandshakes(SSLSocket s) throws IOException {
        s.addHandshakeCompletedListener(event -> {
                    LogUtil.d(LOG_TAG, "Handshake finished!");
                    LogUtil.d(LOG_TAG, "\t CipherSuite:" + event.getCipherSuite());
                    LogUtil.d(LOG_TAG, "\t SessionId " + event.getSession());
                    LogUtil.d(LOG_TAG, "\t PeerHost " + event.getSession().getPeerHost());
        });
        s.startHandshake();
        return s;
    }
}
