/*
 * Each build method picks an endpoint type and delegates to buildRequest, which resolves the base
 * URL and adds the common parameters. The map-taking auth form and the custom form then copy the
 * caller's entries in. Image requests only pair a URL with size bounds. The credentials are fixed
 * for the builder's lifetime, so every request of one transport carries the same client_id,
 * client_secret and client_version.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

import com.dordezo.androidkeepsolidcommon.commonsdk.transport.entities.UrlRotatorResults;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.entities.UrlType;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.jni.UrlRotator;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.SXDevAppInfoManager;

import java.util.Map;

/**
 * Makes requests to the account servers. The address is the endpoint of the request's kind, as
 * currently stored by UrlRotator, followed by "/" and the action. Every such request carries the
 * application's credentials and the device description; custom requests carry only their own
 * parameters.
 */
public class KSRequestBuilder {

    private final String clientId;
    private final String clientSecret;
    /**
     * Sent as client_version; KSFacade passes its deviceIdentity here.
     */
    private final String clientVersion;

    public KSRequestBuilder(String clientId, String clientSecret, String clientVersion) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.clientVersion = clientVersion;
    }

    public KSRequest buildAuthRequest(String action) {
        return buildRequest(UrlType.AUTH, action);
    }

    /**
     * An auth request with the given parameters added after the common ones.
     */
    public KSRequest buildAuthRequest(String action, Map<String, String> params) {
        KSRequest request = buildRequest(UrlType.AUTH, action);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Caller entries are applied after the common ones. A key such as client_version
                // in params therefore replaces the built-in value, and a null value removes it.
                request.putParameterObject(entry.getKey(), entry.getValue());
            }
        }
        return request;
    }

    public KSRequest buildAPIRequest(String action) {
        return buildRequest(UrlType.API, action);
    }

    /**
     * The application's own calls (banners, purchase list) go to the SIMPLEX endpoint.
     */
    public KSRequest buildDordeZoAPIRequest(String action) {
        return buildRequest(UrlType.SIMPLEX, action);
    }

    public KSRequest buildBvpnCustomRequest(String action) {
        // Builds exactly what buildAPIRequest builds for the same action.
        return buildRequest(UrlType.API, action);
    }

    /**
     * A request to a full address of another service, with only the given parameters.
     */
    public KSRequest buildCustomRequest(String url, Map<String, String> params) {
        // No rotator lookup and no common parameters: the URL is used as given. The request still
        // defaults to POST with the session, so a caller that must not send the session turns it
        // off.
        KSRequest request = new KSRequest(url);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                request.putParameterObject(entry.getKey(), entry.getValue());
            }
        }
        return request;
    }

    public KSImageRequest buildImageRequest(String url) {
        // A 0 by 0 bound tells the decoder to keep the picture at its own size.
        return new KSImageRequest(url, 0, 0);
    }

    public KSImageRequest buildImageRequest(String url, int maxWidth, int maxHeight) {
        return new KSImageRequest(url, maxWidth, maxHeight);
    }

    private KSRequest buildRequest(UrlType type, String action) {
        // The endpoints are read for each request, so a change of the stored URLs applies at once.
        UrlRotatorResults urls = UrlRotator.getCurrentUrls();
        String baseUrl = urls.getUrlByType(type);
        // Removes one trailing slash so that "base/" and action "login" give "base/login" rather
        // than "base//login". Only a single slash is removed.
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        // The action is appended as given, without encoding.
        KSRequest request = new KSRequest(baseUrl + "/" + action);
        // The order of these puts is the order of the encoded form, since KSRequest keeps
        // insertion order.
        request.putParameterObject("client_id", clientId);
        request.putParameterObject("client_secret", clientSecret);
        request.putParameterObject("client_version", clientVersion);
        request.putParameterObject("platform", SXDevAppInfoManager.platform());
        request.putParameterObject("os_version", SXDevAppInfoManager.osVersion());
        request.putParameterObject("device_name", SXDevAppInfoManager.deviceName());
        request.putParameterObject("device_id", SXDevAppInfoManager.deviceID());
        return request;
    }
}
