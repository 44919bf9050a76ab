package lex.smoothjazzmusic.biz;

/**
 * Receives the artist, album and year found for a track, or null when nothing was found.
 */
public interface InfoCallback {

    /**
     * Implementations must accept null: it is how an empty result arrives.
     */
    void onInfoLoaded(TrackInfo trackInfo);
}
