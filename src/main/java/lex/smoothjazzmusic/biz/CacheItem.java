package lex.smoothjazzmusic.biz;

/**
 * One entry of an {@link AudioCacheMap}: what is known about a track of the cache, its state,
 * whether its downloaded file is kept, the name of that file inside the cache directory and the
 * playback progress.
 */
public class CacheItem
{
    /**
     * The download and playback states an item goes through.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True while the downloaded file is kept in the cache directory. */
    public boolean keep;
    /** The name of the downloaded file inside the cache directory, or null. */
    public String filePath;
    /**
     * New items, including empty(), start as NONE.
     */
    public Status status = Status.NONE;
    /** The playback progress in percent. */
    public int progress;

    /**
     * A fresh item with status NONE, handed out for keys that are not in a cache. Every call gives
     * its own instance, so a caller changing it cannot affect another.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is a primitive, enum or String, so the copy shares nothing that can change.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.keep = keep;
        item.filePath = filePath;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
