package lex.smoothjazzmusic.biz;

/**
 * What an {@link InfoTask} learned about a track: the name of the stream and the figures a
 * SHOUTcast server reports (status, listeners, bitrate in kbps). {@link #empty()} is the one shared
 * instance meaning "nothing known"; callers compare against it by reference.
 */
public class TrackMetadata {

    /**
     * The fields are public and mutable. Setting one on this shared instance would change what
     * every empty() caller sees.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    private final String streamName;

    /** 1 while the stream's source is connected, 0 otherwise. */
    public int onlineStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    TrackMetadata(String streamName) {
        // Null becomes "", so getStreamName never returns null.
        this.streamName = streamName != null ? streamName : "";
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The stream's name, "" when none is known.
     */
    public String getStreamName() {
        return streamName;
    }
}
