// Stand-in for the bridge to a view-hierarchy debugging tool (no such tool here): it serves
// nothing, and logs the windows it is told of.
package com.valroro.orkeditor;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class ViewServer {
    private static final String TAG = "ViewServer";
    private static final ViewServer server = new ViewServer();

    public static ViewServer get(Context context) {
        return server;
    }

    public void addWindow(Activity activity) {
        Log.d(TAG, "addWindow");
    }

    public void removeWindow(Activity activity) {
        Log.d(TAG, "removeWindow");
    }

    public void setFocusedWindow(Activity activity) {
        Log.d(TAG, "setFocusedWindow");
    }
}
