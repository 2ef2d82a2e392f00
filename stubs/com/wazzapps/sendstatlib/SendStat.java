// Stand-in for the SendStat stats and promo-ad service (it can't be had here): it sends and
// shows nothing, and logs each call.
package com.wazzapps.sendstatlib;

import android.app.Activity;
import android.util.Log;

public class SendStat {
    private static final String TAG = "SendStat";

    public SendStat(Activity activity) {
    }

    public void setLayout(int layoutId) {
    }

    public void requestData() {
        Log.d(TAG, "requestData");
    }

    public void showAD(int delay) {
        Log.d(TAG, "showAD " + delay);
    }
}
