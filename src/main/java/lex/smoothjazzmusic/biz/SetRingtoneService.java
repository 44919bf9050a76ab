/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent checks that the
 * item names a stored (non-stream) track and that shared storage is mounted, takes the file name
 * from the track uri, then picks storeThroughMediaStore on Android 10 and later or
 * storeInPublicFolder before it. Both read the track through openTrack and copy, fill the entry
 * with soundValues and look for an entry to reuse with find. The content uri they return becomes
 * the system default for the sound type. Any IOException or SecurityException along the way ends
 * in the error broadcast instead.
 */
package lex.smoothjazzmusic.biz;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it (a bundled
 * asset, or a remote file over HTTP) into the public Ringtones, Notifications or Alarms folder,
 * registers the copy with the media store and sets it as the default for that sound type. Reports
 * the outcome with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The starting intent carries the track, the playlist's asset folder and a RingtoneManager
     * TYPE_ value in these three extras.
     */
    private static final String EXTRA_AUDIO_ITEM = "lex.smoothjazzmusic.biz.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "lex.smoothjazzmusic.biz.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "lex.smoothjazzmusic.biz.SetRingtoneService.RINGTONE_TYPE";
    /** The error broadcast's text saying what went wrong. */
    private static final String EXTRA_MESSAGE = "lex.smoothjazzmusic.biz.SetRingtoneService.MESSAGE";
    /**
     * Both broadcasts carry the sound type back; only the error one adds a message.
     */
    private static final String ACTION_RINGTONE_SET = "lex.smoothjazzmusic.biz.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "lex.smoothjazzmusic.biz.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // IntentService uses this name for its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no track, so nothing is copied and nothing is broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Worked out before the try so the error text can be formatted even when the item or its
        // title is missing; "" then.
        String title = item != null && item.title != null ? item.title : "";
        try {
            // Stream sources have no file behind them, so they fail here like a missing item, uri
            // or source.
            if (item == null || item.uri == null || item.source == null || item.source.isStream()) {
                throw new IOException("No stored track to copy");
            }
            // Both storage paths write to shared external storage, so any state other than mounted
            // (read-only included) is a failure.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                throw new IOException("External storage is not writable");
            }
            // Only the last path segment becomes the file name, e.g. "jazz/night.mp3" gives
            // "night.mp3"; a query string is not part of it.
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null || name.length() == 0) {
                throw new IOException("No file name in " + item.uri);
            }
            // From Android 10 on, files in the shared folders are created through the media store
            // rather than by path.
            Uri soundUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? storeThroughMediaStore(item, folder, name, type)
                    : storeInPublicFolder(item, folder, name, type);
            // A SecurityException here, as from the media store, is caught below and reported as
            // an error.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            Intent done = new Intent(ACTION_RINGTONE_SET);
            // The intent has this category, so only receivers whose filter lists the default
            // category match it.
            done.addCategory(Intent.CATEGORY_DEFAULT);
            done.putExtra(EXTRA_RINGTONE_TYPE, type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        } catch (IOException | SecurityException e) {
            Intent error = new Intent(ACTION_ERROR);
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra(EXTRA_RINGTONE_TYPE, type);
            // The message combines the track title and the exception text through a string
            // resource.
            error.putExtra(EXTRA_MESSAGE, getString(R.string.error_sound_not_stored, title, e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    /** The public folder of a sound type: Notifications, Alarms, or Ringtones. */
    private static String directoryFor(int type) {
        // Any type other than notification or alarm, including unknown values, lands in Ringtones.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Android 10 and later: the media store creates the file in the sound type's folder (an entry
     * of the same name there is reused) and the track is written through it.
     */
    private Uri storeThroughMediaStore(AudioItem item, String folder, String name, int type) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // Stored with a trailing slash, e.g. "Ringtones/"; the lookup below compares against this
        // exact string.
        String relativePath = directoryFor(type) + "/";
        ContentValues values = soundValues(item, name, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        Uri soundUri = find(collection,
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[]{relativePath, name});
        // Remembers whether this call created the entry, so a failed copy removes only an entry it
        // added and leaves an existing one in place.
        boolean inserted = soundUri == null;
        if (inserted) {
            soundUri = resolver.insert(collection, values);
            if (soundUri == null) {
                throw new IOException("The media store did not take " + name);
            }
        } else {
            // A reused entry gets the current title, MIME type and sound-kind flags.
            resolver.update(soundUri, values, null, null);
        }
        try (InputStream in = openTrack(item, folder);
             OutputStream out = resolver.openOutputStream(soundUri, "wt")) {
            if (out == null) {
                throw new IOException("Cannot write " + soundUri);
            }
            copy(in, out);
        } catch (IOException e) {
            if (inserted) {
                resolver.delete(soundUri, null, null);
            }
            throw e;
        }
        return soundUri;
    }

    /**
     * Before Android 10: the track is copied into the sound type's public folder and the file is
     * entered into the media store (its entry updated if it has one).
     */
    private Uri storeInPublicFolder(AudioItem item, String folder, String name, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        // mkdirs also creates missing parents; this fails only when the folder still is not a
        // directory afterwards.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, name);
        // FileOutputStream replaces a file of the same name, so setting the same track twice
        // overwrites it.
        try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException e) {
            // Removes the half-written copy before the error goes on to onHandleIntent.
            file.delete();
            throw e;
        }
        String path = file.getAbsolutePath();
        ContentValues values = soundValues(item, name, type);
        values.put(MediaStore.MediaColumns.DATA, path);
        // The size is read after the copy has closed, so it is the full length.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // The collection is chosen from the path itself.
        Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
        // Looking up by path lets a repeated copy of the same file update its entry rather than
        // add a second one.
        Uri soundUri = find(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        if (soundUri != null) {
            getContentResolver().update(soundUri, values, null, null);
            return soundUri;
        }
        soundUri = getContentResolver().insert(collection, values);
        if (soundUri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return soundUri;
    }

    /** The media store columns saying what the sound is and which kind it is. */
    private static ContentValues soundValues(AudioItem item, String name, int type) {
        // Lowercased so "Night.MP3" is looked up as "mp3".
        String extension = MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An unknown or empty extension falls back to audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        if (item.artist != null) {
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        }
        // At most one of the three flags is true; an unknown type clears all three even though
        // directoryFor files it under Ringtones.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        return values;
    }

    /** The uri of the first media store entry matching the selection, null if none does. */
    private Uri find(Uri collection, String selection, String[] args) {
        // Only the row id is needed to build the entry's uri.
        Cursor cursor = getContentResolver().query(collection, new String[]{BaseColumns._ID}, selection, args, null);
        if (cursor == null) {
            return null;
        }
        try {
            // When several entries match, only the first one the cursor returns is used.
            return cursor.moveToFirst() ? ContentUris.withAppendedId(collection, cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /** Opens the track: an asset inside the playlist folder, or a remote file over HTTP. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = item.uri;
            // Asset paths are relative to the assets root; folder "jazz" and uri "a.mp3" open
            // "jazz/a.mp3".
            if (folder != null && folder.length() > 0) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        // Every non-asset item is opened as a URL; getResponseCode sends the request.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int code = connection.getResponseCode();
        // Only a 200 answer is read; any other code is an error naming the code and uri.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * Copies in 8 KB chunks until read returns -1, writing exactly the bytes each read delivered;
     * the callers close both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
