/*
 * Keeps the set of favourite song ids as keys in a private SharedPreferences file. A song is a
 * favourite when its id string is present as a key; the stored value is never read. For example,
 * toggling 42 twice adds and then removes the key "42". commit writes each change synchronously.
 * The list comes from every key, in the map's unsorted order, and a key that is not a number would
 * make Long.parseLong throw.
 */
package com.zalrirel.android.app.base.service.music;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class MusicConfig {
    private static final String SHARED_PREFERENCE_CONFIG = "music.conf";

    public static boolean isFavorite(Context context, long songId) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE_CONFIG, Context.MODE_PRIVATE);
        return sp.contains(Long.toString(songId));
    }

    public static void toggleFavorite(Context context, long songId) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE_CONFIG, Context.MODE_PRIVATE);
        String songIdString = Long.toString(songId);
        if (sp.contains(songIdString)) {
            sp.edit().remove(songIdString).commit();
        } else {
            sp.edit().putBoolean(songIdString, true).commit();
        }
    }

    public static List<Long> getFavoriteSongIdList(Context context) {
        List<Long> songIdList = new ArrayList<Long>();
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE_CONFIG, Context.MODE_PRIVATE);
        for (String songIdString : sp.getAll().keySet()) {
            songIdList.add(Long.parseLong(songIdString));
        }
        return songIdList;
    }
}
