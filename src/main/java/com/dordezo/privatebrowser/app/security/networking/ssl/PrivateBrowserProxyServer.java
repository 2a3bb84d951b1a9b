/*
 * Listens on loopback for plain connections and relays each one over its own new TLS socket to the
 * host in SSLParams, adding a Basic Proxy-Authorization header to chunks that begin with an HTTP
 * request line. setup must bind first and raise isRunning. connect then blocks its caller in an
 * accept loop until disconnect clears the flag and closes the listener. Each client and upstream
 * pair is served by a ProxyThread: upstream-to-client copying runs in that task, and
 * client-to-upstream copying runs in a second pool task. The shared isRunning flag stops every
 * loop, and whichever direction ends first closes both sockets once through the callback.
 */
package com.dordezo.privatebrowser.app.security.networking.ssl;

import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.security.networking.ConnectionTunnel;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;

public class PrivateBrowserProxyServer implements ConnectionTunnel {

    public static final String LOG_TAG = PrivateBrowserProxyServer.class.getSimpleName();
    private int port;
    private SSLParams sslParams;

    private ServerSocket serverSocket;

    /**
     * A cached pool, so it grows by two tasks for each open connection.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    public PrivateBrowserProxyServer(SSLParams sslParams, int port) {
        this.sslParams = sslParams;
        this.port = port;
    }

    @Override
    public int setup() {

        try {
            serverSocket = new ServerSocket(
                    port,
                    50,
                    InetAddress.getByName("127.0.0.1"));
            LogUtil.d(LOG_TAG, "Started on: " + port);
            isRunning.compareAndSet(false, true);
            return STATUS_OK;
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e(LOG_TAG, ("Could not listen on port: " + port));
            return STATUS_BIND_ERROR;
        }
    }

    @Override
    public int connect() {
        LogUtil.e(LOG_TAG, "connect");
        SSLTunnelSocketFactory socketFactory = null;
        try {
            // One factory serves every connection accepted in this call. If it cannot be built,
            // nothing is accepted.
            socketFactory = new SSLTunnelSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
            LogUtil.e(LOG_TAG, "Connection to ssl tunnel has failed - SSLTunnelSocketFactory can't be created");
            return STATUS_CONNECT_ERROR;
        }
        while(isRunning.get()) {
            LogUtil.e(LOG_TAG, "while (isRunning.get())");
            try {
                LogUtil.e(LOG_TAG, "serverSocket.accept()");
                // Blocks until a client arrives. When disconnect closes the listener, this throws,
                // and because isRunning is already false the loop breaks and returns STATUS_OK.
                Socket clientSocket = serverSocket.accept();
                LogUtil.e(LOG_TAG, "socketFactory.createSocket");
                // This local shadows the listening-socket field and names the upstream TLS socket.
                // The factory completes its handshake before it is returned, so a failed handshake
                // surfaces here.
                Socket serverSocket = socketFactory.createSocket(sslParams.getHost(), sslParams.getPort());
                LogUtil.e(LOG_TAG, "executorService.submit");
                executorService.submit(new ProxyThread(clientSocket, serverSocket));
            } catch (IOException e) {
                LogUtil.e(LOG_TAG, "Connection to ssl tunnel has failed! isRunning = " + isRunning.get());
                e.printStackTrace();
                if (!isRunning.get()) {
                    break;
                }
                // The exact class is compared, so a subclass of SSLHandshakeException reports
                // STATUS_CONNECT_ERROR. Either error return ends the accept loop even while the
                // server is still running.
                if (e.getClass() == SSLHandshakeException.class) {
                    return STATUS_HANDSHAKE_ERROR;
                }
                return STATUS_CONNECT_ERROR;
            }
        }
        return STATUS_OK;
    }

    @Override
    public void disconnect() {
        LogUtil.e(LOG_TAG, "disconnect");

        // The flag is cleared before the listener is closed, so the accept failure that follows is
        // read as a stop, not an error.
        isRunning.compareAndSet(true, false);
        executorService.shutdown();

        closeSafely(serverSocket);
        serverSocket = null;
    }

    private void closeSafely(Closeable object) {
        if(object != null) {
            try {
                object.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isStopped() {
        return !isRunning.get();
    }

    @Override
    public String getHostname() {
        return sslParams.getHost();
    }

    @Override
    public SSLParams getParams() {
        return sslParams;
    }

    @Override
    public int getPort() {
        return port;
    }

    /**
     * With proxy set to true, BasicScheme yields a Proxy-Authorization header from UTF-8
     * credentials. It is returned as one "name: value" line with no line ending.
     */
    private String getProxyAuth() {
        final Header header = BasicScheme.authenticate(
                new UsernamePasswordCredentials(sslParams.getUsername(), sslParams.getPassword()),
                "UTF-8", true);
        return header.getName() + ": " + header.getValue();
    }

    private class ProxyThread implements Runnable {

        private static final int BUFFER_SIZE = 4048;
        /**
         * In milliseconds. A read that sits idle longer than this throws, which ends that
         * direction and, through the callback, closes the whole pair.
         */
        private static final int SOCKET_TIMEOUT = 20_000;

        private Socket serverSocket = null;
        private Socket clientSocket = null;
        /**
         * compareAndSet makes closeSockets run once, even though both copy loops invoke the
         * callback when they end.
         */
        private volatile AtomicBoolean connectionClosed = new AtomicBoolean(false);

        Callback callback = () -> {
            if(connectionClosed.compareAndSet(false, true)) {
                closeSockets();
            }
        };

        private boolean isConnectionClosed() {
            return connectionClosed.get();
        }

        ProxyThread(Socket clientSocket, Socket serverSocket) {
            this.clientSocket = clientSocket;
            this.serverSocket = serverSocket;
        }

        @Override
        public void run() {

            // Each direction gets its own buffer because the two directions are copied on
            // different threads.
            byte[] reply = new byte[BUFFER_SIZE];
            byte[] request = new byte[BUFFER_SIZE];

            try {
                clientSocket.setSoTimeout(SOCKET_TIMEOUT);
                serverSocket.setSoTimeout(SOCKET_TIMEOUT);

                final DataInputStream inFromServer = new DataInputStream(serverSocket.getInputStream());
                final DataInputStream inFromClient = new DataInputStream(clientSocket.getInputStream());
                final DataOutputStream outToServer = new DataOutputStream(serverSocket.getOutputStream());
                final DataOutputStream outToClient = new DataOutputStream(clientSocket.getOutputStream());

                // Client-to-upstream copying runs on a pool thread, while this task copies
                // upstream-to-client.
                executorService.submit(() -> {
                    String string;
                    int bytesRead;
                    try {
                        while (isRunning.get()) {
                            if(isConnectionClosed()) {
                                break;
                            }
                            // A read returns whatever chunk is available, so the header is added
                            // only when a chunk starts with a request line. A request line split
                            // across two reads is forwarded unchanged.
                            bytesRead = inFromClient.read(request);
                            if(bytesRead == -1) {
                                break;
                            }
                            // An empty result means the raw bytes go out as read. Otherwise the
                            // rewritten text is encoded back as ISO-8859-1, byte for byte.
                            string = addProxyAuthHeader(request, bytesRead);
                            if(string.isEmpty()) {
                                outToServer.write(request, 0, bytesRead);
                            } else {
                                outToServer.write(string.getBytes("ISO-8859-1"));
                            }
                            LogUtil.d(LOG_TAG, "to_server");
                            outToServer.flush();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        LogUtil.i(LOG_TAG, "close to_server thread");
                        closeSafely(inFromClient);
                        closeSafely(outToServer);
                        // Closing both sockets here makes the other direction's blocking read
                        // fail, so both loops end together.
                        callback.onConnectionClosed();
                    }
                });

                int bytesRead;
                try {
                    while (isRunning.get()) {
                        if(isConnectionClosed()) {
                            break;
                        }
                        bytesRead = inFromServer.read(reply);
                        if(bytesRead == -1) {
                            break;
                        }
                        LogUtil.d(LOG_TAG, "to_client");
                        outToClient.write(reply, 0, bytesRead);
                        outToClient.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    closeSafely(inFromServer);
                    closeSafely(outToClient);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                LogUtil.i(LOG_TAG, "close to_client stream");
                // Runs again after the upstream-to-client loop ends. The compareAndSet in the
                // callback ignores it if the other direction has already closed the sockets.
                callback.onConnectionClosed();
            }
        }

        /**
         * Inserts the proxy authorization header after the first line of an HTTP request, when the
         * data starts with its request line. Returns an empty string for any other data, such as
         * a request body or a later part of one. Bytes map one to one to chars and back, so the
         * rest of the data goes on unchanged.
         */
        private String addProxyAuthHeader(byte[] buffer, int bytesRead) {
            String string;
            try {
                // ISO-8859-1 decodes every byte to exactly one char, which keeps the indices below
                // equal to byte offsets.
                string = new String(buffer, 0, bytesRead, "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                string = new String(buffer, 0, bytesRead);
            }
            if (string.matches("(?s)[A-Z]+ \\S+ HTTP/1\\.\\d\\r?\\n.*")) {
                // Trace: for "GET / HTTP/1.1\r\nHost: x\r\n", offset points at the first '\n'. The
                // result is "GET / HTTP/1.1\r", then "\n", then the auth line, then "\nHost:
                // x\r\n", so the auth line ends with a bare "\n".
                int offset = string.indexOf('\n');
                string = string.substring(0, offset) + "\n" +
                        getProxyAuth() +
                        string.substring(offset, string.length());
                return string;
            }
            return "";
        }

        /**
         * Synchronized and nulling both fields, so a repeated call finds nothing left to close.
         */
        private synchronized void closeSockets() {
            LogUtil.i(LOG_TAG, "--clean all that shit and leave");
            closeSafely(serverSocket);
            serverSocket = null;
            closeSafely(clientSocket);
            clientSocket = null;
        }
    }

    /**
     * Signals that one direction of a proxied connection has ended.
     */
    public interface Callback {
        void onConnectionClosed();
    }
}
