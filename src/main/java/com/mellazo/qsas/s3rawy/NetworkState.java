package com.mellazo.qsas.s3rawy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection, read from the connectivity service through the application
 * context, so it can be asked from any thread without a Context at hand.
 */
public final class NetworkState
{
    private NetworkState()
    {
    }

    private static NetworkInfo getActiveNetwork()
    {
        Context context = AndromoApplication.getAppContext();
        ConnectivityManager manager = context != null ? (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * True while a network connection is up.
     */
    public static boolean isConnected()
    {
        NetworkInfo info = NetworkState.getActiveNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True while the connection that is up goes over Wi-Fi.
     */
    public static boolean isWifi()
    {
        NetworkInfo info = NetworkState.getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
