/*
 * Holds a login and a password as fixed values and converts them to and from a JSON object with
 * the keys "login" and "password", so toJSON and the JSON constructor undo each other.
 */
package com.dordezo.privatebrowser.app.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login and password of an account that signs in with them. The JSON form is what AuthManager
 * stores encrypted and reads back.
 */
public class AuthCredentials {

    private static final String LOGIN_KEY = "login";
    private static final String PASSWORD_KEY = "password";

    private final String login;
    private final String password;

    public AuthCredentials(String login, String password) {
        this.login = login;
        this.password = password;
    }

    /**
     * Missing keys give null.
     */
    public AuthCredentials(JSONObject json) {
        this.login = json.optString(LOGIN_KEY, null);
        this.password = json.optString(PASSWORD_KEY, null);
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // In org.json a null value passed to put removes the key, so a null login or password
            // is left out of the JSON and read back as null again.
            json.put(LOGIN_KEY, login);
            json.put(PASSWORD_KEY, password);
        } catch (JSONException e) {
            // A failing put is only printed, and the object is still returned without that key.
            e.printStackTrace();
        }
        return json;
    }
}
