package com.elralor.H30Series;

import android.content.Context;
import android.net.ConnectivityManager;

public final class Network {

    /**
     * Checks if there is an internet connection
     * @param context The context where we pass the test
     * @return Currently always returns true
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.getActiveNetworkInfo();
        return true;
    }
}
