/*
 * Registers the device with a remote push server. `savePushToken` keeps the push token in shared
 * preferences under `PUSH_TOKEN`. When a user is signed in, `send` starts a background thread that
 * reads that token, collects device, app, locale and screen details into a string map, and POSTs
 * the map outside the session. The address is the one stored under `REGISTRATION_URL_PREF` if
 * there is one, otherwise the built-in address. A failed request is only logged: nothing is
 * retried and the caller is not told.
 */
package com.dordezo.privatebrowser.app.services.google.cloud;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.dordezo.app.ApplicationInfoProvider;
import com.dordezo.privatebrowser.app.managers.AuthManager;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class PushNotificationsRegistration {

    private final static String REGISTRATION_URL = "https://push.service.example/api/register";
    /**
     * A stored address here replaces REGISTRATION_URL (runs and tests on a local server).
     */
    private final static String REGISTRATION_URL_PREF = "PUSH_REGISTRATION_URL";
    private final static String TAG = PushNotificationsRegistration.class.getSimpleName();
    public static final String PUSH_TOKEN = "push_token";

    /**
     * Used only to reach the window service when `buildRegistrationParams` measures the screen.
     */
    private Context context;

    public PushNotificationsRegistration(Context context) {
        this.context = context;
    }

    /**
     * If saving throws NullPointerException, the preferences manager is initialised with the given
     * context (not the field) and the save is tried once more; a second failure propagates to the
     * caller.
     */
    void savePushToken(Context context, String token) {
        LogUtil.e(TAG, "New saved token");
        try {
            KSPreferencesManager.getInstance().savePreference(PUSH_TOKEN, token);
        } catch (NullPointerException ex) {
            ex.printStackTrace();

            KSPreferencesManager.getInstance().init(context);
            KSPreferencesManager.getInstance().savePreference(PUSH_TOKEN, token);
        }
    }

    public void send() {

        // With no signed-in user the call does nothing, so registration waits until a later `send`
        // after login.
        if (AuthManager.getInstance().getUserInfo() != null) {

            Thread registrationTask = new Thread(() -> {

                String userName = AuthManager.getInstance().getUserInfo().getUserName();

                HashMap<String, String> params = buildRegistrationParams(userName);

                KSTransport transport = KSAsyncFacade.getInstance().getRequestTransport();
                // A stored value takes precedence; only when none is stored (null) is the built-in
                // address used.
                String url = KSPreferencesManager.getInstance().getPreference(REGISTRATION_URL_PREF);
                KSRequest request = KSAsyncFacade.getInstance().getRequestBuilder().buildCustomRequest(url != null ? url : REGISTRATION_URL, params);
                // The request is sent as a plain POST with the transport's session handling turned
                // off.
                request.setUseSession(false);
                request.setMethod(KSRequest.METHOD.POST);

                try {
                    // `sendRequest` runs synchronously, which is why the whole request lives on
                    // its own thread rather than the caller's.
                    transport.sendRequest(request);
                    LogUtil.e(TAG, "Registration push to server was successfully sent");
                } catch (KSException ex) {
                    LogUtil.e(TAG, "Registration failed with error code: " + ex.getResponse().getResponseCode() + ", and error msg " +
                            ex.getResponse().getResponseMessage());
                    ex.printStackTrace();

                }

            });
            registrationTask.start();
        }
    }

    /**
     * Builds every field the server receives, reading the token saved by `savePushToken` and the
     * device details from `ApplicationInfoProvider`.
     */
    private HashMap<String, String> buildRegistrationParams(String userName) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // `getSize` reports the usable display area in pixels, which can leave out system bars, so
        // height can be less than the physical screen.
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // If a `put` fails, the exception is only printed and the object is sent as it stands; its
        // string form becomes the `deviceinfo` value.
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("width", width);
            deviceInfo.put("height", height);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Null if no token has been saved yet, in which case `devicetoken` maps to null.
        String pushToken = KSPreferencesManager.getInstance().getPreference(PUSH_TOKEN);

        HashMap<String, String> params = new HashMap<>();
        // The three push features are always reported as enabled, and the build is always reported
        // as a production, non-test device.
        params.put("pushbadge", "enabled");
        params.put("pushalert", "enabled");
        params.put("pushsound", "enabled");
        params.put("devicename", ApplicationInfoProvider.deviceName());
        params.put("devicemodel", ApplicationInfoProvider.deviceModel());
        params.put("deviceversion", ApplicationInfoProvider.OsVersion());
        params.put("appversion", ApplicationInfoProvider.appVersion());
        params.put("username", userName);
        // Joins platform and package name with "@" into the bundle id.
        params.put("appbundleid", ApplicationInfoProvider.platform() + "@" + ApplicationInfoProvider.pakageName());
        params.put("deviceuid", ApplicationInfoProvider.deviceID());
        params.put("devicetoken", pushToken);
        params.put("locale", Locale.getDefault().getLanguage());
        params.put("timezone", ApplicationInfoProvider.androidGMT());
        params.put("testdevice", "0");
        params.put("development", "production");
        params.put("deviceinfo", deviceInfo.toString());
        params.put("purchased", "");

        return params;
    }
}
