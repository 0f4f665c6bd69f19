// Stand-in for Google Play services' AppIndex (the real one reports viewed pages to Google's
// index). The API constant for GoogleApiClient, and start/end that only log the action.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final Api API = new Api("AppIndex.API");

    public static final class AppIndexApi {
        public static void start(GoogleApiClient client, Action action) {
            Log.d("AppIndex", "start " + action);
        }

        public static void end(GoogleApiClient client, Action action) {
            Log.d("AppIndex", "end " + action);
        }
    }
}
