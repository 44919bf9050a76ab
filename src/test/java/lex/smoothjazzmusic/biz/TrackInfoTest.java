/*
 * Robolectric tests of the activity's context-menu Track info path: picking the item shows a
 * progress spinner, and after SystemHost.run an alert dialog built from the activity's
 * trackInfoView is expected. A local HttpServer answers the stream and remote-file requests and
 * records each method and path in requests, so tests can check exactly what was fetched. Stream
 * and remote tests point the playlist item's uri at that server before asking for info. The last
 * tests call the info tasks' parse and fetch methods directly, with no activity involved.
 */
package lex.smoothjazzmusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info through Audio44509's context menu (spinner, then the info dialog) for an asset, a
 * stream and a remote file, cancelling and failing fetches; then the rules of the info tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Going by the asserts on it, the seven comma-separated fields read as current listeners 12,
     * online status 1, peak 25, max 100, unique 10, bitrate 128, then the song title.
     */
    private static final String PAGE = "<html><body>12,1,25,100,10,128,Artist - Song</body></html>";

    private HttpServer server;
    /**
     * The server's handlers run on its own threads while the test thread reads this list, hence
     * the copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private ActivityController<Audio44509> controller;
    private Audio44509 activity;
    /**
     * Set by trackInfo and read later by assertInfoDialog and the cancel test to check the spinner
     * was dismissed.
     */
    private ProgressDialog spinner;

    @Before
    public void setUp() throws IOException {
        SystemHost.install();
        // Port 0 lets the system pick a free port, which url() reads back from the bound address;
        // backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
        server.start();
    }

    @After
    public void tearDown() {
        // Delay 0 stops at once without waiting for open exchanges, so each test starts on a fresh
        // server.
        server.stop(0);
    }

    /** Serves path with the given status, headers (name, value, ...) and body (null: none). */
    private void serve(String path, int status, String body, String... headers) {
        // HttpServer matches contexts by longest path prefix, so a context on "/" answers every
        // path not claimed by a longer one such as "/7.html".
        server.createContext(path, exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // Headers come as name/value pairs; an odd count would run past the array when the
            // handler runs.
            for (int i = 0; i < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.ISO_8859_1);
            // A length of -1 sends no body at all, so a null or empty body gives a response with
            // headers only.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Launches the activity and returns the position of its first track of the given source. */
    private int launchAt(AudioItem.Source source) {
        controller = SystemHost.launch();
        activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Reads the adapter's playlist field directly, so the returned position matches the row
        // the menu will act on.
        Playlist playlist = ((TrackListAdapter) list.getAdapter()).playlist;
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.getItem(i).source == source) {
                return i;
            }
        }
        // Fails the test outright when the launched playlist holds no track of that source.
        throw new AssertionError("no " + source + " track");
    }

    private AudioItem item(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return ((TrackListAdapter) list.getAdapter()).playlist.getItem(position);
    }

    /** Picks Track info in the track's context menu; keeps the spinner it shows. */
    private void trackInfo(int position) {
        // The menu item's id carries the row position.
        RoboMenuItem menuItem = new RoboMenuItem(position);
        // The group id 6 is what routes onContextItemSelected to the track info action in these
        // tests.
        menuItem.setGroupId(6);
        activity.onContextItemSelected(menuItem);
        Dialog shown = ShadowDialog.getLatestDialog();
        // Fails unless the newest dialog is a spinner that is currently showing.
        assertTrue(shown instanceof ProgressDialog && shown.isShowing());
        spinner = (ProgressDialog) shown;
    }

    private TextView text(int id) {
        return (TextView) activity.trackInfoView.findViewById(id);
    }

    /** The spinner is gone and the info dialog shows the title, without artist, album or year. */
    private AlertDialog assertInfoDialog(String title) {
        // The spinner must be dismissed once the info dialog replaces it.
        assertFalse(spinner.isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        assertEquals(title, text(R.id.title_text).getText().toString());
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text}) {
            assertEquals(View.GONE, text(id).getVisibility());
        }
        return (AlertDialog) info;
    }

    @Test
    public void assetShowsTitleAndDescriptionOnly() {
        int position = launchAt(AudioItem.Source.ASSET);
        trackInfo(position);
        SystemHost.run();

        AudioItem item = item(position);
        assertInfoDialog(item.title);
        assertEquals(View.GONE, text(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, activity.trackInfoView.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals(item.description, text(R.id.description_text).getText().toString());
        assertEquals(View.VISIBLE, text(R.id.description_text).getVisibility());
    }

    @Test
    public void streamShowsNameAndServerStatus() {
        serve("/7.html", 200, PAGE, "Content-Type", "text/html");
        serve("/", 200, null, "icy-name", "Test Jazz FM", "icy-br", "128");
        int position = launchAt(AudioItem.Source.STREAM);
        item(position).uri = url("/");
        trackInfo(position);
        SystemHost.run();

        // The expected texts join lines with the platform separator, so this stays right on any
        // host.
        String nl = System.getProperty("line.separator");
        // The title line, a blank line, then the icy-name header value from the "/" response.
        assertInfoDialog(item(position).title + nl + nl + "Test Jazz FM");
        // Listener counts and bitrate come from the PAGE fields served at "/7.html", formatted one
        // per line.
        assertEquals("Online" + nl + "Listeners: 12 (10 unique)" + nl + "Peak listeners: 25" + nl
                        + "Max listeners: 100" + nl + "Bitrate: 128 kbps",
                text(R.id.shoutcast_text).getText().toString());
        assertEquals(View.VISIBLE, text(R.id.shoutcast_text).getVisibility());
        assertTrue(requests.contains("GET /7.html"));
    }

    @Test
    public void remoteFileShowsWhatItsResponseTells() {
        serve("/audio/track5.mp3", 200, null, "Content-Type", "audio/mpeg", "icy-name", "Harbour FM", "icy-br", "192");
        int position = launchAt(AudioItem.Source.REMOTE);
        item(position).uri = url("/audio/track5.mp3");
        trackInfo(position);
        SystemHost.run();

        String nl = System.getProperty("line.separator");
        assertInfoDialog(item(position).title + nl + nl + "Harbour FM");
        assertTrue(text(R.id.shoutcast_text).getText().toString().endsWith("Bitrate: 192 kbps"));
        // A remote file costs exactly one HEAD request: no GET of the audio and no status page.
        assertEquals("[HEAD /audio/track5.mp3]", requests.toString());
    }

    @Test
    public void cancellingTheSpinnerCancelsTheTask() {
        int position = launchAt(AudioItem.Source.ASSET);
        // The info task's background work waits in this queue instead of running at once.
        List<Runnable> worker = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(worker::add);
        trackInfo(position);
        // Kept before cancelling, because the activity clears its trackInfoTask field on cancel.
        InfoTask task = activity.trackInfoTask;

        spinner.cancel();
        SystemHost.run();
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        // The background work comes too late: the cancelled task reports nothing.
        worker.forEach(Runnable::run);
        SystemHost.run();
        // The newest dialog is still the spinner, so no info dialog was ever built.
        assertSame(spinner, ShadowDialog.getLatestDialog());
        assertFalse(spinner.isShowing());
        assertNull(activity.trackInfoView);
    }

    @Test
    public void failedFetchShowsNoDialogThenEachRowItsOwnInfoAndRecreationShowsItAgain() {
        // The stream's own path "/" has no context here, so HttpServer answers it with 404 as
        // well.
        serve("/7.html", 404, "<html><body>Not found</body></html>");
        int stream = launchAt(AudioItem.Source.STREAM);
        item(stream).uri = url("/");
        trackInfo(stream);
        SystemHost.run();
        // Every dialog shown so far is hidden: the spinner was dismissed and no info dialog stayed
        // open.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
        assertSame(spinner, ShadowDialog.getLatestDialog());
        assertNull(activity.trackInfoView);
        assertNull(activity.pendingTrackItem);

        trackInfo(0);
        SystemHost.run();
        // Closing the first info dialog with its positive button before asking about the next row.
        assertInfoDialog(item(0).title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SystemHost.run();

        trackInfo(1);
        SystemHost.run();
        String title = item(1).title;
        assertInfoDialog(title);

        // recreate() builds a new activity; the field is reassigned so text() reads the new
        // trackInfoView, and the same info dialog must show again.
        activity = controller.recreate().get();
        SystemHost.run();
        assertInfoDialog(title);
    }

    @Test
    public void statusPageFieldsInOrderWhateverTheWrappingAndTitle() throws IOException {
        // The second argument is the stream name, which passes straight through to getStreamName.
        TrackMetadata m = FetchTrackInfoTask.parseStatusPage(PAGE, "Name");
        assertEquals("Name", m.getStreamName());
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.onlineStatus);
        assertEquals(25, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(10, m.uniqueListeners);
        assertEquals(128, m.bitrate);

        // Older servers' head and meta tags, commas in the title, spaces around the numbers.
        m = FetchTrackInfoTask.parseStatusPage("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY> 3, 0 ,7,50,2,64,Band, The - Live, Part 2</BODY></HTML>\n", null);
        // A null stream name comes back as an empty string.
        assertEquals("", m.getStreamName());
        assertEquals(0, m.onlineStatus);
        assertEquals(64, m.bitrate);
        assertEquals(2, m.uniqueListeners);

        // A bare body with an empty title is still a full page.
        assertEquals(96, FetchTrackInfoTask.parseStatusPage("1,1,1,10,1,96,", "").bitrate);
    }

    @Test
    public void malformedStatusPagesFail() {
        // Empty input, an empty body, non-numeric text, no title field, a word in a number field
        // and an empty bitrate field must all be rejected.
        String[] pages = {"", "<html><body></body></html>", "<html><body>Not found</body></html>",
                "12,1,25,100,10,128", "12,1,25,100,ten,128,Song", "12,1,25,100,10,,Song"};
        for (String page : pages) {
            try {
                FetchTrackInfoTask.parseStatusPage(page, "");
                // fail throws an AssertionError, which the IOException catch does not take, so a
                // page that parses fails the test.
                fail("parsed: " + page);
            } catch (IOException expected) {
                assertTrue(expected.getMessage().startsWith("Malformed status page"));
            }
        }
    }

    @Test
    public void streamNameIsEmptyWithoutIcyName() throws IOException {
        serve("/7.html", 200, "9,1,9,9,9,32,Song");
        serve("/", 200, null);
        // Called directly with no activity; the recorded order shows the status page is fetched
        // before the stream itself.
        TrackMetadata m = new FetchTrackInfoTask(null).fetch(url("/"));
        assertEquals("", m.getStreamName());
        assertEquals(32, m.bitrate);
        // With no icy-name header the name is empty, while the bitrate 32 still comes from the
        // status page.
        assertEquals("[GET /7.html, GET /]", requests.toString());
    }

    @Test
    public void remoteResponseWithoutIcyHeadersIsEmptyAndErrorStatusFails() throws IOException {
        serve("/plain.mp3", 200, null, "Content-Type", "audio/mpeg");
        serve("/gone.mp3", 404, null);
        // assertSame requires the shared empty instance, not a fresh empty object.
        assertSame(TrackMetadata.empty(), new StreamInfoTask(null).fetch(url("/plain.mp3")));
        try {
            new StreamInfoTask(null).fetch(url("/gone.mp3"));
            fail("a 404 gave metadata");
        } catch (IOException expected) {
            // The error message must end with the HTTP status the server answered.
            assertTrue(expected.getMessage().endsWith("answered 404"));
        }
    }

    @Test
    public void assetTagsNameTheTrackAndTheDescriptorIsClosed() throws IOException {
        activity = SystemHost.launch().get();
        AssetFileDescriptor afd = activity.getAssets()
                .openFd("Audio44509/playlist_373741_271569_44509/evening_glow.mp3");
        // The shadow keys metadata by data source, so it is built from the same descriptor, offset
        // and length that the fetch will open.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Quartet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening Glow");
        // Given in bits per second; the fetch reports it as 32 kbps.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "32000");

        TrackMetadata m = new AssetInfoTask(null).fetch(afd);
        // The stream name joins the artist and title tags with " - ".
        assertEquals("Placeholder Quartet - Evening Glow", m.getStreamName());
        assertEquals(32, m.bitrate);
        // An invalid descriptor shows that fetch closed it once the tags were read.
        assertFalse(afd.getFileDescriptor().valid());
    }
}
