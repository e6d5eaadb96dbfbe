package com.NorreVio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. Its callers pass no Context, so it asks the
 * ConnectivityManager of the running application, which ActivityThread knows.
 */
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    static boolean isConnected() {
        Context application;
        try {
            application = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            // no application to ask, so no connection is known
            return false;
        }

        if (application == null)
            return false;

        ConnectivityManager connectivityManager =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
