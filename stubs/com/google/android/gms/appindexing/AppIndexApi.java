/*
 * Stand-in for app indexing's AppIndexApi (play-services-appindexing is not served here). The
 * indexing service is Google's and is not rebuilt: each view that starts or ends is logged, and
 * said to be dropped while the client is not connected, which here it never is.
 */
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndexApi
{
    AppIndexApi ()
    {
    }

    public void start (GoogleApiClient client, Action action)
    {
        log (client, "start", action);
    }

    public void end (GoogleApiClient client, Action action)
    {
        log (client, "end", action);
    }

    private static void log (GoogleApiClient client, String what, Action action)
    {
        Log.i ("AppIndex", what + " " + action + (client.isConnected () ? "" : " (not connected, dropped)"));
    }
}
