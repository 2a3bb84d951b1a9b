/*
 * Bridges push broadcasts into the notification collector and turns stored notification entries
 * back into on-screen actions. Construction builds the fixed default items and registers a
 * receiver for KPFcmListenerService.PUSH_RECEIVED. Each broadcast becomes a TYPE_PUSH_NOTIFICATION
 * object holding the broadcast extras and title, which is handed to the single listener;
 * NotificationCollector sets that listener to its addNotification. showNotification reads the type
 * of the last object in an entry and acts on it, and for pushes it opens NotifBrowserActivity or
 * RateUsActivity. unregisterReceiver releases the receiver taken in the constructor.
 */
package com.dordezo.privatebrowser.app.services.google.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.activity.NotifBrowserActivity;
import com.dordezo.privatebrowser.app.activity.RateUsActivity;
import com.dordezo.privatebrowser.app.social.FacebookManager;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsProxy {

    private static final String LOG_TAG = NotificationsProxy.class.getSimpleName();

    /**
     * JSON keys inside each notification object; NotificationCollector reads titles through
     * NOTIFY_TITLE_KEY, and these names are what sits in its stored preference files.
     */
    public static final String NOTIFY_TYPE_KEY = "notification_type_key";
    public static final String NOTIFY_PARAMS_KEY = "notification_params_key";
    public static final String NOTIFY_TITLE_KEY = "notification_title_key";

    public interface NotificationsProxyListener {
        void onNotificationReceived(String identifier, JSONObject obj);
    }

    // notification types
    public enum TYPES {
        /**
         * The names are stored as strings under NOTIFY_TYPE_KEY and used as default-item
         * identifiers, then read back with valueOf, so renaming a constant makes entries already
         * stored under the old name unusable as that type.
         */
        TYPE_RATE_US,
        TYPE_RECOMMEND,
        TYPE_SHARE_TWITTER,
        @Deprecated TYPE_SHARE_GPLUS,
        TYPE_SHARE_FACEBOOK,
        TYPE_PUSH_NOTIFICATION
    }

    private Context mContext;
    private BroadcastReceiver brReciever;
    /**
     * Filled once in the public constructor and keyed by TYPES names; NotificationCollector uses
     * it to tell default items from pushes.
     */
    private HashMap<String, JSONArray> defaultItems = null;
    public NotificationsProxyListener listener = null;

    private NotificationsProxy() {

    }

    /**
     * Each default item is a one-element array whose object holds its type name and a title, and
     * all four take the S_SHARE string as title. A JSONException skips only that one item.
     */
    public NotificationsProxy(Context context) {
        mContext = context;
        defaultItems = new HashMap<>();
        try {
            defaultItems.put(TYPES.TYPE_SHARE_GPLUS.toString(),
                    new JSONArray().put(new JSONObject()
                            .put(NOTIFY_TYPE_KEY, TYPES.TYPE_SHARE_GPLUS.toString())
                            .put(NOTIFY_TITLE_KEY, mContext.getString(R.string.S_SHARE))));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            defaultItems.put(TYPES.TYPE_SHARE_TWITTER.toString(),
                    new JSONArray().put(new JSONObject()
                            .put(NOTIFY_TYPE_KEY, TYPES.TYPE_SHARE_TWITTER.toString())
                            .put(NOTIFY_TITLE_KEY, mContext.getString(R.string.S_SHARE))));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            defaultItems.put(TYPES.TYPE_SHARE_FACEBOOK.toString(),
                    new JSONArray().put(new JSONObject()
                            .put(NOTIFY_TYPE_KEY, TYPES.TYPE_SHARE_FACEBOOK.toString())
                            .put(NOTIFY_TITLE_KEY, mContext.getString(R.string.S_SHARE))));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            defaultItems.put(TYPES.TYPE_RATE_US.toString(),
                    new JSONArray().put(new JSONObject()
                            .put(NOTIFY_TYPE_KEY, TYPES.TYPE_RATE_US.toString())
                            .put(NOTIFY_TITLE_KEY, mContext.getString(R.string.S_SHARE))));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The receiver only forwards the intent's extras; all handling happens in
        // notificationReceived, on the main thread, since no handler is given at registration.
        brReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notificationReceived(intent.getExtras());
            }
        };
        IntentFilter pushFilter = new IntentFilter(KPFcmListenerService.PUSH_RECEIVED);
        // The export flag exists only from API 33. RECEIVER_NOT_EXPORTED accepts just this app's
        // broadcasts, which matches the package-restricted broadcast that KPFcmListenerService
        // sends. Below 33 the same is had from the manifest's signature permission, which only
        // this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(brReciever, pushFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(brReciever, pushFilter,
                    mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    public boolean isDefaultItem(String identifier) {
        return defaultItems.containsKey(identifier);
    }

    /**
     * The internal map itself is returned, so a caller's change to it also changes what
     * isDefaultItem reports.
     */
    public HashMap<String, JSONArray> getDefaultItems() {
        return defaultItems;
    }

    /**
     * Reads the four PUSH_KEYS extras that KPFcmListenerService puts on the broadcast.
     */
    private void notificationReceived(Bundle extras) {
        String messageStr, titleStr, htmlStr, identifierStr;
        messageStr = extras.getString(KPFcmListenerService.PUSH_KEYS.MESSAGE.toString());
        titleStr = extras.getString(KPFcmListenerService.PUSH_KEYS.TITLE.toString());
        htmlStr = extras.getString(KPFcmListenerService.PUSH_KEYS.HTML.toString());
        identifierStr = extras.getString(KPFcmListenerService.PUSH_KEYS.PUSH_IDENTIFIER.toString());

        // relate last notification identifier to rate_us_key
        if (!TextUtils.isEmpty(titleStr)) {
            if (mContext != null) {
                if (titleStr.equals(mContext.getResources().getString(R.string.S_RATE_US_LIKE_APP))) {
                    try {
                        KSPreferencesManager.getInstance().
                                saveIntPreference("DGdggS99sf-sdglow112Ppld-666",
                                        Integer.valueOf(identifierStr));
                    } catch (NumberFormatException e) {
                        LogUtil.d(LOG_TAG, "Error saving rate_us pushId, push id must be int!");
                    }
                }
            }
        }

        LogUtil.v(LOG_TAG, "notification received");
        LogUtil.v(LOG_TAG, "messageStr = " + messageStr);
        LogUtil.v(LOG_TAG, "titleStr = " + titleStr);
        LogUtil.v(LOG_TAG, "htmlStr = " + htmlStr);
        LogUtil.v(LOG_TAG, "identifierStr = " + identifierStr);

        if (listener != null) {
            // A random UUID is the fallback identifier when the broadcast has no PUSH_IDENTIFIER
            // extra; KPFcmListenerService always sets one, as a decimal string.
            String identifier = UUID.randomUUID().toString();
            String title = extras.getString(KPFcmListenerService.PUSH_KEYS.TITLE.toString());
            if (extras.containsKey(KPFcmListenerService.PUSH_KEYS.PUSH_IDENTIFIER.toString())) {
                identifier = extras.getString(KPFcmListenerService.PUSH_KEYS.PUSH_IDENTIFIER.toString());
            }
            try {
                // The Bundle itself goes into the JSON object; once NotificationCollector stores
                // and restores the entry, it comes back as the Bundle's toString() text, which is
                // why showNotification accepts both forms.
                listener.onNotificationReceived(identifier,
                        new JSONObject().put(NOTIFY_TYPE_KEY, TYPES.TYPE_PUSH_NOTIFICATION.toString())
                                .put(NOTIFY_PARAMS_KEY, extras)
                                .put(NOTIFY_TITLE_KEY, title));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.e(LOG_TAG, "no listeners registered!");
        }
    }

    /**
     * Acts on the last object in the array only; an empty array or an object without a known type
     * ends the call without doing anything.
     */
    public void showNotification(JSONArray array) {
        // check correct input
        if (array == null) {
            return;
        }
        // get last notification
        JSONObject lastObject = null;
        try {
            // For an empty array, get(-1) throws and lastObject stays null; the type lookup then
            // throws too, so type stays null and the method returns.
            lastObject = (JSONObject) array.get(array.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.v(LOG_TAG, "notify " + array);
        // get type
        TYPES type = null;
        try {
            type = TYPES.valueOf((String) lastObject.get(NOTIFY_TYPE_KEY));
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.d(LOG_TAG, "notify " + type);
        if (type == null) {
            return;
        }

        switch (type) {
            case TYPE_SHARE_FACEBOOK:
                FacebookManager.getInstance().showShareDialog((AbstractActivity) mContext);
                break;
            case TYPE_RECOMMEND:
            // These types are recognised but have no action here; TYPE_SHARE_GPLUS reaches the
            // default branch and is only logged.
            case TYPE_RATE_US:
            case TYPE_SHARE_TWITTER:
                break;
            case TYPE_PUSH_NOTIFICATION:
                LogUtil.v(LOG_TAG, "TYPE_PUSH_NOTIFICATION");
                Intent browserIntent =  new Intent(mContext, NotifBrowserActivity.class);
                try {
                    Bundle bun = null;
                    // obj is a Bundle while the entry is still the in-memory one from
                    // notificationReceived, or a String after a restore from storage.
                    Object obj = lastObject.get(NOTIFY_PARAMS_KEY);
                    LogUtil.v(LOG_TAG, "lastObject.get(NOTIFY_PARAMS_KEY) = " + obj);
                    try {
                        bun = (Bundle) obj;
                    } catch (ClassCastException e) {
                        LogUtil.e(LOG_TAG, "can not parse to bundle");
                        e.printStackTrace();
                    }
                    // When the cast failed, the text form is parsed back; a value that is neither
                    // a Bundle nor a String becomes an empty Bundle, which leads to the
                    // RateUsActivity path below.
                    if (bun == null) {
                        try {
                            bun = getBundle((String) obj);
                        } catch (ClassCastException e) {
                            LogUtil.e(LOG_TAG, "can not get bundle");
                            e.printStackTrace();
                            bun = new Bundle();
                        }
                    }
                    String html = bun.getString(KPFcmListenerService.PUSH_KEYS.HTML.toString());
                    LogUtil.v(LOG_TAG, "HTML: " + html);

                    browserIntent.putExtra(NotifBrowserActivity.HTML_INTENT_KEY, html);
                    browserIntent.putExtra("PUSH_IDENTIFIER",
                            bun.getString(KPFcmListenerService.PUSH_KEYS.PUSH_IDENTIFIER.toString()));

                    // The same choice as in KPFcmListenerService's notification: no HTML opens
                    // RateUsActivity, carrying only the push identifier.
                    if (html == null || html.isEmpty()) {
                        browserIntent =  new Intent(mContext, RateUsActivity.class);
                        browserIntent.putExtra("PUSH_IDENTIFIER",
                                bun.getString(KPFcmListenerService.PUSH_KEYS.PUSH_IDENTIFIER.toString()));
                    }

                } catch (Exception e) {
                    LogUtil.e(LOG_TAG, "can not build push view params! " + e.getMessage());
                    e.printStackTrace();
                }
                // The activity is started even if building the extras failed part-way, with
                // whatever extras were set by then. mContext is the application context, so the
                // activity needs a task of its own.
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(browserIntent);

                PrivateBrowserApplication.getInstance().trackEvent(mContext.getResources().getString(
                        R.string.notifications_category), mContext.getResources().getString(R.string.notification_selected_action)
                );

                break;
            default:
                LogUtil.d(LOG_TAG, "Cant show Notification: " + type.toString());
                break;
        }
    }

    // parse string into bundle
    private Bundle getBundle(String bundleStr) {
        // Rebuilds a Bundle from its toString() text; every value comes back as a String.
        Bundle bun = new Bundle();

        // Only the wrapper that Bundle.toString() puts around the entries is taken off, and the
        // entries are split only where the next push key starts, so a value keeps its own ", ",
        // "}]" and "=".
        String str = bundleStr.replaceFirst("^Bundle\\[\\{", "").replaceFirst("\\}\\]$", "");
        LogUtil.v(LOG_TAG, "getBundle " + str);

        // Example: "Bundle[{MESSAGE=Hi, a=b, TITLE=T}]" is stripped to "MESSAGE=Hi, a=b, TITLE=T"
        // and split into "MESSAGE=Hi, a=b" and "TITLE=T"; the first then splits on "=" into
        // MESSAGE, "Hi, a" and "b", which are rejoined as "Hi, a=b".
        String[] params = str.split(", (?=(MESSAGE|TITLE|HTML|PUSH_IDENTIFIER)=)");
        for (int i = 0; i < params.length; i++) {
            // Limit -1 keeps trailing empty pieces, so "HTML=" yields an empty string and
            // "HTML=a=" keeps its final "=", giving "a=".
            String[] pr = params[i].split("=", -1);
            String res = "";
            for (int j = 1; j < pr.length; j++) {
                res += pr[j];
                if (j != pr.length - 1) {
                    res += "=";
                }
            }
            LogUtil.v(LOG_TAG, pr[0] + " = " + res);
            bun.putString(pr[0], res);
        }

        return bun;
    }

    /**
     * Skips the call when nothing was set up; unregistering a receiver that is not registered
     * throws IllegalArgumentException, which is only logged, so a repeated call does not throw.
     */
    public void unregisterReceiver() {
        if (brReciever != null &&  mContext != null) {
            try {
                mContext.unregisterReceiver(brReciever);
            } catch (IllegalArgumentException e) {
                LogUtil.e(LOG_TAG, "Receiver were unregistered before or wasn't registered at all!");
            }
        }
    }
}
