package lex.smoothjazzmusic.biz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache file of the app's files directory in the background and registers the
 * map with {@link AudioCacheService#registerCache} under the file name, replacing whatever was
 * registered there. Reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR as local broadcasts that
 * echo FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Set on the main thread in onDestroy() and read on the worker thread, hence volatile.
     */
    private volatile boolean stopping;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is no filename to echo, so nothing is broadcast.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("lex.smoothjazzmusic.biz.extra.MERGE_AND_DELETE", false);
        if (filename == null || filename.length() == 0) {
            broadcast("ERROR", filename, mergeAndDelete);
            return;
        }
        String result;
        // FileNotFoundException is an IOException, so its catch has to stay before the general
        // one.
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // A service being torn down drops the load rather than registering a map nobody
            // asked for any more.
            if (stopping) {
                // The loaded map is dropped; whatever was registered under the name stays.
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        broadcast(result, filename, mergeAndDelete);
    }

    @Override
    public void onDestroy() {
        stopping = true;
        super.onDestroy();
    }

    private void broadcast(String event, String filename, boolean mergeAndDelete) {
        // The action is the prefix plus the event, e.g. ending in ".broadcast.LOADED".
        Intent intent = new Intent("lex.smoothjazzmusic.biz.AudioCacheLoader.broadcast." + event);
        // Receivers get these broadcasts only when their IntentFilter lists CATEGORY_DEFAULT,
        // since every category of an intent must be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.smoothjazzmusic.biz.extra.FILENAME", filename);
        intent.putExtra("lex.smoothjazzmusic.biz.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
