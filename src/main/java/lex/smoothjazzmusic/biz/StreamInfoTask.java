package lex.smoothjazzmusic.biz;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a remote track's server what it tells about the file: a HEAD request whose icy-name and
 * icy-br headers give the name and bitrate. A response with neither gives
 * {@link TrackMetadata#empty()}; an unreachable server or an error status is a failure.
 */
public class StreamInfoTask extends InfoTask<String> {

    public StreamInfoTask(InfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata fetch(String uri) throws IOException {
        HttpURLConnection connection = openConnection(new URL(uri), FetchTrackInfoTask.PLAYER_AGENT);
        try {
            // Only headers are wanted, so HEAD keeps the server from sending the audio body.
            connection.setRequestMethod("HEAD");
            // Asks a SHOUTcast or Icecast server to include its icy- headers.
            connection.setRequestProperty("Icy-MetaData", "1");
            int code = connection.getResponseCode();
            // Anything below 400 counts as an answer. Only 4xx and 5xx fail.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException(uri + " answered " + code);
            }
            String name = connection.getHeaderField("icy-name");
            name = name != null ? name.trim() : "";
            int bitrate = parseLeadingInt(connection.getHeaderField("icy-br"));
            // A bitrate of 0 or less counts as unknown. With no name either, the shared empty
            // instance is returned so callers can compare by reference.
            if (name.length() == 0 && bitrate <= 0) {
                return TrackMetadata.empty();
            }
            TrackMetadata metadata = new TrackMetadata(name);
            metadata.bitrate = bitrate;
            return metadata;
        } finally {
            connection.disconnect();
        }
    }
}
