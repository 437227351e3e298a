/*
 * Exercises AudioCacheMap on its own: eviction at capacity with its delete callback, path lookup,
 * file naming, and all-or-nothing reading of the saved format.
 */
package com.MivaRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AudioCacheMapTest {
    private final List<String> deleted = new ArrayList<>();
    /**
     * Capacity 2; every delete callback is recorded as key, path and outcome.
     */
    private final AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean ok) {
            deleted.add(key + " " + path + " " + ok);
        }
    });

    @Test
    public void capacityDropsTheEldestEntryAndDeletesItsFile() throws IOException {
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        File file = new File(map.createPath("http://h/a.wav"));
        assertTrue(file.createNewFile());
        map.setPath("a", file.getPath());
        map.setCached("a", true);
        map.setStatus("b", CacheItem.CacheState.READY);

        // A third entry exceeds capacity 2, so a, the eldest, is dropped and its file deleted.
        map.setCached("c", false);

        assertFalse(map.hasItem("a") || file.exists());
        assertEquals(List.of("a " + file.getPath() + " true"), deleted);
        // Adding d drops b, which had no path, so no further callback comes.
        map.setCached("d", false);  // b had no file
        assertEquals(1, deleted.size());
    }

    @Test
    public void getPathResolvesKeysAndBareFileNames() {
        String dir = map.getDirectory();
        map.setPath("k", dir + "/song.wav");
        map.setStatus("empty", CacheItem.CacheState.QUEUED);

        assertEquals(new File(dir, "song.wav").getPath(), map.getPath("k"));
        // An entry without a path and a null key both read as the empty string.
        assertEquals("", map.getPath("empty"));
        // An unknown key is taken as a file name inside the cache directory.
        assertEquals(new File(dir, "other.wav").getPath(), map.getPath("other.wav"));
        assertEquals("", map.getPath(null));
    }

    @Test
    public void createPathAvoidsNamesInUse() {
        String path = map.createPath("http://h/x/a b.wav?q=1");
        assertEquals(new File(map.getDirectory(), "a_b.wav").getPath(), path);
        map.setPath("k", path);

        // With a_b.wav taken, the same name from another host gets -1 before its extension.
        assertEquals(new File(map.getDirectory(), "a_b-1.wav").getPath(), map.createPath("http://g/a b.wav"));
        assertEquals(new File(map.getDirectory(), "audio").getPath(), map.createPath("http://g/"));
    }

    @Test
    public void readFromRejectsABadLineWholly() {
        try {
            // The second line's yes is not a boolean, so the read fails and the valid first line
            // is not kept either.
            map.readFrom(new ByteArrayInputStream("good\tREADY\ttrue\t0\tg\nk\tREADY\tyes\t0\tf".getBytes(StandardCharsets.UTF_8)));
            fail();
        } catch (IOException expected) {
            assertFalse(map.hasItem("good"));
        }
    }
}
