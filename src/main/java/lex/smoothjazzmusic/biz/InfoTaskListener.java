package lex.smoothjazzmusic.biz;

/**
 * Receives the outcome of an {@link InfoTask} on the main thread: the metadata it found, or the
 * message of the failure that stopped it. A cancelled task reports neither.
 */
public interface InfoTaskListener {

    /**
     * metadata is null when the fetch found nothing without failing.
     */
    void onComplete(TrackMetadata metadata);

    /**
     * message is never null.
     */
    void onError(String message);
}
