/*
 * Keeps one current AudioCacheMap of items keyed by URI, and runs its loading, saving, downloads
 * and file deletions through separate services and tasks whose replies come back as local
 * broadcasts. Start intents reach onStartCommand, which calls load, save, download or delete. The
 * four receivers registered in onCreate turn replies into status changes, pending-set and counter
 * updates, and re-broadcasts under AudioCache actions. A static registry shared by every instance
 * maps cache file names to maps through registerCache and getCache. A download counter keeps the
 * service in the foreground until its last download ends, and change and save times decide when
 * the map is saved.
 */
package lex.smoothjazzmusic.biz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service taking care of loading and saving audio caches, and of initiating downloads.
 *
 * Features:
 *
 * Loads an audio cache through {@link AudioCacheLoader}
 * Saves an audio cache through {@link AudioCacheSaver}
 * Updates an {@link AudioCacheMap} when downloading a file through {@link AudioCacheUpdater}.
 * Provides current items' status, downloaded file paths.
 * Starts downloads through the {@link FileDownloader} service.
 * Initiates deletion of cached files through {@link FileDeleteTask}.
 * Allows to change properties of cached items.
 * Decides if a file should be downloaded or not depending on {@link NetworkChecker}
 * Informs on all the activities through Android local broadcasts
 *
 * The instances of {@link AudioCacheMap} handed around by different data sources receive their
 * delete callbacks from {@link AudioCacheService}
 *
 */

public class AudioCacheService extends Service implements AudioCacheListener
{
    /**
     * Name of a cache file whose load waits for the running save. Each saver reply (SAVED,
     * CANCELLED or ERROR) for the saving name loads it and resets it to empty, and load clears it
     * when it starts that same name, so it is never loaded twice.
     */
    private String pendingFilename = "";
    /**
     * The current map. It is replaced by setCurrentFile, closeCache and a merging load, and set to
     * null in onDestroy; the public accessors below check for null so they stay usable after that.
     */
    AudioCacheMap cache;
    /**
     * Static, so every instance in the process shares one registry. It stays null until the first
     * registerCache call, and getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /**
     * URIs whose download was started and has not yet reported an end. It is set back to null
     * whenever it empties, which is why every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Stamped by statusListener on every status change and by a finished load; hasChanged compares
     * it with lastSaveTime. Both start at 0, so a map that never changed is never saved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the load in flight. load ignores a second request for the same name, and the loader
     * receiver clears it when that load ends.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight. startSave skips a request for the same name, and the saver
     * receiver ignores replies for any other name.
     */
    private String savingFilename;
    /**
     * Downloads still holding the foreground notification. Each download call raises it; it falls
     * back on the matching end reply, and stopIfDone clamps it at zero.
     */
    private int activeDownloads;
    /**
     * Name of the cache file the current map belongs to. SAVE_CACHE and LOAD_CACHE intents fall
     * back to it, and downloads are tagged with it so replies can be matched to the map that
     * started them.
     */
    String currentFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * An extra listener told about each status change after the broadcast, when it is not null.
     */
    private StatusListener listener;

    /**
     * Field initializers, including deleteCallback and statusListener, run before this body, so
     * the callback handed to the map here is already set. Creating the map here lets the accessors
     * work before onCreate runs.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(deleteCallback);
    }

    /**
     * Bound clients get a LocalBinder built on this service; a new one is made on each bind.
     */
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Does nothing after onDestroy has set the map to null.
     */
    public final void setItemProgress(String key, int progressPercent) {
        if (cache != null) {
            cache.setProgress(key, progressPercent);
        }
    }

    /**
     * Does nothing after onDestroy has set the map to null.
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later a notification must name an existing channel; "audio_cache" is the
        // id getNotificationBuilder uses. It is set to low importance, hidden on the lock screen,
        // and without badge, lights or vibration, so the download progress stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            notificationManager.createNotificationChannel(serviceChannel);
        }

        // A new map replaces a missing one or the shared AudioCacheMap.emptyMap, so the listener
        // set on the next line is never attached to a shared instance.
        if(cache == null || cache == AudioCacheMap.emptyMap) {
            cache = new AudioCacheMap(deleteCallback);
        }
        // With this listener set, each status change stamps lastChangeTime and is broadcast.
        cache.statusListener = statusListener;

        // Takes the five FileDownloader reply actions. The same filter pattern repeats for the
        // saver, loader and updater, and onDestroy unregisters each of them and sets it back to
        // null.
        if(downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("lex.smoothjazzmusic.biz.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("lex.smoothjazzmusic.biz.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("lex.smoothjazzmusic.biz.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("lex.smoothjazzmusic.biz.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("lex.smoothjazzmusic.biz.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Saver replies. Resetting savingFilename means no save is seen as running when the
        // service starts.
        if(saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("lex.smoothjazzmusic.biz.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("lex.smoothjazzmusic.biz.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("lex.smoothjazzmusic.biz.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }
        // Loader replies. Resetting loadingFilename means no load is seen as running when the
        // service starts.
        if(loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("lex.smoothjazzmusic.biz.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("lex.smoothjazzmusic.biz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("lex.smoothjazzmusic.biz.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("lex.smoothjazzmusic.biz.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        // Updater replies, which report downloads whose tag names a cache file other than the
        // current one.
        if(updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("lex.smoothjazzmusic.biz.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("lex.smoothjazzmusic.biz.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("lex.smoothjazzmusic.biz.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are removed first, so no late reply touches the map while it is being dropped.
     * Because savingFilename was just reset, the following saveIfChanged is not skipped as a
     * duplicate, and it runs while the map is still set.
     */
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay in the static registry, so its listener and callback are cleared to
        // stop it from reaching back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * START and SET_ITEM are accepted but do nothing. START_NOT_STICKY tells the system not to
     * recreate the service after it has been killed while no start commands are left.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("lex.smoothjazzmusic.biz.AudioCache.action.START")) {
        } else if (action.equals("lex.smoothjazzmusic.biz.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.FILENAME");
            // An empty or missing FILENAME extra falls back to currentFilename. When both are
            // empty, startSave returns without doing anything.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change came after the
            // last save; otherwise it always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("lex.smoothjazzmusic.biz.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                save(filename);
            }
        } else if (action.equals("lex.smoothjazzmusic.biz.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.FILENAME");
            // Same fallback as for saving. When both names are empty, load returns without doing
            // anything.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            load(filename);
        } else if (action.equals("lex.smoothjazzmusic.biz.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("lex.smoothjazzmusic.biz.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD extras are passed straight to download; a missing FROM_URI makes
            // download return false.
            String fromUri = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("lex.smoothjazzmusic.biz.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("lex.smoothjazzmusic.biz.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("lex.smoothjazzmusic.biz.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("lex.smoothjazzmusic.biz.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.FROM_URI");
            delete(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns when the name is empty, the map is null, or a save of the same name is already
     * running. The map is registered under the name first, so getCache(filename) returns it while
     * the save runs. ContextCompat starts the saver as a foreground service on API 26 and later,
     * and as a plain service before that.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0 || cache == null || filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("lex.smoothjazzmusic.biz.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    } 

    /**
     * True only when the last status change is newer than the last save. For example, a change at
     * 1000 and a save at 900 give true; the SAVED reply then sets lastSaveTime to the current
     * time, and it stays false until the next change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFilename. When that name is empty, startSave ignores the request.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFilename, cache);
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename.
     */
    final void save(String filename) {
        startSave(filename, cache);
    }

    /**
     * Returns true without a second start when the URI is already pending, and leaves the counter
     * as it is. A shortcut from the cache or a started download also returns true. The
     * notification text is reset to empty because the builder is shared and keeps the file name of
     * the last progress update.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Raise the counter before startForeground, so every receiver path that lowers it is
        // matched by this raise. The paths below that start no download lower it again at once.
        // stopIfDone leaves the foreground state once the count reaches zero.
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
        // Needs a map and a non-empty URI; otherwise it falls through to the false path at the
        // end.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // The shortcut is taken only when overwrite is false, the map has the key and the file
            // at its recorded path exists. Otherwise the file is fetched again under a new name.
            if (!overwrite && cache.contains(fromUri)) {
                String toPath = cache.getPath(fromUri);
                if (new File(toPath).exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("lex.smoothjazzmusic.biz.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("lex.smoothjazzmusic.biz.extra.FROM_URI", fromUri);
                    intent.putExtra("lex.smoothjazzmusic.biz.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    // The download is skipped when the file already exists and overwrite is false.
                    activeDownloads -= 1;
                    stopIfDone();
                    return true;
                }
            }
            // NetworkChecker decides whether a download may start now. When it refuses, nothing is
            // queued and the method returns false.
            if (NetworkChecker.isAllowed()) {
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Makes sure the target directory exists. mkdirs returns false when the directory
                // is already there, and that result is ignored.
                new File(cache.getDirectory()).mkdirs();
                // The new file name is stored in the map, and TO_PATH is read back through
                // getPath, so the downloader writes to the path the map records.
                String fileName = cache.createFileName(fromUri);
                cache.setPath(fromUri, fileName);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("lex.smoothjazzmusic.biz.extra.FROM_URI", fromUri);
                intent.putExtra("lex.smoothjazzmusic.biz.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("lex.smoothjazzmusic.biz.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("lex.smoothjazzmusic.biz.extra.AUTOPLAY", autoplay);
                // The tag the downloader echoes back. FileDownloaderReceiver compares it with
                // currentFilename to decide whether the reply belongs to the current map or must
                // go to AudioCacheUpdater.
                intent.putExtra("lex.smoothjazzmusic.biz.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("lex.smoothjazzmusic.biz.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("lex.smoothjazzmusic.biz.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets false here, whatever the overwrite argument is. That
                // argument only decides whether the shortcut above is tried.
                intent.putExtra("lex.smoothjazzmusic.biz.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("lex.smoothjazzmusic.biz.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // A plain startService is used here, while this service itself holds the
                // foreground notification for the download.
                startService(intent);
                // Added after the start. The counter stays raised until a DOWNLOADED, CANCELLED or
                // ERROR reply, or an updater reply, lowers it.
                addPending(fromUri);
                return true;
            }
        }
        // False when there is no cache, the URI is null or empty, or NetworkChecker refuses the
        // download.
        activeDownloads -= 1;
        stopIfDone();
        return false;
    }

    /**
     * Null for a null or empty name, before any registration, or for a name that is not
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && audioCaches != null) {
            return audioCaches.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Records a cache file as not found under the key "notfound_" plus its name, in the private
     * preferences named "AudioCacheService". apply writes in the background. Empty names are
     * ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * Reads the flag written by markNotFound and defaults to false. A name that was never marked,
     * or an empty name, gives false.
     */
    static boolean isNotFoundMarked(Context context, String filename) {
        if (filename.length() <= 0) {
            return false;
        }
        boolean ret = false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(prefs != null) {
            ret = prefs.getBoolean("notfound_" + filename, false);
        }
        return ret;
    }

    /**
     * A null map removes the entry. This path matters because ConcurrentHashMap does not accept
     * null values. The registry is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (audioCaches == null) {
            audioCaches = new ConcurrentHashMap<>();
        }
        if (audioCaches == null) {
            return;
        }
        if (cache != null) {
            audioCaches.put(filename, cache);
        } else {
            audioCaches.remove(filename);
        }
    }

    /**
     * Ignores empty names and a repeat of the load in flight. loadingFilename is set before the
     * loader starts. A pending name equal to this one is cleared so the saver receiver does not
     * load it a second time.
     */
    final void load(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("lex.smoothjazzmusic.biz.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * An unregistered name gets a new empty map, which is registered and loaded; the LOADED reply
     * for that name comes back here with mergeOldCache true. A registered map is adopted with this
     * service's listener and callback. When mergeOldCache is set and the map differs from the old
     * one, mergeFrom is called on it with the old map. currentFilename changes in both cases.
     */
    final void setCurrentFile(String filename, boolean mergeOldCache) {
        AudioCacheMap audioCache = getCache(filename);
        if (audioCache == null) {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            load(filename);
        } else {
            audioCache.deleteCallback = deleteCallback;
            audioCache.statusListener = statusListener;
            if (mergeOldCache && cache != null && audioCache != cache) {
                audioCache.mergeFrom(cache);
            }
            cache = audioCache;
        }
        currentFilename = filename;
    }

    /**
     * Detaches the service from the map registered under filename, as onDestroy does: its status
     * listener and delete callback are dropped, and it stays registered, so a save still running
     * for it can find it. When it is the current map, the service falls back to a fresh private
     * map and no current file name.
     */
    final void closeCache(String filename) {
        AudioCacheMap audioCache = getCache(filename);
        if (audioCache != null) {
            audioCache.statusListener = null;
            audioCache.deleteCallback = null;
        }
        if (filename != null && filename.equals(currentFilename)) {
            if (cache != null) {
                cache.statusListener = null;
                cache.deleteCallback = null;
            }
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = statusListener;
            currentFilename = "";
        }
    }

    /**
     * Returns false without any change when there is no map, the URI is empty, NetworkChecker
     * refuses, or the key is not in the map. Otherwise it returns true, including when no path is
     * recorded.
     */
    public final boolean delete(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAllowed() && cache.contains(fromUri)) {
            String toPath = cache.getPath(fromUri);
            // When the file at the recorded path exists, a FileDeleteTask deletes it and the
            // result arrives later. On success, keep is cleared, the status becomes READY and
            // DELETED is broadcast. On failure, ERROR carries the path.
            if (toPath != null && toPath.length() > 0) {
                File outputFile = new File(toPath);
                if (outputFile.exists()) {
                    // The map is captured here, so the callback updates the map that held the item
                    // even if this.cache is replaced or set to null before the task ends.
                    final AudioCacheMap cache = this.cache;
                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public void onResult(boolean ok) {
                            if (ok) {
                                cache.setKeep(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    }).execute(new String[]{toPath});
                    return true;
                }
                // The file is already gone, so only keep and status are reset, and nothing is
                // broadcast.
                cache.setKeep(fromUri, false);
                cache.setStatus(fromUri, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * CacheItem.empty() is returned when there is no map, so callers never get null from this
     * branch.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.get(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * False when there is no map. has and contains are separate checks on the map; the download
     * receivers use has to accept replies.
     */
    public final boolean hasItem(String uri) {
        if (cache != null) {
            return cache.has(uri);
        } else {
            return false;
        }
    }
    /**
     * False when there is no map. download and delete use this check before touching a file.
     */
    public final boolean containsItem(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        } else {
            return false;
        }
    }

    /**
     * The argument is used as the map key. The result is an empty string when there is no map.
     */
    public final String getItemPath(String filename) {
        if (cache != null) {
            return cache.getPath(filename);
        } else {
            return "";
        }
    }

    /**
     * Like the other broadcast methods, this adds CATEGORY_DEFAULT to match filters that ask for
     * it, and sends only within the app through the local broadcast manager.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("lex.smoothjazzmusic.biz.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.smoothjazzmusic.biz.extra.FROM_URI", fromUri);
        intent.putExtra("lex.smoothjazzmusic.biz.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("lex.smoothjazzmusic.biz.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.smoothjazzmusic.biz.extra.FROM_URI", fromUri);
        intent.putExtra("lex.smoothjazzmusic.biz.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("lex.smoothjazzmusic.biz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.smoothjazzmusic.biz.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE carries the key or name and ERROR_MESSAGE the text. The downloader ERROR path builds
     * its own intent and puts the message in FILE instead.
     */
    final void broadcastFileError(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("lex.smoothjazzmusic.biz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.smoothjazzmusic.biz.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("lex.smoothjazzmusic.biz.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("lex.smoothjazzmusic.biz.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.smoothjazzmusic.biz.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("lex.smoothjazzmusic.biz.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.smoothjazzmusic.biz.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused, so the text and progress set for one notification carry over to the
     * next build until they are set again. setOnlyAlertOnce keeps progress updates from alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use and set back to null by the receivers when it empties.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }


    /**
     * Downloads without overwrite or autoplay, so an existing file is reused.
     */
    public final boolean downloadItem(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Does nothing after onDestroy has set the map to null.
     */
    public final void setItemKeep(String uri, boolean keepFile) {
        if (cache != null) {
            cache.setKeep(uri, keepFile);
        }
    }

    /**
     * Maps report their own file deletions here. Success broadcasts DELETED and failure broadcasts
     * ERROR with the path in the message. closeCache, onDestroy and the constructor decide which
     * maps hold it.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String filename, String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastFileError(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Runs only when no download is left. A negative count is reset to zero, a changed map is
     * saved, and the foreground notification is removed. For example, two downloads raise the
     * count to 2; the first DOWNLOADED lowers it to 1 and leaves the notification, and the second
     * lowers it to 0 and stops it.
     */
    private void stopIfDone() {
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * A reply counts for the current map when its tag equals currentFilename, or when the current
     * map has the URI. The action checks are separate ifs, but a single action matches only one of
     * them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.AUDIO_CACHE_FILENAME");
            boolean fileCacheMatches = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if ("lex.smoothjazzmusic.biz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.FROM_URI");
                // Moves the item to DOWNLOADING and adds it to the pending set again, so the end
                // reply finds it pending and lowers the counter. The status is also re-broadcast
                // under the AudioCache DOWNLOADING action.
                if (fromUri != null && fromUri.length() > 0 && (fileCacheMatches || cache.has(fromUri))) {
                    String toPath = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("lex.smoothjazzmusic.biz.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("lex.smoothjazzmusic.biz.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("lex.smoothjazzmusic.biz.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("lex.smoothjazzmusic.biz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fileCacheMatches || cache.has(fromUri)) {
                        String toPath = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.TO_PATH");
                        // A finished download is marked keep and DOWNLOADED, then the autoplay
                        // intent runs when one came along and autoplay is set.
                        cache.setKeep(fromUri, true);
                        cache.setStatus(fromUri,CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("lex.smoothjazzmusic.biz.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("lex.smoothjazzmusic.biz.extra.AUTOPLAY_INTENT");
                            if (autoplayPendingIntent != null) {
                                try {
                                    autoplayPendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay intent is no longer valid; nothing to play
                                }
                            }
                        }
                        // Computed before the removal below, because removing the URI would make
                        // isPending false. A reply tagged with the current name lowers the counter
                        // even when it is not in the pending set.
                        boolean removePending = fileCacheMatches || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (removePending) {
                            activeDownloads -= 1;
                            stopIfDone();
                        }
                    }
                    // A tag naming another cache file hands the result to AudioCacheUpdater with
                    // the reply's extras plus the name, key and path. This also runs when the
                    // branch above already updated the current map because it had the URI, and
                    // only when the tag, URI and path are all non-empty.
                    if (!fileCacheMatches) {
                        String toPath = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateAudioCacheIntent = new Intent("lex.smoothjazzmusic.biz.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateAudioCacheIntent.putExtras(intent.getExtras());
                            }
                            updateAudioCacheIntent.putExtra("lex.smoothjazzmusic.biz.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateAudioCacheIntent.putExtra("lex.smoothjazzmusic.biz.extra.KEY", fromUri);
                            updateAudioCacheIntent.putExtra("lex.smoothjazzmusic.biz.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateAudioCacheIntent);
                        }
                    }
                }
            }
            // Only updates the notification, with no status change. The byte counts are cast to
            // int, which keeps the low 32 bits, so totals over 2 GiB wrap around.
            if ("lex.smoothjazzmusic.biz.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileCacheMatches || cache.has(fromUri))) {
                    long progress = intent.getLongExtra("lex.smoothjazzmusic.biz.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("lex.smoothjazzmusic.biz.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        // The name follows the last '/', or else the last '\\'. For example,
                        // "/a/b/song.mp3" shows as "song.mp3", and a path without separators is
                        // shown whole.
                        int lastSeparator = toPath.lastIndexOf('/');
                        if(lastSeparator < 0) {
                            lastSeparator = toPath.lastIndexOf('\\');
                        }
                        if(lastSeparator >= 0) {
                            filename = toPath.substring(lastSeparator + 1);
                        } else {
                            filename = toPath;
                        }
                    }
                    // Uses the id passed to startForeground, so it replaces the foreground
                    // notification instead of adding a new one.
                    Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int)total, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // The status becomes CANCELLED. The pending entry and the counter are released only
            // when the reply is tagged with the current name or the URI is pending.
            if ("lex.smoothjazzmusic.biz.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileCacheMatches || cache.has(fromUri))) {
                    cache.setStatus(fromUri,CacheItem.Status.CANCELLED);
                    boolean removePending = fileCacheMatches || isPending(fromUri);
                    if (removePending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        stopIfDone();
                    }
                }
            }
            // The status becomes ERROR. A non-empty message is sent in the FILE extra of an
            // AudioCache ERROR; without one, broadcastError sends an empty FILE. The pending entry
            // and counter are released as for a cancellation.
            if ("lex.smoothjazzmusic.biz.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileCacheMatches || cache.has(fromUri))) {
                    cache.setStatus(fromUri,CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("lex.smoothjazzmusic.biz.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("lex.smoothjazzmusic.biz.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean removePending = fileCacheMatches || isPending(fromUri);
                    if (removePending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        stopIfDone();
                    }
                }
            }
        }
    }

    /**
     * Only replies naming the save in flight are handled. Each of the three ends clears
     * savingFilename and then starts the waiting load, if there is one. Only SAVED updates
     * lastSaveTime, so after a cancellation or error hasChanged stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lex.smoothjazzmusic.biz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent updateIntent = new Intent();
                    updateIntent.setAction("lex.smoothjazzmusic.biz.AudioCache.broadcast.SAVED");
                    updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    updateIntent.putExtra("lex.smoothjazzmusic.biz.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(updateIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("lex.smoothjazzmusic.biz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("lex.smoothjazzmusic.biz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * With MERGE_AND_DELETE and a name other than the current one, mergeFrom is called on the
     * loaded map with the current map, and the loaded map becomes current under currentFilename.
     * Its file in the app's private files directory is then deleted, the name is marked not found
     * and dropped from the registry, and lastChangeTime is set so the next save writes the result
     * under the current name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lex.smoothjazzmusic.biz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("lex.smoothjazzmusic.biz.extra.MERGE_AND_DELETE", false)) {
                        boolean isDifferent = !filename.equals(currentFilename);
                        if (isDifferent) {
                            AudioCacheMap audioCache = getCache(filename);
                            if(audioCache != null) {
                                audioCache.deleteCallback = deleteCallback;
                                audioCache.statusListener = statusListener;
                                if (audioCache != cache && cache != null) {
                                    audioCache.mergeFrom(cache);
                                }
                                cache = audioCache;
                                registerCache(currentFilename, cache);
                                File temporaryJsonFile = getFileStreamPath(filename);
                                final String pathToDelete = temporaryJsonFile.getAbsolutePath();
                                if(temporaryJsonFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public void onResult(boolean fileDeleted) {
                                        }
                                    }).execute(new String[]{pathToDelete});
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if(audioCaches != null) {
                                    audioCaches.remove(filename);
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("lex.smoothjazzmusic.biz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Handled only for the load in flight, which is reported as cancelled and cleared.
                String filename = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("lex.smoothjazzmusic.biz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)
                    || "lex.smoothjazzmusic.biz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // For a merging load, only FILE_NOT_FOUND sets the not-found mark; nothing is
                // broadcast and loadingFilename is left as is. Otherwise, a failure of the load in
                // flight is broadcast and cleared.
                String filename = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.FILENAME");
                if (intent.getBooleanExtra("lex.smoothjazzmusic.biz.extra.MERGE_AND_DELETE", false)) {
                    if ("lex.smoothjazzmusic.biz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        markNotFound(AudioCacheService.this, filename);
                    }
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Replies are keyed by KEY. SAVED runs autoplay and always re-broadcasts DOWNLOADED. Any of
     * the three ends releases the pending entry and the counter only when the key is still
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lex.smoothjazzmusic.biz.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("lex.smoothjazzmusic.biz.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra("lex.smoothjazzmusic.biz.extra.AUTOPLAY_INTENT");
                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay intent is no longer valid; nothing to play
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads -= 1;
                        stopIfDone();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("lex.smoothjazzmusic.biz.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        stopIfDone();
                    }
                }
            } else if ("lex.smoothjazzmusic.biz.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        stopIfDone();
                    }
                }
            }
        }
    }

    /**
     * Every status change on a map that holds this listener stamps lastChangeTime, so the next
     * saveIfChanged writes the map. The status goes out as its enum name, with the key in FILE.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("lex.smoothjazzmusic.biz.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("lex.smoothjazzmusic.biz.extra.STATUS", status.name());
            statusIntent.putExtra("lex.smoothjazzmusic.biz.extra.FILE", key);
            broadcastManager.sendBroadcast(statusIntent);
            if(listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind
     * again.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

}
