package com.zalretra.wawanplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class PrivateFolderManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrivateFolderManager pfm = new PrivateFolderManager(app);
    private final ShadowContentResolver resolver = shadowOf(app.getContentResolver());
    /**
     * The folder the manager is expected to store videos in; tests look for files there directly.
     */
    private final File dir = new File(app.getFilesDir(), "private");
    /**
     * Byte counts handed to lockVideo's progress callback.
     */
    private final List<Long> progress = new ArrayList<>();

    @Test public void setsUpEachLockMethod() {
        assertFalse(pfm.isSetup());
        assertEquals(PrivateFolderManager.METHOD_NONE, pfm.getLockMethod());
        // A pattern is given as dash-separated cell numbers.
        pfm.setupPattern("0-1-2-5");
        assertTrue(pfm.isSetup());
        assertEquals(PrivateFolderManager.METHOD_PATTERN, pfm.getLockMethod());
        pfm.setupPin("1234");
        assertEquals(PrivateFolderManager.METHOD_PIN, pfm.getLockMethod());
        pfm.setupBiometric();
        assertEquals(PrivateFolderManager.METHOD_BIOMETRIC, pfm.getLockMethod());
        // Biometric keeps the PIN as a fallback.
        assertTrue(new PrivateFolderManager(app).verifyPin("1234"));
    }

    @Test public void verifiesAndChangesTheCredential() {
        pfm.setupPin("1234");
        assertTrue(pfm.verifyPin("1234"));
        assertFalse(pfm.verifyPin("4321"));
        // Changing to a pattern replaces the PIN; verifyPin checks whichever credential is set.
        pfm.changeLockMethod(PrivateFolderManager.METHOD_PATTERN, "0-3-6");
        assertEquals(PrivateFolderManager.METHOD_PATTERN, pfm.getLockMethod());
        assertTrue(pfm.verifyPin("0-3-6"));
        assertFalse(pfm.verifyPin("1234"));
        // A change to METHOD_NONE must leave both the method and the old pattern in place.
        pfm.changeLockMethod(PrivateFolderManager.METHOD_NONE, "9");
        assertEquals(PrivateFolderManager.METHOD_PATTERN, pfm.getLockMethod());
        assertFalse(pfm.verifyPin("9"));
    }

    private PrivateFolderManager.PrivateVideo lock(String name, int size) {
        // The URI ends in the size, so clips of different sizes get distinct URIs.
        Uri src = Uri.parse("content://media/external/video/media/" + size);
        resolver.registerInputStream(src, new ByteArrayInputStream(new byte[size]));
        // lockVideo must copy the stream, report progress and delete the source URI.
        assertTrue(pfm.lockVideo(src, name, progress::add));
        assertTrue(resolver.getDeletedUris().contains(src));
        // get(0) is the new video only while the folder held nothing before.
        return pfm.getVideos().get(0);
    }

    @Test public void locksAVideoIntoThePrivateFolder() {
        PrivateFolderManager.PrivateVideo v = lock("holiday.mp4", 20000);
        // Progress is cumulative in 8192-byte steps: 20000 bytes report 8192, 16384 and finally
        // 20000.
        assertEquals(Arrays.asList(8192L, 16384L, 20000L), progress);
        assertEquals("holiday.mp4", v.originalName);
        assertEquals(20000, v.size());
        // The original name lives in a file named after the stored file plus .meta.
        assertTrue(new File(dir, v.file.getName() + ".meta").exists());
        // An unregistered URI gives false, and a null callback is accepted.
        assertFalse(pfm.lockVideo(Uri.parse("content://media/none/1"), "x.mp4", null));
    }

    @Test public void listsVideosWithTheirNamesAndSizes() throws Exception {
        lock("a.mp4", 10);
        // A file with no .meta beside it must be listed under its own name and size, here 42 and
        // 0.
        File bare = new File(dir, "42");
        assertTrue(bare.createNewFile());
        List<String> seen = new ArrayList<>();
        for (PrivateFolderManager.PrivateVideo v : pfm.getVideos()) seen.add(v.originalName + ":" + v.size());
        // Sorted because the listing order is not part of what is checked.
        seen.sort(null);
        assertEquals(Arrays.asList("42:0", "a.mp4:10"), seen);
    }

    /** The device's MediaStore: records the insert and hands back a new row's URI. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static so the test can read the recorded values after the resolver has called insert.
         */
        static final List<ContentValues> inserts = new ArrayList<>();
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserts.add(values);
            // Hands back the URI passed in with 7 appended, the row unlockVideo then writes to.
            return Uri.withAppendedPath(uri, "7");
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void unlocksAVideoIntoDownloads() {
        PrivateFolderManager.PrivateVideo v = lock("trip.mkv", 3000);
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreStandIn());
        Uri dest = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "7");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resolver.registerOutputStream(dest, out);
        List<Uri> done = new ArrayList<>();
        // The callback must get the new row's URI, all 3000 bytes must land in out, and the insert
        // must carry the original name and the Download folder.
        assertTrue(pfm.unlockVideo(v, done::add));
        assertEquals(Arrays.asList(dest), done);
        assertEquals(3000, out.size());
        ContentValues cv = MediaStoreStandIn.inserts.get(0);
        assertEquals("trip.mkv", cv.getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        assertEquals("Download", cv.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
        // The private copy and its .meta must be gone after unlocking.
        assertTrue(pfm.getVideos().isEmpty());
        assertFalse(new File(dir, v.file.getName() + ".meta").exists());
    }

    @Test public void deletesAVideoAndItsName() {
        PrivateFolderManager.PrivateVideo v = lock("b.mp4", 5);
        // Deleting must remove the file, its .meta and the list entry.
        pfm.deletePrivateVideo(v);
        assertFalse(v.file.exists());
        assertFalse(new File(dir, v.file.getName() + ".meta").exists());
        assertTrue(pfm.getVideos().isEmpty());
    }
}
