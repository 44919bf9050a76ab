package lex.smoothjazzmusic.biz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status of a SHOUTcast stream: the server's status page /7.html, whose body holds the
 * comma-separated current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate and song title, and the stream's name from the icy-name header the stream
 * itself answers with.
 */
public class FetchTrackInfoTask extends InfoTask<String> {

    /**
     * Hears where a stream's track info was resolved and the finished result.
     */
    public interface LoadListener {

        void onLocationResolved(String result, int resultCode);

        void onLoadComplete(TrackMetadata result);
    }

    /** SHOUTcast servers answer /7.html with the status line only for a browser. */
    static final String BROWSER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
    /** A player's agent, so that the server answers with the stream and its icy headers. */
    static final String PLAYER_AGENT = "stagefright/1.2 (Linux;Android)";

    private static final int MAX_PAGE_BYTES = 8192;
    private static final int STATUS_FIELDS = 7;

    public FetchTrackInfoTask(InfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata fetch(String uri) throws IOException {
        URL streamUrl = new URL(uri);
        URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
        String page = readStatusPage(statusUrl);
        // Cancelled after the first request: empty metadata, and the stream is never opened.
        if (isCancelled()) {
            return TrackMetadata.empty();
        }
        // A second request, to the stream itself, supplies only the name.
        return parseStatusPage(page, readStreamName(streamUrl));
    }

    /**
     * Turns a status page such as
     * {@code <html><body>12,1,25,100,10,128,Artist - Song</body></html>} into metadata named
     * streamName. The song title, the last field, may itself contain commas.
     *
     * @throws IOException when the page has fewer than seven fields or a count is not a number
     */
    static TrackMetadata parseStatusPage(String page, String streamName) throws IOException {
        String text = page;
        // Found in any case. The text before it, such as a head title, is dropped, so its commas
        // cannot add fields.
        int bodyStart = text.toLowerCase(Locale.US).indexOf("<body");
        if (bodyStart >= 0) {
            text = text.substring(bodyStart);
        }
        // Strips tags: the example page gives "12,1,25,100,10,128,Artist - Song".
        text = text.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas in the song title inside the seventh field.
        String[] fields = text.split(",", STATUS_FIELDS);
        if (fields.length < STATUS_FIELDS) {
            throw new IOException("Malformed status page: " + fields.length + " fields");
        }
        TrackMetadata metadata = new TrackMetadata(streamName);
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.onlineStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Malformed status page: " + e.getMessage());
        }
        return metadata;
    }

    private static String readStatusPage(URL statusUrl) throws IOException {
        HttpURLConnection connection = openConnection(statusUrl, BROWSER_AGENT);
        try {
            int code = connection.getResponseCode();
            // Any answer but 200 fails the whole fetch.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Status page answered " + code);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                // Stops after 8192 bytes or more; one last read can add up to 1023 bytes beyond
                // that.
                while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // Only the counts are read, so every byte maps to one char whatever the page's charset.
                return new String(out.toByteArray(), "ISO-8859-1");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The icy-name the stream answers with, read from the response headers only; "" when the
     * header is missing or the stream cannot be reached.
     */
    private static String readStreamName(URL streamUrl) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(streamUrl, PLAYER_AGENT);
            // Asks for the stream with icy data, as a player would, so the server sends its icy
            // headers.
            connection.setRequestProperty("Icy-MetaData", "1");
            // Sends the request so the headers can be read. The stream body is never read, and
            // disconnect() closes it.
            connection.getResponseCode();
            String name = connection.getHeaderField("icy-name");
            return name != null ? name.trim() : "";
        } catch (IOException e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
