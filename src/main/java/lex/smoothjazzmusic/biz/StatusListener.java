package lex.smoothjazzmusic.biz;

/**
 * Told by an {@link AudioCacheMap} when one of its items changes, with the item's status.
 */
public interface StatusListener
{
    /**
     * Called for every status set, repeats included. Keep changes do not call it.
     */
    void onStatusChanged(String key, CacheItem.Status status);
}
