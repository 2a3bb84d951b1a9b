package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import org.json.JSONObject;

/**
 * One entry of the "bvpn_user_teams" list.
 */
public class Team {

    private final String id;
    private final String name;

    public Team(JSONObject team) {
        this.id = team.optString("id", null);
        this.name = team.optString("name", null);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
