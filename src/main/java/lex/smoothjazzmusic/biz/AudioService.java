package lex.smoothjazzmusic.biz;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The service that plays the tracks of a playlist with a {@link MediaPlayer}.
 *
 * Commands come as started-service intents (START, PLAY, PAUSE, STOP, PREV, NEXT); bound clients
 * read the state through {@link LocalBinder}. Every change is told through local broadcasts:
 * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
 *
 * An asset track is opened from the app's assets, under the playlist's folder when it has one; a
 * stream or remote track is played from its uri. At the end of a track the playlist decides what
 * comes next by its repeat and shuffle modes.
 *
 * The service remembers the last few playlists it was given, newest first. A PLAY intent naming a
 * playlist it does not hold sends the intent's playlist load request and plays once the playlist
 * manager reports that playlist through {@link #onPlaylistLoaded} or {@link #onPlaylistExpanded}.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Broadcast in STATE_CHANGED by name(), so receivers depend on these names.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_START = "lex.smoothjazzmusic.biz.audio.action.START";
    private static final String ACTION_PLAY = "lex.smoothjazzmusic.biz.audio.action.PLAY";
    private static final String ACTION_PAUSE = "lex.smoothjazzmusic.biz.audio.action.PAUSE";
    private static final String ACTION_STOP = "lex.smoothjazzmusic.biz.audio.action.STOP";
    private static final String ACTION_PREV = "lex.smoothjazzmusic.biz.audio.action.PREV";
    private static final String ACTION_NEXT = "lex.smoothjazzmusic.biz.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "lex.smoothjazzmusic.biz.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "lex.smoothjazzmusic.biz.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "lex.smoothjazzmusic.biz.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "lex.smoothjazzmusic.biz.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "lex.smoothjazzmusic.biz.extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "lex.smoothjazzmusic.biz.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "lex.smoothjazzmusic.biz.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "lex.smoothjazzmusic.biz.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "lex.smoothjazzmusic.biz.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "lex.smoothjazzmusic.biz.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "lex.smoothjazzmusic.biz.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "lex.smoothjazzmusic.biz.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "lex.smoothjazzmusic.biz.broadcast.ERROR";

    /**
     * How many playlists the service remembers. The oldest is forgotten first.
     */
    private static final int MAX_PLAYLISTS = 4;

    /**
     * The running service, for the static playlist callbacks. Set in onCreate(), cleared in
     * onDestroy().
     */
    private static volatile AudioService instance;

    /**
     * Index of the playlist the service plays from in its list of known playlists, newest first;
     * -1 while it has none. setPlaylist() puts its playlist first, so the index is 0 right after.
     */
    public int currentPlaylistIndex = -1;

    private final ArrayList<Playlist> playlists = new ArrayList<>();
    private Handler mainHandler;
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    /**
     * True only between onPrepared() and the next releasePlayer(). Position, duration and seeking
     * wait for it.
     */
    private boolean prepared;
    /**
     * loadedItem is cleared on stop. lastItem is kept, so playing the same track again sends no
     * TRACK_CHANGED.
     */
    private AudioItem loadedItem;
    private AudioItem lastItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * At most one PLAY waits for a playlist; a newer one replaces it.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Playlists delivered from worker threads are posted here, so they change state on the
        // main thread, like every command.
        mainHandler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Clears the static only if it still points to this service.
        if (instance == this) {
            instance = null;
        }
        // Drops playlist deliveries still posted, so nothing starts after destruction.
        mainHandler.removeCallbacksAndMessages(null);
        pendingPlaylistId = null;
        stopPlayback();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets its own binder over this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // STOP also abandons a PLAY waiting for its playlist, so a playlist arriving later
            // does not start playback.
            pendingPlaylistId = null;
            stopPlayback();
        } else if (ACTION_PREV.equals(action)) {
            Playlist playlist = getPlaylist();
            if (playlist != null) {
                if (playlist.playPrevious()) {
                    playTrack(playlist.getCurrentIndex());
                } else {
                    // Already on the first track: go back to its start.
                    seekTo(0);
                }
            }
        } else if (ACTION_NEXT.equals(action)) {
            Playlist playlist = getPlaylist();
            // The playlist decides by its repeat and shuffle modes. false leaves the current track
            // as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_START.equals(action)) {
            // START only starts playback by itself when auto-play is on.
            if (autoPlay && state == PlaybackState.Stopped && getPlaylist() != null) {
                // play(-1) picks the playlist's current track, or the first one.
                play(-1);
            }
        }
        // Not restarted after being killed. A null intent still falls through every branch above.
        return START_NOT_STICKY;
    }

    /**
     * A playlist named by PLAYLIST_ID that the service does not hold is asked for through the
     * intent's load request; the track index waits until that playlist arrives.
     */
    private void handlePlay(Intent intent) {
        // Without TRACK_INDEX, -1 means resume or play the current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null) {
            Playlist known = findPlaylist(playlistId);
            if (known == null) {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent == null) {
                    broadcastError(getString(R.string.error_no_playlist));
                    return;
                }
                // Recorded before send(), so the delivered playlist finds what it is waiting for.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The request could not be sent, so nothing waits.
                    pendingPlaylistId = null;
                    broadcastError(getString(R.string.error_no_playlist));
                }
                return;
            }
            // A known playlist moves to the front. A track loaded from another playlist stops.
            if (known != getPlaylist()) {
                setPlaylist(known);
            }
        }
        // An explicit play replaces a play still waiting for its playlist.
        pendingPlaylistId = null;
        play(index);
    }

    /**
     * Resumes the paused track when index is -1 or names it; with -1 and nothing loaded, plays the
     * playlist's current track (the first one when it has none); otherwise plays the given track.
     */
    private void play(int index) {
        Playlist playlist = getPlaylist();
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Resumes only when the paused track is still the playlist's current item; otherwise the
        // track starts over.
        if (state == PlaybackState.Paused
                && (index < 0 || index == playlist.getCurrentIndex())
                && AudioItem.sameItem(loadedItem, playlist.getCurrentItem())) {
            resume();
            return;
        }
        if (index < 0) {
            // A PLAY without an index while preparing or playing does nothing, so repeating it
            // does not restart the track.
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                return;
            }
            // A playlist with no current track (-1) starts at 0.
            index = playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        Playlist playlist = getPlaylist();
        if (playlist == null || !playlist.isValidIndex(index)) {
            stopPlayback();
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Set first, so getCurrentItem() and getTrackTitle() report the track being loaded.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);

        // The old player is released first. Its late callbacks fail the mp != player checks and
        // are ignored.
        releasePlayer();
        loadedItem = item;
        // A track repeated back to back sends no TRACK_CHANGED.
        if (!AudioItem.sameItem(lastItem, item)) {
            lastItem = item;
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }

        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        // Assigned before setDataSource(), so fail() releases this player through stopPlayback().
        player = mp;
        try {
            if (item.isAsset()) {
                String path = item.uri;
                // With folder "jazz" and uri "a.mp3" the asset is "jazz/a.mp3". No folder uses the
                // uri as is.
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + item.uri;
                }
                // openFd() only opens assets stored uncompressed. Any other asset throws here and
                // the track fails.
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player no longer needs this descriptor once setDataSource() has
                    // returned.
                    afd.close();
                }
            } else {
                mp.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            String reason = e.getMessage();
            // Without a message the exception's class name is shown, e.g. "FileNotFoundException".
            fail(item, reason != null && reason.length() > 0 ? reason : e.getClass().getSimpleName());
            return;
        }
        // Must be Preparing before prepareAsync(): onPrepared() only starts the track in that
        // state.
        setState(PlaybackState.Preparing);
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        broadcast(text);
        mp.prepareAsync();
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared() leaves a track paused while preparing unstarted.
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void stopPlayback() {
        releasePlayer();
        // With no loaded track, setPlaylist() does not stop again, and play() cannot resume.
        loadedItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even without a player, so position and seeking stay off.
        prepared = false;
    }

    /**
     * Stops, then reports the failure. STATE_CHANGED goes out first, so the error message is what
     * the activity shows last.
     */
    private void fail(AudioItem item, String reason) {
        stopPlayback();
        // The title falls back to the uri; a null item gives "".
        String title = item == null ? "" : (item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcastError(getString(R.string.playback_unable_to_play, title, reason));
    }

    private String describeError(int what, int extra) {
        // extra is checked first because it holds the specific cause. Server death is reported
        // only in what. Anything else shows both numbers.
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                return getString(R.string.playback_error_io);
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                return getString(R.string.playback_error_malformed);
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                return getString(R.string.playback_error_unsupported);
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return getString(R.string.playback_error_timed_out);
            default:
                break;
        }
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            return getString(R.string.playback_error_server_died);
        }
        return getString(R.string.playback_error_unknown, what, extra);
    }

    private void setState(PlaybackState newState) {
        // Setting the current state again broadcasts nothing.
        if (state == newState) {
            return;
        }
        state = newState;
        Playlist playlist = getPlaylist();
        if (playlist != null) {
            // Mirrors the state onto the current playlist.
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    private Playlist findPlaylist(String playlistId) {
        for (Playlist playlist : playlists) {
            // playlistId is never null here; handlePlay() checks it first.
            if (playlistId.equals(playlist.playlistId)) {
                return playlist;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a released player are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // A track paused while preparing stays prepared but unstarted; resume() starts it.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The playlist moves on by its modes; when it has no next track, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        Playlist playlist = getPlaylist();
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(loadedItem, describeError(what, extra));
        }
        // true marks the error handled, so MediaPlayer does not also call onCompletion().
        return true;
    }

    /**
     * Tells the running service that the playlist manager loaded a playlist. May be called on a
     * worker thread: the service takes it on the main thread.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Same as onPlaylistLoaded(), for a playlist the manager expanded.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    private static void deliverPlaylist(final Playlist playlist) {
        // Read once, because onDestroy() may clear it meanwhile.
        final AudioService service = instance;
        if (service == null || playlist == null) {
            return;
        }
        service.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                service.takePendingPlaylist(playlist);
            }
        });
    }

    /**
     * Only the playlist a PLAY intent is waiting for is taken; it is then played at the waiting
     * track index.
     */
    private void takePendingPlaylist(Playlist playlist) {
        // Drops posts that reach a destroyed service. Any playlist other than the one waited for
        // is ignored and not remembered.
        if (instance != this || pendingPlaylistId == null || !pendingPlaylistId.equals(playlist.playlistId)) {
            return;
        }
        // The index is read before the pending fields are cleared.
        int index = pendingTrackIndex;
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        setPlaylist(playlist);
        play(index);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        if (currentPlaylistIndex >= 0 && currentPlaylistIndex < playlists.size()) {
            return playlists.get(currentPlaylistIndex);
        }
        return null;
    }

    /**
     * Makes the playlist the current one, first in the list of known playlists. A loaded track
     * from another playlist is stopped. A null playlist leaves the current one in place.
     */
    public void setPlaylist(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // Only a loaded track from a different playlist is stopped.
        if (loadedItem != null && !playlist.isSamePlaylist(getPlaylist())) {
            stopPlayback();
        }
        // Removes any earlier entry for the same playlist, so it is held only once.
        Iterator<Playlist> it = playlists.iterator();
        while (it.hasNext()) {
            if (it.next().isSamePlaylist(playlist)) {
                it.remove();
            }
        }
        playlists.add(0, playlist);
        // The fifth distinct playlist pushes out the oldest, the last in the list.
        while (playlists.size() > MAX_PLAYLISTS) {
            playlists.remove(playlists.size() - 1);
        }
        currentPlaylistIndex = 0;
        // A playlist newly made current takes the service's playback state.
        playlist.state = state;
    }

    /**
     * Whether START plays the current playlist by itself while nothing is loaded.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public int getPosition() {
        if (player != null && prepared) {
            // -1 until the track is prepared.
            return player.getCurrentPosition();
        }
        return -1;
    }

    public int getDuration() {
        if (player != null && prepared) {
            return player.getDuration();
        }
        return -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True while the service runs and does not hold a paused track.
     */
    public boolean isActive() {
        // A paused track counts as inactive.
        return instance == this && state != PlaybackState.Paused;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.source != null && item.source.isStream();
    }

    /**
     * True while a track is in the player: preparing, playing or paused.
     */
    public boolean hasTrack() {
        return player != null && state != PlaybackState.Stopped;
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    public AudioItem getCurrentItem() {
        Playlist playlist = getPlaylist();
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist playlist = getPlaylist();
        // The playlist's own repeat mode wins. The service's value applies only when the playlist
        // has none.
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        Playlist playlist = getPlaylist();
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        Playlist playlist = getPlaylist();
        if (playlist != null && playlist.playlistMode != null) {
            return playlist.playlistMode;
        }
        return Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * Seeks the loaded track and reports the new position with POSITION_CHANGED. Nothing happens
     * before the track is prepared.
     */
    public void seekTo(int millis) {
        // A seek before the track is prepared is dropped and not reported.
        if (player != null && prepared) {
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcast(intent);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
