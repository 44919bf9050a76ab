package lex.smoothjazzmusic.biz;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the track info tasks: fetches a track's {@link TrackMetadata} in the background and
 * hands it, or the failure's message, to its {@link InfoTaskListener} on the main thread. A
 * cancelled task tells its listener nothing.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    static final int CONNECT_TIMEOUT_MS = 15000;
    static final int READ_TIMEOUT_MS = 15000;

    private final InfoTaskListener listener;
    /**
     * Written on the worker thread and read on the main thread. When it is set, onError() is
     * called rather than onComplete().
     */
    private volatile String errorMessage;

    protected InfoTask(InfoTaskListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up the metadata for the task's one parameter; throws when it cannot be read.
     */
    protected abstract TrackMetadata fetch(P param) throws IOException;

    @SafeVarargs
    @Override
    protected final TrackMetadata doInBackground(P... params) {
        try {
            // execute() needs at least one parameter; any after the first are ignored.
            return fetch(params[0]);
        } catch (IOException e) {
            // Some IOExceptions carry no message; toString() then gives at least the class name,
            // so the message passed on is never null.
            errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (listener == null) {
            return;
        }
        // A fetch that returns null without throwing reaches onComplete(null).
        if (errorMessage != null) {
            listener.onError(errorMessage);
        } else {
            listener.onComplete(metadata);
        }
    }

    /**
     * Opens an HTTP connection with the timeouts of the info tasks and the given User-Agent.
     */
    static HttpURLConnection openConnection(URL url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // HttpURLConnection follows redirects only within the same protocol, so a redirect from
        // http to https is not followed.
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /**
     * The number at the start of a header value such as "128" or "128,128", or 0 when none.
     */
    static int parseLeadingInt(String value) {
        // Examples: " 128,128" gives 128, "64k" gives 64, "k64" gives 0.
        if (value == null) {
            return 0;
        }
        String text = value.trim();
        int end = 0;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(text.substring(0, end));
        } catch (NumberFormatException e) {
            // Digits beyond int range, such as "99999999999", give 0.
            return 0;
        }
    }
}
