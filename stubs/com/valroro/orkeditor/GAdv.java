// Stand-in for the interstitial ad service (it can't be had here): it shows nothing, and logs
// each ad asked for.
package com.valroro.orkeditor;

import android.app.Activity;
import android.util.Log;

public class GAdv {
    private static final String TAG = "GAdv";

    public GAdv(Activity activity) {
    }

    public void showAD(int delay) {
        Log.d(TAG, "showAD " + delay);
    }
}
