/*
 * Shows one fixed playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and
 * repeat controls, while playback runs in a bound AudioService and download state lives in a bound
 * AudioCacheService. onCreate restores saved state and either builds the playlist from resource
 * arrays or asks Audio44509_PlaylistManager to load it, and that result arrives through
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop undoes all of this. The connection callbacks reconcile this playlist with the service's,
 * run any pending autoplay and start CacheSyncTask. Context menu groups lead to ringtone
 * permission flows, sharing, the track info dialogs 2 and 3, and cache actions.
 */
package lex.smoothjazzmusic.biz;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the control buttons and as the track adapter's click and
 * context menu listener. The adapter reports rows by list position, and that position doubles as
 * the playlist index throughout this class.
 */
public class Audio44509
        extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener,
        TrackListAdapter.OnContextMenuListener {
    private static boolean enabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel clears it. It is saved
     * across recreation, makes onPrepareDialog fill the dialog's views, and makes onCreate reload
     * the saved playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is reset to 0 for each newly
     * shown track, captured in onSaveInstanceState, and reapplied after layout by
     * applyTrackInfoToViews.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are filled by showTrackInfo, written to and read from the instance
     * state bundle, and turned into visible or hidden dialog sections by applyTrackInfoToViews. An
     * empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 shows, or null when none is. It is
     * parcelled under "GettingTrackInfo", so a fetch interrupted by recreation is noticed in
     * onCreate through showDialogNow.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it. It is set to null once the dialog is swapped for the result or the fetch
     * fails.
     */
    InfoTask trackInfoTask;
    /**
     * Stream uri for which onPrepareDialog skips the metadata fetch and shows empty shoutcast info
     * instead. In this class it is only read back from and written to the instance state bundle.
     */
    volatile String lastBadStatusPageUri;
    /**
     * Position of this class's simple name in R.array.activity_000_classes, found once in
     * onCreate. It stays -1 when no entry matches and feeds ActivityUtils.getActivityName for the
     * fallback share text.
     */
    int activityClassIndex = -1;
    /**
     * Last text passed to setTrackTitle, recorded even when the title view is missing. Several
     * places compare it with the no_track string to decide whether a new title may replace the
     * shown one.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Binding is asynchronous,
     * so almost every handler tests it for null before using it.
     */
    private AudioService audioService;
    /**
     * The three receiver fields are non-null exactly while registered. onStart creates and
     * registers each one only when its field is null, and onStop unregisters it and sets the field
     * back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * At most one sync exists at a time because startCacheSync creates a task only while this is
     * null. It is cleared only in onStop, so each start of the activity runs at most one sync.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds the return value of bindService and is also set on connection, so onStop only unbinds
     * a binding that was actually accepted.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when a saved playlist exists. It decides whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it, and it survives recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. onServiceConnected
     * or refreshList then plays track 0 once and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Display rotation recorded in onCreate; -1 until a display is found.
     */
    private int rotation = -1;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner request made before the options menu existed. onCreateOptionsMenu
     * replays it once refreshMenuItem is available.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true only when a saved playlist
     * exists or one is being loaded or expanded, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) and track index, remembered across
     * the write-settings screen and the storage permission prompt. Both are -1 when nothing is
     * pending, and every exit path of those flows resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionOption = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default ARGB tint for the controls until applyColorTheme replaces it with a color taken from
     * the toolbar theme or the toolbar swatch.
     */
    private int primaryTint = 0xdfffffff;
    /**
     * Starts equal to primaryTint. applyColorTheme derives it from the toolbar theme, and the
     * shuffle and repeat indicators use it for their inactive look.
     */
    private int secondaryTint = primaryTint;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;

    /**
     * Static helper shared by all instances, used only to ask whether the "material" theme is
     * applied.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * True from a bindService call until onStop. It keeps onStart from binding a second time while
     * the first connection is still pending, and it lets onStop unbind a binding that never
     * connected.
     */
    private boolean serviceBinding = false;
    /**
     * These four flags decide which entries onCreateTrackContextMenu offers, and
     * onContextItemSelected checks them again before acting on groups 1 to 4.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share option is shown as an always-visible toolbar action with its own icon;
     * when false it is removed from the options menu.
     */
    private boolean shareAsAction = true;
    /**
     * Visibility that the next blink tick applies to the current time view; each tick flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener pendingCacheLoad;
    /**
     * Last toolbar color received from onToolbarSwatchReady, used as the music controls'
     * background.
     */
    private int toolbarColor;
    /**
     * The view fields below are looked up lazily and cleared in onStop, so they are fetched again
     * after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on the main thread with the activity, so runnables posted here run on the main
     * thread. It is used to change dialogs from info task callbacks.
     */
    private final Handler handler = new Handler();
    private boolean serviceBound = false;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes precedence
     * over autoPlayPending and is consumed once by onServiceConnected or refreshList.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Receives the AudioService binding. Its callback is where the activity and the service agree
     * on one playlist and where a deferred autoplay finally runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; audioService can still come back null
            // here, and the checks below allow for that.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls immediately, since service state can be read now; without a
            // service, or with a different playlist, this shows the idle state.
            updatePlaybackUi();
            if (audioService != null) {
                // Restarts the blinking time display for paused playback of this playlist, which
                // onStop stopped.
                if (isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
            }
            // Only runs once both sides exist. When the playlist arrives later,
            // PlaylistManagerReceiver does the equivalent work through syncServicePlaylist.
            if (playlist != null && audioService != null) {
                // Link to the service's playlist or vice-versa, as appropriate.
                Playlist playlist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this activity's playlist. If
                // it holds the same playlist, this activity adopts the service's instance so that
                // both share one object and the adapter shows the service's current position. A
                // different playlist is left untouched.
                if (playlist == null || playlist.size() == 0) {
                    // Audio service doesn't have a current playlist.
                    // Set the service's current playlist.
                    audioService.setPlaylist(Audio44509.this.playlist);
                    // Each place that hands a playlist to the service also sets
                    // currentPlaylistIndex to 0.
                    audioService.currentPlaylistIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // The audio service has a current playlist.
                    // If it's the same as ours, use the service's playlist.
                    if (Audio44509.this.playlist.isSamePlaylist(playlist)) {
                        Audio44509.this.playlist = playlist;
                        audioService.currentPlaylistIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // An explicit track index wins over the first-track autoplay. Both flags are
                // cleared so playback starts only once. If the playlist is still null here, the
                // flags survive for refreshList to act on.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat indicators follow the saved preferences rather than the service.
            // startCacheSync is tried here because either connection may finish last.
            updateIndicatorsFromPrefs();
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so later
            // handlers may still call into it.
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service binding and points the shared cache at this activity's file
     * "audio_cache.dat".
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            AudioCacheService cacheService = audioCacheService;
            // With no cache loaded the file is opened with false. With a cache loaded but no
            // current file name it is opened with true. With another file current, that file is
            // saved and closed first, so its entries are not lost when the switch happens.
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.cache != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.setCurrentFile("audio_cache.dat", true);
                        } else {
                            // Save the current cache before switching to this activity's cache file.
                            cacheService.save(cacheService.currentFilename);
                            cacheService.closeCache(cacheService.currentFilename);
                            cacheService.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile("audio_cache.dat", false);
                }
            }
            // Asks AudioCacheLoader to merge the activity's own "Audio44509_cache.dat" into the
            // shared cache and delete it. This is skipped when the file is marked not found or is
            // already the current file.
            AudioCacheService mergeService = audioCacheService;
            if ("Audio44509_cache.dat".length() > 0
                    && !AudioCacheService.isNotFoundMarked(mergeService, "Audio44509_cache.dat")
                    && !"Audio44509_cache.dat".equals(mergeService.currentFilename)) {
                // Merge the activity's own cache file into the shared cache.
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("lex.smoothjazzmusic.biz.extra.FILENAME", "Audio44509_cache.dat");
                intent.putExtra("lex.smoothjazzmusic.biz.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }
            // Either connection may complete last, so both try to start the sync.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Forgets any pending cache load once the service is gone.
            pendingCacheLoad = null;
        }
    };
    /**
     * Blinks the current time view while playback is paused. Each tick hides or shows the view and
     * flips titleBlinkVisible; startTitleBlink and stopTitleBlink start and stop the ticks.
     */
    private RepeatingTask blinkController =
            new RepeatingTask(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });
    /**
     * Moves the seek bar and the time text to the service's position, then reposts itself every
     * 1000 ms while the service reports playing. Once playback pauses it stops rescheduling, and
     * updatePlaybackUi posts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int pos = audioService.getPosition();
            // A position of -1 means the service has none; the text then falls back to 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Builds the analytics event name by lowercasing "Audio" and adding the suffix, which gives
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share line for one track and wraps it in R.string.listening_to. Title "Song" with
     * album "A", no artist and shoutcast "S" becomes "Song (A, S)"; a streamable item then gets "
     * " and its uri appended. An item without a title contributes its uri alone, and a null item
     * contributes an empty message.
     */
    private String getTrackDescription(AudioItem item) {

        String message = "";

        // The do-while(false) block lets each early case break straight to the final formatting.
        do {
            if (item == null) break;
            String title = item.title;
            if (title == null || title.length() == 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
                break;
            }
            String album = item.album;
            String artist = item.artist;
            String shoutcast = item.shoutcast;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);
            // The parentheses list album, artist and shoutcast in that order, comma separated, and
            // include only the parts that are non-empty.
            if (hasAlbum || hasArtist || hasShoutcast) {
                title += " (";
                if (hasAlbum) {
                    title += album;
                    if (hasArtist) {
                        title += ", " + artist;
                    }
                    if (hasShoutcast) {
                        title += ", " + shoutcast;
                    }
                } else if (hasArtist) {
                    title += artist;
                    if (hasShoutcast) {
                        title += ", " + shoutcast;
                    }
                } else if (hasShoutcast) {
                    title += shoutcast;
                }
                title += ")";
            }
            if (item.isStreamable()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }

            message = title;

        } while (false);

        return getString(R.string.listening_to, message);
    }

    /**
     * Stores the menu type and track index before anything else, so the permission result callback
     * and the dialog listeners can find them. There are three paths: explain and then ask, ask
     * directly, or act now because storage access is already granted.
     */
    private void requestTrackSave(int ringtoneType, int id) {
        pendingPermissionType = ringtoneType;
        pendingPermissionOption = id;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale path shows a confirm dialog; only OK leads to the system permission
            // request.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int result) {
                                // showConfirmDialog passes this one listener to both buttons, so
                                // the negative button reaches the default branch and clears the
                                // pending request.
                                switch (result) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Make request.
                                        android.support.v4.app.ActivityCompat.requestPermissions(
                                                Audio44509.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        // Clear pending intent.
                                        pendingPermissionType = -1;
                                        pendingPermissionOption = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear pending intent.
                                pendingPermissionType = -1;
                                pendingPermissionOption = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear pending intent.
            pendingPermissionType = -1;
            pendingPermissionOption = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit in
     * milliseconds. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.action.LOAD",
                null, this, Audio44509_PlaylistManager.class);
        intent.putExtra(
                "lex.smoothjazzmusic.biz.PlaylistManager.extra.FILENAME",
                "Audio44509_playlist.json");
        intent.putExtra(
                "lex.smoothjazzmusic.biz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button value. Back or
     * an outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Fills the trackInfo fields from an item and its metadata for dialog 2. Null metadata, or the
     * TrackMetadata.empty() instance, gives the bare title and an empty shoutcast section. Artist,
     * album and year are emptied on every call, so the dialog hides those sections.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            String streamName = metadata.getStreamName();
            if (streamName.length() > 0) {
                // A non-empty stream name is placed below the title after one blank line.
                trackInfoTitle = item.title + separator + separator + metadata.getStreamName();
            } else {
                trackInfoTitle = item.title;
            }

            String onlineText = getString(R.string.metadata_status_online);
            String offlineText = getString(R.string.metadata_status_offline);
            // Any non-zero onlineStatus counts as online.
            String status = metadata.onlineStatus != 0 ? onlineText : offlineText;

            String currentListeners = getString(
                    R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners);
            String peakListeners = getString(
                    R.string.metadata_peak_listeners,
                    metadata.peakListeners);
            String maxListeners = getString(
                    R.string.metadata_max_listeners,
                    metadata.maxListeners);
            String bitrate = getString(
                    R.string.metadata_bitrate,
                    metadata.bitrate);
            // The shoutcast section has five lines, status then current, peak and max listeners
            // then bitrate, joined by the platform line separator.
            shoutcastInfo = status + separator + currentListeners +
                    separator + peakListeners +
                    separator + maxListeners +
                    separator + bitrate;
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Swaps the progress dialog for the info dialog. The task and pending fields are cleared
     * first, so a late cancel of dialog 3 finds nothing to cancel. The work is posted to the
     * main-thread handler, whatever thread the task listener calls from.
     */
    private void showTrackInfoDialog(AudioItem item,
                                  TrackMetadata metadata) {
        pendingTrackItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes dialog 3 rather than dismissing it, so the next request builds a
                    // fresh progress dialog; the scroll offset is reset for the new track.
                    removeDialog(3);
                    showTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadStatusPageUri(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color; SEQUENTIAL and any
     * other mode show the shuffle icon in the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a playlist mode to this playlist and to the service's playlist, updates the
     * indicator, saves the mode as PLAYLIST_MODE and shows an optional toast. Turning shuffle on
     * reshuffles this playlist each time.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service list reuses this playlist's shuffle order when the sizes agree, so both play
        // tracks in the same order. With 10 shuffled items here and 10 service items the order is
        // copied; with 12 service items the service shuffles on its own.
        if (serviceList != null) {
            serviceList.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist == null ||
                        playlist.shuffledItems == null ||
                        (serviceList.items != null && serviceList.items.size() != 0 &&
                                playlist.shuffledItems.size() != serviceList.items.size())) {
                    serviceList.shuffle();
                } else {
                    // Copies into a new list, so later reshuffles of one playlist do not reorder
                    // the other.
                    serviceList.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlaylistModePref in onClick already
                // sees the new mode.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to this playlist, updates the indicator, saves it
     * as REPEAT_MODE and shows an optional toast. The service call comes first so that playback
     * picks the mode up even when no playlist is loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The pause button shows only when force is true and the service is playing this playlist;
     * otherwise the play button shows. Exactly one of the two is visible whenever both views
     * exist.
     */
    private void updatePlayPauseButtons(boolean force) {
        boolean playing = force && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadStatusPageUri.
     */
    private boolean isNotLastBadStatusPageUri(String uri) {
        return (uri != null && !uri.equals(lastBadStatusPageUri));
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service already
     * has a playlist that differs from this activity's and does not match the new one, the method
     * returns without handing anything over. Otherwise the service's current item is located in
     * the new list and its playback state is copied across.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncCheck();
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    // instanceof is false only for null, so a missing activity playlist counts as
                    // different.
                    if (current instanceof Playlist) {
                        if (!EqualityUtils.areEqual(servicePlaylist.name, current.name)
                                || !EqualityUtils.areEqual(servicePlaylist.playlistId, current.playlistId)
                                || !EqualityUtils.areEqual(servicePlaylist.title, current.title)
                                || !EqualityUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !EqualityUtils.areEqual(servicePlaylist.playlistMode, current.playlistMode)
                                || !EqualityUtils.areEqual(servicePlaylist.loadMode, current.loadMode)
                                || !EqualityUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualityUtils.areEqual(servicePlaylist.className, current.className)
                                || !EqualityUtils.areEqual(servicePlaylist.items, current.items)
                                || !EqualityUtils.areEqual(servicePlaylist.shuffledItems, current.shuffledItems)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // The index is moved only when the lists differ. If the service's index still
                // points at its current item, that index is kept; otherwise the item is searched
                // for, first by equals and then by uri ignoring case. A track at index 4 in the
                // old list found at index 2 in the new one becomes current index 2.
                if (!same) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist, first by item, then by uri.
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index still at -1, or one beyond the new list, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            // Reached also when the service had no playlist, so in that case the new list is
            // simply installed.
            audioService.setPlaylist(newPlaylist);
            audioService.currentPlaylistIndex = 0;
        }
    }

    /**
     * Reuses one Toast, so quick repeated presses replace its text instead of queueing several
     * messages. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the user to allow changing system settings before a sound can be set. OK opens the
     * system screen for this package with request code 50, and onActivityResult resumes the
     * request from the pending fields.
     */
    private void requestWriteSettings(int ringtoneType, int id) {

        pendingPermissionType = ringtoneType;
        pendingPermissionOption = id;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Ask the user for permission to alter settings.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:lex.smoothjazzmusic.biz"));
                                startActivityForResult(intent, 50);

                                break;
                            default:
                                // Clear pending intent.
                                pendingPermissionType = -1;
                                pendingPermissionOption = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear pending intent.
                        pendingPermissionType = -1;
                        pendingPermissionOption = -1;
                    }
                }
        );
    }

    /**
     * Looks the total time view up lazily because onStop clears view references; a missing view is
     * skipped silently.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A customColor of -1 takes the primary tint from the toolbar theme, keeping the old tint when
     * no theme attribute is set; any other value is used as given. The secondary tint is then
     * derived from that theme.
     */
    private void applyColorTheme(int customColor) {
        if (customColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryTint = ThemeUtils.getColorFromTheme(ThemeUtils.getThemeFromResource(this, toolbarThemeId));
            }
        } else {
            primaryTint = customColor;
        }
        secondaryTint = primaryTint;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryTint = ThemeUtils.getTintForTheme(
                    ThemeUtils.getThemeFromResource(this, toolbarThemeId), primaryTint);
        }

        // Buttons, the title and both time texts use the primary tint; the shuffle and repeat
        // indicators start in the secondary tint until their update methods recolor active modes.
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryTint);
        }

        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryTint);
        }

        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalText = findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(primaryTint);
        }
    }

    /**
     * Setting a sound needs mounted external storage, a valid track, a non-stream source, and, for
     * ringtones (TYPE_RINGTONE), a phone radio. Each failure shows its own toast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot be set as a sound, and the toast names the requested
                    // sound type.
                    if (item.source.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones can only be set on devices with a phone radio.
                        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The actual work happens in SetRingtoneService, which gets the item,
                            // the playlist folder and the RingtoneManager type;
                            // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
                            // broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("lex.smoothjazzmusic.biz.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("lex.smoothjazzmusic.biz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("lex.smoothjazzmusic.biz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the long-press menu for one row. The group id chooses the action and the item id
     * carries the track position, which onContextItemSelected decodes. Group 6 is track info;
     * groups 1 to 4 depend on the allow flags, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        // Context menu is created "on the fly".
        // Menu titles are configured here;
        // See onContextItemSelected() for the menu item ID's.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneRadio()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio44509_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Lazy lookup as in setTotalTimeText; the blink task and stopTitleBlink rely on this same
     * cached view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes position current, then asks the service to play it through a started intent, so
     * playback does not depend on the binding. Nothing is sent when the service is unbound or the
     * adapter's playlist has no item there; only the index moves.
     */
    private void playTrack(int position) {
        // Set current playlist index.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Start playing the selected track.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            Playlist p = adapter.playlist;
            if (p != null) {
                trackItem = p.getItem(position);
            }
        }
        if (trackItem != null) {
            if (audioService != null) {
                // Installs this playlist in the service before the play intent, so TRACK_INDEX
                // refers to this list.
                audioService.setPlaylist(playlist);
                audioService.currentPlaylistIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent;
                playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("lex.smoothjazzmusic.biz.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the cached title view makes the next updatePlaybackUi replace the title
                // with the service's, since it treats a null view as stale.
                trackTitleView = null;
                // A play request made before binding also binds, so that service state updates
                // reach this activity.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Accepts RingtoneManager's ringtone, notification and alarm types only. Menu type 3 must be
     * mapped to TYPE_ALARM before calling, or this throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Records the text even when the view cannot be found, so saved state and the no_track
     * comparisons stay accurate.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays in the manager service. An unexpanded
     * playlist description with folder, saved modes and this class name is installed first, then
     * EXPAND is requested with saving afterwards. The refresh spinner runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio44509_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folderPath = "Audio44509/playlist_373741_271569_44509";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getPlaylistModePref();
        builder.savedRepeatMode = getRepeatModePref();
        builder.className = getClass().getName();
        Audio44509_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "lex.smoothjazzmusic.biz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio44509_track_files);
        intent.putExtra(
                "lex.smoothjazzmusic.biz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio44509_track_titles);
        intent.putExtra(
                "lex.smoothjazzmusic.biz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio44509_track_descriptions);
        intent.putExtra(
                "lex.smoothjazzmusic.biz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio44509_track_types);
        intent.putExtra(
                "lex.smoothjazzmusic.biz.PlaylistManager.extra.FILENAME",
                "Audio44509_playlist.json");
        intent.putExtra(
                "lex.smoothjazzmusic.biz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist in the list, attaching the adapter on first use, and restores the
     * scroll position that savePrefs stored as "listIndex". Without a RecyclerView it does nothing
     * at all.
     */
    private void refreshList() {
        SharedPreferences preferences;
        int listIndex;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(
                    this, this, this, playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        // getPreferences is the activity's private file, separate from the getPrefs file that
        // holds the modes.
        preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending autoplay runs only when the service is active, or paused on a different
        // playlist, so a paused session of this same playlist is not restarted. autoPlayTrackIndex
        // is cleared even when nothing plays. With no service yet, both flags wait for
        // onServiceConnected.
        if (playlist != null && audioService != null) {

            if (autoPlayTrackIndex >= 0) {
                // Start playing the selected track.
                boolean fromSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !fromSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                // Start playing the first track.
                boolean fromSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !fromSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Starts the cache sync once both services are bound and the playlist is known.
     */
    private void startCacheSync() {
        if (cacheSyncTask == null && audioService != null && audioCacheService != null && playlist != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "lex.smoothjazzmusic.biz.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf throws IllegalArgumentException if a
     * stored name is not a RepeatMode constant; the fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(
                    preferences.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatModePref, with PLAYLIST_MODE and a default of SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistModePref() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.PlaylistMode.valueOf(
                    preferences.getString(
                            "PLAYLIST_MODE",
                            Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION turned into 0, along with this
     * playlist's state name and current index. Nothing is written before the layout manager
     * exists.
     */
    private void savePrefs() {
        int position = 0;
        SharedPreferences preferences;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and this playlist exist and isSamePlaylist matches them.
     * Most UI updates and every AudioServiceReceiver broadcast are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        Playlist playingList = audioService.getPlaylist();
        return playlist.isSamePlaylist(playingList);
    }

    /**
     * Before Android 6.0 (API 23) no runtime grant exists, so writing system settings counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a radio, so the ringtone option is only withheld
     * when the phone type is explicitly NONE.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh icon with a progress layout. Before the options menu exists, only
     * progressWhenReady is set, and onCreateOptionsMenu applies it later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Redraws the player controls from the service. The seek bar is looked up again each time
     * because onStop clears it. Without a service, or while it plays another playlist, everything
     * resets to the idle state and the list is redrawn.
     */
    private void updatePlaybackUi() {
        String time;
        int position;
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Only a service with a loaded track gets a seek range and times; otherwise the
                // bar is enabled but left at 0.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title is shown yet, so text
                    // set by a NOW_PLAYING broadcast is not overwritten.
                    if (trackTitleView == null ||
                            (statusText == null ||
                                    statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    position = audioService.getDuration();
                    if (position != -1) {
                        time = TimeFormatter.format(position);
                    } else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);
                    // Starts the one-second progress updates, which end on their own once playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags are forwarded, and only while this playlist is playing; the time
                // text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Intentionally empty
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Intentionally empty
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands this playlist to the manager's static slot and then asks it to save to the JSON file;
     * the PLAYLIST_SAVED broadcast needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.action.SAVE",
                null, this, Audio44509_PlaylistManager.class);
        intent.putExtra("lex.smoothjazzmusic.biz.PlaylistManager.extra.FILENAME",
                "Audio44509_playlist.json");
        Audio44509_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The running flag prevents a second post, which would double the blink rate.
     */
    private void startTitleBlink() {
        if (blinkController != null) {
            RepeatingTask task = blinkController;
            if (!task.running) {
                task.handler.postDelayed(task.runnable, task.interval);
                task.running = true;
            }
        }
    }

    /**
     * Leaves the time view visible so that stopping mid-blink never leaves it hidden. Nothing
     * changes when the view has not been looked up yet.
     */
    void stopTitleBlink() {
        if (blinkController != null && currentTimeView != null) {
            RepeatingTask task = blinkController;
            task.handler.removeCallbacks(task.runnable);
            task.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateIndicatorsFromPrefs() {
        updateShuffleIndicator(getPlaylistModePref());
        updateRepeatIndicator(getRepeatModePref());
    }

    /**
     * Negative positions are ignored; any other position goes straight to playTrack.
     */
    @Override
    public void onTrackClick(int position) {

        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes from requestWriteSettings. If settings can now be written and a request is
     * pending, requestTrackSave continues it, which may still ask for storage permission.
     * Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionOption != -1) {
                        requestTrackSave(pendingPermissionType, pendingPermissionOption);
                    }
                } else {
                    // Clear pending intent.
                    pendingPermissionType = -1;
                    pendingPermissionOption = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes each control button by view id. Play only sends a started intent with the current
     * index and never binds, so the UI catches up through the broadcasts.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.currentPlaylistIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("lex.smoothjazzmusic.biz.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("lex.smoothjazzmusic.biz.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // While this playlist is playing, the service moves to the previous or next track;
            // otherwise only the playlist's cursor moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.playPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes based on the saved preference, not
            // the playlist field.
            Playlist.PlaylistMode mode = getPlaylistModePref();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            Playlist.RepeatMode mode = getRepeatModePref();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes the context menu item: the group id is the action and the item id is the track
     * position. Groups 1 to 4 and 6 match onCreateTrackContextMenu; groups 11 to 19 are handled in
     * the same way when an item carries those ids. Any unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        Intent intent;

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (groupId) {
            // Groups 1 to 3 first obtain the system-settings grant where needed, then storage
            // permission through requestTrackSave.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestTrackSave(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestTrackSave(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestTrackSave(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            // Shares the chosen track's description as plain text and falls back to the activity's
            // name when the description is empty. If no intent was built, the method still ends by
            // returning true.
            case 4:
                if (shareAllowed) {
                    String text = "";
                    intent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            text = getTrackDescription(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ActivityUtils.getActivityName(this, activityClassIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Stores the track and shows progress dialog 3; onPrepareDialog then starts the
            // matching info task.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        trackItem.source.isStream();
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            // Group 14 falls through to 15, so both play the selected track.
            case 14:
                // Start playing selected track.
            case 15:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pausing and stopping through groups 16 and 17 apply only when the service plays this
            // playlist and the item is playable.
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist playingList = audioService.getPlaylist();
                    boolean sameList = playlist.isSamePlaylist(playingList);
                    boolean canPlay = sameList && playlist.isPlayable(itemId);
                    if (sameList && canPlay) {
                        audioService.currentPlaylistIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist playingList = audioService.getPlaylist();
                    boolean sameList = playlist.isSamePlaylist(playingList);
                    boolean canPlay = sameList && playlist.isPlayable(itemId);
                    if (sameList && canPlay) {
                        audioService.currentPlaylistIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets the track's saved progress in the cache to 0. If this playlist is playing and
            // the item is playable, playback also seeks to the start. The list is redrawn only
            // when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    Playlist playingList = audioService.getPlaylist();
                    boolean sameList = playlist.isSamePlaylist(playingList);
                    boolean canPlay = sameList && playlist.isPlayable(itemId);
                    boolean modified = false;
                    if (sameList && canPlay) {
                        audioService.currentPlaylistIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        modified = true;
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getItemFilename(itemId), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getItemFilename(itemId), 0);
                            modified = true;
                        }
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Queues a download of a downloadable, non-stream track, either directly through the
            // bound cache service or with a started DOWNLOAD intent when unbound.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null
                            && trackItem.isDownloadable() && !trackItem.source.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(trackItem.uri);
                        } else {
                            intent = new Intent(
                                    "lex.smoothjazzmusic.biz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("lex.smoothjazzmusic.biz.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("lex.smoothjazzmusic.biz.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Downloads the track and plays it when done. The play intent carries the index,
            // playlist id, manager prefix, title and a pending load intent, so the service can
            // rebuild the playlist. Separate request codes from IdGenerator keep the two
            // PendingIntents from matching earlier ones.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null
                            && trackItem.isDownloadable() && !trackItem.source.isStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist p = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("lex.smoothjazzmusic.biz.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("lex.smoothjazzmusic.biz.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("lex.smoothjazzmusic.biz.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra(
                                    "lex.smoothjazzmusic.biz.extra.PLAYLIST_ID",
                                    p.playlistId);
                        }
                        playIntent.putExtra(
                                "lex.smoothjazzmusic.biz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio44509_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(
                                    "lex.smoothjazzmusic.biz.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio44509_PlaylistManager.newLoadIntent(
                                this, "Audio44509_playlist.json");
                        playIntent.putExtra(
                                "lex.smoothjazzmusic.biz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent onComplete = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (onComplete != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, onComplete);
                            } else {
                                intent = new Intent(
                                        "lex.smoothjazzmusic.biz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("lex.smoothjazzmusic.biz.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("lex.smoothjazzmusic.biz.extra.AUTOPLAY", true);
                                intent.putExtra("lex.smoothjazzmusic.biz.extra.AUTOPLAY_INTENT", onComplete);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Cancels a queued or running download through FileDownloader. It needs a bound cache
            // service, since the status comes from its cache.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = trackItem.uri;
                        if (cacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = cacheService.cache.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                // Cancel the queued or running download.
                                Intent cancelIntent = new Intent(
                                        "lex.smoothjazzmusic.biz.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("lex.smoothjazzmusic.biz.extra.FROM_URI", uri);
                                cancelIntent.putExtra("lex.smoothjazzmusic.biz.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("lex.smoothjazzmusic.biz.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or with a started DELETE intent
            // when unbound.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(trackItem.uri);
                        } else {
                            intent = new Intent(
                                    "lex.smoothjazzmusic.biz.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("lex.smoothjazzmusic.biz.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters here. The controls stub is inflated before buttons are looked up, and the
     * RecyclerView exists before any refreshList. Saved state is restored before the playlist
     * decision, because showingTrackInfo and showDialogNow affect the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        int pos;
        View prevButton;
        boolean showDialogNow = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio44509_activity_title);

        // Inflates the music controls into the stub's place; if inflation gives no view, the stub
        // is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the id from the stub layout on the inflated view.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        View stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        View nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's index in the list of activity classes.
        if (activityClassIndex == -1) {
            pos = 0;
            String[] list = getResources().getStringArray(
                    R.array.activity_000_classes);
            String thisClass = getClass().getName();
            // Don't forget to include the package name.
            String prefix = getPackageName() + ".";
            for (String name : list) {
                if (thisClass.equals(prefix + name)) {
                    activityClassIndex = pos;
                    break;
                }
                pos++;
            }
        }

        // Keys mirror onSaveInstanceState; a saved status text is shown right away, before the
        // service connects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusPageUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                    savedInstanceState.getParcelable(
                            "GettingTrackInfo");
            showDialogNow = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay applies only to a fresh launch, never to a recreation or to an opening from the
        // notification.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist. Only a fresh start recomputes the refresh flags, and an expansion in progress
        // shows the spinner.
        if (Audio44509_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio44509_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs;
                if (showingTrackInfo || showDialogNow) {
                    // Reload regardless of age while the track info dialog is pending.
                    maxAgeMillisecs = 0L;
                } else {
                    // A saved playlist less than one day old is used as is.
                    maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Without a saved playlist, the list is built at once from the four resource
                // arrays in expanded form, so no manager round trip is needed. The service is not
                // bound yet, so autoplay waits for onServiceConnected.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folderPath = "Audio44509/playlist_373741_271569_44509";
                builder.expandState = Playlist.PlaylistExpander.ExpandState.EXPANDED;
                Resources res = getResources();
                builder.setTracks(
                        res.getStringArray(R.array.Audio44509_track_files),
                        res.getStringArray(R.array.Audio44509_track_titles),
                        res.getStringArray(R.array.Audio44509_track_descriptions),
                        res.getStringArray(R.array.Audio44509_track_types));
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playlistMode = getPlaylistModePref();
                builder.savedRepeatMode = getRepeatModePref();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }

        // Use the volume controls to adjust media sound levels.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the ad into the content ad layout; onDelayedAdLoad repeats this.
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        // Save current layout orientation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Starts with the toolbar theme colors; onToolbarSwatchReady reapplies them with the
        // swatch's title color.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 is the track info view; dialog 3 is the indeterminate progress shown while info
     * loads. Both are filled or started in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater factory;
        switch (id) {
            case 2:
                // Keep the dialog layout in a field because
                // it is filled in by onPrepareDialog().
                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, but only
                // while a task is recorded.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Shows share as a toolbar action or removes it. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch so that its listener does not act on a destroyed activity, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat choices need a loaded playlist, refresh saves the list
     * position and then rebuilds the playlist from resources, and stop sends a started stop
     * intent. Unhandled items fall back to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaylistMode playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        switch (id) {
            case R.id.shuffle_mode_off:
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(playlistMode, null);
                break;
            case R.id.shuffle_mode_on:
                playlistMode = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(playlistMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePrefs();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // Share text uses the service's current title when it has a track, adding the uri
                // for streamable items. Otherwise it describes this playlist's current item, and
                // the last fallback is the activity's name.
                if (audioService != null && audioService.hasTrack()) {
                    text = audioService.getTrackTitle();
                    if (text != null && text.length() > 0
                            && !text.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, text);
                    } else {
                        text = "";
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isStreamable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getTrackDescription(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ActivityUtils.getActivityName(this, activityClassIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePrefs();
        retainingInstance = false;
    }

    /**
     * Prepares dialog 2 by filling its views from the trackInfo fields. Dialog 3 starts the info
     * fetch for pendingTrackItem, or removes itself through a post when nothing is pending.
     * Streams use FetchTrackInfoTask, assets AssetInfoTask and other files StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                applyTrackInfoToViews();
                break;
            case 3:
                if (pendingTrackItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                // A stream whose uri already equals lastBadStatusPageUri is shown with empty
                // metadata and no fetch. Otherwise the shoutcast info is fetched.
                if (pendingTrackItem.source.isStream()) {
                    // A stream whose uri equals lastBadStatusPageUri gets the dialog with empty
                    // metadata and no fetch.
                    if (isNotLastBadStatusPageUri(pendingTrackItem.uri)) {
                        final AudioItem trackItem = pendingTrackItem;
                        InfoTaskListener listener = new InfoTaskListener() {
                            @Override
                            public void onComplete(
                                    final TrackMetadata metadata) {
                                showTrackInfoDialog(trackItem, metadata);
                            }

                            @Override
                            public void onError(String message) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        FetchTrackInfoTask task = new FetchTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{pendingTrackItem.uri});
                    } else {
                        // Show the track info with empty metadata.
                        showTrackInfoDialog(pendingTrackItem, TrackMetadata.empty());
                    }
                } else {
                    final AudioItem trackItem = pendingTrackItem;
                    InfoTaskListener listener = new InfoTaskListener() {
                        @Override
                        public void onComplete(
                                final TrackMetadata metadata) {
                            showTrackInfoDialog(trackItem, metadata);
                        }

                        @Override
                        public void onError(String message) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened through AssetManager, so the playlist folder must be
                    // prefixed. With folder "music" and uri "a.mp3" the opened path is
                    // "music/a.mp3".
                    if (pendingTrackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            AssetManager mgr = getAssets();
                            String filename = pendingTrackItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = mgr.openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{pendingTrackItem.uri});
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Puts the track info fields into the track info dialog's views, hiding the sections that
     * have no text.
     */
    void applyTrackInfoToViews() {
        if (trackInfoView == null) {
            return;
        }
        TextView tv = null;
        // A missing or empty title shows the track_has_no_title text. The other sections hide
        // their heading, divider line and text together when empty.
        tv = trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
            String text = trackInfoTitle;
            if (text == null || text.length() == 0) {
                text = getString(R.string.track_has_no_title);
            }
            tv.setText(text);
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        tv = trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoArtist);
                tv.setVisibility(View.VISIBLE);
            }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        tv = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoAlbum);
                tv.setVisibility(View.VISIBLE);
            }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        tv = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() == 0) {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoYear);
                tv.setVisibility(View.VISIBLE);
            }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoShoutcast);
                tv.setVisibility(View.VISIBLE);
            }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        tv = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoDescription);
                tv.setVisibility(View.VISIBLE);
                // Restore the saved scroll position once the view has been laid out.
                ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    /**
     * Keeps trackInfoScrollY in step with showingTrackInfo: the dialog's scroll offset while it
     * shows, 0 otherwise.
     */
    void updateTrackInfoState() {
        trackInfoScrollY = 0;
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved preferences. SEQUENTIAL checks shuffle off,
     * any other mode checks shuffle on, and an unmatched repeat mode checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistMode playlistMode;
                playlistMode = getPlaylistModePref();
                int itemId = playlistMode == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        shuffleMenu = menu.findItem(R.id.repeat_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                repeatMode = getRepeatModePref();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are menu types 1, 2 and 3. Type 3 maps to TYPE_ALARM. The pending fields are
     * cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Only the first grant result is read, since each request asks for a single permission.
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(
                            pendingPermissionOption, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(
                            pendingPermissionOption, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 1:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(
                            pendingPermissionOption, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
        }
        // Clear pending intent.
        pendingPermissionType = -1;
        pendingPermissionOption = -1;
    }

    /**
     * On return to the activity, a saved-playlist activity refreshes its list. EXPANDED status
     * re-expands from resources and SAVED reloads with a one-day limit; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status =
                    Audio44509_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the refresh flags and the title text. The scroll offset is
     * captured only while the info dialog shows, so a stale value is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadStatusPageUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action and the cache service, then registers the
     * three receivers with LocalBroadcastManager, which delivers only within this app. Ends by
     * drawing the controls, showing the idle state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Bind to AudioService
            serviceBinding = true;
            Intent startIntent = new Intent("lex.smoothjazzmusic.biz.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("lex.smoothjazzmusic.biz.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Storing the bind result keeps onStop from unbinding a binding that was refused.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "lex.smoothjazzmusic.biz.broadcast.STATE_CHANGED");
            filter.addAction("lex.smoothjazzmusic.biz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("lex.smoothjazzmusic.biz.broadcast.POSITION_CHANGED");
            filter.addAction("lex.smoothjazzmusic.biz.broadcast.TRACK_CHANGED");
            filter.addAction("lex.smoothjazzmusic.biz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "lex.smoothjazzmusic.biz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("lex.smoothjazzmusic.biz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, and cancels the cache
     * sync. The view fields are cleared so they are looked up again after the restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio44509_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding here is matched by the bind in onStart(), also one that has not connected yet.
        // The receivers are unregistered so that broadcasts do not reach a stopped activity.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
        // Started again by onServiceConnected() once onStart() binds, if playback is still paused.
        stopTitleBlink();
    }

    /**
     * -1 means no toolbar color was found, and the controls keep their background. The title color
     * always goes to applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflated in onCreateDialog for dialog 2 and kept so that onPrepareDialog,
     * onSaveInstanceState and updateTrackInfoState can reach its views.
     */
    View trackInfoView;

    /**
     * Applies AudioService broadcasts to the controls. Every action is ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventState;
            int seekPosition;

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("lex.smoothjazzmusic.biz.broadcast.STATE_CHANGED".equals(action)) {
                eventState = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.STATE");
                intent.getIntExtra("lex.smoothjazzmusic.biz.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(eventState);
                switch (state) {
                    // Paused shows play and starts the blink. Preparing and Playing show pause and
                    // stop it. Stopped resets the seek bar and time and blanks the title unless it
                    // already shows no_track.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn on every state change, so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("lex.smoothjazzmusic.biz.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar reference exists, that is,
                // between updatePlaybackUi and onStop.
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("lex.smoothjazzmusic.biz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("lex.smoothjazzmusic.biz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    // Avoid displaying the title for a finished song.
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped &&
                            (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("lex.smoothjazzmusic.biz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("lex.smoothjazzmusic.biz.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the track title; a missing message
                // leaves it as is.
                String msg = intent.getStringExtra("lex.smoothjazzmusic.biz.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Brings the cache item states in line with the playlist and player state in the background.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; the background work reads the activity's fields
         * directly.
         */
        Audio44509 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Runs on a background thread, as AsyncTask does. Read-only storage counts as mounted,
            // since files can still be checked.
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {

                String state = Environment.getExternalStorageState();
                boolean isMounted =
                        (android.os.Environment.MEDIA_MOUNTED.equals(state) ||
                                android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));

                boolean allowed = NetworkChecker.isAllowed();

                if (activity.audioService != null) {
                    boolean isPlayingList =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // Outside this playlist the current item is AudioItem.empty(), so no row is
                    // treated as current.
                    if (isPlayingList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = false;
                        if (currentItem != null &&
                                item.uri != null &&
                                currentItem.uri != null) {
                            // Uris are normalized and compared ignoring case, so different
                            // spellings of one uri match.
                            String itemUri = AudioItem.normalize(item.uri);
                            String currentUri = AudioItem.normalize(currentItem.uri);
                            isCurrentItem = itemUri.equalsIgnoreCase(currentUri);
                        }
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A kept item whose file is gone loses its keep flag. A downloaded
                            // item whose file exists gains it; if its file is gone, its status
                            // drops to NONE.
                            if (cacheItem.keep) {
                                boolean fileExists = false;
                                if (isMounted) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                            String itemPath = activity.audioCacheService.getItemPath(cacheItem.filePath);
                                            File itemFile = new File(itemPath);
                                            if (itemFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setItemKeep(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = false;
                                if (isMounted) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                            String itemPath = activity.audioCacheService.getItemPath(cacheItem.filePath);
                                            File itemFile = new File(itemPath);
                                            if (itemFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                }
                                if (fileExists) {
                                    activity.audioCacheService.setItemKeep(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.Status status = cacheItem.status;
                            // With the network allowed, queued downloadable non-stream items start
                            // downloading. PLAYING or STREAMING on any row that is not the current
                            // track becomes STOPPED.
                            if (allowed && status == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.source.isStream()) {
                                    activity.audioCacheService.downloadItem(item.uri);
                                }
                            } else if (status == CacheItem.Status.PLAYING ||
                                    status == CacheItem.Status.STREAMING) {
                                if (!isPlayingList || !isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's cache status follows the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused.
                        if (isPlayingList && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(
                                        uri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; play states are left unchanged.
                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.keep) {
                                boolean fileExists = false;
                                if (isMounted) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                            String itemPath = activity.audioCacheService.getItemPath(cacheItem.filePath);
                                            File itemFile = new File(itemPath);
                                            if (itemFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setItemKeep(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = false;
                                if (isMounted) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                            String itemPath = activity.audioCacheService.getItemPath(cacheItem.filePath);
                                            File itemFile = new File(itemPath);
                                            if (itemFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                }
                                if (fileExists) {
                                    activity.audioCacheService.setItemKeep(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result tells onPostExecute whether any cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only if something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("lex.smoothjazzmusic.biz.SetRingtoneService.RINGTONE_SET".equals(act)) {
            } else if ("lex.smoothjazzmusic.biz.SetRingtoneService.ERROR".equals(act)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the new playlist with the saved
     * modes and sync it to the service. NOT_LOADED falls back to expanding from resources, and
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if this list is also being used by the audio service.
                boolean fromSamePlaylist = false;
                if (audioService != null) {
                    Playlist playingList = audioService.getPlaylist();
                    // Computed against the old playlist before it is replaced. The service counts
                    // as on the same list when it has none or holds this one.
                    if (playingList == null || playingList.isSamePlaylist(playlist)) {
                        fromSamePlaylist = true;
                    }
                }

                // Retrieve and apply saved repeat mode and playlist mode preferences.
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.PlaylistMode playlistMode = Audio44509.this.getPlaylistModePref();

                // Get playlist from the playlist manager.
                Playlist newPlaylist =
                        Audio44509_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // Syncing first keeps the service's current track before the list refresh, the
                    // indicator update and the save.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicatorsFromPrefs();
                    savePlaylist();

                    // Keep the audio service on the same playlist.
                    if (fromSamePlaylist) {
                        // fromSamePlaylist can only be true when audioService was non-null above,
                        // so this call cannot hit a null service.
                        audioService.setPlaylist(playlist);
                        audioService.currentPlaylistIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist() &&
                                audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if this list is also being used by the audio service.
                boolean fromSamePlaylist = false;
                if (audioService != null) {
                    Playlist playingList = audioService.getPlaylist();
                    if (playingList == null || playingList.isSamePlaylist(playlist)) {
                        fromSamePlaylist = true;
                    }
                }

                // Retrieve and apply saved repeat mode and playlist mode preferences.
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.PlaylistMode playlistMode = Audio44509.this.getPlaylistModePref();

                // Get playlist from the playlist manager.
                Playlist newPlaylist =
                        Audio44509_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicatorsFromPrefs();

                    // Keep the audio service on the same playlist.
                    if (fromSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.currentPlaylistIndex = 0;
                    }
                }
                // The spinner started by expandPlaylist stops here whether or not a playlist
                // arrived.
                stopRefreshProgress();
            } else if ("lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "lex.smoothjazzmusic.biz.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
