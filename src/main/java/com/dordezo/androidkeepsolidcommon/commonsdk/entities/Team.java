/*
 * Takes a team JSON object and stores nothing from it.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import org.json.JSONObject;

/**
 * One entry of the "bvpn_user_teams" list. Nothing reads a team's fields, so none are kept.
 */
public class Team {

    public Team(JSONObject team) {
    }
}
