/*
 * Each queued intent runs on the service's worker thread: the service enters the foreground, looks
 * up the registered map, saves it unless the service is stopping, broadcasts the outcome and
 * leaves the foreground again. The only state shared across threads is the stopping flag, which
 * onDestroy sets on the main thread. The notification builder is static, so other cache file
 * services can show the same notification.
 */
package lex.smoothjazzmusic.biz;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the audio cache registered under FILENAME (see {@link AudioCacheService#getCache}) to
 * that file of the app's files directory, in the foreground since it is started with
 * startForegroundService. Reports SAVED, CANCELLED or ERROR as local broadcasts with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread; once set, a save not yet started ends as CANCELLED.
     */
    private volatile boolean stopping;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Comes before any lookup or write, so the service is in the foreground even when the save
        // ends in ERROR.
        startForeground(R.id.cache_file_notification, buildNotification(this));
        try {
            String filename = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.FILENAME");
            AudioCacheMap map = AudioCacheService.getCache(filename);
            String result;
            // When no map is registered under the name, the result is ERROR and the file is left
            // untouched.
            if (map == null) {
                result = "ERROR";
            } else if (stopping) {
                result = "CANCELLED";
            } else {
                try {
                    map.save(this, filename);
                    result = "SAVED";
                } catch (IOException | JSONException e) {
                    result = "ERROR";
                }
            }
            // The result word ends the action, e.g. "...broadcast.SAVED", so a receiver registers
            // for each outcome it wants and tells caches apart by FILENAME.
            Intent resultIntent = new Intent("lex.smoothjazzmusic.biz.AudioCacheSaver.broadcast." + result);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("lex.smoothjazzmusic.biz.extra.FILENAME", filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        } finally {
            // In finally so an exception during the save or the broadcast still takes the service
            // out of the foreground; true also removes the notification.
            stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        stopping = true;
        super.onDestroy();
    }

    /**
     * The quiet notification a cache file service shows while it writes, on the "audio_cache"
     * channel of {@link AudioCacheService}, which is created here too when missing.
     */
    static Notification buildNotification(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null && notificationManager.getNotificationChannel("audio_cache") == null) {
                NotificationChannel channel = new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
        }
        // IMPORTANCE_LOW and setOnlyAlertOnce keep repeated saves from making a sound each time.
        return new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.cache_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
