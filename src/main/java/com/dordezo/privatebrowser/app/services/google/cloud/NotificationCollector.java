/*
 * Keeps the in-app notification list as two maps from identifier to a JSONArray of notification
 * objects. Unfired entries have been added but not yet acted on; unremoved entries are default
 * items that were already fired and stay available. Each map is mirrored in its own
 * SharedPreferences file, which is rewritten after every change. Pushes arrive through
 * NotificationsProxy's listener into addNotification, and callers then read titles and
 * identifiers, fire entries or clear them, while a single NotificationCollectorListener hears of
 * each change. init() has to run before any other instance method, because the context and the
 * proxy are set only there.
 */
package com.dordezo.privatebrowser.app.services.google.cloud;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.Unit.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCollector {

    private static final String LOG_TAG = NotificationCollector.class.getSimpleName();
    /**
     * Created lazily by getInstance(); the constructor is private, so all callers share this one
     * collector.
     */
    private static NotificationCollector instance;

    /**
     * The storage key and the two postfixes are joined by getStorageName into the names of the two
     * preference files.
     */
    static final String STORED_NOTIFICATIONS_KEY = "stored_notifications_key";
    static final String STORED_UNFIRED_POSTFIX = "unfired_notifications";
    static final String STORED_UNREMOVED_POSTFIX = "unremoved_notifications";
    private NotificationsProxy proxy; // proxy object to receive events from all notification channels
    private Context context;
    // contains not fired notifications
    private HashMap<String, JSONArray> unfiredNotifications;
    // contains fired notifications, that can't be removed
    private HashMap<String, JSONArray> unremovedNotifications;

    // default listener, that controls this collector
    public NotificationCollectorListener listener = null;

    /**
     * These empty maps are replaced wholesale by the restored ones when init runs.
     */
    private NotificationCollector() {
        unfiredNotifications = new HashMap<>();
        unremovedNotifications = new HashMap<>();
    }

    public void init() {
        context = PrivateBrowserApplication.getInstance().getApplicationContext();

        // The stored maps are restored before the defaults are merged in, because
        // replaceNotification decides where a default goes by which map already holds its
        // identifier; in the other order, fired defaults would be lost.
        restoreUnfired();
        restoreUnremoved();

        proxy = new NotificationsProxy(context);
        initializeNotifications();
        // The listener is attached last; a push broadcast that arrives before this line is only
        // logged by the proxy as having no listener.
        proxy.listener = this::addNotification;
    }

    /**
     * Only creation is synchronized; the instance methods take no lock.
     */
    public static synchronized NotificationCollector getInstance() {
        if (instance == null) {
            instance = new NotificationCollector();
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    private void forceFireNotification(JSONArray array) {
        if (array != null) {
            proxy.showNotification(array);
        }
    }

    /**
     * Each default item from the proxy (share and rate-us entries keyed by their TYPES names) is
     * written in again, so its content is refreshed on every init.
     */
    private void initializeNotifications() {
        // get default notifications
        HashMap<String, JSONArray> mp = proxy.getDefaultItems();

        // create new items
        if (mp != null) {
            for (String id : mp.keySet()) {
                replaceNotification(id, mp.get(id));
            }
        }
    }

    /**
     * A known identifier keeps its place and only has its array replaced; an unknown one is added
     * as unfired. On a first run every default therefore starts unfired, and after firing it is
     * refreshed inside the unremoved map.
     */
    private void replaceNotification(String identifier, JSONArray array) {
        if (unfiredNotifications.containsKey(identifier)) {
            unfiredNotifications.put(identifier, array);
            storeUnfired();
        } else if (unremovedNotifications.containsKey(identifier)) {
            unremovedNotifications.put(identifier, array);
            storeUnremoved();
        } else {
            unfiredNotifications.put(identifier, array);
            storeUnfired();
        }

        if (listener != null) {
            listener.notificationAdded(identifier);
        }
    }

    private void addNotification(String identifier, JSONObject obj) {
        // A push whose identifier equals a default item's key takes that item out of the unremoved
        // map, so afterwards it sits only in the unfired map.
        if (proxy.isDefaultItem(identifier) && unremovedNotifications.containsKey(identifier)) {
            unremovedNotifications.remove(identifier);
            storeUnremoved();
        }
        JSONArray array;
        // look for an already stored unfired notification with this identifier
        array = unfiredNotifications.get(identifier);

        // otherwise start a new one
        if (array == null) {
            array = new JSONArray();
        }
        // obj is stored only into an empty array: if an unfired entry with this identifier already
        // exists, its earlier content is kept and obj is not appended, though the listener is
        // still told.
        if (array.length() == 0) {
            array.put(obj);
        }

        // store it as unfired
        unfiredNotifications.put(identifier, array);
        storeUnfired();
        // handle listener.
        if (listener != null) {
            listener.notificationAdded(identifier);
        }
    }

    /**
     * Keeps only the identifiers in idsToKeep, in both maps. An empty list clears everything, and
     * both files are rewritten even when nothing was removed.
     */
    public void clearNotifications(ArrayList<String> idsToKeep) {
        // drop everything that is not in the given list.
        Iterator<Map.Entry<String, JSONArray>> iter = unremovedNotifications.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, JSONArray> entry = iter.next();
            if (!idsToKeep.contains(entry.getKey())) {
                iter.remove();
            }
        }
        storeUnremoved();
        Iterator<Map.Entry<String, JSONArray>> unfiredIter = unfiredNotifications.entrySet().iterator();
        while (unfiredIter.hasNext()) {
            Map.Entry<String, JSONArray> entry = unfiredIter.next();
            if (!idsToKeep.contains(entry.getKey())) {
                unfiredIter.remove();
            }
        }
        storeUnfired();

        if (listener != null) {
            listener.notificationsCleared();
        }
    }

    // get storage name
    private String getStorageName(String postfix) {
        // For example, STORED_UNFIRED_POSTFIX gives the preferences name
        // "stored_notifications_key_unfired_notifications".
        return STORED_NOTIFICATIONS_KEY + "_" + postfix;
    }

    /**
     * The file is cleared and every entry is written again, so it mirrors the map exactly,
     * removals included; commit() writes synchronously on the calling thread.
     */
    private void storeParams(HashMap<String, JSONArray> mp, String name) {
        final SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;

        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        prefsEditor.clear();
        for (String key : mp.keySet()) {
            prefsEditor.putString(key, mp.get(key).toString());
        }
        prefsEditor.commit();
    }

    /**
     * Each stored value is parsed back into a JSONArray; an entry that fails to parse is skipped,
     * so a restore does not throw on bad data.
     */
    private HashMap<String, JSONArray> restoreParams(String name) {
        final SharedPreferences prefs;
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        Map<String, ?> mp = prefs.getAll();
        HashMap<String, JSONArray> restored = new HashMap<>();
        for (Map.Entry<String, ?> entry : mp.entrySet()) {
            try {
                restored.put(entry.getKey(), new JSONArray(entry.getValue().toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return restored;
    }

    private void storeUnfired() {
        storeParams(unfiredNotifications, getStorageName(STORED_UNFIRED_POSTFIX));
    }

    private void storeUnremoved() {
        storeParams(unremovedNotifications, getStorageName(STORED_UNREMOVED_POSTFIX));
    }

    private void restoreUnfired() {
        unfiredNotifications = restoreParams(getStorageName(STORED_UNFIRED_POSTFIX));
    }

    private void restoreUnremoved() {
        unremovedNotifications = restoreParams(getStorageName(STORED_UNREMOVED_POSTFIX));
    }

    /**
     * Firing takes an entry out of the unfired map; force also shows it through the proxy at once.
     */
    public void fireNotification(String identifier, boolean force) {
        LogUtil.v(LOG_TAG, "fireNotification " + identifier);
        JSONArray array = unfiredNotifications.get(identifier);

        // cancel notification
        NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        HashMap<String, JSONArray> defNotifications = proxy.getDefaultItems();
        // Only non-default identifiers are cancelled as system notifications. Numeric ones match
        // the id KPFcmListenerService posted with; non-numeric ones, such as a UUID, fail to parse
        // and are only logged.
        if (!defNotifications.containsKey(identifier)) {
            try {
                notificationManger.cancel(Integer.parseInt(identifier));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (array != null) {
            // notification fired. remove it from stored notification
            unfiredNotifications.remove(identifier);
            storeUnfired();

            // default notifications stay available after firing
            if (proxy.isDefaultItem(identifier)) {
                unremovedNotifications.put(identifier, array);
                storeUnremoved();
            }
            if (force) {
                forceFireNotification(array);
            }

            // handle listener.
            if (listener != null) {
                listener.notificationFired(identifier);
            }

            // handle default items, that can't be deactivated
        } else {
            // An identifier that is not unfired can still be shown again from the unremoved map
            // when forced; without force nothing happens and the listener is not called.
            array = unremovedNotifications.get(identifier);
            if (array != null && force) {
                forceFireNotification(array);
            }
        }
    }

    /**
     * The unfired map is searched first, then the unremoved one.
     */
    public String getTitle(String identifier) {
        JSONArray array = unfiredNotifications.get(identifier);
        if (array == null) {
            array = unremovedNotifications.get(identifier);
        }
        String title = "";
        if (array != null) {
            try {
                // The title comes from the last object in the array, under NOTIFY_TITLE_KEY.
                title = ((JSONObject) array.get(array.length() - 1))
                        .getString(NotificationsProxy.NOTIFY_TITLE_KEY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A missing array, a missing key or an empty title falls back to the identifier itself,
        // for example "TYPE_RATE_US".
        title = title.length() > 0 ? title : identifier;
        return title;
    }

    /**
     * The loops only log each identifier's title and whether it is a default item; the returned
     * list holds the unfired identifiers first, then the unremoved ones.
     */
    public ArrayList<String> allIdentifiers() {
        HashMap<String, JSONArray> defNotifications = proxy.getDefaultItems();
        LogUtil.v(LOG_TAG, "unfired notifications");
        for (String identifier : unfiredNotifications.keySet()) {
            LogUtil.v(LOG_TAG, identifier + ", = " + NotificationCollector.getInstance().getTitle(identifier));
            if (defNotifications.containsKey(identifier)) {
                LogUtil.v(LOG_TAG, "default item");
            }
        }
        LogUtil.v(LOG_TAG, "unremoved notifications");
        for (String identifier : unremovedNotifications.keySet()) {
            LogUtil.v(LOG_TAG, identifier + ", = " + NotificationCollector.getInstance().getTitle(identifier));
            if (defNotifications.containsKey(identifier)) {
                LogUtil.v(LOG_TAG, "default item");
            }
        }

        ArrayList<String> list = new ArrayList<>(unfiredNotifications.keySet());
        list.addAll(new ArrayList<>(unremovedNotifications.keySet()));

        return list;
    }

    public void setListener(NotificationCollectorListener listener) {
        this.listener = listener;
    }

    /**
     * Releases the broadcast receiver that the proxy registered during init.
     */
    public void unregisterReceiver() {
        proxy.unregisterReceiver();
    }

    /**
     * Each callback runs synchronously on the thread that changed the collector.
     */
    public interface NotificationCollectorListener {
        void notificationAdded(String id);

        void notificationFired(String id);

        void notificationsCleared();
    }
}
