package lex.smoothjazzmusic.biz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether network transfers may start: they may while the device has a connected network.
 * The checks run against the application context handed over by {@link #init(Context)}; until
 * then nothing is allowed.
 */
public final class NetworkChecker
{
    /**
     * Volatile, so a context set by init() on one thread is seen by checks on others.
     */
    private static volatile Context appContext;

    private NetworkChecker() {
    }

    /**
     * Keeps the application context of the given context for the checks.
     */
    public static void init(Context context) {
        // The application context is kept so an activity passed in is not held. A later call
        // replaces the earlier context.
        appContext = context.getApplicationContext();
    }

    public static boolean isAllowed() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService() may return null; that counts as no network.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one still connecting, stops transfers.
        return networkInfo != null && networkInfo.isConnected();
    }
}
