package com.valroro.orkeditor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps string values across launches; a value never set reads as "".
 */
public class SFun {
    private SharedPreferences prefs;

    public SFun(Context context) {
        prefs = context.getSharedPreferences("SFun", Context.MODE_PRIVATE);
    }

    public String getVar(String key) {
        return prefs.getString(key, "");
    }

    public void setVar(String key, String value) {
        // apply saves in the background; a getVar right after already sees the new value.
        prefs.edit().putString(key, value).apply();
    }
}
