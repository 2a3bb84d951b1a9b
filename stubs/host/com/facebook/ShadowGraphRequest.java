/*
 * The requests' parameters are ignored: a GET of me always returns the whole stored profile,
 * whereas the Graph API returns only the fields asked for.
 */
package com.facebook;

import android.os.Handler;

import com.facebook.login.FacebookStandIn;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in on the Robolectric host for Facebook's Graph API servers: every Graph request of the
 * Facebook SDK (sync or async, single or batch, all end in executeBatchAndWait) is answered here
 * instead of over the network. "me" gives the profile of the signed-in user of the access token
 * (FacebookStandIn), a DELETE of ".../permissions" revokes the token; anything else, or an
 * unknown token, gets an error answer.
 */
@Implements(GraphRequest.class)
public class ShadowGraphRequest {

    @Implementation
    protected static List<GraphResponse> executeBatchAndWait(GraphRequestBatch requests) {
        final List<GraphResponse> responses = new ArrayList<>();
        for (int i = 0; i < requests.size(); i++) {
            responses.add(answer(requests.get(i)));
        }
        Runnable callbacks = () -> {
            for (int i = 0; i < requests.size(); i++) {
                if (requests.get(i).getCallback() != null) {
                    requests.get(i).getCallback().onCompleted(responses.get(i));
                }
            }
            for (GraphRequestBatch.Callback callback : requests.getCallbacks()) {
                callback.onBatchCompleted(requests);
            }
        };
        Handler handler = requests.getCallbackHandler();
        if (handler != null) {
            handler.post(callbacks);
        } else {
            callbacks.run();
        }
        return responses;
    }

    private static GraphResponse answer(GraphRequest request) {
        String token = request.getAccessToken() != null ? request.getAccessToken().getToken() : null;
        String path = request.getGraphPath() != null ? request.getGraphPath() : "";
        JSONObject profile = token != null ? FacebookStandIn.profile(token) : null;
        try {
            if (profile != null && "me".equals(path) && request.getHttpMethod() == HttpMethod.GET) {
                return new GraphResponse(request, null, profile.toString(), profile);
            }
            if (profile != null && path.replaceAll("/+$", "").endsWith("/permissions") && request.getHttpMethod() == HttpMethod.DELETE) {
                FacebookStandIn.revoke(token);
                JSONObject success = new JSONObject().put("success", true);
                return new GraphResponse(request, null, success.toString(), success);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new GraphResponse(request, null,
                new FacebookRequestError(190, "OAuthException", "Not answered by the Graph stand-in: " + path));
    }
}
