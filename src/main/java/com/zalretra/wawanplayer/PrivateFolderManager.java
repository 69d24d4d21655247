/*
 * Hides videos by moving them into a "private" folder under the app's internal files directory,
 * and guards access with a credential kept in its own SharedPreferences file. lockVideo copies a
 * content URI into that folder under a timestamp name and writes a sibling "<id>.meta" file
 * holding the original display name. getVideos pairs each data file with that name, and
 * unlockVideo or deletePrivateVideo remove both files again. PIN and pattern are stored only as
 * SHA-256 hex from hash, which verifyPin compares against, while biometric setup records just the
 * method.
 */
package com.zalretra.wawanplayer;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class PrivateFolderManager {

    private static final String PREFS_NAME  = "private_folder";
    private static final String KEY_PIN_HASH = "pin_hash";
    private static final String KEY_METHOD   = "lock_method";
    private static final String KEY_IS_SET   = "is_set";
    private static final String PRIVATE_DIR  = "private";

    public static final int METHOD_NONE      = 0;
    public static final int METHOD_PIN       = 1;
    public static final int METHOD_PATTERN   = 2;
    public static final int METHOD_BIOMETRIC = 3;

    private final Context context;
    private final SharedPreferences prefs;
    private final File privateDir;

    /**
     * Creating the manager makes sure the folder and its .nomedia marker exist, so the other
     * methods can assume the directory is there; failures of mkdirs or createNewFile go
     * unreported.
     */
    public PrivateFolderManager(Context ctx) {
        this.context = ctx;
        this.prefs   = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.privateDir = new File(ctx.getFilesDir(), PRIVATE_DIR);
        if (!privateDir.exists()) privateDir.mkdirs();
        // Buat .nomedia agar MediaStore tidak scan folder ini
        File nomedia = new File(privateDir, ".nomedia");
        if (!nomedia.exists()) {
            try { nomedia.createNewFile(); } catch (Exception ignored) {}
        }
    }

    // ─── Setup / Status ───
    public boolean isSetup() { return prefs.getBoolean(KEY_IS_SET, false); }
    public int getLockMethod() { return prefs.getInt(KEY_METHOD, METHOD_NONE); }

    /**
     * Method, hash and setup flag go through one editor, so isSetup turns true together with a
     * usable hash.
     */
    public void setupPin(String pin) {
        prefs.edit()
             .putInt(KEY_METHOD, METHOD_PIN)
             .putString(KEY_PIN_HASH, hash(pin))
             .putBoolean(KEY_IS_SET, true)
             .apply();
    }

    public void setupPattern(String pattern) {
        prefs.edit()
             .putInt(KEY_METHOD, METHOD_PATTERN)
             .putString(KEY_PIN_HASH, hash(pattern))
             .putBoolean(KEY_IS_SET, true)
             .apply();
    }

    /**
     * No hash is written or cleared here, so one left by an earlier PIN or pattern setup stays in
     * place and verifyPin still checks against it.
     */
    public void setupBiometric() {
        prefs.edit()
             .putInt(KEY_METHOD, METHOD_BIOMETRIC)
             .putBoolean(KEY_IS_SET, true)
             .apply();
    }

    /**
     * Unlike the setup methods this never sets is_set, and any method value other than PIN,
     * pattern or biometric, METHOD_NONE included, changes nothing.
     */
    public void changeLockMethod(int method, String credential) {
        if (method == METHOD_PIN || method == METHOD_PATTERN) {
            prefs.edit().putInt(KEY_METHOD, method).putString(KEY_PIN_HASH, hash(credential)).apply();
        } else if (method == METHOD_BIOMETRIC) {
            prefs.edit().putInt(KEY_METHOD, METHOD_BIOMETRIC).apply();
        }
    }

    /**
     * PIN and pattern share one preference key, so this checks either one: the input is hashed the
     * same way and the two hex strings are compared.
     */
    public boolean verifyPin(String input) {
        String stored = prefs.getString(KEY_PIN_HASH, "");
        return stored.equals(hash(input));
    }

    // ─── File Operations ───
    public List<PrivateVideo> getVideos() {
        List<PrivateVideo> list = new ArrayList<>();
        File[] files = privateDir.listFiles();
        if (files == null) return list;
        for (File f : files) {
            // Skipping the marker and every .meta sidecar leaves only data files; their order is
            // whatever listFiles returns.
            if (f.getName().equals(".nomedia") || f.getName().endsWith(".meta")) continue;
            // A missing or unreadable sidecar makes readMeta return null, and the timestamp file
            // name is shown instead.
            String origName = readMeta(f.getName());
            list.add(new PrivateVideo(f, origName != null ? origName : f.getName()));
        }
        return list;
    }

    public boolean lockVideo(Uri srcUri, String originalName, CopyCallback cb) {
        try {
            // The current time in milliseconds names the data file and also keys its .meta
            // sidecar, which is how getVideos later finds the original name.
            String safeId = String.valueOf(System.currentTimeMillis());
            File dest = new File(privateDir, safeId);
            writeMeta(safeId, originalName);
            InputStream is = context.getContentResolver().openInputStream(srcUri);
            if (is == null) return false;
            FileOutputStream fos = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            int n;
            long total = 0;
            while ((n = is.read(buf)) != -1) {
                fos.write(buf, 0, n);
                total += n;
                // The callback gets the running total after each read of up to 8192 bytes, so a
                // 20000-byte video reports 8192, 16384, then 20000.
                if (cb != null) cb.onProgress(total);
            }
            is.close();
            fos.close();
            // Sekarang coba hapus original (best effort)
            try { context.getContentResolver().delete(srcUri, null, null); } catch (Exception ignored) {}
            // True is returned once the copy is closed, whatever happened to the source.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean unlockVideo(PrivateVideo video, UnlockCallback cb) {
        try {
            File src = video.file;
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Video.Media.DISPLAY_NAME, video.originalName);
            cv.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Only API 29 and later accept RELATIVE_PATH; below that the entry is inserted
                // without a folder.
                cv.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            }
            // From API 29 the video collection refuses Download as a folder, so the copy goes
            // into the Downloads collection there.
            Uri destUri = context.getContentResolver()
                .insert(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? MediaStore.Downloads.EXTERNAL_CONTENT_URI
                        : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
            if (destUri == null) return false;

            InputStream is = new FileInputStream(src);
            OutputStream os = context.getContentResolver().openOutputStream(destUri);
            if (os == null) { is.close(); return false; }
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) os.write(buf, 0, n);
            is.close(); os.close();
            // The private file and its sidecar are removed only after the full copy has been
            // written and closed, so a failure earlier on leaves the video locked.
            src.delete();
            new File(privateDir, src.getName() + ".meta").delete();
            if (cb != null) cb.onDone(destUri);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void deletePrivateVideo(PrivateVideo video) {
        video.file.delete();
        new File(privateDir, video.file.getName() + ".meta").delete();
    }

    // ─── Meta ───
    private void writeMeta(String id, String originalName) {
        try {
            File meta = new File(privateDir, id + ".meta");
            FileOutputStream fos = new FileOutputStream(meta);
            fos.write(originalName.getBytes("UTF-8"));
            fos.close();
        } catch (Exception ignored) {}
    }

    private String readMeta(String id) {
        try {
            File meta = new File(privateDir, id + ".meta");
            if (!meta.exists()) return null;
            FileInputStream fis = new FileInputStream(meta);
            // The buffer is sized from the file length and filled by a single read call before
            // UTF-8 decoding.
            byte[] bytes = new byte[(int) meta.length()];
            fis.read(bytes);
            fis.close();
            return new String(bytes, "UTF-8");
        } catch (Exception e) { return null; }
    }

    // ─── Hash ───
    public static String hash(String input) {
        try {
            // The digest becomes lowercase hex, two characters per byte, so a hash is 64
            // characters; if the digest cannot be computed the input comes back unchanged.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return input; }
    }

    // ─── Data classes ───
    public static class PrivateVideo {
        public final File file;
        public final String originalName;
        public PrivateVideo(File file, String originalName) {
            this.file = file;
            this.originalName = originalName;
        }
        public long size() { return file.length(); }
    }

    public interface CopyCallback { void onProgress(long bytesCopied); }
    public interface UnlockCallback { void onDone(Uri newUri); }
}
