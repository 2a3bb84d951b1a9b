/*
 * Every send goes through execute. It copies the request's parameters, adds the current session,
 * form-encodes them and sends them over a tracked connection, then passes the status and body to
 * handleAnswer. handleAnswer either throws a KSException with a resolved message or stores a new
 * session and returns the body. sendRequest adds a single retry after reauthorize when the session
 * is rejected, and sendImageRequest shares open and close and decodes with optional down-scaling.
 * The session and delegate are volatile fields shared by all calling threads, and
 * activeConnections lets cancelAllRequests reach every connection still open.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.transport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSImageRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSImageResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSAuthDelegate;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSDefaultResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * KSTransport over HttpURLConnection. Parameters go form-encoded (in the body of a POST, in the
 * query of a GET), the session as the parameter "session". An answer is JSON; its optional
 * "response" field is the result code (2xx success) and "message" the error text. A "session"
 * field in a successful answer becomes the session of later requests.
 */
public class KSHttpTransport implements KSTransport {

    private static final String LOG_TAG = KSHttpTransport.class.getSimpleName();

    /**
     * Each connection gets 15 s to connect and 30 s between reads. A timeout is an IOException and
     * therefore surfaces as NO_CONNECTION.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * No connection to the server. AuthManager keeps the stored credentials for this code.
     */
    private static final int NO_CONNECTION = 500;
    /**
     * Code that makes sendRequest try the delegate's re-authorization once.
     */
    private static final int SESSION_INVALID = 3001;

    /**
     * Client texts by code, which messageFor prefers over the server's own message. The map is
     * filled once in the static block and only read afterwards.
     */
    private static final Map<Integer, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put(302, "Please enter your login and password.");
        MESSAGES.put(303, "Incorrect login or password.");
        MESSAGES.put(304, "An account with this login already exists.");
        MESSAGES.put(305, "No account with this login was found.");
        MESSAGES.put(343, "The purchase data is incomplete.");
        MESSAGES.put(NO_CONNECTION, "Unable to connect to the server. Please check your Internet connection and try again.");
        MESSAGES.put(502, "The image address is empty.");
        MESSAGES.put(1000, "The server sent an answer that could not be read.");
        MESSAGES.put(SESSION_INVALID, "You are not signed in.");
    }

    private final KSRequestBuilder requestBuilder;

    /**
     * Written by handleAnswer and cleanSession from any thread; volatile lets the next execute see
     * the newest value.
     */
    private volatile String session;

    /**
     * reauthorize reads this into a local once, so a concurrent setAuthDelegate(null) cannot
     * change it mid-call.
     */
    private volatile KSAuthDelegate authDelegate;

    /**
     * A concurrent set, so cancelAllRequests can iterate while other threads add and remove
     * connections without a ConcurrentModificationException.
     */
    private final Set<HttpURLConnection> activeConnections =
            Collections.newSetFromMap(new ConcurrentHashMap<HttpURLConnection, Boolean>());

    public KSHttpTransport(KSRequestBuilder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    @Override
    public KSRequestBuilder getRequestBuilder() {
        return requestBuilder;
    }

    @Override
    public KSResponse sendRequest(KSRequest request) throws KSException {
        try {
            return execute(request);
        } catch (KSException e) {
            // A social account signs in again through its delegate when the server no longer
            // accepts the session, and the request is sent once more.
            if (e.getResponse().getResponseCode() == SESSION_INVALID && request.isUseSession() && reauthorize()) {
                return execute(request);
            }
            throw e;
        }
    }

    @Override
    public KSImageResponse sendImageRequest(KSImageRequest request) throws KSException {
        HttpURLConnection connection = null;
        try {
            connection = open(request.getUrl());
            connection.setRequestMethod("GET");

            int status = connection.getResponseCode();
            if (!isSuccess(status)) {
                // This KSException is not an IOException, so it passes the catch below and reaches
                // the caller with the HTTP status as its code.
                throw new KSException(new KSDefaultResponse(status, messageFor(status, null)));
            }

            byte[] data = readBytes(connection.getInputStream());
            // The whole body is read into memory first, because decode reads the bytes twice: once
            // for the bounds and once for the pixels.
            return new KSImageResponse(decode(data, request.getMaxWidth(), request.getMaxHeight()));
        } catch (IOException e) {
            Log.e(LOG_TAG, "image request failed: " + e.getMessage());
            // Failed connects, timeouts and a malformed URL (MalformedURLException is an
            // IOException) all give code 500 with the connection text.
            throw getLocalizedException(NO_CONNECTION);
        } finally {
            // Always unregisters and disconnects, on success and on every exception.
            close(connection);
        }
    }

    @Override
    public KSException getLocalizedException(int code) {
        // Known codes get their table text; any other code gets "Server error (code).".
        return new KSException(new KSDefaultResponse(code, messageFor(code, null)));
    }

    @Override
    public void cancelAllRequests() {
        for (HttpURLConnection connection : activeConnections) {
            // Disconnecting does not remove a connection from the set; close removes it when its
            // request ends.
            connection.disconnect();
        }
    }

    @Override
    public void cleanSession() {
        // Only the local session is dropped; no request goes to the server.
        session = null;
    }

    @Override
    public void setAuthDelegate(KSAuthDelegate delegate) {
        this.authDelegate = delegate;
    }

    private KSResponse execute(KSRequest request) throws KSException {
        // The parameters are copied into a mutable map because getParameters is read-only. The
        // session is never written into the request itself, so the retry after reauthorize reads
        // the fresh session here.
        Map<String, String> params = new LinkedHashMap<>(request.getParameters());
        // Read once so the null check and the put see the same value, even if another thread
        // replaces the session meanwhile.
        String currentSession = session;
        if (request.isUseSession() && currentSession != null) {
            params.put("session", currentSession);
        }
        String form = encode(params);

        HttpURLConnection connection = null;
        try {
            String url = request.getUrl();
            if (request.getMethod() == KSRequest.METHOD.GET && !form.isEmpty()) {
                // For GET the form goes into the query. A URL already holding "?x=1" gets "&a=b"
                // appended, otherwise "?a=b" is added, and an empty form leaves the URL unchanged.
                url += (url.contains("?") ? "&" : "?") + form;
            }
            Log.v(LOG_TAG, "sendRequest " + request);

            connection = open(url);
            connection.setRequestProperty("Accept", "application/json");
            if (request.getMethod() == KSRequest.METHOD.POST) {
                byte[] body = form.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The fixed length must equal the bytes written below. The form is percent-encoded
                // ASCII, so its UTF-8 byte count equals its length.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            } else {
                connection.setRequestMethod("GET");
            }

            int status = connection.getResponseCode();
            // From status 400 up the body is on the error stream. getErrorStream may return null,
            // and the body is then treated as empty.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in != null ? new String(readBytes(in), StandardCharsets.UTF_8) : "";
            Log.v(LOG_TAG, "answer " + status + " " + body);

            return handleAnswer(status, body);
        } catch (IOException e) {
            Log.e(LOG_TAG, "request failed: " + request + " " + e.getMessage());
            // Connection and stream failures are all reported as code 500, not with the underlying
            // message.
            throw getLocalizedException(NO_CONNECTION);
        } finally {
            close(connection);
        }
    }

    private KSResponse handleAnswer(int status, String body) throws KSException {
        JSONObject json = null;
        // An empty body or one that is not a JSON object leaves json null, so the HTTP status
        // alone decides the code.
        if (!TextUtils.isEmpty(body)) {
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                // Not a JSON object: the text is passed on as it is.
            }
        }

        int code = status;
        if (json != null && json.has("response")) {
            // The body's "response" overrides the HTTP status: status 200 with {"response":303}
            // gives code 303.
            code = json.optInt("response", status);
        }

        // An HTTP error fails even when the body holds no error code of its own.
        if (!isSuccess(code) || !isSuccess(status)) {
            // Picks the failing code. Status 200 with body code 303 gives 303, and status 401 with
            // body code 200 gives 401. Status 404 with a non-JSON body gives 404 and, with neither
            // table text nor server text, the message "Server error (404).".
            int errorCode = isSuccess(code) ? status : code;
            String serverMessage = json != null ? json.optString("message", null) : null;
            throw new KSException(new KSDefaultResponse(errorCode, messageFor(errorCode, serverMessage)));
        }

        if (json != null) {
            // Only successful answers can set the session. An empty or absent "session" keeps the
            // current one, and in this class only cleanSession sets it to null.
            String newSession = json.optString("session", null);
            if (!TextUtils.isEmpty(newSession)) {
                session = newSession;
            }
        }

        // The message returned is the raw body, which the managers parse themselves.
        return new KSDefaultResponse(code, body);
    }

    /**
     * Sends the auth request of the delegate; its answer brings the new session.
     */
    private synchronized boolean reauthorize() {
        // Being synchronized, concurrent failing requests re-authorize one after another, and each
        // sends its own auth request.
        KSAuthDelegate delegate = authDelegate;
        if (delegate == null) {
            return false;
        }

        // Called while the lock is held and may block, so other re-authorizations wait meanwhile.
        KSAuthDelegate.Response response = delegate.resolveCustomAuthorizationWithHandler();
        if (response == null) {
            return false;
        }

        KSRequest authRequest = requestBuilder.buildAuthRequest(response.getAction(), response.getAuthParams());
        // The rejected session must not go with the auth request. Its successful answer passes
        // through handleAnswer, which stores the new session that the retry in sendRequest then
        // reads.
        authRequest.setUseSession(false);
        try {
            // The auth answer's body is not inspected; success alone decides.
            execute(authRequest);
            return true;
        } catch (KSException e) {
            Log.e(LOG_TAG, "re-authorization failed: " + e.getMessage());
            return false;
        }
    }

    private static boolean isSuccess(int code) {
        // 200 through 299 inclusive, the same range as KSDefaultResponse.isResultSuccessful.
        return code >= 200 && code < 300;
    }

    /**
     * The client's own text for a known code, else the server's text, else a general one.
     */
    private static String messageFor(int code, String serverMessage) {
        // Table texts win: code 303 always shows the client text, even when the server sent its
        // own message.
        String message = MESSAGES.get(code);
        if (message != null) {
            return message;
        }
        if (!TextUtils.isEmpty(serverMessage)) {
            return serverMessage;
        }
        return "Server error (" + code + ").";
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        // openConnection does not connect yet, so the connection is tracked for its whole life
        // until close.
        activeConnections.add(connection);
        return connection;
    }

    private void close(HttpURLConnection connection) {
        if (connection != null) {
            // Removed before disconnecting, so cancelAllRequests no longer reaches a connection
            // that is being closed.
            activeConnections.remove(connection);
            connection.disconnect();
        }
    }

    private static String encode(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                // URLEncoder turns a space into "+" and "&" into "%26": {q: "a b", r: "1&2"}
                // becomes "q=a+b&r=1%262". Values are never null, because putParameterObject drops
                // nulls and the session is checked before it is added.
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // The Java platform always supports UTF-8, so this path does not occur.
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        try {
            // Reads in 4096-byte chunks until end of stream; the finally closes the stream even
            // when a read fails.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * Pictures larger than the maximum size are sampled down and then scaled to fit it, keeping
     * their proportions.
     */
    private static Bitmap decode(byte[] data, int maxWidth, int maxHeight) {
        // A bound of 0 or less on either side decodes at full size, which is what
        // buildImageRequest(url) asks for with 0, 0.
        if (maxWidth <= 0 || maxHeight <= 0) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass only fills outWidth and outHeight and allocates no pixels.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

        int sampleSize = 1;
        // Doubles sampleSize while one more halving still leaves both sides at or above the
        // bounds. For 4000x3000 with bounds 500x500, 2 gives 2000x1500 and 4 gives 1000x750, while
        // 8 would give a height of 375, so sampleSize stays 4. If the bounds could not be read,
        // the sizes are not positive and the loop never runs.
        while (bounds.outWidth / (sampleSize * 2) >= maxWidth && bounds.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Returns null when the data is not a picture, and returns a picture already within the
        // bounds without scaling.
        if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
            return bitmap;
        }

        // The smaller ratio makes both sides fit: 1000x750 into 500x500 gives min(0.5, 0.667) =
        // 0.5, so the result is 500x375. Math.max keeps very thin pictures at least one pixel wide
        // and high.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)),
                true);
    }
}
