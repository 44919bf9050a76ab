/*
 * Checks how Audio44509_PlaylistManager loads, expands and saves the activity's playlist, and how
 * Playlist moves its cursor under the repeat and shuffle modes. A receiver registered in setUp
 * logs each manager broadcast into events as its action suffix plus an optional status, and tests
 * compare that list with the expected sequence. Tests write the playlist file by hand through
 * save, which serializes with PlaylistLoader and then rewrites the timestamp, so each test
 * controls the file's age. The activity controller is kept in a field so stop, restart and
 * tearDown can drive its lifecycle.
 */
package lex.smoothjazzmusic.biz;

import static lex.smoothjazzmusic.biz.Audio44509_PlaylistManager.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import lex.smoothjazzmusic.biz.Playlist.AdvanceType;
import lex.smoothjazzmusic.biz.Playlist.PlaylistExpander;
import lex.smoothjazzmusic.biz.Playlist.PlaylistLoader;
import lex.smoothjazzmusic.biz.Playlist.PlaylistMode;
import lex.smoothjazzmusic.biz.Playlist.RepeatMode;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The playlist manager's jobs as Audio44509 runs them, then the playlist rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the saved playlist in the app's private files; save, writeFile, read, load and the
     * manager's load intents all use it.
     */
    private static final String FILE = "Audio44509_playlist.json";
    /**
     * Folder the expected playlist carries; built, saved, loaded and re-expanded playlists must
     * all keep it.
     */
    private static final String FOLDER = "Audio44509/playlist_373741_271569_44509";
    /**
     * One hour in milliseconds, used to date saved files and set load age limits.
     */
    private static final long HOUR = 3600_000L;
    /**
     * Titles of the five tracks in the resource arrays, in order; any playlist expanded from the
     * arrays shows exactly these.
     */
    private static final List<String> ARRAY_TITLES = Arrays.asList(
            "Evening Glow", "Late Night Groove", "Blue Horizon", "Smooth Jazz Radio", "Harbour Lights");

    /**
     * Filled by recorder in arrival order; restart clears it before each restart, and
     * cancelAndNamelessLoadEndInTheErrorBroadcast clears it after launch.
     */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA_STATUS);
            // The greedy pattern keeps only the last action segment, so a stale load is logged as
            // "PLAYLIST_NOT_LOADED/STALE".
            events.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? "/" + status : ""));
        }
    };
    /**
     * Null until launch runs, which is why tearDown checks it before destroying.
     */
    private ActivityController<Audio44509> controller;

    @Before
    public void setUp() {
        SystemHost.install();
        IntentFilter filter = new IntentFilter();
        // Only the manager's five actions under its own prefix are recorded, so other broadcasts
        // never reach events.
        for (String action : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(getPrefix() + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(recorder);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void firstStartListsTheArrayTracksInOrder() {
        // With no saved file the launch shows the arrays' five tracks and leaves events empty.
        Audio44509 activity = launch();
        Playlist shown = shown(activity);
        assertEquals(ARRAY_TITLES, titles(shown));
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(AudioItem.Source.STREAM, shown.getItem(3).source);
        assertEquals(AudioItem.Source.REMOTE, shown.getItem(4).source);
        assertEquals(FOLDER, shown.folder);
        assertEquals("[]", events.toString());
    }

    @Test
    public void refreshShowsProgressUntilExpandedAndPlaysTheSameAssets() throws Exception {
        // The saved file is dated now, yet refresh still replaces it with the arrays' tracks.
        save(savedTracks(), 0);
        Audio44509 activity = launch();
        MenuItem refresh = refreshItem(activity);
        activity.onOptionsItemSelected(refresh);
        // While refresh runs, the item carries an action view, and it is removed once the work
        // ends.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        SystemHost.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(ARRAY_TITLES, titles(shown(activity)));

        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        SystemHost.run();
        AudioService service = SystemHost.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // The current item keeps the bare file name from the array as its uri.
        assertEquals("blue_horizon.mp3", service.getCurrentItem().uri);
    }

    @Test
    public void freshSavedPlaylistIsLoadedSavedOnStopAndOnRestartReloadedOrReExpandedByStatus() throws Exception {
        // An hour old file is loaded, then saved again. The stored ALL_TRACKS and SHUFFLE modes
        // are applied to it.
        save(savedTracks(), HOUR);
        app().getSharedPreferences("lex.smoothjazzmusic.biz.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        Audio44509 activity = launch();
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", events.toString());
        assertEquals(Arrays.asList("Saved One", "Saved Two"), titles(shown(activity)));
        assertEquals(RepeatMode.ALL_TRACKS, shown(activity).repeatMode);
        assertEquals(PlaylistMode.SHUFFLE, shown(activity).playlistMode);

        long before = System.currentTimeMillis();
        // Stopping saves the playlist with a new timestamp, which must fall between the two clock
        // readings.
        stop();
        PlaylistLoader loader = read();
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // The file read back rebuilds the same items the screen shows.
        assertEquals(shown(activity).items, new Playlist(loader, app()).items);
        restart("PLAYLIST_LOADED");
        assertEquals(2, shown(activity).size());

        stop();
        // With the stored status set to EXPANDED, the next start re-expands from the arrays
        // instead of loading the file.
        app().getSharedPreferences(PREFERENCES, 0).edit().putString(PREFS_KEY_STATUS, "EXPANDED").commit();
        restart("PLAYLIST_EXPANDED");
        assertEquals(ARRAY_TITLES, titles(shown(activity)));
    }

    @Test
    public void staleUnreadableOrMissingPlaylistIsExpandedFromTheArraysAndSaved() throws Exception {
        // A 25 hour old file is rejected as STALE; the arrays are then expanded and the result
        // saved over it.
        save(savedTracks(), 25 * HOUR);
        Audio44509 activity = launch();
        assertEquals("[PLAYLIST_NOT_LOADED/STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        assertEquals(ARRAY_TITLES, titles(shown(activity)));
        assertEquals(ARRAY_TITLES, titles(new Playlist(read(), app())));

        stop();
        // Text that is not JSON gives ERROR_LOADING, and a deleted file gives NOT_FOUND; both go
        // on to expand and save.
        writeFile("{not json");
        restart("PLAYLIST_NOT_LOADED/ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        stop();
        assertTrue(app().deleteFile(FILE));
        restart("PLAYLIST_NOT_LOADED/NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        // After the last save the stored status is SAVED and a saved playlist is found.
        assertEquals(PlaylistStatus.SAVED, readStatus(activity));
        assertTrue(Playlist.hasSavedPlaylist(activity));
    }

    @Test
    public void playWaitingForThePlaylistGetsTheExpandedOne() {
        Application app = app();
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        // As the screen's expand does: the current playlist is the one being replaced.
        setCurrentPlaylist(savedTracks());
        // The PendingIntent wraps an expand rather than a load. PLAYLIST_ID is the activity's
        // class name, the same id savedTracks uses, and the fresh service must end up with the
        // expanded tracks.
        Intent expand = new Intent(ACTION_EXPAND, null, app, Audio44509_PlaylistManager.class)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio44509_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio44509_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio44509_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio44509_track_types);
        fresh.onStartCommand(new Intent(fresh.getPlayAction(), null, app, AudioService.class)
                .putExtra("lex.smoothjazzmusic.biz.extra.TRACK_INDEX", 2)
                .putExtra("lex.smoothjazzmusic.biz.extra.PLAYLIST_ID", Audio44509.class.getName())
                .putExtra("lex.smoothjazzmusic.biz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, expand, 0)), 0, 1);
        SystemHost.run();
        assertEquals(ARRAY_TITLES, titles(fresh.getPlaylist()));
        assertEquals("Blue Horizon", fresh.getTrackTitle());
    }

    @Test
    public void cancelAndNamelessLoadEndInTheErrorBroadcast() throws Exception {
        save(savedTracks(), 0);
        Audio44509 activity = launch();
        events.clear();
        // A load that names no file ends in ERROR/ERROR_LOADING.
        app().startService(new Intent(ACTION_LOAD, null, app(), Audio44509_PlaylistManager.class));
        SystemHost.run();
        Intent cancel = new Intent(ACTION_CANCEL, null, app(), Audio44509_PlaylistManager.class);
        // Each cancel is followed by a job: first the file load, then the expand started by
        // refresh. Both end cancelled, and the screen keeps its two saved tracks.
        app().startService(cancel);
        app().startService(newLoadIntent(app(), FILE));
        MenuItem refresh = refreshItem(activity);
        app().startService(cancel);
        activity.onOptionsItemSelected(refresh);
        SystemHost.run();
        assertEquals("[ERROR/ERROR_LOADING, ERROR/CANCELLED_LOADING, ERROR/CANCELLED_EXPANDING]", events.toString());
        assertEquals(2, shown(activity).size());
    }

    @Test
    public void prevAndNextMoveTheCursorOfANonPlayingPlaylistByItsModes() {
        Audio44509 activity = launch();
        // Handing the service another playlist means the shown one is not playing, so next and
        // prev only move its cursor.
        SystemHost.service(AudioService.class).setPlaylist(new PlaylistExpander("other", "Other").build());
        final int[] redraws = {0};
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        // One shuffle click and two repeat clicks, which end on ALL_TRACKS.
        click(activity, R.id.indicator_shuffle);
        click(activity, R.id.indicator_repeat);
        click(activity, R.id.indicator_repeat);
        Playlist shown = shown(activity);
        assertEquals(RepeatMode.ALL_TRACKS, shown.repeatMode);
        int start = shown.shuffledItems.indexOf(shown.getCurrentItem());
        // Five nexts through the shuffled order wrap past the end; with start 3 the cursor visits
        // 4, 0, 1, 2 and 3.
        for (int step = 1; step <= 5; step++) {
            click(activity, R.id.next);
            assertSame(shown.shuffledItems.get((start + step) % 5), shown.getCurrentItem());
        }
        click(activity, R.id.prev);
        // Prev from start + 5 returns to (start + 4) % 5.
        assertSame(shown.shuffledItems.get((start + 4) % 5), shown.getCurrentItem());
        // Each of the six moves must notify the adapter at least once.
        assertTrue(redraws[0] >= 6);
    }

    @Test
    public void loadAcceptsOnlyPlaylistsWithinTheMaxAge() throws Exception {
        // A 2 hour old file fails a 1 hour limit and passes a 3 hour one.
        save(savedTracks(), 2 * HOUR);
        load(HOUR);
        load(3 * HOUR);
        // A timestamp an hour in the future counts as stale even under a 24 hour limit, while the
        // last load, which sends no max age, accepts it.
        save(savedTracks(), -HOUR);
        load(24 * HOUR);
        app().startService(newLoadIntent(app(), FILE));
        SystemHost.run();
        assertEquals("[PLAYLIST_NOT_LOADED/STALE, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED/STALE, PLAYLIST_LOADED]",
                events.toString());
    }

    @Test
    public void advanceAndPlayPreviousFollowShuffleAndRepeat() {
        Playlist pl = savedTracks();
        // With the default repeat mode, playPrevious at index 0 returns false and leaves the
        // cursor at 0.
        assertFalse(pl.playPrevious());
        assertEquals(0, pl.getCurrentIndex());
        pl.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only on an automatic advance. A manual advance moves from 0 to 1, and
        // a second one past the last item returns false.
        assertTrue(pl.advance(AdvanceType.AUTOMATIC));
        assertEquals(0, pl.getCurrentIndex());
        assertTrue(pl.advance(AdvanceType.MANUAL));
        assertFalse(pl.advance(AdvanceType.MANUAL));
        assertEquals(1, pl.getCurrentIndex());
        pl.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: from 1 forward to 0, then back from 0 to 1.
        assertTrue(pl.advance(AdvanceType.AUTOMATIC));
        assertEquals(0, pl.getCurrentIndex());
        assertTrue(pl.playPrevious());
        assertEquals(1, pl.getCurrentIndex());

        pl.playlistMode = PlaylistMode.SHUFFLE;
        pl.repeatMode = RepeatMode.OFF;
        // shuffle is called after the mode change; the shuffled list must hold both items and only
        // them.
        pl.shuffle();
        assertTrue(pl.shuffledItems.containsAll(pl.items) && pl.shuffledItems.size() == 2);
        pl.setCurrentIndex(pl.items.indexOf(pl.shuffledItems.get(0)));
        assertTrue(pl.advance(AdvanceType.MANUAL));
        assertSame(pl.shuffledItems.get(1), pl.getCurrentItem());
        // With repeat off, a manual advance past the last shuffled item fails and the cursor stays
        // there.
        assertFalse(pl.advance(AdvanceType.MANUAL));
        assertSame(pl.shuffledItems.get(1), pl.getCurrentItem());
    }

    @Test
    public void builtSavedLoadedAndReExpandedPlaylistsAreOneAndPlayTheSameFolder() throws Exception {
        Audio44509 activity = Robolectric.buildActivity(Audio44509.class).get();
        PlaylistExpander builder = new PlaylistExpander(activity);
        builder.folderPath = FOLDER;
        builder.category = "jazz";
        builder.version = 3;
        builder.playlistMode = PlaylistMode.SHUFFLE;
        builder.savedRepeatMode = RepeatMode.ONE_TRACK;
        // The second track, typed "?" with an http uri, must come back with source REMOTE.
        builder.setTracks(new String[]{"evening_glow.mp3", "http://files.example.com/a.mp3"}, null, null,
                new String[]{"asset", "?"});
        Playlist pl = builder.build();
        // artist is set after build, so the round trip must also carry a field the builder never
        // received.
        pl.getItem(1).artist = "Band";
        pl.setCurrentIndex(1);
        save(pl, 0);
        assertTrue(Playlist.hasSavedPlaylist(activity));
        Playlist back = new Playlist(read(), app());
        // Putting eleven fields in one list makes a failure show every field side by side.
        assertEquals(Arrays.asList(pl.items, pl.shuffledItems, pl.playlistId, pl.name, FOLDER, "jazz", 3, 1,
                        RepeatMode.ONE_TRACK, PlaylistMode.SHUFFLE, AudioItem.Source.REMOTE),
                Arrays.asList(back.items, back.shuffledItems, back.playlistId, back.name, back.folder, back.category,
                        back.version, back.getCurrentIndex(), back.repeatMode, back.playlistMode, back.getItem(1).source));

        // A new expander with the same id and name, and the copied source, builds from different
        // tracks. It still counts as the same playlist, keeps the folder, and gives the asset item
        // source ASSET.
        PlaylistExpander manager = new PlaylistExpander(back.playlistId, back.name);
        manager.source = back.source;
        Playlist expanded = manager.expand(new String[]{"blue_horizon.mp3"}, null, null, null).toPlaylist();
        assertTrue(pl.isSamePlaylist(back) && pl.isSamePlaylist(expanded));
        assertEquals(FOLDER, expanded.folder);
        assertEquals(AudioItem.Source.ASSET, expanded.getItem(0).source);
        // A different id or a null playlist is not the same playlist.
        assertFalse(pl.isSamePlaylist(new PlaylistExpander("other", "Audio44509").build()) || pl.isSamePlaylist(null));
        // After cancel, expand yields no playlist and expandState is CANCELLED.
        manager.cancel();
        assertNull(manager.expand(new String[]{"a.mp3"}, null, null, null).toPlaylist());
        assertEquals(PlaylistExpander.ExpandState.CANCELLED, manager.expandState);
    }

    private Audio44509 launch() {
        // Kept in the field so stop, restart and tearDown can drive the same activity.
        controller = SystemHost.launch();
        return controller.get();
    }

    private void stop() {
        // Pause then stop, as leaving the screen does; SystemHost.run is then called so the save
        // made on stop can be checked.
        controller.pause().stop();
        SystemHost.run();
    }

    /** Restarts the stopped activity; the manager's broadcasts must begin with the given ones. */
    private void restart(String... expected) {
        events.clear();
        controller.restart().resume();
        SystemHost.run();
        // Only the first broadcasts are compared, so later ones do not fail the check.
        assertEquals(Arrays.asList(expected), events.subList(0, expected.length));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Playlist shown(Audio44509 activity) {
        // The playlist held by the list's adapter, which is what the screen shows.
        return ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }

    /** The toolbar's refresh item, once the toolbar has built its menu. */
    private static MenuItem refreshItem(Audio44509 activity) {
        SystemHost.advance(100);
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static void click(Audio44509 activity, int id) {
        activity.findViewById(id).performClick();
        SystemHost.run();
    }

    /** Two tracks of the activity's playlist that the arrays do not have. */
    private static Playlist savedTracks() {
        // The activity's class name is used as id, so these tracks count as the activity's own
        // playlist.
        PlaylistExpander expander = new PlaylistExpander(Audio44509.class.getName(), "Audio44509");
        expander.folderPath = FOLDER;
        expander.setTracks(new String[]{"evening_glow.mp3", "http://radio.example.com:8000/"},
                new String[]{"Saved One", "Saved Two"}, null, new String[]{"asset", "stream"});
        return expander.build();
    }

    /** Saves the playlist as the manager does, dated ageMillis ago. */
    private static void save(Playlist playlist, long ageMillis) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Serializes with the manager's own writer, then overwrites the JSON timestamp so
        // ageMillis sets the file's age; a negative age dates it in the future.
        new PlaylistLoader(playlist).write(new DataOutputStream(bytes));
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        writeFile(json.toString());
    }

    private static void writeFile(String text) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (OutputStream out = app().openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static PlaylistLoader read() throws IOException {
        PlaylistLoader loader = new PlaylistLoader();
        loader.load(app(), FILE);
        return loader;
    }

    private static void load(long maxAgeMillis) {
        // Each call queues one load with its own age limit, and SystemHost.run is called before
        // the next.
        app().startService(new Intent(ACTION_LOAD, null, app(), Audio44509_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis));
        SystemHost.run();
    }
}
