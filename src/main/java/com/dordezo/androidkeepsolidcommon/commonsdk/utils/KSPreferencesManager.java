/*
 * Stores app settings in a shared preferences file or, for the MultiProcess methods, as one file
 * per key under the app files directory. Keys, string values and JSON values go through encrypt
 * before storage and decrypt after reading; both leave data unchanged while encryptionManager is
 * null. Int, boolean and string-set values are stored in plain form, with only the key encrypted.
 * The singleton must get init with a Context before any save or get, since every call uses the
 * context or the directory set there. Whether writes block depends on the current mode.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.encryption.EncryptionManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KSPreferencesManager {

    private static final String SHARED_PREFERENSES_NAME = "sdkinfo";

    private static final String LOG_TAG = KSPreferencesManager.class.getSimpleName();

    public static final String SALT = "SDK_SALT";

    private static KSPreferencesManager instance;

    private Context context;


    private EncryptionManager encryptionManager;
    private String multiProcessOptionsDirectory;

    /**
     * SYNC writes with commit, which finishes the disk write before returning. ASYNC uses apply,
     * which updates memory at once and writes to disk later.
     */
    private enum MODE {
        SYNC, ASYNC
    }

    private MODE mode;

    private KSPreferencesManager() {
        mode = MODE.SYNC;
    }

    /**
     * Keeps the Context and the absolute files path. Each later call gets the application context
     * from it, and the MultiProcess methods build file paths from the stored directory.
     */
    public void init(Context context) {
        this.context = context;
        this.multiProcessOptionsDirectory = this.context.getFilesDir().getAbsolutePath();
    }

    /**
     * Synchronised on the class, so concurrent first calls get one instance. init is separate and
     * must still be called once.
     */
    public static synchronized KSPreferencesManager getInstance() {

        if (instance == null) {
            instance = new KSPreferencesManager();
        }

        return instance;
    }

    /**
     * Both key and value are encrypted, and a null value stays null. SharedPreferences treats
     * putString with null as removing the key.
     */
    public void savePreference(String key, String value) {
        Log.v(LOG_TAG, "savePreference " + key);

        key = encrypt(key);
        value = encrypt(value);

        Context appContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(SHARED_PREFERENSES_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(key, value);
        commit(editor);
    }

    /**
     * Only the key is encrypted; the int itself is stored as it is.
     */
    public void saveIntPreference(String key, int value) {
        Log.v(LOG_TAG, "saveIntPreference " + key + " = " + value);

        key = encrypt(key);

        Context appContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(SHARED_PREFERENSES_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(key, value);
        commit(editor);
    }

    public void saveBooleanPreference(String key, boolean value) {
        Log.v(LOG_TAG, "savePreference " + key + " = " + value);

        key = encrypt(key);

        Context appContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(SHARED_PREFERENSES_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(key, value);
        commit(editor);
    }

    public void saveStringSetPreference(String key, Set<String> value) {
        Log.v(LOG_TAG, "savePreference " + key + " = " + value.toString());

        key = encrypt(key);

        Context appContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(SHARED_PREFERENSES_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet(key, value);
        commit(editor);
    }

    /**
     * value must not be null, since toString is called on it before encryption.
     */
    public void saveJSONPreference(String key, JSONObject value) {
        Log.v(LOG_TAG, "savePreference " + key);

        key = encrypt(key);
        String valueToEncrypt = value.toString();
        String encryptedJSON = encrypt(valueToEncrypt);

        Context appContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(SHARED_PREFERENSES_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(key, encryptedJSON);

        commit(editor);
    }

    public String getPreference(String key){

        String encryptedKey = encrypt(key);

        Context appContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(SHARED_PREFERENSES_NAME, Context.MODE_MULTI_PROCESS);

        String value = sharedPreferences.getString(encryptedKey, null);

        // An absent key gives null here, and decrypt passes that null straight through.
        value = decrypt(value);

        Log.v(LOG_TAG, "getPreference " + key + "\n" + value);
        return value;
    }

    public int getIntPreference(String key) {
        Log.v(LOG_TAG, "getIntPreference " + key);

        key = encrypt(key);

        Context appContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(SHARED_PREFERENSES_NAME, Context.MODE_MULTI_PROCESS);

        // An absent key reads as 0, which looks the same as a stored 0.
        return sharedPreferences.getInt(key, 0);
    }

    public boolean getBooleanPreference(String key) {
        Log.v(LOG_TAG, "getPreference " + key);

        key = encrypt(key);

        Context appContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(SHARED_PREFERENSES_NAME, Context.MODE_MULTI_PROCESS);

        // An absent key reads as false.
        return sharedPreferences.getBoolean(key, false);
    }

    public Set<String> getStringSetPreference(String key){
        Log.v(LOG_TAG, "getPreference " + key);

        key = encrypt(key);

        Context appContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(SHARED_PREFERENSES_NAME, Context.MODE_MULTI_PROCESS);

        // Returns null, not an empty set, when the key is absent.
        return sharedPreferences.getStringSet(key, null);
    }

    public void clearPreference(String key) {
        Log.v(LOG_TAG, "clearPreference " + key);

        key = encrypt(key);

        Context appContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(SHARED_PREFERENSES_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.remove(key);

        commit(editor);
    }

    /**
     * Returns null for an absent key, an empty stored string, or text that is not a JSON object.
     * Parse errors are logged, not thrown.
     */
    public JSONObject getJSONPreference(String key){
        Log.v(LOG_TAG, "getPreference " + key);

        key = encrypt(key);

        Context appContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(SHARED_PREFERENSES_NAME, Context.MODE_MULTI_PROCESS);

        String value = sharedPreferences.getString(key, null);

        value = decrypt(value);

        if (!TextUtils.isEmpty(value)) {
            try {
                return new JSONObject(value);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Can not get JSON preference! " + key + ", " + e.getMessage());
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Null passes through so that absent values stay null. Lookups depend on the same key always
     * encrypting to the same string, because the encrypted form is the key actually stored.
     */
    private String encrypt(String data) {
        if (data == null) {
            return null;
        }

        if (encryptionManager != null) {
            Log.i(LOG_TAG, "encrypting data");

            data = encryptionManager.encrypt(data);

            Log.i(LOG_TAG, "encrypted data: " + data);
        }
        return data;
    }

    private String decrypt(String data) {
        if (data == null) {
            return null;
        }

        if (encryptionManager != null) {
            data = encryptionManager.decrypt(data);
        }
        return data;
    }

    /**
     * mode is never null here: the constructor sets SYNC and setMode maps null to SYNC, so one of
     * the two branches always runs.
     */
    private void commit(SharedPreferences.Editor editor) {
        if (mode == MODE.ASYNC) {
            editor.apply();
        } else if (mode == MODE.SYNC) {
            editor.commit();
        }
    }

    public void setMode(MODE mode) {
        if (mode == null) {
            this.mode = MODE.SYNC;
        } else {
            this.mode = mode;
        }
    }

    /**
     * Writes to a file named after the encrypted key instead of shared preferences, so that key
     * must be a valid file name. The file is fully rewritten on each save.
     */
    public void savePreferenceMultiProcess(String key, String value) {
        Log.v(LOG_TAG, "savePreferenceMultiProcess " + key);

        String encryptedKey = encrypt(key);
        String encryptedValue = encrypt(value);

        this.saveFilePreference(encryptedKey, encryptedValue);
    }

    /**
     * Wraps the set as an object holding one array under the key, and stores that JSON under the
     * same key. getStringSetPreferenceMultiProcess unwraps it with that key, and the order is lost
     * when it is read back into a HashSet.
     */
    public void saveStringSetPreferenceMultiProcess(String key, Set<String> value) {
        JSONArray array = new JSONArray(value);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(key, array);
            saveJSONPreferenceMultiProcess(key, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void saveJSONPreferenceMultiProcess(String key, JSONObject value) {
        Log.v(LOG_TAG, "saveJSONPreferenceMultiProcess " + key);

        String encryptedKey = encrypt(key);
        String encryptedValue = encrypt(value.toString());

        this.saveFilePreference(encryptedKey, encryptedValue);
    }

    /**
     * A missing file gives null from FileStorageHelper, which decrypt passes through.
     */
    public String getPreferenceMultiProcess(String key) {
        String encryptedKey = encrypt(key);

        String decryptedValue = decrypt(getFilePreference(encryptedKey));

        Log.v(LOG_TAG, "getPreferenceMultiProcess " + key + "\n" + decryptedValue);

        return decryptedValue;
    }

    /**
     * Null for a missing, empty or non-JSON file. Parse errors are logged only.
     */
    public JSONObject getJSONPreferenceMultiProcess(String key) {
        String encryptedKey = encrypt(key);

        String decryptedValue = decrypt(getFilePreference(encryptedKey));

        Log.v(LOG_TAG, "getJSONPreferenceMultiProcess " + encryptedKey + " = " + decryptedValue);

        if (!TextUtils.isEmpty(decryptedValue)) {
            try {
                return new JSONObject(decryptedValue);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Can not get JSON Multi process preference! " + encryptedKey + ", \n" + e.getMessage());
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns null when nothing is stored or the array is missing, an empty set for a stored empty
     * array, and null if any element cannot be read as a string.
     */
    public Set<String> getStringSetPreferenceMultiProcess(String key) {
        JSONArray jsonArray = null;

        JSONObject jsonObject = getJSONPreferenceMultiProcess(key);
        if (jsonObject != null) {
            // optJSONArray returns null when the key is absent or its value is not an array, which
            // leaves result null.
            jsonArray = jsonObject.optJSONArray(key);
        }

        HashSet<String> result = null;

        if (jsonArray != null) {
            try {
                result = new HashSet<String>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    result.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        }

        return result;
    }

    public void clearPreferenceMultiProcess(String key) {
        Log.v(LOG_TAG, "clearPreferenceMultiProcess " + key);

        String encryptedKey = encrypt(key);

        this.clearFilePreference(encryptedKey);
    }

    /**
     * The path is the files directory joined with the encrypted key. A failed delete goes
     * unreported.
     */
    private void clearFilePreference(String key) {
        String path = multiProcessOptionsDirectory + "/" + key;
        FileStorageHelper.removeFile(path);
    }

    /**
     * IOException is printed and swallowed, so callers cannot tell a failed save from a successful
     * one.
     */
    private void saveFilePreference(String filename, String value) {
        String path = multiProcessOptionsDirectory + "/" + filename;
        try {
            FileStorageHelper.saveStringToFile(value, path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getFilePreference(String filename) {
        String path = multiProcessOptionsDirectory + "/" + filename;
        return FileStorageHelper.getStringFromFile(path);
    }

}
