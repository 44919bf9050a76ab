/*
 * Robolectric tests that launch the Audio44509 activity through SystemHost and drive its cache
 * menu actions against a local HttpServer acting as the track host. setUp resets the local
 * broadcast singleton, registers the shared cache, starts the server on a free loopback port and
 * records every cache broadcast as a line in events. launch points the playlist row REMOTE at the
 * server and clears events, so each test sees only its own broadcasts; menu selects a context item
 * and then calls SystemHost.run before anything is asserted. The last three tests work on
 * AudioCacheMap and the cache file services directly, without launching.
 */
package lex.smoothjazzmusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The audio cache jobs of Audio44509 (context groups 11-19, cache files, cache sync) against a local
 * HTTP server as the track host, then the rules of AudioCacheMap and the cache file services.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * P is stripped from each recorded action; FD is the downloader's action prefix once P is
     * gone.
     */
    private static final String P = "lex.smoothjazzmusic.biz.";
    private static final String FD = "FileDownloader.broadcast.";
    /**
     * The playlist row whose uri launch replaces with a server url.
     */
    private static final int REMOTE = 4;
    /**
     * Size of every track body the server sends; the download test compares the file length with
     * it.
     */
    private static final int BODY = 20_000;

    /**
     * Each entry reads "action[:error] filename" with P removed, e.g.
     * "FileDownloader.broadcast.DOWNLOADED null".
     */
    private final List<String> events = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private ActivityController<Audio44509> controller;
    private String remoteUri;

    @Before
    public void setUp() throws Exception {
        SystemHost.install();
        // The broadcast manager is a static singleton: drop the receivers of earlier tests' services.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered before launch, so startAdoptsSharedCacheAndMergesActivityCacheOnce can check
        // that the service takes this map over.
        AudioCacheService.registerCache("audio_cache.dat", null);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; launch reads it back to build remoteUri.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths containing "page" get a 64-byte text/html body, all others BODY zero bytes as
            // audio/mpeg; contentTypeOutsideAudioIsRefused relies on "/page.mp3".
            boolean html = exchange.getRequestURI().getPath().contains("page");
            byte[] body = new byte[html ? 64 : BODY];
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length matches the body, so the client reads exactly BODY or 64 bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Four sources times eight events gives 32 actions, all under the prefix P.
        for (String source : new String[] {"FileDownloader", "AudioCache", "AudioCacheLoader", "AudioCacheUpdater"}) {
            for (String event : "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR DELETED SAVED FILE_NOT_FOUND".split(" ")) {
                filter.addAction(P + source + ".broadcast." + event);
            }
        }
        // The services' broadcasts carry the default category, so the filter must list it to
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String extra = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // A missing filename extra is concatenated as the text "null", which is why many
                // expected events end in " null".
                events.add(intent.getAction().replace(P, "") + (extra != null ? ":" + extra : "")
                        + " " + intent.getStringExtra(P + "extra.FILENAME"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void startAdoptsSharedCacheAndMergesActivityCacheOnce() throws Exception {
        // The activity's own cache file holds one item at 40 percent that must show up in the
        // shared map.
        write("Audio44509_cache.dat", "{\"http://old.example.com/a.mp3\":{\"keep\":false,\"status\":\"STOPPED\",\"progress\":40}}");
        AudioCacheService cache = launch("/track5.mp3");
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertEquals(cache.cache, AudioCacheService.getCache("audio_cache.dat"));
        assertEquals(40, cache.getItem("http://old.example.com/a.mp3").progress);
        // The activity file is merged once: it is deleted and marked as not found so later starts
        // skip it.
        assertFalse(app.getFileStreamPath("Audio44509_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFoundMarked(app, "Audio44509_cache.dat"));
    }

    @Test
    public void downloadKeepsTrackAndCacheFileHoldsTheSameItems() throws Exception {
        AudioCacheService cache = launch("/track5.mp3");
        // Group 12 downloads the row and keeps it; SystemHost.run inside menu finishes the
        // download.
        menu(12, REMOTE);
        // containsAll checks presence only, not the order of the three events.
        assertTrue(events.containsAll(Arrays.asList(FD + "DOWNLOADING null",
                FD + "PROGRESS null", FD + "DOWNLOADED null")));
        CacheItem item = cache.getItem(remoteUri);
        assertTrue(item.keep);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(BODY, new File(cache.getItemPath(remoteUri)).length());
        // A download of the file already kept, or one the cache cannot take, leaves the foreground.
        menu(12, REMOTE);
        assertTrue(shadowOf(cache).isForegroundStopped());
        // An empty uri is refused with false.
        assertFalse(cache.download("", false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());

        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        SystemHost.run();
        assertTrue(events.contains("AudioCache.broadcast.SAVED audio_cache.dat"));
        JSONObject live = cache.cache.toJson();
        JSONObject saved = AudioCacheMap.load(app, "audio_cache.dat").toJson();
        // Same key count plus the same JSON text for every live key means the saved file equals
        // the live map.
        assertEquals(live.length(), saved.length());
        for (Iterator<String> keys = live.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(live.get(key).toString(), saved.get(key).toString());
        }
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
        launch("/track5.mp3");
        // Group 11 downloads the row and starts playing it.
        menu(11, REMOTE);
        AudioService player = SystemHost.service(AudioService.class);
        assertEquals(remoteUri, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
    }

    @Test
    public void cancelSkipsTheQueuedDownload() throws Exception {
        AudioCacheService cache = launch("/track5.mp3");
        // Called without SystemHost.run, so the download stays queued.
        controller.get().onContextItemSelected(item(12, REMOTE));
        assertEquals(CacheItem.Status.QUEUED, cache.cache.getStatus(remoteUri));
        controller.get().onContextItemSelected(item(13, REMOTE));
        // A device runs the CANCEL's onStartCommand on the main thread at once, before the
        // downloader's worker takes the queued download; the host runs intents strictly in turn.
        Intent download = shadowOf(app).getNextStartedService();
        // The second started service is the cancel, taken off the queue after the download.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel runs directly, before the download intent is started again below.
        SystemHost.service(FileDownloader.class).onStartCommand(cancel, 0, 1);
        app.startService(download);
        SystemHost.run();
        assertTrue(events.contains(FD + "CANCELLED null"));
        // No DOWNLOADING event proves the queued download was skipped, not stopped midway.
        assertFalse(events.contains(FD + "DOWNLOADING null"));
        assertEquals(CacheItem.Status.CANCELLED, cache.cache.getStatus(remoteUri));
        assertFalse(new File(cache.getItemPath(remoteUri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService cache = launch("/track5.mp3");
        menu(12, REMOTE);
        File file = new File(cache.getItemPath(remoteUri));
        assertTrue(file.exists());
        // Group 19 deletes the cached file and clears keep.
        menu(19, REMOTE);
        assertTrue(events.contains("AudioCache.broadcast.DELETED null"));
        assertFalse(file.exists());
        assertFalse(cache.getItem(remoteUri).keep);
    }

    @Test
    public void resetProgressPauseAndStopActOnThePlayingTrack() throws Exception {
        AudioCacheService cache = launch("/track5.mp3");
        AudioService player = SystemHost.service(AudioService.class);
        String first = playlist().getItemFilename(0);
        assertTrue(player.isPlaying());
        // Row 0 is the playing track; groups 18, 16 and 17 reset its progress, pause it and stop
        // it.
        cache.setItemProgress(first, 50);
        menu(18, 0);
        assertEquals(0, cache.getItem(first).progress);
        menu(16, 0);
        assertTrue(player.isPaused());
        menu(17, 0);
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
    }

    @Test
    public void contentTypeOutsideAudioIsRefused() throws Exception {
        AudioCacheService cache = launch("/page.mp3");
        menu(12, REMOTE);
        String error = events.stream().filter(e -> e.startsWith(FD + "ERROR:")).findFirst().orElse(null);
        assertNotNull(error);
        assertTrue(error, error.contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.cache.getStatus(remoteUri));
        String path = cache.getItemPath(remoteUri);
        // Neither the final file nor its ".part" file may remain after the refused download.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void cacheSyncDropsKeepOfMissingFileAndMarksPlayingTrack() throws Exception {
        AudioCacheService cache = launch("/track5.mp3");
        String first = playlist().getItemFilename(0);
        // Points the kept remote item at a file that does not exist.
        cache.cache.setPath(remoteUri, "gone.mp3");
        cache.setItemKeep(remoteUri, true);
        cache.setItemStatus(first, CacheItem.Status.STOPPED);
        // Stopping and restarting the activity triggers the cache sync that SystemHost.run then
        // completes.
        controller.pause().stop();
        controller.start().resume();
        SystemHost.run();
        assertFalse(cache.getItem(remoteUri).keep);
        assertEquals(CacheItem.Status.PLAYING, cache.getItem(first).status);
    }

    @Test
    public void mapPathsStatusesAndNotifications() {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> told = new ArrayList<>();
        map.statusListener = (key, status) -> told.add(key + " " + status);
        // setStatus notifies each time, even with an unchanged status, while setKeep notifies
        // never; hence two entries.
        map.setStatus("u", CacheItem.Status.QUEUED);
        map.setStatus("u", CacheItem.Status.QUEUED);
        map.setKeep("u", true);
        map.setKeep("u", true);
        assertEquals(Arrays.asList("u QUEUED", "u QUEUED"), told);
        assertEquals("", map.getPath("u"));
        map.setPath("u", "a.mp3");
        String path = new File(map.getDirectory(), "a.mp3").getPath();
        // A lookup by key and one by file name both give the full path under the map's directory.
        assertEquals(path, map.getPath("u"));
        assertEquals(path, map.getPath("a.mp3"));
        assertEquals("", map.getPath("http://unknown.example.com/a.mp3"));
        assertEquals(CacheItem.Status.NONE, map.getStatus("other"));
        assertFalse(map.has("other"));
        String name = map.createFileName("http://h.example.com/x/My Song.mp3?id=1");
        // Spaces become underscores, a hex suffix is added and the extension is kept.
        assertTrue(name, name.matches("My_Song_[0-9a-f]+\\.mp3"));
        // Only the directory differs, so the suffix depends on more than the file name.
        assertNotEquals(name, map.createFileName("http://h.example.com/y/My Song.mp3?id=1"));
    }

    @Test
    public void mergeTakesTheNewerStateAndDeletesTheReplacedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The delete listener records the key and whether the file was deleted.
        AudioCacheMap loaded = new AudioCacheMap((key, path, ok) -> deleted.add(key + " " + ok));
        AudioCacheMap live = new AudioCacheMap(null);
        File old = new File(loaded.getDirectory(), "old.mp3");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        loaded.setPath("a", "old.mp3");
        loaded.setKeep("a", true);
        loaded.setStatus("b", CacheItem.Status.STOPPED);
        loaded.setProgress("b", 30);
        live.setPath("a", "new.mp3");
        live.setKeep("a", true);
        live.setStatus("a", CacheItem.Status.PLAYING);
        live.setProgress("b", 10);
        live.setStatus("c", CacheItem.Status.QUEUED);
        // live is merged into loaded; only loaded changes.
        loaded.mergeFrom(live);
        assertEquals("new.mp3", loaded.get("a").filePath);
        assertEquals(CacheItem.Status.PLAYING, loaded.getStatus("a"));
        // The replaced old.mp3 is deleted once, reported as a success.
        assertEquals(Arrays.asList("a true"), deleted);
        assertFalse(old.exists());
        // b keeps loaded's STOPPED and 30 although live set progress 10.
        assertEquals(CacheItem.Status.STOPPED, loaded.getStatus("b"));
        assertEquals(30, loaded.get("b").progress);
        // A change to live after the merge does not reach loaded's item.
        live.setStatus("c", CacheItem.Status.ERROR);
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("c"));
    }

    @Test
    public void cacheFileServicesReportMissingBrokenAndUpdatedFiles() throws Exception {
        // Content that is not JSON, for the loader's error path.
        write("broken.dat", "not json");
        for (String name : new String[] {"missing.dat", "broken.dat"}) {
            app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", name));
        }
        app.startForegroundService(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra(P + "extra.KEY", "http://h.example.com/t.mp3")
                .putExtra(P + "extra.PATH", "/somewhere/t_1.mp3"));
        SystemHost.run();
        // The exact list also fixes the order: both loader reports, then the updater's save.
        assertEquals(Arrays.asList("AudioCacheLoader.broadcast.FILE_NOT_FOUND missing.dat",
                "AudioCacheLoader.broadcast.ERROR broken.dat", "AudioCacheUpdater.broadcast.SAVED null"), events);
        // A file that fails to parse is not registered as a cache.
        assertNull(AudioCacheService.getCache("broken.dat"));
        CacheItem item = AudioCacheMap.load(app, "other.dat").get("http://h.example.com/t.mp3");
        assertTrue(item.keep);
        // Only the file name of the given path is stored.
        assertEquals("t_1.mp3", item.filePath);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
    }

    private AudioCacheService launch(String path) throws Exception {
        controller = SystemHost.launch();
        remoteUri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // Set after launch, so the activity's playlist object itself is changed.
        playlist().getItem(REMOTE).uri = remoteUri;
        // Drops the broadcasts of launching so tests see only their own.
        events.clear();
        return SystemHost.service(AudioCacheService.class);
    }

    private Playlist playlist() throws Exception {
        // The activity's playlist is a private field, read by reflection.
        Field field = Audio44509.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(controller.get());
    }

    private void menu(int group, int position) {
        controller.get().onContextItemSelected(item(group, position));
        SystemHost.run();
    }

    private static RoboMenuItem item(int group, int position) {
        // The item id is the row position and the group id selects the cache action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private void write(String name, String text) throws IOException {
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
