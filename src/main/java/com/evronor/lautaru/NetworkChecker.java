/*
 * Answers connectivity questions from static state: setContext must run before any check, and
 * until it does both checks return false. Each call asks the connectivity service afresh, so
 * answers follow network changes without a listener.
 */
package com.evronor.lautaru;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Tells whether a network connection is up, and whether downloads are allowed on it. The
 * application gives it its Context when it starts; without one, no connection is reported.
 */
public final class NetworkChecker {
    private static Context context;

    private NetworkChecker () {}

    /** Sets the Context used to reach the connectivity service; pass the application's */
    public static void setContext (Context context) {
        NetworkChecker.context = context;
    }

    private static ConnectivityManager getManager () {
        // A null context gives a null manager, which isAvailable turns into false.
        return null != context ? (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE) : null;
    }

    /** Whether a network connection is up */
    public static boolean isAvailable () {
        final ConnectivityManager manager = getManager ();
        final NetworkInfo info = null != manager ? manager.getActiveNetworkInfo () : null;
        return null != info && info.isConnected ();
    }

    /** Whether a connection is up and is not metered, so that files may be downloaded */
    public static boolean isDownloadAllowed () {
        // isAvailable goes first, so the metered check runs only when a manager and an active
        // network exist.
        return isAvailable () && !ConnectivityManagerCompat.isActiveNetworkMetered (getManager ());
    }
}
