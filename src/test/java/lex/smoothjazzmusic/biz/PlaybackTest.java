/*
 * Drives the Audio44509 screen and its bound AudioService through Robolectric, with a fresh
 * SystemHost installed before each test. Tests act only through row taps, button clicks and menu
 * items, and each helper calls SystemHost.run() before the test reads anything back. Asserts read
 * both the screen (titles, clock text, visibility) and the AudioService that SystemHost returns,
 * so each test checks that screen and service agree. Time is stepped with SystemHost.advance, and
 * its millisecond argument shows up in the expected clock strings. The last test checks
 * TimeFormatter on its own.
 */
package lex.smoothjazzmusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import lex.smoothjazzmusic.biz.AudioService.PlaybackState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback through Audio44509 bound to the real AudioService, then the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Key prefix for intent extras; suffixes such as TRACK_INDEX, PLAYLIST_ID,
     * PLAYLIST_LOAD_INTENT, STATE and NOW_PLAYING_TEXT are appended to it to make the keys the
     * service reads and its broadcasts carry.
     */
    private static final String EXTRA = "lex.smoothjazzmusic.biz.extra.";

    @Before
    public void setUp() {
        // Runs before every test, so service() and the launch helpers always find a newly
        // installed SystemHost.
        SystemHost.install();
    }

    @Test
    public void tappingARowPlaysIt() {
        Audio44509 a = SystemHost.launch().get();
        // Adapter position 1 is the second track, so the asserts expect Late Night Groove, the
        // pause button in place of play, and a 30 second length.
        tapRow(a, 1);
        assertEquals("Late Night Groove", text(a, R.id.track_title));
        assertTrue(shown(a, R.id.pause));
        assertFalse(shown(a, R.id.play));
        assertEquals("0:30", text(a, R.id.time_total));
        // After 2000 ms the clock reads 0:02 and the seek bar progress is 2000, so the bar's
        // progress is kept in milliseconds.
        SystemHost.advance(2_000);
        assertEquals("0:02", text(a, R.id.time_current));
        assertEquals(2_000, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesWhereItPaused() {
        ActivityController<Audio44509> c = SystemHost.launch();
        Audio44509 a = c.get();
        AudioService s = service();
        SystemHost.advance(3_000);
        click(a, R.id.pause);
        // Kept so the resume check can require a position no more than 500 ms past this point.
        int pausedAt = s.getPosition();
        assertTrue(s.isPaused());
        assertTrue(shown(a, R.id.play));
        // Half a second into the pause the current time is hidden, and half a second later it
        // shows again: a one second blink.
        SystemHost.advance(500);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        SystemHost.advance(500);
        assertTrue(shown(a, R.id.time_current));
        // Leaving the screen ends the blink; coming back starts it again.
        c.pause().stop();
        SystemHost.advance(500);
        assertTrue(shown(a, R.id.time_current));
        c.restart().resume();
        SystemHost.advance(500);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        SystemHost.advance(500);
        click(a, R.id.play);
        assertTrue(s.isPlaying());
        // Play must resume from the paused position rather than restart; the window allows under
        // 500 ms of drift.
        assertTrue(s.getPosition() >= pausedAt && s.getPosition() < pausedAt + 500);
        assertTrue(shown(a, R.id.time_current));
        assertTrue(shown(a, R.id.pause));
    }

    @Test
    public void stopByButtonAndByMenuResetsTheControls() {
        Audio44509 a = SystemHost.launch().get();
        AudioService s = service();
        SystemHost.advance(2_000);
        // The stop button and the stop menu item must both leave the state Stopped and the clock
        // at 0:00.
        click(a, R.id.stop);
        assertEquals(PlaybackState.Stopped, s.getState());
        assertEquals("0:00", text(a, R.id.time_current));
        assertTrue(shown(a, R.id.play));
        click(a, R.id.play);
        SystemHost.advance(2_000);
        assertTrue(s.isPlaying());
        menu(a, R.id.stop);
        assertEquals(PlaybackState.Stopped, s.getState());
        // After a stop the service reports position -1, and the screen still renders it as 0:00,
        // as the TimeFormatter test also expects.
        assertEquals(-1, s.getPosition());
        assertEquals("0:00", text(a, R.id.time_current));
    }

    @Test
    public void nextAndPrevMoveThroughThePlaylist() {
        Audio44509 a = SystemHost.launch().get();
        AudioService s = service();
        // The launch starts on track 0, so next goes to Late Night Groove and prev comes back to
        // Evening Glow; both keep playing.
        click(a, R.id.next);
        assertEquals("Late Night Groove", s.getTrackTitle());
        assertEquals("Late Night Groove", text(a, R.id.track_title));
        assertTrue(s.isPlaying());
        click(a, R.id.prev);
        assertEquals("Evening Glow", s.getTrackTitle());
        assertTrue(s.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio44509 a = SystemHost.launch().get();
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 15000
        // should seek the service to second 15.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 15_000, true);
        SystemHost.run();
        // Integer division by 1000 lets the service sit anywhere inside second 15.
        assertEquals(15, service().getPosition() / 1_000);
        assertEquals("0:15", text(a, R.id.time_current));
    }

    @Test
    public void endOfTrackObeysRepeatAndShuffleModes() {
        Audio44509 a = SystemHost.launch().get();
        AudioService s = service();
        // One click on the repeat indicator sets ONE_TRACK and writes it to the activity's
        // REPEAT_MODE preference.
        click(a, R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs(a, "REPEAT_MODE"));
        // 31 s passes the end of the 30 s track; with ONE_TRACK the same track starts over, so its
        // position is under 2 s.
        SystemHost.advance(31_000);
        assertEquals("Evening Glow", s.getTrackTitle());
        assertTrue(s.getPosition() < 2_000);

        menu(a, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.getRepeatMode());
        // Row 4 is Harbour Lights, the last of five; with ALL_TRACKS its end wraps to Evening Glow
        // and playback goes on.
        tapRow(a, 4);
        SystemHost.advance(31_000);
        assertEquals("Evening Glow", s.getTrackTitle());
        assertTrue(s.isPlaying());

        menu(a, R.id.repeat_mode_off);
        // With repeat off, the end of the last track stops playback and leaves its title and a
        // 0:00 clock.
        tapRow(a, 4);
        SystemHost.advance(31_000);
        assertEquals(PlaybackState.Stopped, s.getState());
        assertEquals("Harbour Lights", s.getTrackTitle());
        assertEquals("0:00", text(a, R.id.time_current));

        click(a, R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs(a, "PLAYLIST_MODE"));
        Playlist p = s.getPlaylist();
        // Copies the shuffled order before any row is tapped; the check that the second shuffled
        // item follows the first relies on the tap not reshuffling.
        List<AudioItem> order = new ArrayList<>(p.shuffledItems);
        tapRow(a, p.items.indexOf(order.get(0)));
        SystemHost.advance(31_000);
        assertEquals(order.get(1), s.getCurrentItem());
    }

    @Test
    public void aTrackThatCannotPlayShowsItsErrorAsTitle() {
        // Setting row 4's URL as data source throws, so preparing fails at once and the title
        // shows the exception message.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://files.example.com/audio/track5.mp3"),
                new IOException("connection refused"));
        // The stream prepares and plays, then reports an I/O error at 1000 ms; two seconds in, the
        // title shows the service's plain text for MEDIA_ERROR_IO.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(SystemHost.DURATION_MILLIS, 0);
        broken.scheduleErrorAtOffset(1_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.example.com:8000/"), broken);
        Audio44509 a = SystemHost.launch().get();
        AudioService s = service();

        tapRow(a, 4);
        assertEquals("Unable to play Harbour Lights: connection refused", text(a, R.id.track_title));
        assertEquals(PlaybackState.Stopped, s.getState());

        tapRow(a, 3);
        assertTrue(s.isStreaming());
        SystemHost.advance(2_000);
        assertEquals("Unable to play Smooth Jazz Radio: the file or the network could not be read",
                text(a, R.id.track_title));
        assertEquals(PlaybackState.Stopped, s.getState());
    }

    @Test
    public void playForALostPlaylistLoadsItThenPlaysTheTrack() {
        ActivityController<Audio44509> c = SystemHost.launch();
        Audio44509 a = c.get();
        // Refresh gives the service a playlist, whose id the new service is later asked to match.
        menu(a, R.id.refresh);
        String id = service().getPlaylist().playlistId;
        // The user left and the process died: the old service is gone, a new one holds no playlist.
        c.pause().stop().destroy();
        // The old service is destroyed by hand, standing for process death.
        service().onDestroy();
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        Context app = a.getApplicationContext();
        Intent load = Audio44509_PlaylistManager.newLoadIntent(app, "Audio44509_playlist.json");
        // The play intent names the track, the playlist it belongs to, and a PendingIntent that
        // loads the saved file. The fresh service holds no playlist, so it has to run the load
        // before it can play.
        Intent play = new Intent(fresh.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        fresh.onStartCommand(play, 0, 1);
        // Straight after onStartCommand the service is still Stopped; it plays only once
        // SystemHost.run has let the load complete and the playlist id matches.
        assertEquals(PlaybackState.Stopped, fresh.getState());
        SystemHost.run();
        assertEquals(id, fresh.getPlaylist().playlistId);
        assertEquals("Blue Horizon", fresh.getTrackTitle());
        assertTrue(fresh.isPlaying());
    }

    @Test
    public void launchAutoPlaysUnlessFromNotificationOrRecreated() {
        // AutoPlayTrack 2 makes the launch play Blue Horizon straight away.
        Audio44509 a = launch(new Intent().putExtra("AutoPlayTrack", 2)).get();
        assertEquals("Blue Horizon", text(a, R.id.track_title));
        assertTrue(service().isPlaying());
        menu(a, R.id.stop);
        // A launch marked fromNotification leaves the stopped service stopped.
        launch(new Intent().putExtra("fromNotification", true));
        assertEquals(PlaybackState.Stopped, service().getState());

        ActivityController<Audio44509> c = SystemHost.launch();
        assertEquals("Evening Glow", service().getTrackTitle());
        click(c.get(), R.id.next);
        SystemHost.advance(1_000);
        // Recreation keeps the service on the track and position it had, with no fresh auto play
        // from the start.
        c.recreate();
        SystemHost.run();
        assertEquals("Late Night Groove", service().getTrackTitle());
        assertTrue(service().getPosition() >= 1_000);
    }

    @Test
    public void nextAndPrevStopOrWrapAtTheEndsByRepeatMode() {
        Audio44509 a = SystemHost.launch().get();
        AudioService s = service();
        SystemHost.advance(2_000);
        // Prev two seconds into the first track, with repeat off, restarts it instead of wrapping:
        // the title stays and the position drops below 1 s.
        click(a, R.id.prev);
        assertEquals("Evening Glow", s.getTrackTitle());
        assertTrue(s.getPosition() < 1_000);
        tapRow(a, 4);
        // Next on the last track with repeat off stays on Harbour Lights; once ALL_TRACKS is set,
        // next wraps to the first track and prev wraps back to the last.
        click(a, R.id.next);
        assertEquals("Harbour Lights", s.getTrackTitle());
        menu(a, R.id.repeat_mode_all);
        click(a, R.id.next);
        assertEquals("Evening Glow", s.getTrackTitle());
        click(a, R.id.prev);
        assertEquals("Harbour Lights", s.getTrackTitle());
    }

    @Test
    public void stateChangesAreBroadcastAndKeptOnThePlaylist() {
        Audio44509 a = SystemHost.launch().get();
        final List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter("lex.smoothjazzmusic.biz.broadcast.STATE_CHANGED");
        filter.addAction("lex.smoothjazzmusic.biz.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("lex.smoothjazzmusic.biz.broadcast.TRACK_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast is logged as its action's last segment plus its STATE extra, or
                // else its NOW_PLAYING_TEXT extra, for example "STATE_CHANGED Playing".
                String extra = intent.hasExtra(EXTRA + "STATE") ? intent.getStringExtra(EXTRA + "STATE")
                        : intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                // The greedy pattern removes everything up to the last dot, so
                // "lex...broadcast.TRACK_CHANGED" becomes "TRACK_CHANGED".
                seen.add(intent.getAction().replaceFirst(".*\\.", "") + (extra != null ? " " + extra : ""));
            }
        }, filter);
        click(a, R.id.next);
        click(a, R.id.pause);
        // The state is also stored on the current playlist, not only sent as a broadcast.
        assertEquals(PlaybackState.Paused, service().getPlaylist().state);
        menu(a, R.id.stop);
        // Next gives the track change, then Preparing, the now playing text and Playing; pause and
        // stop add one state broadcast each.
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing",
                "NOW_PLAYING_TEXT_CHANGED Late Night Groove", "STATE_CHANGED Playing",
                "STATE_CHANGED Paused", "STATE_CHANGED Stopped"), seen);
        assertEquals(PlaybackState.Stopped, service().getPlaylist().state);
    }

    @Test
    public void timeIsFormattedAsMinutesOrHours() {
        // -1, the stopped position, gives 0:00. Under an hour the format is m:ss and from an hour
        // up it is h:mm:ss. 59999 truncates to 0:59 rather than rounding up.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59_999));
        assertEquals("1:01", TimeFormatter.format(61_000));
        assertEquals("59:59", TimeFormatter.format(3_599_000));
        assertEquals("1:00:00", TimeFormatter.format(3_600_000));
        assertEquals("10:01:01", TimeFormatter.format(36_061_000));
    }

    private static AudioService service() {
        return SystemHost.service(AudioService.class);
    }

    private static ActivityController<Audio44509> launch(Intent intent) {
        // setup() takes the activity through create, start and resume before SystemHost.run is
        // called.
        ActivityController<Audio44509> c = Robolectric.buildActivity(Audio44509.class, intent).setup();
        SystemHost.run();
        return c;
    }

    private static void tapRow(Audio44509 a, int position) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // Measuring and laying out at 720x1280 creates view holders for the rows that fit;
        // findViewHolderForAdapterPosition returns null for a row that has none.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        SystemHost.run();
    }

    private static void click(Audio44509 a, int id) {
        a.findViewById(id).performClick();
        SystemHost.run();
    }

    private static void menu(Audio44509 a, int id) {
        // Dispatches the options item as a real menu tap would, without opening the menu.
        shadowOf(a).clickMenuItem(id);
        SystemHost.run();
    }

    private static String prefs(Audio44509 a, String key) {
        // Reads the preferences file where the activity keeps REPEAT_MODE and PLAYLIST_MODE; null
        // when the key is unset.
        return a.getSharedPreferences("lex.smoothjazzmusic.biz.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private static String text(Audio44509 a, int id) {
        // String.valueOf turns the CharSequence into a String, so it can be compared with
        // assertEquals.
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    private static boolean shown(Audio44509 a, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
