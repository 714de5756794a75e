package com.galrotia.lagupramukalengkap;

import android.app.IntentService;
import android.content.ContentResolver;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An {@link IntentService} that sets a track as the default ringtone, notification sound or alarm
 * sound.
 * <p>
 * It takes the extras {@link #EXTRA_AUDIO_ITEM} (the {@link AudioItem}), {@link #EXTRA_AUDIO_FOLDER}
 * (the playlist's asset folder, may be null or empty) and {@link #EXTRA_RINGTONE_TYPE} (one of
 * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM). It copies the track into the
 * public Ringtones, Notifications or Alarms folder and enters it in the media store (before
 * Android 10 as a file it names, from Android 10 through the media store, which names the file),
 * replacing the entry of an earlier copy, and makes it the default of its type. It then sends a
 * local broadcast: {@link #ACTION_RINGTONE_SET} with the type and the media store uri, or
 * {@link #ACTION_ERROR} with a message to show. Both carry {@link Intent#CATEGORY_DEFAULT}.
 */
public class SetRingtoneService extends IntentService {

    private static final String BASE = "com.galrotia.lagupramukalengkap.SetRingtoneService.";

    /** Extra: the {@link AudioItem} to set. */
    private static final String EXTRA_AUDIO_ITEM = BASE + "AUDIO_ITEM";

    /** Extra: the asset folder of the item's playlist; null or empty for none. */
    private static final String EXTRA_AUDIO_FOLDER = BASE + "AUDIO_FOLDER";

    /** Extra (int): the RingtoneManager TYPE_ to set; also sent back with {@link #ACTION_RINGTONE_SET}. */
    private static final String EXTRA_RINGTONE_TYPE = BASE + "RINGTONE_TYPE";

    /** Extra of {@link #ACTION_RINGTONE_SET} (a {@link Uri}): the media store entry now the default. */
    private static final String EXTRA_RINGTONE_URI = BASE + "RINGTONE_URI";

    /** Extra of {@link #ACTION_ERROR} (a String): the message to show. */
    private static final String EXTRA_ERROR_MESSAGE = BASE + "ERROR_MESSAGE";

    /** Broadcast once the track is the default of its type. */
    private static final String ACTION_RINGTONE_SET = BASE + "RINGTONE_SET";

    /** Broadcast when the track could not be set. */
    private static final String ACTION_ERROR = BASE + "ERROR";

    /** Connect and read timeouts for a remote track, in milliseconds. */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String typeName = typeName(type);
        if ((item == null) || (item.uri == null) || (typeName == null)) {
            sendError(getString(R.string.internal_error));
            return;
        }
        if (item.type.isLiveStream()) {
            sendError(getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendError(getString(R.string.unable_to_set_no_external_storage, typeName));
            return;
        }

        File directory = Environment.getExternalStoragePublicDirectory(directoryName(type));
        File file = new File(directory, fileName(item));
        Uri ringtoneUri;
        try {
            InputStream track = openTrack(item, folder);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ringtoneUri = storeThroughMediaStore(track, file, item, type);
                } else {
                    ringtoneUri = storeAsFile(track, file, item, type);
                }
            } finally {
                track.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            sendError(getString(R.string.unable_to_access_file));
            return;
        } catch (RuntimeException e) {
            // The media store refused the entry.
            e.printStackTrace();
            sendError(getString(R.string.internal_error));
            return;
        }
        if (ringtoneUri == null) {
            sendError(getString(R.string.internal_error));
            return;
        }

        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
        } catch (RuntimeException e) {
            // No permission to write the system settings.
            e.printStackTrace();
            sendError(getString(R.string.internal_error));
            return;
        }

        Intent setIntent = new Intent(ACTION_RINGTONE_SET);
        setIntent.addCategory(Intent.CATEGORY_DEFAULT);
        setIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
        setIntent.putExtra(EXTRA_RINGTONE_URI, ringtoneUri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(setIntent);
    }

    /**
     * Opens the item's track: a bundled asset (under the folder when one is given), a stored file
     * (a path or a file:// uri), or a remote file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        String uri = item.uri;
        if (item.isAsset()) {
            String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + uri : uri;
            return getAssets().open(path);
        }
        if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            return connection.getInputStream();
        }
        return new FileInputStream(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
    }

    /** Copies the track into the output; closes both. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Before Android 10: copies the track into the file and enters the file in the media store.
     * Returns the entry's uri, or null.
     */
    private Uri storeAsFile(InputStream track, File file, AudioItem item, int type) throws IOException {
        File directory = file.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        deleteEntry(file);
        try {
            copy(track, new FileOutputStream(file));
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        ContentValues values = soundValues(file, item, type);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * From Android 10, where apps may not name the file of a media store entry: enters the sound
     * in the type's public folder and writes the track through the media store. Returns the
     * entry's uri, or null.
     */
    private Uri storeThroughMediaStore(InputStream track, File file, AudioItem item, int type)
            throws IOException {
        deleteEntry(file);
        ContentValues values = soundValues(file, item, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName(type));
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        try {
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("Cannot write " + uri);
            }
            copy(track, out);
        } catch (IOException | RuntimeException e) {
            resolver.delete(uri, null, null);
            throw e;
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, done, null, null);
        return uri;
    }

    /** The media store columns of a sound of the type. */
    private static ContentValues soundValues(File file, AudioItem item, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                ((item.title != null) && (item.title.length() > 0)) ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /** Deletes the media store entry of the file, if there is one, so a new entry replaces it. */
    private void deleteEntry(File file) {
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.MediaColumns.DATA + "=?";
        String[] selectionArgs = new String[] { file.getAbsolutePath() };
        Cursor existing = resolver.query(contentUri, new String[] { BaseColumns._ID }, selection,
                selectionArgs, null);
        if (existing != null) {
            try {
                if (existing.moveToFirst()) {
                    resolver.delete(contentUri, selection, selectionArgs);
                }
            } finally {
                existing.close();
            }
        }
    }

    /** Broadcasts {@link #ACTION_ERROR} with the message. */
    private void sendError(String message) {
        Intent errorIntent = new Intent(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
    }

    /** The name of the file in shared storage: the last part of the item's uri, else its title. */
    private static String fileName(AudioItem item) {
        String name = Uri.parse(item.uri).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {
            name = ((item.title != null) && (item.title.length() > 0)) ? item.title + ".mp3" : "sound.mp3";
        }
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** The shown name of a sound type, or null for an unknown type. */
    private String typeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return null;
        }
    }

    /** The public folder for a sound type. */
    private static String directoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
