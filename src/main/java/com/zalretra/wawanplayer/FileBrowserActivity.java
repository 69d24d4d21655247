package com.zalretra.wawanplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's file browser. Only its record of recently opened videos is part of this code.
 */
public class FileBrowserActivity extends Activity {

    private static final String PREFS_RECENT = "recent_files";
    private static final String KEY_RECENT   = "recent";

    /**
     * Puts the URI at the top of the recent list, newest first, each URI once. The list is kept
     * newline-separated, which a URI string never contains.
     */
    public static void addToRecent(Context ctx, String uri) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_RECENT, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_RECENT, "");
        List<String> recent = new ArrayList<>();
        recent.add(uri);
        if (!stored.isEmpty()) {
            for (String u : stored.split("\n")) if (!u.equals(uri)) recent.add(u);
        }
        prefs.edit().putString(KEY_RECENT, String.join("\n", recent)).apply();
    }
}
