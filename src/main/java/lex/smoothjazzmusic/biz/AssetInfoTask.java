package lex.smoothjazzmusic.biz;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata embedded in an asset track: its artist and title tags as the name, with its
 * bitrate. An asset without such tags gives {@link TrackMetadata#empty()}. The descriptor is closed
 * when done.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    public AssetInfoTask(InfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata fetch(AssetFileDescriptor afd) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's bytes out of a file the descriptor may share
            // with other assets.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            String name = joinName(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            // Every decodable file has a bitrate, so only tags make the asset's metadata worth
            // showing.
            if (name.length() == 0) {
                return TrackMetadata.empty();
            }
            TrackMetadata metadata = new TrackMetadata(name);
            // The retriever gives bits per second; the dialog shows kbps.
            metadata.bitrate = parseLeadingInt(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1000;
            // The bitrate is truncated to whole kbps, e.g. 128999 bits per second gives 128.
            return metadata;
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException/RuntimeException for unreadable media.
            throw new IOException("Cannot read asset metadata: " + e.getMessage());
        } finally {
            try {
                // Guarded so a failure here cannot skip closing the descriptor below.
                retriever.release();
            } catch (Exception e) {
                // The retriever's native resources are gone either way.
            }
            // Runs on every path, the early empty() return and a wrapped failure included; an
            // IOException from close() reaches the caller.
            afd.close();
        }
    }

    /**
     * "Artist - Title" when both are known, whichever is known otherwise, "" for neither.
     */
    private static String joinName(String artist, String title) {
        String a = artist != null ? artist.trim() : "";
        String t = title != null ? title.trim() : "";
        // Each part is trimmed first, e.g. " Miles " and null give "Miles".
        if (a.length() > 0 && t.length() > 0) {
            return a + " - " + t;
        }
        return a.length() > 0 ? a : t;
    }
}
