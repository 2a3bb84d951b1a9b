/*
 * Holds an OAuth access token with its expiry, an optional permission list, an id token and extra
 * key/value pairs, and flattens them into one JSON object in toJSON. Either constructor sets the
 * token and expiry. The id token and extra params come through setters and appear in the JSON only
 * if set before toJSON is called.
 */
package com.dordezo.privatebrowser.app.social;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OauthCredentials {

	private static final String LOG_TAG = "OauthCredentials";
	/**
	 * Zero means no expiry: toJSON leaves the expirationDate key out when this is 0.
	 */
	private double expirationDate;
	private String accessToken;
	private List<String> permissions = null;
	private String idToken;
	private Map<String, String> additionalParams;

	public OauthCredentials(double expirationDate, String accessToken) {
		super();
		this.expirationDate = expirationDate;
		this.accessToken = accessToken;
		this.permissions = null;
	}

	public OauthCredentials(double expirationDate, String accessToken, List<String> permissions) {
		super();
		this.expirationDate = expirationDate;
		this.accessToken = accessToken;
		this.permissions = permissions;
	}

	public void setIdToken(String idToken) {
		this.idToken = idToken;
	}

	public void setAdditionalParams(Map<String, String> additionalParams) {
		this.additionalParams = additionalParams;
	}

	public JSONObject toJSON() {
		JSONObject json = null;
		// If any put throws (org.json rejects a NaN or infinite double, for example), the
		// exception is only printed and the partly filled object is returned.
		try {
			json = new JSONObject();
			json.put("accessToken", this.accessToken);

			if (this.permissions != null) {
				JSONArray array = new JSONArray(this.permissions);
				json.put("permissions", array);
			}

			if (this.idToken != null) {
				json.put("id_token", this.idToken);
			}

			if (expirationDate != 0) {
				json.put("expirationDate", expirationDate);
			}
			// Extra params are written last, so a key here such as "accessToken" replaces the
			// value written above.
			if (additionalParams != null) {
				for (String key : additionalParams.keySet()) {
					json.put(key, additionalParams.get(key));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

}
