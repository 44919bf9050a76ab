package lex.smoothjazzmusic.biz;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: the {@link CacheItem}s of the tracks, keyed by the track uri. It is shared
 * between the main thread and the loader, saver and updater threads, so the items live in a
 * concurrent map and each item is changed under its own lock.
 *
 * Every change of an item (status, keep flag, file or progress) is reported to the
 * {@link StatusListener} with the item's status, which is how the owning service knows the map has
 * to be saved. When a merge gives an item another file, the file it no longer refers to is
 * deleted and reported to the {@link DeleteCallback}.
 *
 * Files are named by {@link #createFileName(String)} and stored in {@link #getDirectory()}; an item
 * keeps only the file name. The serial form is a JSON object of the items.
 */
public class AudioCacheMap
{
    /**
     * Told when the map has deleted the file of an item.
     */
    public interface DeleteCallback
    {
        void onDeleted(String key, String path, boolean success);
    }

    /** A shared map standing for "no cache"; nobody adds to it. */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    /**
     * Field names of the saved JSON; renaming one makes earlier files read back with defaults
     * (false, null, NONE, 0).
     */
    private static final String KEEP = "keep";
    private static final String FILE_PATH = "filePath";
    private static final String STATUS = "status";
    private static final String PROGRESS = "progress";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Either may be replaced or cleared from another thread; both are read into a local before
     * use.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Sets the status of the item, creating the item if needed. The listener is told only when the
     * status really changes.
     */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        boolean changed;
        synchronized (item) {
            changed = item.status != status;
            item.status = status;
        }
        // The listener runs outside the item lock, so it may call back into the map.
        if (changed) {
            notifyChanged(key, status);
        }
    }

    /**
     * NONE for a key the map does not know.
     */
    public CacheItem.Status getStatus(String key) {
        CacheItem item = find(key);
        if (item == null) {
            return CacheItem.Status.NONE;
        }
        synchronized (item) {
            return item.status;
        }
    }

    public void setProgress(String key, int progressPercent) {
        CacheItem item = obtain(key);
        boolean changed;
        CacheItem.Status status;
        synchronized (item) {
            changed = item.progress != progressPercent;
            item.progress = progressPercent;
            status = item.status;
        }
        if (changed) {
            notifyChanged(key, status);
        }
    }

    public void setKeep(String key, boolean keep) {
        CacheItem item = obtain(key);
        boolean changed;
        CacheItem.Status status;
        synchronized (item) {
            changed = item.keep != keep;
            item.keep = keep;
            status = item.status;
        }
        if (changed) {
            notifyChanged(key, status);
        }
    }

    /**
     * Records the name of the item's file inside the cache directory.
     */
    public void setPath(String key, String fileName) {
        CacheItem item = obtain(key);
        boolean changed;
        CacheItem.Status status;
        synchronized (item) {
            changed = !EqualityUtils.areEqual(item.filePath, fileName);
            item.filePath = fileName;
            status = item.status;
        }
        if (changed) {
            notifyChanged(key, status);
        }
    }

    /**
     * The full path of a cached file. For a known key it is the item's file in the cache directory,
     * or "" when the item has no file yet. Any other argument is taken as the name of a file inside
     * the cache directory (the filePath of an item); an argument that is not a plain file name, such
     * as an unknown uri, gives "".
     */
    public String getPath(String keyOrFilePath) {
        if (keyOrFilePath == null || keyOrFilePath.length() == 0) {
            return "";
        }
        CacheItem item = items.get(keyOrFilePath);
        String fileName;
        if (item != null) {
            synchronized (item) {
                fileName = item.filePath;
            }
        } else if (keyOrFilePath.indexOf('/') < 0 && keyOrFilePath.indexOf('\\') < 0) {
            fileName = keyOrFilePath;
        } else {
            fileName = null;
        }
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), fileName).getPath();
    }

    public boolean contains(String key) {
        return find(key) != null;
    }

    public boolean has(String key) {
        return contains(key);
    }

    /**
     * The item itself, or a fresh empty item for an unknown key.
     */
    public CacheItem get(String key) {
        CacheItem item = find(key);
        // The empty item is not put in the map, so changes to it are not stored.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * A file name for the uri's download: the last path segment reduced to safe characters, then
     * the hex hash of the whole uri, then the segment's extension. The same uri always gives the
     * same name, so downloading it again replaces its file.
     */
    public String createFileName(String uri) {
        String segment = uri;
        // Query and fragment are cut first, so "a.mp3?x=1" keeps .mp3 as its extension.
        int cut = indexOfAny(segment, "?#");
        if (cut >= 0) {
            segment = segment.substring(0, cut);
        }
        // Trailing slashes go, so ".../album/" names the file after "album".
        while (segment.endsWith("/")) {
            segment = segment.substring(0, segment.length() - 1);
        }
        segment = segment.substring(segment.lastIndexOf('/') + 1);
        String extension = "";
        int dot = segment.lastIndexOf('.');
        // dot > 0 leaves a leading dot in the base. The extension, dot included, has at most 6
        // characters: ".flac" counts, ".remastered" does not.
        if (dot > 0 && segment.length() - dot <= 6) {
            extension = sanitize(segment.substring(dot));
            segment = segment.substring(0, dot);
        }
        String base = sanitize(segment);
        // Bounds the name: 48, "_", at most 8 hex digits and at most 6 give at most 63 characters.
        if (base.length() > 48) {
            base = base.substring(0, 48);
        }
        if (base.length() == 0) {
            // For instance a uri that starts with '?' leaves no segment.
            base = "audio";
        }
        // String.hashCode() is fixed for a string, so the name is stable; a negative hash prints
        // as 8 hex digits.
        return base + "_" + Integer.toHexString(uri.hashCode()) + extension;
    }

    /**
     * The cache folder on the external storage: "lex.smoothjazzmusic.biz/audio_cache" in the
     * public music directory.
     */
    public String getDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "lex.smoothjazzmusic.biz/audio_cache").getPath();
    }

    /**
     * Merges another map into this one. Items this map lacks are copied. For a key both have, the
     * other map is taken as the newer one (callers pass the map that was in use while this one was
     * loaded from disk): its status wins unless it is NONE, the larger progress is kept, and a file
     * it keeps replaces this item's file, whose old file is then deleted and reported to the
     * DeleteCallback. An item keeps its own file when the other keeps none. The listener is not
     * told; the caller treats the merged map as changed.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Merging a map into itself changes nothing; null counts as an empty map.
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs;
            // Copied under the other item's lock, so the copy's fields come from one state.
            synchronized (entry.getValue()) {
                theirs = entry.getValue().copy();
            }
            // A key only the other map has takes the copy as it is.
            CacheItem mine = items.putIfAbsent(key, theirs);
            if (mine == null) {
                continue;
            }
            String replacedFile = null;
            // E.g. mine has "a_1.mp3", theirs keeps "a_2.mp3": mine takes a_2.mp3 and keep, and
            // a_1.mp3 is deleted below; progress 40 and 100 merge to 100.
            synchronized (mine) {
                if (theirs.keep && theirs.filePath != null && theirs.filePath.length() > 0) {
                    if (mine.filePath != null && mine.filePath.length() > 0 && !mine.filePath.equals(theirs.filePath)) {
                        replacedFile = mine.filePath;
                    }
                    mine.filePath = theirs.filePath;
                    mine.keep = true;
                } else if (mine.filePath == null || mine.filePath.length() == 0) {
                    mine.filePath = theirs.filePath;
                }
                if (theirs.status != CacheItem.Status.NONE) {
                    mine.status = theirs.status;
                }
                mine.progress = Math.max(mine.progress, theirs.progress);
            }
            // Deleted after the lock is released, so the file I/O and the callback do not run
            // under it.
            if (replacedFile != null) {
                deleteFile(key, new File(getDirectory(), replacedFile));
            }
        }
    }

    /**
     * Reads a map saved by {@link #save(Context, String)} from the app's files directory.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        // AudioCacheLoader tells FILE_NOT_FOUND from ERROR by the FileNotFoundException thrown
        // here.
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read() gives -1 only at the end; a 0 just loops again.
            while ((n = in.read(buffer)) >= 0) {
                bytes.write(buffer, 0, n);
            }
            AudioCacheMap map = new AudioCacheMap(null);
            // UTF-8 on both sides, matching save().
            map.readJson(new JSONObject(new String(bytes.toByteArray(), UTF_8)));
            return map;
        } finally {
            in.close();
        }
    }

    /**
     * Writes the map to a file of the app's files directory, through a temporary file renamed over
     * the old one, so a reader never sees half a file.
     */
    void save(Context context, String filename) throws IOException, JSONException {
        byte[] data = toJson().toString().getBytes(UTF_8);
        File target = context.getFileStreamPath(filename);
        File temp = new File(target.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            out.write(data);
            // sync() puts the bytes on disk before the rename makes them the map's file.
            out.getFD().sync();
        } finally {
            out.close();
        }
        if (!temp.renameTo(target)) {
            // File.renameTo() does not replace an existing file on every platform, so the target
            // is deleted and the rename tried again.
            target.delete();
            if (!temp.renameTo(target)) {
                temp.delete();
                throw new IOException("Cannot rename " + temp + " to " + target);
            }
        }
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Iteration is weakly consistent: items added during the walk may or may not be written.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject itemJson = new JSONObject();
            synchronized (item) {
                itemJson.put(KEEP, item.keep);
                // A null file is left out; readJson() turns the missing field back into null.
                if (item.filePath != null) {
                    itemJson.put(FILE_PATH, item.filePath);
                }
                itemJson.put(STATUS, item.status.name());
                itemJson.put(PROGRESS, item.progress);
            }
            json.put(entry.getKey(), itemJson);
        }
        return json;
    }

    private void readJson(JSONObject json) throws JSONException {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A value that is not a JSON object fails the whole load.
            JSONObject itemJson = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.keep = itemJson.optBoolean(KEEP, false);
            item.filePath = itemJson.has(FILE_PATH) ? itemJson.getString(FILE_PATH) : null;
            try {
                // A missing status reads as NONE; an unknown name fails the load with
                // JSONException.
                item.status = CacheItem.Status.valueOf(itemJson.optString(STATUS, "NONE"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown status of " + key + ": " + itemJson.optString(STATUS));
            }
            item.progress = itemJson.optInt(PROGRESS, 0);
            items.put(key, item);
        }
    }

    private CacheItem find(String key) {
        return key == null ? null : items.get(key);
    }

    /**
     * ConcurrentHashMap rejects a null key, so unlike find() this throws for null.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem created = new CacheItem();
            // When another thread inserted first, its item is used and ours dropped, so all
            // callers share one item.
            item = items.putIfAbsent(key, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    private void notifyChanged(String key, CacheItem.Status status) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    private void deleteFile(String key, File file) {
        // A file that does not exist is not reported to the callback.
        if (!file.exists()) {
            return;
        }
        boolean deleted = file.delete();
        DeleteCallback callback = deleteCallback;
        if (callback != null) {
            callback.onDeleted(key, file.getPath(), deleted);
        }
    }

    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    private static String sanitize(String s) {
        StringBuilder safe = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // One output char per input char: "song name!" becomes "song_name_". Letters outside
            // A–Z also become '_'.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_') {
                safe.append(c);
            } else {
                safe.append('_');
            }
        }
        return safe.toString();
    }
}
