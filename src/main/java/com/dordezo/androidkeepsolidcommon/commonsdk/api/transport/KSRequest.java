/*
 * Holds one request with its parameters kept in the order they were added, which is also the order
 * they are encoded in. A new request defaults to POST with the session, and callers switch these
 * off through the setters before sending.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call to a server: its address, its string parameters, the HTTP method and whether the
 * session of the signed-in account goes with it. Requests are made by KSRequestBuilder.
 */
public class KSRequest {

    public enum METHOD {
        GET,
        POST
    }

    private final String url;
    /**
     * LinkedHashMap keeps the order of first insertion, and replacing a value keeps its place, so
     * the common parameters stay first.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private boolean useSession = true;
    private METHOD method = METHOD.POST;

    KSRequest(String url) {
        this.url = url;
    }

    /**
     * A later value replaces an earlier one under the same key; a null value removes the key.
     */
    public void putParameterObject(String key, Object value) {
        if (value == null) {
            parameters.remove(key);
        } else {
            // Every value is stored as text: 5 becomes "5" and true becomes "true".
            parameters.put(key, String.valueOf(value));
        }
    }

    public Map<String, String> getParameters() {
        // The view is read-only, so parameters change only through putParameterObject and its null
        // rule.
        return Collections.unmodifiableMap(parameters);
    }

    public String getUrl() {
        return url;
    }

    public boolean isUseSession() {
        return useSession;
    }

    public void setUseSession(boolean useSession) {
        this.useSession = useSession;
    }

    public METHOD getMethod() {
        return method;
    }

    public void setMethod(METHOD method) {
        this.method = method;
    }

    @Override
    public String toString() {
        return method + " " + url;
    }
}
