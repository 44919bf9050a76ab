package lex.smoothjazzmusic.biz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the one the cache service has open.
 * SET_DOWNLOADED marks KEY as downloaded and kept, with the file named in PATH, in the cache
 * AUDIO_CACHE_FILENAME: in its registered map when there is one, otherwise in the map read from
 * the file (a new one when there is no file), and writes the map back. Reports SAVED, CANCELLED or
 * ERROR as local broadcasts carrying every extra it was started with.
 */
public class AudioCacheUpdater extends IntentService
{
    private volatile boolean stopping;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Goes to the foreground before anything else, and the finally below leaves it on every
        // path, including the early return for an unknown action.
        startForeground(R.id.cache_file_notification, AudioCacheSaver.buildNotification(this));
        try {
            if (!"lex.smoothjazzmusic.biz.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
                return;
            }
            String filename = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.KEY");
            String path = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.PATH");
            String result;
            // Any missing or empty extra gives ERROR without reading or writing a cache file.
            if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                    || path == null || path.length() == 0) {
                result = "ERROR";
            } else if (stopping) {
                result = "CANCELLED";
            } else {
                try {
                    // A map registered for this file is changed in place, so its holders see the
                    // new entry; only without one is the file read.
                    AudioCacheMap map = AudioCacheService.getCache(filename);
                    if (map == null) {
                        try {
                            map = AudioCacheMap.load(this, filename);
                        } catch (FileNotFoundException e) {
                            // No file yet: start from an empty map, which save() writes as the
                            // first version.
                            map = new AudioCacheMap(null);
                        }
                    }
                    // Only the file name is kept, e.g. PATH "/x/y/track.mp3" stores "track.mp3".
                    map.setPath(key, new File(path).getName());
                    map.setKeep(key, true);
                    map.setStatus(key, CacheItem.Status.DOWNLOADED);
                    map.save(this, filename);
                    result = "SAVED";
                } catch (IOException | JSONException e) {
                    result = "ERROR";
                }
            }
            // The action ends in SAVED, CANCELLED or ERROR.
            Intent resultIntent = new Intent("lex.smoothjazzmusic.biz.AudioCacheUpdater.broadcast." + result);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent.getExtras() != null) {
                resultIntent.putExtras(intent.getExtras());
            }
            resultIntent.putExtra("lex.smoothjazzmusic.biz.extra.KEY", key);
            resultIntent.putExtra("lex.smoothjazzmusic.biz.extra.PATH", path);
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        } finally {
            stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        stopping = true;
        super.onDestroy();
    }
}
