package lex.smoothjazzmusic.biz;

/**
 * The descriptive tags of a track shown in the track info dialog: artist, album and year.
 */
public class TrackInfo {
    public String artist;
    public String album;
    /**
     * The year is kept as text. Nothing here parses or checks it.
     */
    public String year;
}
