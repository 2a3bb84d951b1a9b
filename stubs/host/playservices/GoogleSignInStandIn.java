/*
 * The account always carries the scopes profile, email and openid and no ID token, whatever the
 * sign-in request asked for.
 */
package playservices;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in on the Robolectric host for Google Play services' sign-in screen (SignInHubActivity),
 * which the host does not have: a test plays the screen's answer, the result intent that
 * Auth.GoogleSignInApi.getSignInResultFromIntent reads.
 */
public final class GoogleSignInStandIn {

    private GoogleSignInStandIn() {
    }

    /** The user chose the account: its e-mail and the server auth code Google's OAuth server will exchange. */
    public static Intent signedIn(String email, String serverAuthCode) {
        try {
            GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject()
                    .put("id", "g-" + email.hashCode())
                    .put("email", email)
                    .put("serverAuthCode", serverAuthCode)
                    .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                    .put("obfuscatedIdentifier", "g-" + email.hashCode())
                    .put("grantedScopes", new JSONArray().put("profile").put("email").put("openid"))
                    .toString());
            return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The sign-in failed (refused). */
    public static Intent failed(int statusCode) {
        return new Intent().putExtra("googleSignInStatus", new Status(statusCode));
    }

    public static final int REFUSED = GoogleSignInStatusCodes.SIGN_IN_FAILED;
}
