/*
 * Copies a track into shared media storage and sets the copy as the system default sound of the
 * requested type. The ringtone type picks the directory and the MediaStore flag, open picks where
 * the bytes come from, and store updates the row left by an earlier copy of the same name or else
 * inserts one. From Android Q the file is created through MediaStore and written through its uri;
 * before Q the file is written first and then recorded by its path.
 */
package com.MivaRia;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (an asset of the
 * list's folder, a local file, or an http(s) file it downloads) into the public directory for the
 * type as a MediaStore entry with the type's flag and the track's title, and sets it as the default. Broadcasts
 * RINGTONE_SET, or ERROR on any failure (a live stream included).
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.MivaRia.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.MivaRia.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.MivaRia.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.MivaRia.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.MivaRia.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IOException or RuntimeException anywhere in the copy, such as from a missing extra or
        // an unreachable URL, counts as failure, so exactly one broadcast goes out per intent.
        boolean set;
        try {
            set = setRingtone(intent);
        } catch (IOException | RuntimeException e) {
            set = false;
        }
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent through LocalBroadcastManager, so only receivers in this process hear the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setRingtone(Intent intent) throws IOException {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Live streams are refused before any file or row is touched.
        if (item.type.isLiveStream())
            return false;
        // An absent extra means TYPE_RINGTONE; any value other than notification or alarm is
        // stored like a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory;
        String flag;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.Media.IS_RINGTONE;
        }

        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && !item.title.isEmpty() ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                name.toLowerCase(Locale.US).endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
        values.put(flag, true);
        Uri uri;
        // The source is opened before either storage branch and stays open across the copy;
        // try-with-resources closes it on every return.
        try (InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER))) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore places the file in the public directory.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // Looking up the same relative path and display name first lets a repeated call
                // reuse the row from an earlier copy instead of adding a second entry.
                uri = store(values, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                        + MediaStore.MediaColumns.DISPLAY_NAME + "=?", directory + "/", name);
                if (uri == null)
                    return false;
                // Mode wt truncates, so a shorter track written over an earlier copy leaves none
                // of the old bytes behind.
                try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                    copy(in, out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // A directory that neither exists nor can be created ends the call with false
                // before anything is written.
                if (!dir.isDirectory() && !dir.mkdirs())
                    return false;
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                // DATA and SIZE are set only after the output stream has closed, so the recorded
                // size is that of the complete file.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                uri = store(values, MediaStore.MediaColumns.DATA + "=?", file.getAbsolutePath());
                if (uri == null)
                    return false;
            }
        }
        // Reached only when store returned a row, so the default never points at a null uri.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** Updates the MediaStore row that matches the selection (a copy set before), or inserts one. */
    private Uri store(ContentValues values, String selection, String... args) {
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = getContentResolver().query(table,
                new String[] { MediaStore.MediaColumns._ID }, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                Uri row = ContentUris.withAppendedId(table, cursor.getLong(0));
                // An update never rewrites the row's path column; only the other values change.
                values.remove(MediaStore.MediaColumns.DATA);
                getContentResolver().update(row, values, null, null);
                return row;
            }
        }
        // No matching row, or a null cursor, leads to an insert, which can return null; callers
        // treat null as failure.
        return getContentResolver().insert(table, values);
    }

    /** The track's data: an asset of the folder, an http(s) download or a local file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(Playlist.assetPath(folder, item.uri));
        if (AudioItem.isHttp(item.uri))
            return new URL(item.uri).openStream();
        // A file: uri is turned into a plain path; any other string is used as a path as it
        // stands.
        return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }
}
