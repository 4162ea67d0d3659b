/*
 * Saves and reads one JSON string, the live station, in the app's private shared preferences; the
 * getter returns null until something is stored.
 */
package com.example.radioonline.utils;

import android.content.Context;

/**
 * Keeps the station being played, as JSON, for the player service.
 */
public class PreferencesManager {

    private static final String PREFERENCES_NAME = "radio_online";
    private static final String KEY_LIVE_STATION = "live_station";

    public static String getStoredLiveStation(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LIVE_STATION, null);
    }

    public static void setStoredLiveStation(Context context, String station) {
        // apply updates memory at once and writes to disk in the background, so a read that
        // follows already sees the value.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_LIVE_STATION, station).apply();
    }
}
