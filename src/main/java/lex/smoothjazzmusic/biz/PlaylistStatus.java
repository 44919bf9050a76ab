package lex.smoothjazzmusic.biz;

/**
 * What the playlist manager did last. The manager stores it in its preferences, sends it with its
 * error and not-loaded broadcasts, and the activity reads it back to decide whether to reload or
 * re-expand its playlist.
 */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * Loading, expanding and saving each have an in-progress value followed by their outcome
     * values.
     */
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
