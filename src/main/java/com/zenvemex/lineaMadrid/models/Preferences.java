package com.zenvemex.lineaMadrid.models;

import android.content.Context;

import com.zenvemex.lineaMadrid.util.json.JSONObject;

/**
 * The user's personal info, kept as one JSON string in the shared preferences.
 */
public class Preferences {
    private static final String PREFERENCES = "preferences";
    private static final String PERSONAL_INFO = "personal_info";

    /**
     * Never null: an empty object when nothing was saved or the saved text does not parse.
     */
    public static JSONObject getPersonalInfo(Context context) {
        // A missing key reads as "{}", so on a first run the result is an empty object.
        String json = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PERSONAL_INFO, "{}");
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static void setPersonalInfo(JSONObject personalInfo, Context context) {
        // commit writes synchronously, so the info is stored by the time this returns.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(PERSONAL_INFO, personalInfo.toString()).commit();
    }
}
