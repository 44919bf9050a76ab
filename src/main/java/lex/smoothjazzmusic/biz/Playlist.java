package lex.smoothjazzmusic.biz;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of one activity's playlist with a cursor and its play modes. It is built from the
 * resource arrays by a PlaylistExpander, or read back from its JSON file by a PlaylistLoader, and
 * the activity and the audio service move through it with advance() and playPrevious().
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC, MANUAL }

    /**
     * MANUAL is a user's prev/next; AUTOMATIC is a track that ended by itself.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String playlistId;
    public String name;
    public String title;
    public String folder;
    public String className;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The cursor always indexes this list, in shuffle mode too.
     */
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * The same items in another order, used only in SHUFFLE mode. Its items must be the very
     * objects in items.
     */
    public ArrayList<AudioItem> shuffledItems = new ArrayList<>();
    /**
     * Neither written to the JSON file nor copied by the loader constructor, so a playlist read
     * back starts with the default state.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public String source;
    public String category;
    public int version;
    public String options;
    /**
     * May outlive a change of items, so every reader goes through isValidIndex().
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist a loader has read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Only after a load that finished; before that the loader holds no playlist. The lists are
        // taken over, not copied, so both playlists share them.
        Playlist saved = loader.playlist;
        playlistId = saved.playlistId;
        name = saved.name;
        title = saved.title;
        folder = saved.folder;
        className = saved.className;
        playlistMode = saved.playlistMode;
        loadMode = saved.loadMode;
        repeatMode = saved.repeatMode;
        items = saved.items;
        shuffledItems = saved.shuffledItems;
        source = saved.source;
        category = saved.category;
        version = saved.version;
        options = saved.options;
        currentIndex = saved.currentIndex;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * The item at index, or null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The cursor, an index into items; -1 when there is none.
     */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * Moves the cursor to index; an invalid index clears it.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * A valid index whose item has a uri to play.
     */
    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        // An empty uri is not playable.
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    /**
     * The key the audio cache keeps the item under: its uri.
     */
    public String getItemFilename(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Two playlists are the same when they share their playlistId, whichever way each was built.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with a null id are the same only when they are one object.
        return other != null && (other == this || (playlistId != null && playlistId.equals(other.playlistId)));
    }

    /**
     * Fills shuffledItems with a random order of the items.
     */
    public void shuffle() {
        // A copy of the items as they are now. Items added later show up only once playOrder()
        // sees the sizes differ and shuffles again.
        shuffledItems = new ArrayList<>(items);
        Collections.shuffle(shuffledItems);
    }

    /**
     * Moves the cursor to the next track in play order. A track that ended by itself stays on with
     * ONE_TRACK; at the end the cursor wraps with ALL_TRACKS, otherwise it stays and false is
     * returned.
     */
    public boolean advance(AdvanceType type) {
        // ONE_TRACK repeats only a track that ended by itself; a user's next still moves on.
        // Without a cursor it falls through to the first track.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /**
     * Moves the cursor to the previous track in play order; before the first it wraps only with
     * ALL_TRACKS.
     */
    public boolean playPrevious() {
        return step(-1);
    }

    /**
     * Without a cursor both directions start at the first track of the play order.
     */
    private boolean step(int delta) {
        int count = size();
        if (count == 0) {
            return false;
        }
        ArrayList<AudioItem> order = playOrder();
        // The cursor indexes items, so its position in the play order is found by looking the item
        // up. An item missing from the order gives -1 and restarts at the first track.
        int position = isValidIndex(currentIndex) ? indexOf(order, items.get(currentIndex)) : -1;
        int next = 0;
        if (position >= 0) {
            next = position + delta;
            if (next < 0 || next >= count) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                // For example, with count 5, a step to -1 wraps to 4 and a step to 5 wraps to 0.
                next = (next + count) % count;
            }
        }
        // Back to an index in items; duplicates resolve by identity.
        currentIndex = indexOf(items, order.get(next));
        return true;
    }

    /**
     * The items in the order they play: shuffledItems in SHUFFLE mode, shuffled anew when it no
     * longer matches the items.
     */
    private ArrayList<AudioItem> playOrder() {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return items;
        }
        // Only the size is compared: an order of the same length stays even if its items differ.
        if (shuffledItems == null || shuffledItems.size() != items.size()) {
            shuffle();
        }
        return shuffledItems;
    }

    /**
     * Looks an item up by identity first, so equal tracks keep their own places, then by equality.
     */
    private static int indexOf(ArrayList<AudioItem> list, AudioItem item) {
        for (int i = 0; i < list.size(); i++) {
            // Identity first, so the same track listed twice keeps both places.
            if (list.get(i) == item) {
                return i;
            }
        }
        return list.indexOf(item);
    }

    /**
     * True when called on the main thread, where the activity hands its playlist to the service.
     */
    public static boolean syncCheck() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Whether the activity has saved its playlist: the file &lt;simple class name&gt;_playlist.json
     * in its files directory.
     */
    public static boolean hasSavedPlaylist(Context context) {
        // The name comes from the runtime class of context, so an application context looks for a
        // different file than the activity.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    /**
     * The source of a track: its track type, or by its uri when the type is unknown (an http link
     * is a remote file, anything else an asset).
     */
    private static AudioItem.Source sourceOf(String trackType, String uri) {
        AudioItem.Source source = AudioItem.Source.fromType(trackType);
        if (source == null) {
            String link = uri == null ? "" : uri.trim();
            source = link.regionMatches(true, 0, "http://", 0, 7) || link.regionMatches(true, 0, "https://", 0, 8)
                    ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET;
        }
        return source;
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types), either at
     * once with setTracks() and build(), or as the manager's job with expand() and toPlaylist(),
     * which cancel() can stop between tracks.
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, EXPANDED, CANCELLED, FAILED }

        /**
         * Volatile because cancel() may come from another thread while build() runs.
         */
        public volatile ExpandState expandState = ExpandState.PENDING;
        public String folderPath;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode savedRepeatMode = RepeatMode.OFF;
        public String className;
        public String source;
        public String category;
        public String options;
        public int version;
        private final String playlistId;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private Playlist playlist;

        /**
         * The playlist of the given activity: its class name is the id, its simple name the name,
         * so a playlist built here, loaded from file or re-expanded by the manager is the same.
         */
        public PlaylistExpander(Context context) {
            // e.g. the id "a.b.MainActivity" and the name "MainActivity".
            this(context.getClass().getName(), context.getClass().getSimpleName());
        }

        public PlaylistExpander(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * Builds the playlist from the tracks given to setTracks() (none: an empty playlist); null
         * when cancelled. The folder is kept in source too, so an expander that copies only source
         * plays the same assets.
         */
        public Playlist build() {
            // This writes the expander's own field, so later builds keep the folder as source.
            if (source == null) {
                source = folderPath;
            }
            Playlist pl = new Playlist();
            pl.playlistId = playlistId;
            pl.name = name;
            pl.title = name;
            pl.folder = folderPath != null ? folderPath : source;
            pl.className = className;
            pl.source = source;
            pl.category = category;
            pl.version = version;
            pl.options = options;
            pl.loadMode = loadMode;
            pl.playlistMode = playlistMode;
            pl.repeatMode = savedRepeatMode;
            // files sets the count. A shorter array falls back: the title to the uri, the
            // description to "", the type to a guess from the uri.
            int count = files == null ? 0 : files.length;
            for (int i = 0; i < count; i++) {
                if (isCancelled()) {
                    return null;
                }
                String uri = files[i];
                pl.items.add(new AudioItem(entry(titles, i, uri), uri, entry(descriptions, i, ""),
                        sourceOf(entry(types, i, null), uri)));
            }
            if (pl.playlistMode == PlaylistMode.SHUFFLE) {
                pl.shuffle();
            }
            // The cursor goes to the first item of items, not of the shuffle order. An empty
            // playlist gets no cursor (-1).
            pl.setCurrentIndex(0);
            // A cancel after the last track still yields null. Called directly, without expand(),
            // this moves PENDING straight to EXPANDED.
            return moveTo(ExpandState.EXPANDED) ? pl : null;
        }

        /**
         * Builds the playlist from the given arrays, RUNNING until EXPANDED or CANCELLED; an
         * expander cancelled before it starts expands nothing.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setTracks(files, titles, descriptions, types);
            // If already cancelled this does nothing. build() then returns null, at its first
            // track or at its final moveTo for an empty list.
            moveTo(ExpandState.RUNNING);
            playlist = build();
            return this;
        }

        /**
         * The expanded playlist; null unless expanding finished.
         */
        public Playlist toPlaylist() {
            return expandState == ExpandState.EXPANDED ? playlist : null;
        }

        /**
         * Synchronized with moveTo(), so a cancel cannot fall between its check and its write. A
         * cancel after EXPANDED still takes effect, and toPlaylist() then returns null.
         */
        public synchronized void cancel() {
            expandState = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return expandState == ExpandState.CANCELLED;
        }

        /**
         * Moves the job to the given state unless a cancel came first: a cancelled job stays so.
         */
        private synchronized boolean moveTo(ExpandState next) {
            if (isCancelled()) {
                return false;
            }
            expandState = next;
            return true;
        }

        private static String entry(String[] values, int index, String fallback) {
            // A null or short array gives the fallback.
            return values != null && index < values.length ? values[index] : fallback;
        }
    }

    /**
     * Reads a playlist from, or writes it to, its JSON file together with the time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Other threads cancel by writing CANCELLED here directly.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the playlist was written, in System.currentTimeMillis() time.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file of the context's files directory. A missing file throws
         * FileNotFoundException, a malformed one IOException; either leaves the state FAILED.
         */
        public void load(Context context, String fileName) throws FileNotFoundException, IOException {
            // This overwrites a CANCELLED set before load() started; only a cancel during loading
            // counts.
            state = LoadState.RUNNING;
            try {
                String text = readText(context.openFileInput(fileName));
                // A cancel while reading returns without a playlist and without an exception,
                // leaving the state CANCELLED.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                // "timestamp" and "items" are required. Without them a JSONException makes the
                // load fail.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Malformed playlist file " + fileName, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // Only RUNNING becomes FINISHED, so a cancel during parsing is kept.
            if (state == LoadState.RUNNING) {
                state = LoadState.FINISHED;
            }
        }

        /**
         * Writes the playlist as UTF-8 JSON stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            // The timestamp is updated even when the write then fails. The stream is neither
            // flushed nor closed here.
            timestamp = System.currentTimeMillis();
            try {
                // Needs the constructor that takes a playlist; the no-argument one leaves it null.
                out.write(toJson(playlist, timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the encoding write() uses.
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist pl, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("playlistId", pl.playlistId);
            json.put("name", pl.name);
            json.put("title", pl.title);
            json.put("folder", pl.folder);
            json.put("className", pl.className);
            json.put("source", pl.source);
            json.put("category", pl.category);
            json.put("version", pl.version);
            json.put("options", pl.options);
            // Enum names are stored, so a renamed constant reads back as the default.
            json.put("playlistMode", pl.playlistMode != null ? pl.playlistMode.name() : null);
            json.put("loadMode", pl.loadMode != null ? pl.loadMode.name() : null);
            json.put("repeatMode", pl.repeatMode != null ? pl.repeatMode.name() : null);
            // A stale cursor is saved as -1.
            json.put("currentIndex", pl.getCurrentIndex());
            JSONArray items = new JSONArray();
            for (int i = 0; i < pl.size(); i++) {
                AudioItem item = pl.items.get(i);
                JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("uri", item.uri);
                entry.put("description", item.description);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("shoutcast", item.shoutcast);
                entry.put("source", item.source != null ? item.source.name() : null);
                items.put(entry);
            }
            json.put("items", items);
            // The shuffle order as indices into items, so a reloaded playlist plays the same order.
            if (pl.shuffledItems != null && pl.shuffledItems.size() == pl.size()) {
                JSONArray order = new JSONArray();
                for (AudioItem item : pl.shuffledItems) {
                    order.put(indexOf(pl.items, item));
                }
                json.put("shuffle", order);
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist pl = new Playlist();
            pl.playlistId = text(json, "playlistId");
            pl.name = text(json, "name");
            pl.title = text(json, "title");
            pl.folder = text(json, "folder");
            pl.className = text(json, "className");
            pl.source = text(json, "source");
            pl.category = text(json, "category");
            // A missing version reads as 0.
            pl.version = json.optInt("version");
            pl.options = text(json, "options");
            pl.playlistMode = mode(PlaylistMode.class, text(json, "playlistMode"), PlaylistMode.SEQUENTIAL);
            pl.loadMode = mode(LoadMode.class, text(json, "loadMode"), LoadMode.AUTOMATIC);
            pl.repeatMode = mode(RepeatMode.class, text(json, "repeatMode"), RepeatMode.OFF);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                String uri = text(entry, "uri");
                AudioItem item = new AudioItem(text(entry, "title"), uri, text(entry, "description"),
                        sourceOf(text(entry, "source"), uri));
                item.album = text(entry, "album");
                item.artist = text(entry, "artist");
                item.shoutcast = text(entry, "shoutcast");
                pl.items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffle");
            // An order of another length is dropped. One invalid index clears it all, and
            // playOrder() then shuffles anew.
            if (order != null && order.length() == pl.size()) {
                for (int i = 0; i < order.length(); i++) {
                    AudioItem item = pl.getItem(order.optInt(i, -1));
                    if (item == null) {
                        pl.shuffledItems.clear();
                        break;
                    }
                    pl.shuffledItems.add(item);
                }
            }
            // An index out of range leaves no cursor.
            pl.setCurrentIndex(json.optInt("currentIndex", -1));
            return pl;
        }

        private static String text(JSONObject json, String key) {
            // Both a missing key and JSON null read as null. org.json's put() drops null values,
            // so null fields round-trip as null.
            return json.isNull(key) ? null : json.optString(key);
        }

        private static <E extends Enum<E>> E mode(Class<E> type, String name, E fallback) {
            for (E value : type.getEnumConstants()) {
                // Names must match exactly, case included.
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return fallback;
        }
    }
}
