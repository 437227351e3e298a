/*
 * Keeps per-URL cache records (state, pinned flag, size, file name) in a LinkedHashMap guarded by
 * the object's monitor. Writers go through entry, which may move the eldest records into an
 * evicted list. After the lock is released, dropEvicted deletes their files and the listeners are
 * told, so listener code never runs under the lock. mergeFrom, writeTo and readFrom work on
 * snapshots or on freshly parsed maps, so no lock is held during file I/O.
 */
package com.MivaRia;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The download cache's entries by item URL, in insertion order, thread-safe. Past its capacity the
 * eldest entry is dropped and its cached file deleted. Listeners are called after a change,
 * outside the lock.
 *
 * File form (UTF-8): one line per entry, five TAB-separated fields: key, state name, pinned
 * (true/false), size (decimal), file name (may be empty).
 */
public class AudioCacheMap {
    /**
     * Called once per evicted pinned entry that had a file, with its key, the full path tried and
     * whether the file is now gone.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /** A sentinel compared with ==. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Each listener is read once into a local before it is called, so setting it to null from
     * another thread cannot cause a NullPointerException mid-call.
     */
    volatile CacheSession.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    /**
     * Zero or less means every new key first evicts all existing ones; EMPTY is built that way.
     */
    private final int capacity;
    /**
     * Insertion order, not access order: reads and updates never move an entry, so eviction
     * removes the key that was added earliest.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    static String directory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * The entry for key, created when absent. A new key past the capacity drops the eldest
     * entries into evicted. Called under the lock.
     */
    private CacheItem entry(String key, List<Map.Entry<String, CacheItem>> evicted) {
        CacheItem item = items.get(key);

        if (item == null) {
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();

            // Eviction happens only when a new key is added: with capacity 3 and keys a, b, c,
            // adding d removes a and leaves b, c, d.
            while (items.size() >= capacity && eldest.hasNext()) {
                evicted.add(eldest.next());
                eldest.remove();
            }

            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    /** Deletes the files of evicted entries and reports each; called outside the lock. */
    private void dropEvicted(List<Map.Entry<String, CacheItem>> evicted) {
        for (Map.Entry<String, CacheItem> entry : evicted) {
            CacheItem item = entry.getValue();

            // Only pinned entries with a file name have their file deleted and reported; other
            // evicted entries just leave the map.
            if (item.pinned && item.fileName.length() > 0) {
                File file = new File(directory(), item.fileName);
                // A file that is already missing counts as deleted.
                boolean deleted = file.delete() || !file.exists();
                DeleteListener listener = deleteListener;

                if (listener != null) {
                    listener.onDeleted(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public void setCached(String key, boolean cached) {
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();

        synchronized (this) {
            entry(key, evicted).pinned = cached;
        }

        dropEvicted(evicted);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        setSizeAndStatus(key, null, status);
    }

    public String getDirectory() {
        return directory();
    }

    /**
     * A path in the cache directory that no file and no entry uses yet, named after the key's last
     * path segment.
     */
    public synchronized String createPath(String key) {
        // Query and fragment are cut first, so a key ending in /d/song.mp3?x=1 gives song.mp3; any
        // character other than letters, digits, dot, underscore and hyphen becomes an underscore.
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");

        if (name.isEmpty()) {
            name = "audio";
        }

        // Names held by entries count as taken even when their file does not exist yet, so two
        // downloads never get the same name.
        Set<String> taken = new HashSet<>();

        for (CacheItem item : items.values()) {
            taken.add(item.fileName);
        }

        int dot = name.lastIndexOf('.');
        // A leading dot (index 0) is not treated as an extension, so a taken .cfg becomes .cfg-1.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(directory(), name);

        // If song.mp3 is taken, the next tries are song-1.mp3, then song-2.mp3, and so on. No file
        // is created, so the name is held only once setPath records it.
        for (int n = 1; taken.contains(file.getName()) || file.exists(); n++) {
            file = new File(directory(), base + "-" + n + extension);
        }

        return file.getPath();
    }

    public void setPath(String key, String path) {
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();

        synchronized (this) {
            // Only the last path segment is stored; a null path clears the entry's file name.
            entry(key, evicted).fileName = path == null ? "" : new File(path).getName();
        }

        dropEvicted(evicted);
    }

    /**
     * The cached file's path for a key ("" when it has no file name), or, for any other non-empty
     * argument, that bare file name in the cache directory. Never null.
     */
    public synchronized String getPath(String keyOrFileName) {
        if (keyOrFileName == null || keyOrFileName.isEmpty()) {
            return "";
        }

        // The key is looked up first; an entry with no file name gives "", even though the
        // argument itself is non-empty.
        CacheItem item = items.get(keyOrFileName);
        String name = item != null ? item.fileName : keyOrFileName;

        return name.isEmpty() ? "" : new File(directory(), name).getPath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /** A snapshot of the entry, or an empty item for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public void setSize(String key, int size) {
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();

        synchronized (this) {
            entry(key, evicted).size = size;
        }

        dropEvicted(evicted);
    }

    public void setSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        // Boxing the size lets the private overload tell "keep the size" (null) apart from a real
        // value.
        setSizeAndStatus(key, Integer.valueOf(size), status);
    }

    private void setSizeAndStatus(String key, Integer size, CacheItem.CacheState status) {
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();

        synchronized (this) {
            CacheItem item = entry(key, evicted);

            // setStatus passes null, so a status change keeps the stored size.
            if (size != null) {
                item.size = size;
            }

            item.state = status;
        }

        dropEvicted(evicted);

        // The status listener is called on the calling thread after the lock is released and
        // evictions are handled, even when the status did not change.
        CacheSession.StatusListener listener = statusListener;

        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** Copies every entry of other into this map; other's entries replace same-key ones. */
    public void mergeFrom(AudioCacheMap other) {
        // other is copied under its own lock and the copies are added under this one; the two
        // locks are never held together, so merging in either direction cannot deadlock.
        putAll(other.snapshot());
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }

        return copy;
    }

    private void putAll(Map<String, CacheItem> entries) {
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                entry(entry.getKey(), evicted);
                // entry() is called only to evict for new keys; the put then replaces the
                // placeholder, or an existing record in place, keeping its position.
                items.put(entry.getKey(), entry.getValue());
            }
        }

        dropEvicted(evicted);
    }

    public void writeTo(OutputStream out) throws IOException {
        StringBuilder text = new StringBuilder();

        // Building the text from a snapshot keeps the lock free while writing.
        for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
            CacheItem item = entry.getValue();

            text.append(entry.getKey()).append('\t').append(item.state.name()).append('\t')
                .append(item.pinned).append('\t').append(item.size).append('\t')
                .append(item.fileName).append('\n');
        }

        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        writer.write(text.toString());
        // The writer is flushed, not closed, so the caller's stream stays open and the caller
        // still has to close it.
        writer.flush();
    }

    /** Adds the entries of a cache-map file; a line that does not parse adds nothing and throws. */
    public void readFrom(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        String line;

        while ((line = reader.readLine()) != null) {
            // The -1 limit keeps trailing empty fields, so a line ending in a TAB with an empty
            // file name still has five fields; a blank line has one field and fails the whole
            // read.
            String[] fields = line.split("\t", -1);

            try {
                // Boolean.parseBoolean reads anything other than "true" as false, so the pinned
                // field is first checked for an exact match.
                if (fields.length != 5 || !fields[2].matches("true|false")) {
                    throw new IllegalArgumentException();
                }

                CacheItem item = new CacheItem();
                // An unknown state name or a non-numeric size throws IllegalArgumentException
                // (NumberFormatException is a subclass), which becomes IOException below.
                item.state = CacheItem.CacheState.valueOf(fields[1]);
                item.pinned = Boolean.parseBoolean(fields[2]);
                item.size = Integer.parseInt(fields[3]);
                item.fileName = fields[4];
                // A key repeated in the file keeps its first position but takes the later line's
                // values.
                entries.put(fields[0], item);
            }
            catch (IllegalArgumentException ex) {
                throw new IOException("Bad cache map line: " + line);
            }
        }

        putAll(entries);
    }
}
