// Stand-in for the Flurry analytics SDK: sessions are only logged, nothing is sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    public static void onStartSession(Context context, String apiKey) {
        Log.d("FlurryAgent", "session started");
    }

    public static void onEndSession(Context context) {
        Log.d("FlurryAgent", "session ended");
    }
}
