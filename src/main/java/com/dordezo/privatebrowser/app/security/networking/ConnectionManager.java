/*
 * Runs one proxy tunnel at a time on a cached thread pool. connect replaces the current tunnel
 * with one from createTunnel and submits a task that sets it up, applies the proxy through
 * changeProxy, reports progress and then connects. disconnect queues teardown of the current
 * tunnel; while setup is blocking, it drops the tunnel at once and leaves teardown to the setup
 * task. Both tasks compare their own tunnel with currentTunnel after blocking work, so a tunnel
 * replaced meanwhile is torn down without touching the newer one's state or callbacks.
 */
package com.dordezo.privatebrowser.app.security.networking;

import android.content.Context;

import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ConnectionManager {

    protected static final String LOG_TAG = ConnectionManager.class.getSimpleName();

    protected final Context context;

    private ConnectionCallback connectionCallback;

    /**
     * Tunnel most recently created by connect; null after a disconnect has taken effect.
     */
    protected ConnectionTunnel currentTunnel;

    /**
     * True from a successful setup until disconnect; isConnectionActive also requires a current
     * tunnel.
     */
    protected boolean connected;
    /**
     * True while setup blocks. disconnect then reports closed and drops the tunnel instead of
     * queuing teardown, and the setup task tears it down once setup returns.
     */
    private boolean settingUp;

    /**
     * A cached pool starts a thread when none is idle, so a teardown task does not wait behind a
     * setup task that is blocking.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    private Runnable connectionRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.e(LOG_TAG, "connectionRunnable");
            // Snapshot taken so the check after setup can detect that the tunnel was replaced or
            // cleared.
            final ConnectionTunnel tunnel = currentTunnel;
            settingUp = true;
            final int status = tunnel.setup();
            settingUp = false;
            // currentTunnel is re-checked because it may have been cleared or replaced while setup
            // ran; the tunnel set up is then torn down.
            if (currentTunnel != tunnel) {
                tunnel.disconnect();
            } else {
                if (status < 0) {
                    // A negative setup status, e.g. STATUS_AUTH_ERROR (-30), gives
                    // onConfigureFailed(-30); the proxy is not changed and the tunnel stays
                    // current.
                    connected = false;
                    if (connectionCallback != null) connectionCallback.onConfigureFailed(status);
                } else {
                    // The proxy is applied and onConnected sent before connect is called. If
                    // connect then returns STATUS_CONNECT_ERROR (-32), the caller gets
                    // onConnectionFailed(-32) after already having had onConnected.
                    changeProxy();
                    connected = true;
                    if (connectionCallback != null) connectionCallback.onConnected();

                    final int statusConnect = tunnel.connect();
                    if (statusConnect < 0) {
                        if (connectionCallback != null) {
                            connectionCallback.onConnectionFailed(statusConnect);
                        }
                        // Failure is handed on to KSAsyncFacade.closeConnection; this task does no
                        // teardown of its own here.
                        KSAsyncFacade.getInstance().closeConnection();
                    }
                }
            }
        }
    };

    /**
     * Tears down the given tunnel. Closed is reported and the proxy cleared only while it is still
     * the current one, so a connect that replaced it meanwhile keeps its own tunnel.
     */
    private Runnable disconnectRunnable(final ConnectionTunnel tunnel) {
        return new Runnable() {
            @Override
            public void run() {
                LogUtil.d(LOG_TAG, "disconnected!");
                // Teardown runs outside the lock, so a blocking disconnect does not hold the
                // manager lock against connect.
                tunnel.disconnect();
                synchronized (ConnectionManager.this) {
                    if (currentTunnel != tunnel) return;
                    if (connectionCallback != null) connectionCallback.onConnectionClosed();
                    clearProxy();
                    currentTunnel = null;
                }
            }
        };
    }

    public abstract void changeProxy();

    public ConnectionManager(Context context) {
        this.context = context;
    }

    public abstract ConnectionTunnel createTunnel(ConnectionParams connectionParams);

    public abstract ConnectionProtocol getProtocol();

    /**
     * Same parameters while a tunnel exists: onConnectionClosed is reported and the tunnel is
     * kept, with no reconnect. Different parameters: the old tunnel is torn down on the caller's
     * thread and a new one is set up.
     */
    public synchronized void connect(ConnectionParams connectionParams){
        if (currentTunnel != null) {
            if (currentTunnel.getParams().isSame(connectionParams)) {
                if (connectionCallback != null) connectionCallback.onConnectionClosed();
                return;
            }
            // Torn down directly, without reporting closed or clearing the proxy.
            currentTunnel.disconnect();
        }
        currentTunnel = createTunnel(connectionParams);

        executorService.submit(connectionRunnable);
    }

    public void disconnect() {
        connected = false;
        if (!settingUp) {
            // The tunnel is bound now, so a later connect that replaces currentTunnel does not
            // redirect this teardown.
            executorService.submit(disconnectRunnable(currentTunnel));
        } else {
            if (connectionCallback != null) connectionCallback.onConnectionClosed();
            // The setup task will see the mismatch after setup returns and disconnect that tunnel
            // itself.
            currentTunnel = null;
        }
    }



    public void clearProxy() {
        try {
            // Errors from the reset are printed and ignored, so teardown still clears
            // currentTunnel.
            ProxySettings.resetProxy(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Proxy getLocalProxy() {
        if (currentTunnel != null) {
            // An HTTP proxy on loopback at the tunnel's port. It is returned as soon as connect
            // has created the tunnel, before setup finishes; it is null only when there is no
            // tunnel.
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", currentTunnel.getPort()));
        }
        return null;
    }

    public boolean isConnectionActive(){
        return currentTunnel != null && connected;
    }

    public void setConnectionCallback(ConnectionCallback connectionCallback){
        this.connectionCallback = connectionCallback;
    }

    public ConnectionCallback getConnectionCallback() {
        return connectionCallback;
    }
}
