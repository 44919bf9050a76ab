/*
 * Drives the launched screen and its services through SystemHost, so each test sees service
 * intents already delivered and the main looper idle before it asserts. setUp resets the host for
 * the new Application and launches the activity. The helpers share that one activity: rows() lays
 * the list out so row views exist, choose() picks an options item from the toolbar menu and then
 * runs the host, and the share helpers read the ACTION_SEND intent the screen starts. listen() and
 * setSound() pair up to record the ringtone service's local broadcasts in the order each started
 * intent is handled.
 */
package lex.smoothjazzmusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The track list screen as a user meets it: opening, rows, options and context menus, recreation,
 * the image view that measures to a ratio, and the ringtone service the screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The service's extras and broadcast actions are this prefix plus a suffix, and listen() cuts
     * the prefix off by its length, so the trailing dot keeps only the suffix, such as
     * RINGTONE_SET, in the results.
     */
    private static final String RINGTONE = "lex.smoothjazzmusic.biz.SetRingtoneService.";
    /**
     * The asset folder passed as AUDIO_FOLDER; the expected error for the absent asset and the
     * size check on evening_glow.mp3 both build their paths from it.
     */
    private static final String FOLDER = "Audio44509/playlist_373741_271569_44509";

    /**
     * Kept so recreationKeepsStatusTextAndTrackInfo can recreate the same activity.
     */
    private ActivityController<Audio44509> controller;
    private Audio44509 activity;

    @Before
    public void setUp() {
        // Must come before launch: it clears services and the LocalBroadcastManager left by an
        // earlier Application, gives MediaPlayer 30 s of media and runs AsyncTasks inline.
        SystemHost.install();
        // launch() also runs until quiet, so any service started while the screen opens has
        // already handled its intents.
        controller = SystemHost.launch();
        activity = controller.get();
    }

    @Test
    public void opensWithTitleRowsAndTintedControls() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Smooth Jazz", toolbar.getTitle().toString());
        // Five children assumes every playlist row fits in the 720x1280 layout that rows() forces.
        assertEquals(5, rows().getChildCount());
        assertEquals("Harbour Lights", title(rows(), 4).getText().toString());
        // The controls take the toolbar's colour and the toolbar theme's white title colour.
        assertEquals(((ColorDrawable) toolbar.getBackground()).getColor(),
                ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        // The comparison relies on PorterDuffColorFilter equality by colour and mode.
        assertEquals(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.pause)).getColorFilter());
        assertEquals(0xffffffff, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void allSixControlsFitAPhoneWidthScreen() {
        ViewGroup row = (ViewGroup) activity.findViewById(R.id.next).getParent();
        int screen = activity.getWindow().getDecorView().getWidth();
        int minimum = Math.round(48 * activity.getResources().getDisplayMetrics().density);
        int shown = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            View control = row.getChildAt(i);
            // Only visible controls count, so hidden children of the row neither fail the bounds
            // check nor add to the six.
            if (control.getVisibility() == View.VISIBLE) {
                int[] at = new int[2];
                control.getLocationInWindow(at);
                // Each control must be at least 48 dp wide and lie wholly inside the window from
                // left to right.
                assertTrue(control.getWidth() >= minimum && at[0] >= 0 && at[0] + control.getWidth() <= screen);
                shown++;
            }
        }
        assertEquals(6, shown);
    }

    @Test
    public void rowTapPlaysItAndLongPressOffersTrackInfoAndShare() {
        // Row 1 is the second row; run() then delivers the start intent to AudioService, so it is
        // playing before the checks.
        rows().getChildAt(1).performClick();
        SystemHost.run();
        // Returns the live instance the click started, not a fresh one.
        AudioService service = SystemHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Late Night Groove", service.getTrackTitle());
        RecyclerView list = rows();
        // Only the playing row's title is bold; the check needs exactly Typeface.BOLD.
        assertTrue(bold(title(list, 1)));
        assertFalse(bold(title(list, 0)));

        // The context menu's list rows are MenuItems in menu order.
        ListAdapter menu = longPress(2).getListView().getAdapter();
        assertEquals(2, menu.getCount());
        assertEquals("Track info", ((MenuItem) menu.getItem(0)).getTitle().toString());
        assertEquals("Share", ((MenuItem) menu.getItem(1)).getTitle().toString());
    }

    @Test
    public void optionsShareSaysWhatIsPlayingOrCurrentOrTheScreen() {
        // The artist is set before playing; while the track plays, the share text leaves it out,
        // unlike the not-playing text below.
        adapter().playlist.getItem(3).artist = "DJ Blue";
        rows().getChildAt(3).performClick();
        SystemHost.run();
        assertEquals("Listening to Smooth Jazz Radio http://radio.example.com:8000/", shareFromOptions());

        // After stop, share falls back to the playlist's current item, and this time the artist
        // appears.
        choose(R.id.stop);
        assertFalse(SystemHost.service(AudioService.class).hasTrack());
        // Not playing: the playlist's current item, described as for the context menu.
        assertEquals("Listening to Smooth Jazz Radio (DJ Blue) http://radio.example.com:8000/", shareFromOptions());

        // An index of -1 means no current item, so only the screen's own title is shared.
        adapter().playlist.setCurrentIndex(-1);
        assertEquals("Listening to Smooth Jazz", shareFromOptions());
    }

    @Test
    public void optionsGoToCurrentTrackAndCheckedModes() {
        // With nothing playing, the item only shows a toast.
        choose(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        choose(R.id.repeat_mode_all);
        choose(R.id.shuffle_mode_on);
        // The rebuilt menu is read through menu(), whose 100 ms advance lets the rebuild run
        // first.
        activity.supportInvalidateOptionsMenu();
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void contextShareDescribesTheTrack() {
        // Item 3 is the radio item, the one with a link.
        AudioItem radio = adapter().playlist.getItem(3);
        radio.album = "Night Set";
        radio.artist = "DJ Blue";
        radio.shoutcast = "128 kbps";
        // Album, artist and shoutcast are joined by commas inside one pair of parentheses,
        // followed by the link.
        assertEquals("Listening to Smooth Jazz Radio (Night Set, DJ Blue, 128 kbps) http://radio.example.com:8000/",
                shareFromContext(3));
        // An asset has no link; with no title only the link is left.
        adapter().playlist.getItem(0).album = "Quiet Hours";
        assertEquals("Listening to Evening Glow (Quiet Hours)", shareFromContext(0));
        // With an empty title, "Listening to " is followed directly by the link.
        radio.title = "";
        assertEquals("Listening to http://radio.example.com:8000/", shareFromContext(3));
    }

    @Test
    public void recreationKeepsStatusTextAndTrackInfo() {
        // Album is never set, so it comes back as null and is concatenated as the text "null".
        activity.trackInfoArtist = "Placeholder Quartet";
        activity.trackInfoYear = "2020";
        // recreate() builds a new instance; run() lets it reconnect to the services before its
        // views are read.
        Audio44509 again = controller.recreate().get();
        SystemHost.run();
        assertEquals("Evening Glow", ((TextView) again.findViewById(R.id.track_title)).getText().toString());
        assertEquals("Placeholder Quartet 2020 null", again.trackInfoArtist + " " + again.trackInfoYear
                + " " + again.trackInfoAlbum);
    }

    @Test
    public void aspectRatioImageViewFitsWidthHeightBothAndTheAncestorLimit() {
        // A 200x100 image in an exact 300x300 spec: fitting the width gives 300 wide and 300 * 100
        // / 200 = 150 high; fitting the height gives 300 high and 600 wide; fitting both keeps the
        // smaller scale, so 300x150.
        assertEquals("300x150", measure(fit("width")));
        assertEquals("600x300", measure(fit("height")));
        assertEquals("300x150", measure(fit("width|height")));
        // Half of the 400x400 ancestor, less padding, bounds the fit: 180x180 inside, a 180x90 image.
        assertEquals("200x110", measure(fit("width|height").addAttribute(android.R.attr.padding, "10px")
                .addAttribute(R.attr.aspectRelativeTo, "@id/toolbar")
                .addAttribute(R.attr.aspectWidthRatio, "0.5").addAttribute(R.attr.aspectHeightRatio, "0.5")));
        // An id that no ancestor up to the window has sets no limit.
        assertEquals("300x150", measure(fit("width|height").addAttribute(R.attr.aspectRelativeTo, "@id/recycler")
                .addAttribute(R.attr.aspectWidthRatio, "0.5")));
    }

    @Test
    public void upLeavesTheScreenWithoutAnArrowForThisTheme() {
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());
        // Home is still handled: the call returns true and finishes the activity.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
        // activity_000_classes names only this screen: there is no parent to start.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void ringtoneServiceStoresTheTrackAndSetsTheSound() throws Exception {
        // Port 0 lets the system choose a free port; the handler serves 3000 zero bytes as the
        // remote track.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/track5.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 3000);
            exchange.getResponseBody().write(new byte[3000]);
            exchange.close();
        });
        server.start();
        // The receiver is registered before any service starts, so no broadcast is missed.
        List<String> results = listen();
        try {
            // Without mounted external storage there is nowhere to store the track.
            setSound(adapter().playlist.getItem(0), RingtoneManager.TYPE_NOTIFICATION);
            // Storage is mounted only after the first attempt, so the second notification attempt
            // can store the asset.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            setSound(adapter().playlist.getItem(0), RingtoneManager.TYPE_NOTIFICATION);
            // A remote item fetched from the local server, set as the alarm sound.
            setSound(new AudioItem("Harbour Lights", "http://localhost:" + server.getAddress().getPort()
                    + "/audio/track5.mp3", "", AudioItem.Source.REMOTE), RingtoneManager.TYPE_ALARM);
            // The name is absent from FOLDER, so this fails and leaves the ringtone default unset.
            setSound(new AudioItem("Gone", "gone.mp3", "", AudioItem.Source.ASSET), RingtoneManager.TYPE_RINGTONE);
        } finally {
            // The server is stopped in finally with no delay, even if a start throws.
            server.stop(0);
        }
        // Each setSound runs to the end inside run(), so the broadcasts arrive in call order.
        assertEquals("[ERROR Could not store Evening Glow as a sound: External storage is not writable, RINGTONE_SET, "
                + "RINGTONE_SET, ERROR Could not store Gone as a sound: " + FOLDER + "/gone.mp3]", results.toString());
        // The expected size is read from the asset itself rather than fixed in the test.
        int size = count(activity.getAssets().open(FOLDER + "/evening_glow.mp3"));
        // The expected string is the relative path, the display name, the ringtone, notification
        // and alarm flags, then the size.
        assertEquals("Notifications/ evening_glow.mp3 010 " + size,
                stored(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION)));
        assertEquals("Alarms/ track5.mp3 001 3000",
                stored(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM)));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    /** Where the media store keeps a sound, its ringtone/notification/alarm flags and its size. */
    private String stored(Uri sound) throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        try (Cursor c = resolver.query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM}, null, null, null)) {
            // The URI must resolve to a stored row.
            assertTrue(c.moveToFirst());
            // The three flags are concatenated without spaces, so a notification-only sound reads
            // "010".
            return c.getString(0) + " " + c.getString(1) + " " + c.getInt(2) + c.getInt(3) + c.getInt(4)
                    + " " + count(resolver.openInputStream(sound));
        }
    }

    private static AttributeSetBuilder fit(String flags) {
        // flags is the aspectFit value, such as "width" or "width|height".
        return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFit, flags);
    }

    /** Measures a 200x100 image in 300x300, inside a 400x400 ancestor with id toolbar in the screen's window. */
    private String measure(AttributeSetBuilder attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        // The screen's real toolbar is not an ancestor of the measured view, so this frame, given
        // the toolbar id, is the one an aspectRelativeTo of "@id/toolbar" finds.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.toolbar);
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        parent.addView(view);
        // Adding the frame to the content view lets the ancestor walk reach the window; the layout
        // params give it 400x400.
        activity.addContentView(ancestor, new ViewGroup.LayoutParams(400, 400));
        // The same exact 300 px spec serves for both width and height.
        int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static int count(InputStream in) throws IOException {
        // The stream is closed even if a read fails.
        try (InputStream stream = in) {
            int n = 0;
            // Counts one byte per read until end of stream.
            while (stream.read() != -1) {
                n++;
            }
            return n;
        }
    }

    private TrackListAdapter adapter() {
        return (TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    /** The list, laid out so its rows exist. */
    private RecyclerView rows() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // An exact size makes the number of rows laid out independent of the test's window.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    private static TextView title(RecyclerView list, int row) {
        // row is a child index, so it counts only the laid-out rows.
        return (TextView) list.getChildAt(row).findViewById(R.id.track_row_title);
    }

    private static boolean bold(TextView view) {
        return view.getTypeface() != null && view.getTypeface().getStyle() == Typeface.BOLD;
    }

    private Menu menu() {
        // Lets main-looper work due within 100 ms run, such as a menu rebuild, before the toolbar
        // menu is read.
        SystemHost.advance(100);
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void choose(int id) {
        // Acts as if the user picked the item; run() then delivers any service intents it caused.
        menu().performIdentifierAction(id, 0);
        SystemHost.run();
    }

    private String shareFromOptions() {
        choose(R.id.share);
        return sentText();
    }

    private String sentText() {
        // getNextStartedActivity consumes the intent, so each share reads its own, and the share
        // must be a direct ACTION_SEND.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses a row and returns the context menu that opens. */
    private AlertDialog longPress(int row) {
        // The click takes effect only after run(), and the newest dialog is taken as its menu.
        rows().getChildAt(row).performLongClick();
        SystemHost.run();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String shareFromContext(int row) {
        AlertDialog dialog = longPress(row);
        shadowOf(dialog).clickOnItem(1); // Track info, Share
        SystemHost.run();
        return sentText();
    }

    /** The ringtone service's broadcasts: the action's last part, and the error message. */
    private List<String> listen() {
        List<String> results = new ArrayList<>();
        // Both service actions share one receiver.
        IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        // An intent's categories must all be in the filter, so broadcasts that carry the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra(RINGTONE + "MESSAGE");
                // Entries read "RINGTONE_SET" or "ERROR " followed by the message.
                results.add(intent.getAction().substring(RINGTONE.length()) + (message != null ? " " + message : ""));
            }
        }, filter);
        return results;
    }

    /** Starts the service with the extras setAsRingtone() sends. */
    private void setSound(AudioItem item, int type) {
        // The explicit component lets SystemHost.run find the service class; intents without one
        // are dropped there.
        Intent intent = new Intent(activity, SetRingtoneService.class);
        intent.putExtra(RINGTONE + "AUDIO_ITEM", item);
        intent.putExtra(RINGTONE + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(RINGTONE + "RINGTONE_TYPE", type);
        // startService only records the intent; run() delivers it to the live service.
        activity.startService(intent);
        SystemHost.run();
    }
}
