package com.MivaRia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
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
 * Makes a track the default ringtone, notification sound or alarm: copies it (an asset of the
 * list's folder, a local file, or an http(s) file it downloads) into the public directory for the
 * type, adds it to MediaStore with the type's flag and sets it as the default. Broadcasts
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
        boolean set = false;
        try {
            set = setRingtone(intent);
        } catch (IOException | RuntimeException e) {
            set = false;
        }
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setRingtone(Intent intent) throws IOException {
        AudioItem item = (intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null);
        if (item == null || item.uri == null || item.type.isLiveStream())
            return false;
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory;
        String flag;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
        } else if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.Media.IS_RINGTONE;
        } else
            return false;

        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.isEmpty())
            return false;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs())
            return false;
        File file = new File(dir, name);
        copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), file);

        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                new String[] { file.getAbsolutePath() });
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && !item.title.isEmpty() ? item.title : name);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                name.toLowerCase().endsWith(".wav") ? "audio/wav" : "audio/mpeg");
        values.put(flag, true);
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null)
            return false;
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** Copies the track to file; a failed copy leaves no partial file. */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isAsset())
            in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        else if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            in = connection.getInputStream();
        }
        else
            in = new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        boolean done = false;
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1)
                out.write(buffer, 0, n);
            done = true;
        } finally {
            if (connection != null)
                connection.disconnect();
            if (!done)
                file.delete();
        }
    }
}
