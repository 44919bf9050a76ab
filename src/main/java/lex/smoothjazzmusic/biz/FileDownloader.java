package lex.smoothjazzmusic.biz;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to the file TO_PATH, one download at a time, through a temporary file that
 * is renamed to TO_PATH once complete. A response whose content type is one of
 * UNACCEPTABLE_MIME_TYPES is refused. Reports DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE) as local broadcasts that carry every extra the
 * download was started with.
 *
 * The CANCEL action (FROM_URI) is taken on the main thread as soon as it arrives: a download of
 * that uri still queued is skipped, a running one stops at its next buffer and leaves no file.
 */
public class FileDownloader extends IntentService
{
    private static final String CANCEL = "lex.smoothjazzmusic.biz.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "lex.smoothjazzmusic.biz.FileDownloader.broadcast.";
    private static final int BUFFER_SIZE = 8192;
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    /**
     * The uris whose downloads were cancelled. An entry is consumed by the download it stops, and
     * dropped when the CANCEL itself comes out of the queue: every download queued before the
     * CANCEL has been handled by then, and the ones queued after it are not affected.
     */
    private static final Set<String> cancelledUris =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Set by onDestroy(); copy() checks it before writing each buffer, so a service being
     * destroyed abandons its running download.
     */
    private volatile boolean stopping;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        stopping = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The uri is recorded here, on the main thread, before the intent waits in the queue. A
        // running copy() therefore sees it at its next buffer, not after the download ends.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.FROM_URI");
            // An empty uri is never recorded; a download with an empty uri is refused with ERROR
            // anyway.
            if (fromUri != null && fromUri.length() > 0) {
                cancelledUris.add(fromUri);
            }
        }
        // The CANCEL is queued as well, so the service stops only after the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            if (fromUri != null) {
                cancelledUris.remove(fromUri);
            }
            return;
        }
        String toPath = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.TO_PATH");
        Bundle extras = intent.getExtras();
        // A null uri appears in the message as the text "null".
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(extras, getString(R.string.cache_download_failed, String.valueOf(fromUri)));
            return;
        }
        // A cancel that arrived before this download's turn consumes its entry here and reports
        // CANCELLED without connecting.
        if (cancelledUris.remove(fromUri)) {
            broadcast("CANCELLED", extras);
            return;
        }
        broadcast("DOWNLOADING", extras);
        File target = new File(toPath);
        // The ".part" file sits next to the target, so the rename stays in one directory and an
        // unfinished download never replaces the target.
        File temp = new File(toPath + ".part");
        try {
            URLConnection connection = new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                // Other connections, such as file: urls, have no status and skip this check.
                if (connection instanceof HttpURLConnection) {
                    HttpURLConnection http = (HttpURLConnection) connection;
                    int code = http.getResponseCode();
                    // Any status outside 200 to 299 is an error, including a redirect the
                    // connection did not follow.
                    if (code < 200 || code >= 300) {
                        broadcastError(extras, getString(R.string.cache_download_failed,
                                "HTTP " + code + " " + http.getResponseMessage()));
                        return;
                    }
                }
                // Parameters are stripped and case folded, e.g. " Audio/MPEG; charset=x" becomes
                // "audio/mpeg". A missing type becomes "" and is never refused.
                String contentType = mimeType(connection.getContentType());
                ArrayList<String> unacceptable =
                        intent.getStringArrayListExtra("lex.smoothjazzmusic.biz.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && contentType.length() > 0) {
                    for (String type : unacceptable) {
                        if (contentType.equalsIgnoreCase(mimeType(type))) {
                            broadcastError(extras, getString(R.string.cache_download_refused, contentType));
                            return;
                        }
                    }
                }
                // False means cancelled or stopping. The partial file is removed, so no file is
                // left.
                if (!copy(connection, fromUri, temp, extras)) {
                    temp.delete();
                    broadcast("CANCELLED", extras);
                    return;
                }
            } finally {
                // Runs on every path out, early returns for status or type included.
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
            // If the rename fails, for instance because the target is in the way, the target is
            // deleted and the rename tried once more. A second failure takes the IOException path.
            if (!temp.renameTo(target)) {
                target.delete();
                if (!temp.renameTo(target)) {
                    throw new IOException("Cannot rename " + temp + " to " + target);
                }
            }
            broadcast("DOWNLOADED", extras);
        } catch (IOException e) {
            // The temporary file is removed on any failure. ERROR carries the exception text.
            temp.delete();
            broadcastError(extras, getString(R.string.cache_download_failed, e.toString()));
        }
    }

    @Override
    public void onDestroy() {
        // Makes a running copy() give up at its next buffer.
        stopping = true;
        super.onDestroy();
    }

    /**
     * Copies the body to the temporary file with PROGRESS reports: one per percent when the length
     * is known, one per 64 KB otherwise, and one at the end. False when the download was cancelled
     * on the way.
     */
    private boolean copy(URLConnection connection, String fromUri, File temp, Bundle extras) throws IOException {
        // getContentLength() is -1 when the length is unknown or above Integer.MAX_VALUE; every
        // total of 0 or less counts as unknown.
        long total = connection.getContentLength();
        File directory = temp.getParentFile();
        if (directory != null) {
            // The mkdirs() result is ignored: a directory that cannot be made surfaces as an
            // IOException from FileOutputStream.
            directory.mkdirs();
        }
        InputStream in = connection.getInputStream();
        try {
            FileOutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                long done = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    // Checked after each read and before the write, so a cancelled download writes
                    // nothing more. Removing the entry consumes the cancel.
                    if (stopping || cancelledUris.remove(fromUri)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // With a known length, a report goes out whenever the whole percent rises. For
                    // example, with total 1,000,000, done 10,000 is 1% against 0% and reports, but
                    // done 18,192 is still 1% and does not. An unknown length reports every 65,536
                    // bytes. Both products are longs, so they do not overflow.
                    boolean step = total > 0
                            ? done * 100 / total > reported * 100 / total
                            : done - reported >= PROGRESS_STEP_BYTES;
                    if (step) {
                        broadcastProgress(extras, done, total);
                        reported = done;
                    }
                }
                // A body shorter than the announced length is an error, so a truncated file never
                // replaces the target.
                if (total > 0 && done < total) {
                    throw new IOException("Connection closed after " + done + " of " + total + " bytes");
                }
                // The final report is skipped when the last buffer already produced one.
                if (reported != done) {
                    broadcastProgress(extras, done, total);
                }
                // Flushed to disk before the rename, so the target never names a file whose bytes
                // are still only in memory.
                out.getFD().sync();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return true;
    }

    /**
     * Locale.US keeps the lowercasing independent of the device language.
     */
    private static String mimeType(String contentType) {
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return contentType.trim().toLowerCase(Locale.US);
    }

    private void broadcastProgress(Bundle extras, long done, long total) {
        Intent intent = newBroadcast("PROGRESS", extras);
        intent.putExtra("lex.smoothjazzmusic.biz.extra.PROGRESS_BYTES", done);
        // An unknown length goes out as 0.
        intent.putExtra("lex.smoothjazzmusic.biz.extra.TOTAL_BYTES", Math.max(total, 0L));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Bundle extras, String message) {
        Intent intent = newBroadcast("ERROR", extras);
        intent.putExtra("lex.smoothjazzmusic.biz.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String event, Bundle extras) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(event, extras));
    }

    private static Intent newBroadcast(String event, Bundle extras) {
        Intent intent = new Intent(BROADCAST + event);
        // Receivers must list CATEGORY_DEFAULT in their filters, or these broadcasts do not match
        // them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            // Start extras such as FROM_URI and TO_PATH are copied, so a receiver can tell which
            // download an event belongs to.
            intent.putExtras(extras);
        }
        return intent;
    }
}
