/*
 * Plays a video, optionally as one item of a passed-in playlist, full screen with a media3
 * ExoPlayer, building its controls, gesture layer, hints and subtitle overlay in code. onCreate
 * prepares the window and PiP receiver, builds the views and loads the subtitle style before
 * initPlayer, which needs those views, reads the intent extras and defers the resume seek and
 * subtitle restore to the first STATE_READY. Resume positions and subtitle choices are stored per
 * video in SharedPreferences under the hash of the URI string. One main-thread Handler runs the
 * seek bar refresh and every delayed hide, and the enteringPip and wasInPip flags keep lifecycle
 * callbacks around a PiP switch from pausing or resuming playback.
 */
package com.zalretra.wawanplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * Annotated with UnstableApi so its calls into media3 APIs marked unstable pass the library's lint
 * check. All fields are touched on the main thread; the two subtitle-parsing threads only read
 * snapshots and hand their results back through runOnUiThread.
 */
@UnstableApi
public class PlayerActivity extends Activity {

    /**
     * Intent extra keys; initPlayer reads EXTRA_URI for the video to open and EXTRA_PLAYLIST with
     * EXTRA_PL_INDEX for the list that prev, next and the end-of-video dialog walk through.
     */
    public static final String EXTRA_URI      = "uri";
    public static final String EXTRA_MIME     = "mime";
    public static final String EXTRA_PLAYLIST = "playlist";
    public static final String EXTRA_PL_INDEX = "pl_index";
    /**
     * Stays null unless the intent carried a non-empty playlist; playAdjacentVideo and
     * showEndOfVideoDialog test for null before indexing it with plIndex.
     */
    private String[] playlist = null;
    private int      plIndex  = 0;

    /**
     * Three separate preference files: resume positions per video, the subtitle style shared by
     * every video, and the external subtitle file and offset saved per video.
     */
    private static final String PREFS_RESUME   = "resume_pos";
    private static final String PREFS_SUB      = "sub_style";
    private static final String PREFS_SUBTITLE = "subtitle_state";

    /**
     * Request code that onActivityResult matches to recognise the result of the document picker
     * opened by pickSubtitleFile.
     */
    private static final int   REQ_SUBTITLE  = 51;
    /**
     * Parallel to SPEED_LABELS: showSpeedMenu uses the same index i for the label shown and the
     * speed applied, so both arrays must keep the same length and order.
     */
    private static final float[] SPEEDS      = {0.25f,0.5f,0.75f,1f,1.25f,1.5f,1.75f,2f};
    private static final String[] SPEED_LABELS = {"0.25x","0.5x","0.75x","1x","1.25x","1.5x","1.75x","2x"};
    /**
     * Indexed by aspectMode, in the same order as the modes array in cycleAspect: 0 is Fit, 1 is
     * Fill, 2 is Zoom.
     */
    private static final String[] ASPECT_LABELS = {"Fit","Fill","Zoom"};

    /**
     * Created in initPlayer and released and set to null in onDestroy; callbacks that can fire
     * late, such as the PiP receiver and the subtitle threads, check it for null first.
     */
    private ExoPlayer  player;
    private PlayerView playerView;
    /**
     * The PlayerView's own subtitle view, which renders embedded text tracks; external subtitle
     * files are drawn by customSub instead, and applySubtitleStyle styles both.
     */
    private SubtitleView subView;
    private View         controlsOverlay;

    /**
     * Created in buildLayout, which runs before initPlayer, so the null checks in initPlayer find
     * it already attached.
     */
    private CustomSubtitleOverlay customSub = null;
    /**
     * Multiplier on the default subtitle size, from 0.5 to 2.5 through the size picker; the colour
     * and edge fields below start at the same defaults loadSubtitlePrefs falls back to.
     */
    private float subTextSize = 1.0f;
    private int   subFgColor  = 0xFFFFFFFF;
    private int   subBgColor  = 0xCC000000;
    private int   subEdgeType = CaptionStyleCompat.EDGE_TYPE_OUTLINE;
    /**
     * Milliseconds handed to the overlay through setOffsetMs; changed by the timing bar, reset to
     * 0 when a new file is loaded, and saved per video by saveSubtitleState.
     */
    private long  subOffsetMs = 0;
    /**
     * The external subtitle file currently chosen for this video; null means none, in which case
     * saveSubtitleState removes the stored URI and MIME keys.
     */
    private Uri   loadedSubUri  = null;
    private String loadedSubMime = null;
    /**
     * Kept so a second call to showSubtitleTimingMenu while the bar is showing dismisses it
     * instead of opening another one.
     */
    private android.app.AlertDialog timingDialog    = null;
    private TextView tvOffsetRef                   = null;
    /**
     * Shown and hidden together with the controls panel by setControlsVisible.
     */
    private android.widget.LinearLayout miniNavBar = null;
    /**
     * Offset captured each time the timing bar is shown; Cancel restores it and Save advances it
     * to the current value.
     */
    private long  subOffsetMsBackup                = 0;

    /**
     * Every external subtitle file picked or restored in this session, with its MIME type, at most
     * once per URI; the track picker lists them after the embedded tracks.
     */
    private final List<Pair<Uri, String>> externalSubs = new ArrayList<>();

    // Views
    private SeekBar  seekBar;
    private TextView tvPosition, tvDuration, tvTitle, tvGestureHint, tvCenterHint;
    private Button   btnPlayPause, btnAspect, btnLock, btnSpeed;

    // State
    private AudioManager audioManager;
    /**
     * Mute works on the player's own volume (0 or 1), leaving the system stream volume that the
     * vertical drag changes untouched.
     */
    private boolean isMuted          = false;
    private boolean isLocked         = false;
    /**
     * True while a finger is on the seek bar; updateSeekBar and the horizontal drag preview leave
     * the bar alone then so they do not fight the user.
     */
    private boolean seekBarTracking  = false;
    /**
     * Set only by an explicit pause in togglePlay and cleared by play or replay; onResume reads it
     * to decide whether to restart playback.
     */
    private boolean userPaused       = false;
    private int     aspectMode       = 0;
    /**
     * Volume as a 0..1 fraction kept between drag steps so small moves add up between whole stream
     * steps; -1 means it has not been read yet.
     */
    private float   floatVolume      = -1f;

    // Gesture tracking
    private float gestureStartX, gestureStartY, gesturePrevY;
    /**
     * Position when the finger went down; a horizontal drag seeks relative to this, not to the
     * position at the current move.
     */
    private long  seekStartPos;
    /**
     * Decided on ACTION_DOWN: a vertical drag on the right half changes volume, on the left half
     * brightness.
     */
    private boolean gestureRight;
    /**
     * Locked to the first axis that passes GESTURE_THRESHOLD and kept until ACTION_UP resets it to
     * DIR_NONE.
     */
    private int     gestureDir       = DIR_NONE;
    private long    lastTapTime      = 0;
    private float   lastTapX         = 0;
    /**
     * Two taps count as a double tap only if they come less than 280 ms and less than 200 px
     * apart.
     */
    private static final long  DOUBLE_TAP_MS    = 280;
    /**
     * Movement in pixels, on either axis, before a touch stops being a tap and becomes a drag.
     */
    private static final float GESTURE_THRESHOLD = 18f;
    private static final int DIR_NONE  = 0;
    private static final int DIR_VERT  = 1;
    private static final int DIR_HORIZ = 2;

    // Handlers
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by scheduleHideControls; while locked it does nothing, since toggleLock has already
     * hidden the panel.
     */
    private final Runnable hideControls = () -> { if (!isLocked) setControlsVisible(false); };
    private final Runnable hideGestureHint = () -> tvGestureHint.setVisibility(View.GONE);
    private final Runnable hideCenterHint  = () -> tvCenterHint.setVisibility(View.GONE);
    /**
     * Reposts itself every 500 ms from initPlayer onward; only removeCallbacksAndMessages in
     * onDestroy stops it.
     */
    private final Runnable progressTick = new Runnable() {
        @Override public void run() { updateSeekBar(); uiHandler.postDelayed(this, 500); }
    };

    // Guard: mencegah onPause() pause player saat sedang enter PiP
    private boolean enteringPip = false;

    /**
     * Action of the broadcast sent by the PiP play/pause button; buildPipParams targets it at this
     * package and the receiver is registered for it in onCreate.
     */
    private static final String PIP_ACTION = "com.zalretra.wawanplayer.PIP_ACTION";

    /**
     * Handles the PiP button by toggling playback, then rebuilds the PiP actions 200 ms later so
     * buildPipParams reads the new isPlaying state when choosing the icon.
     */
    private final BroadcastReceiver pipReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            // Any other action reaching this receiver is ignored.
            if (!PIP_ACTION.equals(intent.getAction())) return;
            uiHandler.post(() -> {
                if (player == null) return;
                // Toggle play/pause dari tombol PiP
                if (player.isPlaying()) {
                    player.setPlayWhenReady(false);
                    player.pause();
                } else {
                    player.setPlayWhenReady(true);
                    player.play();
                }
                // Update action icon setelah state berubah
                uiHandler.postDelayed(() -> updatePipActions(), 200);
            });
        }
    };

    // Flag: video masih aktif di background (PiP) — onResume tidak perlu resume
    private boolean wasInPip = false;

    // Android otomatis panggil method ini saat user tekan Home
    @Override
    public void onUserLeaveHint() {
        // Setting enteringPip inside enterPip lets the onPause that follows the switch return
        // without pausing.
        enterPip();
    }

    /**
     * Hides the controls while in PiP, starts playback on entry unless the video has ended, and
     * pauses on every exit from PiP; wasInPip lets onResume skip its own playback logic after the
     * switch.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration cfg) {
        super.onPictureInPictureModeChanged(inPip, cfg);
        controlsOverlay.setVisibility(inPip ? View.GONE : View.VISIBLE);
        if (inPip) {
            // Masuk PiP: pastikan playing
            wasInPip = true;
            if (player != null && !player.isPlaying() && player.getPlaybackState() != Player.STATE_ENDED) {
                player.play();
            }
        } else {
            // Keluar PiP: pastikan pause
            wasInPip = false;
            if (player != null) {
                player.setPlayWhenReady(false);
                player.pause();
            }
        }
        // Refreshes the play/pause icon of the PiP window to match the state just set; outside PiP
        // updatePipActions does nothing.
        updatePipActions();
    }

    /**
     * Skipped while in PiP so the small window keeps playing; otherwise stores the resume point
     * and subtitle state and pauses, as onPause does.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (player != null && !isInPictureInPictureMode()) {
            saveResumePos(currentVideoUri, player.getCurrentPosition());
            saveSubtitleState();
            player.pause();
            wasInPip = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, so the window setup comes first
        // and the layout later.
        super.onCreate(savedInstanceState);

        // Fullscreen edge-to-edge
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // On API 28 and later the video may draw into the display cutout area along the short
        // edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        hideSystemUI();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Register PiP receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and later take an export flag; not exported, the receiver takes only
            // broadcasts from this app, such as the PiP button's PendingIntent.
            registerReceiver(pipReceiver, new IntentFilter(PIP_ACTION), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(pipReceiver, new IntentFilter(PIP_ACTION));
        }

        // buildLayout must precede initPlayer, which uses playerView, subView, customSub and
        // tvTitle; loadSubtitlePrefs precedes it so applySubtitleStyle in initPlayer uses the
        // saved style.
        setContentView(buildLayout());
        loadSubtitlePrefs();
        initPlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The system bars may have come back while away, so immersive mode is applied again.
        hideSystemUI();
        // Kalau balik dari PiP, state playback tidak diubah di sini
        if (wasInPip && !isInPictureInPictureMode()) {
            wasInPip = false;
            return; // sudah di-handle onPictureInPictureModeChanged
        }
        // Pulang dari izin/activity lain: play hanya kalau user tidak pause
        if (!userPaused && player != null
                && player.getPlaybackState() != Player.STATE_ENDED
                && player.getPlaybackState() != Player.STATE_IDLE) {
            // Restarts only if the user had not paused and the player is neither ended nor idle,
            // so a finished or unloaded video is not started again.
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The one onPause that follows enterPip is let through without pausing, and the flag is
        // cleared so later pauses behave normally.
        if (enteringPip) { enteringPip = false; return; }

        if (player != null) {
            if (isInPictureInPictureMode()) {
                // PiP: JANGAN pause, video harus terus playing di background
                return;
            }
            // Bukan PiP: pause + simpan resume point
            saveResumePos(currentVideoUri, player.getCurrentPosition());
            saveSubtitleState();
            player.pause();
            wasInPip = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the PiP receiver registered in onCreate and drops every pending Handler
        // task, including progressTick and any delayed tap action, before the player is released.
        super.onDestroy();
        unregisterReceiver(pipReceiver);
        uiHandler.removeCallbacksAndMessages(null);
        if (customSub != null) customSub.stop();
        // player is set to null so callbacks still in flight, such as the subtitle threads and the
        // PiP receiver, see it gone and stop.
        if (player != null) { player.stop(); player.release(); player = null; }
    }

    // ── Player init ─────────────────────────────────────────────────────

    private void initPlayer() {
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        // The built-in controller is turned off because buildControls supplies its own panel.
        playerView.setUseController(false);

        // Starts at Fit, which matches aspectMode 0 and the initial label of btnAspect.
        playerView.setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT);

        applySubtitleStyle();

        // Aktifkan custom subtitle overlay (untuk subtitle dari file eksternal)
        if (customSub != null) {
            // Started with no entries yet; entries arrive later from loadSubtitleState or a picked
            // file.
            customSub.setPlayer(player);
            customSub.start();
        }

        // The second argument, true, makes the player handle audio focus itself: it requests focus
        // on play and reacts when another app takes it.
        player.setAudioAttributes(
                new androidx.media3.common.AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(), true);

        player.addListener(new Player.Listener() {
            // One flag for the life of this listener, so the automatic restore runs only at the
            // first READY; playAdjacentVideo calls loadSubtitleState itself for later items.
            private boolean subRestored = false;

            @Override public void onIsPlayingChanged(boolean playing) {
                // Updating the label from the player's state keeps it right whatever caused the
                // change: the button, a double tap, the PiP action or audio focus.
                btnPlayPause.setText(playing ? "\u23f8" : "\u25b6");
            }
            @Override public void onPlaybackStateChanged(int state) {
                // When the video ends, the resume key is removed, since saveResumePos drops any
                // position under 3000 ms, and the end dialog is offered; the position check skips
                // an end reported at 0.
                if (state == Player.STATE_ENDED && player.getCurrentPosition() > 0) {
                    saveResumePos(currentVideoUri, 0);
                    showEndOfVideoDialog();
                }
                // Restore subtitle saat ready pertama kali
                if (state == Player.STATE_READY && !subRestored) {
                    subRestored = true;
                    // The 300 ms delay lets the track list settle before the saved external
                    // subtitle is reparsed and shown.
                    uiHandler.postDelayed(() -> loadSubtitleState(), 300);
                }
            }
        });

        // Ambil extras
        String[] pl = getIntent().getStringArrayExtra(EXTRA_PLAYLIST);
        int idx    = getIntent().getIntExtra(EXTRA_PL_INDEX, 0);
        // The playlist and index are taken only when a non-empty array was passed; otherwise prev
        // and next act only within the current video.
        if (pl != null && pl.length > 0) { playlist = pl; plIndex = idx; }

        // Load single video
        String uriStr = getIntent().getStringExtra(EXTRA_URI);
        // With no EXTRA_URI no media item is set, but the progress tick and hide timer below still
        // start.
        if (uriStr != null) {
            FileBrowserActivity.addToRecent(this, uriStr);  // catat recent
            // Set before anything else in this block because the listeners and saveResumePos key
            // their preferences on it.
            currentVideoUri = uriStr; // simpan sebelum load apapun
            Uri uri = Uri.parse(uriStr);
            long resumePos = loadResumePos(uriStr);

            player.setPlayWhenReady(true);
            player.setMediaItem(new MediaItem.Builder().setUri(uri).build());
            // Prepare dulu tanpa seek, seek setelah STATE_READY
            player.prepare();
            // The seek waits for STATE_READY through a one-shot listener that removes itself; the
            // 3000 ms threshold matches saveResumePos, which keeps no position under 3 s. A stored
            // 125000 resumes at 2:05.
            if (resumePos > 3000) {
                player.addListener(new Player.Listener() {
                    @Override public void onPlaybackStateChanged(int state) {
                        if (state == Player.STATE_READY) {
                            player.seekTo(resumePos);
                            player.removeListener(this);
                        }
                    }
                });
            }
            String name = uri.getLastPathSegment();
            if (name != null) tvTitle.setText(name);

            // Subtitle restore dipicu dari listener di atas (STATE_READY pertama)
        }

        // Starts the 500 ms refresh loop and the first 3.5 s countdown to hide the controls.
        uiHandler.post(progressTick);
        scheduleHideControls();
    }

    // ── Resume ──────────────────────────────────────────────────────────

    private String currentVideoUri = null;

    /**
     * Stores the position under the decimal hash of the URI string, or removes the key when the
     * position is under 3 s or at least 95% of the duration. With a 600000 ms video the cut-off is
     * 570000: 580000 and 2000 are removed, 300000 is kept. When the duration is unknown only the 3
     * s rule applies.
     */
    private void saveResumePos(String uri, long pos) {
        if (uri == null) return;
        long dur = (player != null) ? player.getDuration() : 0;
        // Jangan simpan kalau sudah di akhir (>95%)
        if (pos < 3000 || (dur > 0 && pos >= dur * 0.95)) {
            getSharedPreferences(PREFS_RESUME, MODE_PRIVATE)
                    .edit().remove("" + uri.hashCode()).apply();
            return;
        }
        getSharedPreferences(PREFS_RESUME, MODE_PRIVATE)
                .edit().putLong("" + uri.hashCode(), pos).apply();
    }

    /**
     * Returns 0 for a null URI or a video with no stored key, which stays below initPlayer's 3000
     * ms threshold so no seek happens.
     */
    private long loadResumePos(String uri) {
        if (uri == null) return 0L;
        return getSharedPreferences(PREFS_RESUME, MODE_PRIVATE)
                .getLong("" + uri.hashCode(), 0L);
    }

    /**
     * Writes three keys per video, sub_<hash>_uri, _mime and _offset; the offset is written even
     * when no file is chosen, and a missing MIME is stored as SubRip.
     */
    private void saveSubtitleState() {
        if (currentVideoUri == null) return;
        String key = "sub_" + currentVideoUri.hashCode();
        android.content.SharedPreferences.Editor ed = getSharedPreferences(PREFS_SUBTITLE, MODE_PRIVATE).edit();
        if (loadedSubUri != null) {
            ed.putString(key + "_uri",  loadedSubUri.toString());
            ed.putString(key + "_mime", loadedSubMime != null ? loadedSubMime : "application/x-subrip");
        } else {
            ed.remove(key + "_uri").remove(key + "_mime");
        }
        ed.putLong(key + "_offset", subOffsetMs);
        ed.apply();
    }

    private void loadSubtitleState() {
        if (currentVideoUri == null) return;
        // Restore hanya kalau belum ada subtitle aktif
        if (customSub != null && customSub.hasEntries()) return;
        String key = "sub_" + currentVideoUri.hashCode();
        android.content.SharedPreferences p = getSharedPreferences(PREFS_SUBTITLE, MODE_PRIVATE);
        String uriStr = p.getString(key + "_uri", null);
        // No saved file: the chosen file, MIME and offset are cleared and the overlay emptied, so
        // a previous item's subtitle is not carried over.
        if (uriStr == null) { loadedSubUri = null; loadedSubMime = null; subOffsetMs = 0;
            if (customSub != null) customSub.load(null); return; }
        loadedSubUri  = Uri.parse(uriStr);
        loadedSubMime = p.getString(key + "_mime", "application/x-subrip");
        subOffsetMs   = p.getLong(key + "_offset", 0);
        // Tambah ke list kalau belum ada
        boolean dup = false;
        // The restored file joins the picker list once, matched by Uri.equals.
        for (Pair<Uri,String> pr : externalSubs) if (pr.first.equals(loadedSubUri)) { dup = true; break; }
        if (!dup) externalSubs.add(new Pair<>(loadedSubUri, loadedSubMime));
        if (player != null) applySubtitleWithCurrentState();
    }

    /**
     * Copies the current file, MIME and offset into finals before the thread starts, so later
     * changes on the main thread cannot alter this load. Any read or parse error is dropped and
     * the overlay keeps what it had.
     */
    private void applySubtitleWithCurrentState() {
        // Berikan subtitle ke customSub overlay-nya
        if (loadedSubUri == null || customSub == null) return;
        final Uri  subUri = loadedSubUri;
        final String mime = loadedSubMime != null ? loadedSubMime : "application/x-subrip";
        final long offset = subOffsetMs;
        new Thread(() -> {
            try {
                java.io.InputStream is = getContentResolver().openInputStream(subUri);
                List<SubtitleParser.SubtitleEntry> entries = SubtitleParser.parse(is, mime);
                if (is != null) is.close();
                // The result is applied only if the overlay and player still exist; after
                // onDestroy the player is null and the entries are discarded.
                runOnUiThread(() -> {
                    if (customSub != null && player != null) {
                        customSub.load(entries);
                        customSub.setOffsetMs(offset);
                        customSub.setPlayer(player);
                        customSub.start();
                    }
                });
            } catch (Exception ignored) {}
        }).start();
    }

    // ── Subtitle style ───────────────────────────────────────────────────

    private void loadSubtitlePrefs() {
        // The fallbacks match the field initializers, so a first run looks the same as one with
        // nothing saved.
        android.content.SharedPreferences p = getSharedPreferences(PREFS_SUB, MODE_PRIVATE);
        subTextSize = p.getFloat("size", 1.0f);
        subFgColor  = p.getInt("fg", 0xFFFFFFFF);
        subBgColor  = p.getInt("bg", 0xCC000000);
        subEdgeType = p.getInt("edge", CaptionStyleCompat.EDGE_TYPE_OUTLINE);
    }

    /**
     * Style is saved in one file for every video, unlike the per-video subtitle state.
     */
    private void saveSubtitlePrefs() {
        getSharedPreferences(PREFS_SUB, MODE_PRIVATE).edit()
                .putFloat("size", subTextSize).putInt("fg", subFgColor)
                .putInt("bg", subBgColor).putInt("edge", subEdgeType).apply();
    }

    /**
     * The embedded-track view gets the foreground and background colours, a transparent window,
     * the chosen edge type drawn in black, and a size equal to the default fraction times
     * subTextSize. Embedded font sizes are ignored so the chosen size wins; the overlay receives
     * 14 times the multiplier, for example 21 at 1.5x.
     */
    private void applySubtitleStyle() {
        if (subView != null) {
            subView.setStyle(new CaptionStyleCompat(
                    subFgColor, subBgColor, Color.TRANSPARENT, subEdgeType, Color.BLACK, null));
            subView.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * subTextSize);
            subView.setApplyEmbeddedFontSizes(false);
            subView.setVisibility(View.VISIBLE);
        }
        if (customSub != null) {
            customSub.setStyle(subFgColor, subBgColor, 14 * subTextSize, subEdgeType, null);
        }
    }

    // ── Build layout ─────────────────────────────────────────────────────

    private View buildLayout() {
        // Children draw in the order they are added: video, subtitle overlay, gesture layer,
        // controls, mini navbar, then the two hints, so each later view sits above and receives
        // touches before those beneath.
        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // Lays content out behind the status and navigation bars so the video can fill the screen.
        root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); // edge-to-edge video

        playerView  = new PlayerView(this);
        playerView.setBackgroundColor(Color.BLACK);
        root.addView(playerView, fp());
        subView     = playerView.getSubtitleView();

        // Custom subtitle overlay di atas PlayerView (untuk subtitle file eksternal)
        customSub = new CustomSubtitleOverlay(this);
        // Attached after the PlayerView, so the overlay draws above the video and below the
        // gesture layer.
        customSub.attach(root);

        // Gesture layer
        android.view.View gestureLayer = new android.view.View(this);
        // onTouch returns true for every event, so this layer consumes all touches that reach it;
        // only the controls and navbar added later sit above it.
        gestureLayer.setOnTouchListener((v, e) -> onTouch(e));
        root.addView(gestureLayer, fp());

        // Controls panel — selalu di root, di atas segalanya
        controlsOverlay = buildControls();
        // The controls sit along the bottom at their natural height and cover only that strip.
        root.addView(controlsOverlay, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM));

        // Mini navbar (muncul bersama controls)
        android.widget.LinearLayout miniNav = new android.widget.LinearLayout(this);
        miniNav.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        miniNav.setBackgroundColor(0x88000000);
        miniNav.setPadding(8, 6, 8, 6);

        android.widget.Button nb = makeMiniNavBtn("←");
        // Back, home and task-back buttons for when the system navigation bar is hidden by
        // immersive mode.
        nb.setOnClickListener(v -> onBackPressed());
        miniNav.addView(nb);
        android.widget.Button nh = makeMiniNavBtn("●");
        nh.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        });
        miniNav.addView(nh);
        android.widget.Button nr = makeMiniNavBtn("□");
        // With false, moveTaskToBack moves the task only when this activity is the root of its
        // task.
        nr.setOnClickListener(v -> moveTaskToBack(false));
        miniNav.addView(nr);

        android.widget.FrameLayout.LayoutParams mnLp =
                new android.widget.FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.Gravity.TOP | android.view.Gravity.START);
        // Margins are in raw pixels, so the spacing changes with screen density.
        mnLp.topMargin  = 48;
        mnLp.leftMargin = 16;
        miniNavBar = miniNav;
        miniNavBar.setVisibility(View.GONE);
        root.addView(miniNavBar, mnLp);

        // Hints
        tvGestureHint = new TextView(this);
        tvGestureHint.setTextColor(Color.WHITE); tvGestureHint.setTextSize(16);
        tvGestureHint.setBackgroundColor(0xBB000000);
        tvGestureHint.setPadding(28, 12, 28, 12);
        tvGestureHint.setGravity(android.view.Gravity.CENTER);
        tvGestureHint.setVisibility(View.GONE);
        FrameLayout.LayoutParams ghLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL);
        // The gesture hint sits near the top centre, above the video, while the centre hint is for
        // double-tap feedback.
        ghLp.topMargin = 60;
        root.addView(tvGestureHint, ghLp);

        tvCenterHint = new TextView(this);
        tvCenterHint.setTextColor(Color.WHITE); tvCenterHint.setTextSize(22);
        tvCenterHint.setBackgroundColor(0xBB000000);
        tvCenterHint.setPadding(36, 18, 36, 18);
        tvCenterHint.setGravity(android.view.Gravity.CENTER);
        tvCenterHint.setVisibility(View.GONE);
        root.addView(tvCenterHint, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER));

        return root;
    }

    private View buildControls() {
        // A vertical panel with, from the top: title, seek bar, a time row, playback buttons, and
        // utility buttons.
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0x88000000);
        panel.setPadding(24, 16, 24, 32);

        // ── Baris: judul video
        tvTitle = new TextView(this);
        tvTitle.setTextColor(Color.WHITE); tvTitle.setTextSize(14);
        tvTitle.setMaxLines(1); tvTitle.setPadding(4, 0, 4, 8);
        tvTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
        panel.addView(tvTitle, mp());

        // ── Seek bar
        seekBar = new SeekBar(this);
        // Both the track and the thumb are tinted the same colour through SRC_IN.
        seekBar.getProgressDrawable().setColorFilter(
                new PorterDuffColorFilter(Color.rgb(233,69,96), PorterDuff.Mode.SRC_IN));
        seekBar.getThumb().setColorFilter(
                new PorterDuffColorFilter(Color.rgb(233,69,96), PorterDuff.Mode.SRC_IN));
        // The bar works in whole seconds; updateSeekBar sets its maximum to the duration in
        // seconds, and the player is seeked only when the finger lifts.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // Only user moves update the time label here; the tick and the gesture preview set
                // it themselves.
                if (fromUser) tvPosition.setText(formatTime(p));
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {
                seekBarTracking = true;
                // Holding the bar cancels the pending hide so the panel stays until the finger
                // lifts.
                uiHandler.removeCallbacks(hideControls);
            }
            @Override public void onStopTrackingTouch(SeekBar sb) {
                seekBarTracking = false;
                // Progress is in seconds, so it is scaled back to milliseconds for seekTo.
                if (player != null) player.seekTo((long) sb.getProgress() * 1000);
                scheduleHideControls();
            }
        });
        panel.addView(seekBar, mp());

        // ── Row: waktu
        LinearLayout timeRow = new LinearLayout(this);
        timeRow.setPadding(4, 0, 4, 12);
        tvPosition = makeTv("0:00", 12);
        timeRow.addView(tvPosition, ww());
        View sp = new View(this);
        // A zero-width spacer with weight 1 takes the free width, pushing the duration label to
        // the right edge.
        timeRow.addView(sp, new LinearLayout.LayoutParams(0, 1, 1f));
        tvDuration = makeTv("0:00", 12);
        timeRow.addView(tvDuration, ww());
        panel.addView(timeRow, mp());

        // ── Row utama: tombol playback
        LinearLayout mainRow = new LinearLayout(this);
        mainRow.setOrientation(LinearLayout.HORIZONTAL);
        mainRow.setGravity(android.view.Gravity.CENTER);
        mainRow.setPadding(0, 0, 0, 16);

        // ⏮ Prev
        android.widget.Button btnPrev = makeControlBtn("⏮", 18);
        btnPrev.setOnClickListener(v -> {
            if (player != null) {
                // More than 3 s into the video restarts it; earlier than that moves to the
                // previous playlist item. At 2500 ms it goes back one item.
                if (player.getCurrentPosition() > 3000) player.seekTo(0);
                else playAdjacentVideo(-1);
            }
            scheduleHideControls();
        });
        mainRow.addView(btnPrev, ctrlLp(0, 0.8f));

        // ⏪ -10s
        android.widget.Button btnSeekBack = makeControlBtn("⏪ 10s", 14);
        btnSeekBack.setOnClickListener(v -> {
            if (player != null) player.seekTo(Math.max(0, player.getCurrentPosition() - 10000));
            scheduleHideControls();
        });
        mainRow.addView(btnSeekBack, ctrlLp(0, 1.0f));

        // ▶ Play/Pause
        btnPlayPause = makeControlBtn("▶", 28);
        btnPlayPause.setBackgroundColor(0x99323246);
        btnPlayPause.setOnClickListener(v -> { togglePlay(); scheduleHideControls(); });
        // Weights 0.8, 1, 1.4, 1 and 0.8 share the row width, so play/pause is the widest button.
        LinearLayout.LayoutParams playLp = ctrlLp(0, 1.4f);
        playLp.setMargins(8, 0, 8, 0);
        mainRow.addView(btnPlayPause, playLp);

        // ⏩ +10s
        android.widget.Button btnSeekFwd = makeControlBtn("10s ⏩", 14);
        btnSeekFwd.setOnClickListener(v -> {
            if (player != null) {
                long dur = player.getDuration();
                // Clamped to the duration; when the duration is unknown (not positive)
                // Long.MAX_VALUE leaves the target uncapped.
                player.seekTo(Math.min(dur > 0 ? dur : Long.MAX_VALUE,
                        player.getCurrentPosition() + 10000));
            }
            scheduleHideControls();
        });
        mainRow.addView(btnSeekFwd, ctrlLp(0, 1.0f));

        // ⏭ Next
        android.widget.Button btnNext = makeControlBtn("⏭", 18);
        btnNext.setOnClickListener(v -> {
            if (player != null) {
                long dur = player.getDuration();
                long pos = player.getCurrentPosition();
                // With more than 3 s left it jumps to one second before the end, so playback
                // reaches STATE_ENDED and the end dialog offers the next video. With 600000 ms and
                // position 100000 it seeks to 599000; an unknown duration goes straight to the
                // next item.
                if (dur > 0 && pos < dur - 3000) {
                    // Belum di akhir video — lompat ke 1 detik sebelum end (trigger ENDED)
                    player.seekTo(dur - 1000);
                } else {
                    playAdjacentVideo(1);
                }
            }
            scheduleHideControls();
        });

        mainRow.addView(btnNext, ctrlLp(0, 0.8f));
        panel.addView(mainRow, mp());

        // ── Row bawah: tombol utility
        LinearLayout utilRow = new LinearLayout(this);
        utilRow.setOrientation(LinearLayout.HORIZONTAL);
        utilRow.setGravity(android.view.Gravity.CENTER);

        // Mute
        android.widget.Button btnMute = makeControlBtn("🔊", 18);
        btnMute.setOnClickListener(v -> {
            isMuted = !isMuted;
            // Only the player's own volume changes; the stream level the volume gesture sets is
            // kept.
            if (player != null) player.setVolume(isMuted ? 0f : 1f);
            btnMute.setText(isMuted ? "🔇" : "🔊");
            scheduleHideControls();
        });
        utilRow.addView(btnMute, ctrlLp(0, 1.0f));

        // Speed
        btnSpeed = makeControlBtn("1x", 16);
        btnSpeed.setOnClickListener(v -> showSpeedMenu());
        utilRow.addView(btnSpeed, ctrlLp(0, 1.0f));

        // Aspect
        btnAspect = makeControlBtn("Fit", 14);
        btnAspect.setOnClickListener(v -> cycleAspect());
        utilRow.addView(btnAspect, ctrlLp(0, 1.0f));

        // Subtitle
        android.widget.Button btnSub = makeControlBtn("📝", 18);
        btnSub.setOnClickListener(v -> showSubtitleMenu());
        utilRow.addView(btnSub, ctrlLp(0, 1.0f));

        // Audio
        android.widget.Button btnAudio = makeControlBtn("🎵", 18);
        btnAudio.setOnClickListener(v -> showAudioPicker());
        utilRow.addView(btnAudio, ctrlLp(0, 1.0f));

        // PiP
        android.widget.Button btnPip = makeControlBtn("⧉", 18);
        btnPip.setOnClickListener(v -> enterPip());
        utilRow.addView(btnPip, ctrlLp(0, 1.0f));

        // Lock
        btnLock = makeControlBtn("🔓", 18);
        btnLock.setOnClickListener(v -> toggleLock());
        utilRow.addView(btnLock, ctrlLp(0, 1.0f));

        // Stop / tutup player
        android.widget.Button btnStop = makeControlBtn("⏹", 18);
        // finish runs onPause and onStop, which save the resume point and subtitle state.
        btnStop.setOnClickListener(v -> finish());
        utilRow.addView(btnStop, ctrlLp(0, 1.0f));

        panel.addView(utilRow, mp());

        return panel;
    }

    /**
     * Shared look for panel buttons; sizes are in sp from setTextSize and padding in pixels.
     */
    private android.widget.Button makeControlBtn(String t, float s) {
        android.widget.Button b = new android.widget.Button(this);
        b.setText(t); b.setTextSize(s); b.setTextColor(Color.WHITE);
        b.setBackgroundColor(0x99323246);
        b.setPadding(8, 18, 8, 18);
        return b;
    }

    /**
     * A positive weight gives a zero-width, weighted button that shares the row; otherwise w is a
     * fixed width in pixels. Every caller here passes 0 with a positive weight.
     */
    private LinearLayout.LayoutParams ctrlLp(int w, float weight) {
        LinearLayout.LayoutParams p = weight > 0
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight)
                : new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(5, 0, 5, 0);
        return p;
    }

    // ── Touch & Gesture ──────────────────────────────────────────────────

    private boolean onTouch(MotionEvent e) {
        // While locked, every touch is consumed and nothing reacts but the controls panel, which a
        // lifted finger brings back: the unlock button is reachable only through it.
        if (isLocked) {
            if (e.getActionMasked() == MotionEvent.ACTION_UP) setControlsVisible(true);
            return true;
        }
        // The window's decor view size stands in for the screen, since the gesture layer fills the
        // root.
        float x = e.getX(), y = e.getY();
        float screenW = getWindow().getDecorView().getWidth();
        float screenH = getWindow().getDecorView().getHeight();

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                gestureDir    = DIR_NONE;
                gestureStartX = x; gestureStartY = y; gesturePrevY = y;
                // Which half was touched picks volume or brightness for a later vertical drag.
                gestureRight  = x > screenW / 2f;
                if (player != null) seekStartPos = player.getCurrentPosition();
                // The stream volume is read again on every DOWN, so a change made with the volume
                // keys since the last drag is where the next one starts.
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Example: maximum 15 and current level 6 give 0.4 as the start of the drag.
                floatVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
                break;

            case MotionEvent.ACTION_MOVE: {
                float dx = x - gestureStartX, dy = y - gestureStartY;
                if (gestureDir == DIR_NONE) {
                    // Direction is chosen once, when either axis first passes 18 px, by the larger
                    // movement: dx 20 and dy 5 give a horizontal drag.
                    if (Math.abs(dx) > GESTURE_THRESHOLD || Math.abs(dy) > GESTURE_THRESHOLD)
                        gestureDir = Math.abs(dx) > Math.abs(dy) ? DIR_HORIZ : DIR_VERT;
                } else if (gestureDir == DIR_VERT) {
                    // Vertical changes use the movement since the previous event, so each move
                    // adds a small step; moving up is positive. At 1.5 times per screen height, 72
                    // px up on a 1080 px screen gives 0.1.
                    float delta = gesturePrevY - y; gesturePrevY = y;
                    float ratio = delta / screenH * 1.5f;
                    if (gestureRight) adjustVolume(ratio); else adjustBrightness(ratio);
                } else {
                    long dur = player != null ? player.getDuration() : 0;
                    if (dur > 0) {
                        // Horizontal drag previews only: a full screen width is 120 s, so 500 px
                        // on a 2000 px screen is 30000 ms from seekStartPos, clamped to
                        // 0..duration. The player is seeked only on ACTION_UP.
                        long delta = (long)(dx / screenW * 120000);
                        long newPos = Math.max(0, Math.min(dur, seekStartPos + delta));
                        showGestureHint((dx > 0 ? "⏩ " : "⏪ ") + formatTime((int)(newPos / 1000)));
                        if (!seekBarTracking) {
                            seekBar.setProgress((int)(newPos/1000));
                            tvPosition.setText(formatTime((int)(newPos / 1000)));
                        }
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP:
                if (gestureDir == DIR_HORIZ && player != null) {
                    long dur = player.getDuration();
                    // Recomputed from the final x so the seek matches the last preview; with an
                    // unknown duration the preview was skipped and only 0 bounds the target.
                    long delta = (long)((x - gestureStartX) / screenW * 120000);
                    player.seekTo(Math.max(0, Math.min(
                            dur > 0 ? dur : Long.MAX_VALUE, seekStartPos + delta)));
                    uiHandler.postDelayed(hideGestureHint, 600);
                } else if (gestureDir == DIR_NONE) {
                    // No axis was chosen, so the touch stayed within 18 px and counts as a tap.
                    handleTap(x, screenW);
                } else {
                    // A vertical drag ends here; the volume or brightness hint stays for 800 ms.
                    uiHandler.postDelayed(hideGestureHint, 800);
                }
                // Resetting the direction makes the next ACTION_MOVE start a new classification.
                gestureDir = DIR_NONE;
                break;
        }
        return true;
    }

    private void handleTap(float x, float screenW) {
        long   now      = System.currentTimeMillis();
        // A second tap within 280 ms and 200 px of the first is a double tap; each tap then
        // becomes the reference for the next.
        boolean isDouble = (now - lastTapTime) < DOUBLE_TAP_MS && Math.abs(x - lastTapX) < 200;
        lastTapTime = now; lastTapX = x;

        if (isDouble) {
            // The screen is split in thirds: on an 1800 px width, x under 600 seeks back 10 s,
            // over 1200 forward 10 s, and the middle toggles play.
            if (x < screenW / 3) {
                if (player != null) player.seekTo(Math.max(0, player.getCurrentPosition() - 10000));
                showCenterHint("⏪ -10s");
            } else if (x > screenW * 2 / 3) {
                if (player != null) {
                    long dur = player.getDuration();
                    player.seekTo(Math.min(dur > 0 ? dur : Long.MAX_VALUE,
                            player.getCurrentPosition() + 10000));
                }
                showCenterHint("+10s ⏩");
            } else {
                togglePlay();
                showCenterHint(player != null && player.isPlaying() ? "⏸" : "▶");
            }
            // Clearing the time means a third quick tap starts a new pair instead of counting as a
            // second double tap.
            lastTapTime = 0;
        } else {
            // The single-tap action runs after DOUBLE_TAP_MS + 10 ms. It toggles the controls only
            // if lastTapTime is then at least DOUBLE_TAP_MS - 10 ms old, so a tap that arrives in
            // between and updates lastTapTime holds it off, as does a double tap, which sets it to 0.
            uiHandler.postDelayed(() -> {
                if (lastTapTime != 0 && System.currentTimeMillis() - lastTapTime >= DOUBLE_TAP_MS - 10) {
                    boolean vis = controlsOverlay.getVisibility() == View.VISIBLE;
                    setControlsVisible(!vis);
                    // The hide timer starts only when the controls were just shown.
                    if (!vis) scheduleHideControls();
                }
            }, DOUBLE_TAP_MS + 10);
        }
    }

    /**
     * The stored fraction moves by delta within 0..1 and is rounded to the nearest stream step;
     * flags 0 shows no system volume panel. Maximum 15 and 0.5 give 7.5, which rounds to level 8,
     * shown as 50%.
     */
    private void adjustVolume(float delta) {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (floatVolume < 0)
            floatVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
        floatVolume = Math.max(0, Math.min(1f, floatVolume + delta));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                Math.round(floatVolume * max), 0);
        showGestureHint("🔊 Volume: " + Math.round(floatVolume * 100) + "%  " + bar(Math.round(floatVolume * 100)));
    }

    /**
     * A negative window brightness means it follows the system setting, so the first change starts
     * from 0.5. The delta is doubled, so a third of the screen height covers the whole range, and
     * 0.01 is the floor; only this window's brightness changes.
     */
    private void adjustBrightness(float delta) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (lp.screenBrightness < 0) lp.screenBrightness = 0.5f;
        lp.screenBrightness = Math.max(0.01f, Math.min(1f, lp.screenBrightness + delta * 2f));
        getWindow().setAttributes(lp);
        showGestureHint("\u2600\ufe0f Brightness: " + Math.round(lp.screenBrightness * 100) + "%  "
                + bar(Math.round(lp.screenBrightness * 100)));
    }

    /**
     * Ten cells, one filled per full 10 percent: 57 gives five filled and five empty; the callers
     * pass 0..100.
     */
    private String bar(int pct) {
        StringBuilder sb = new StringBuilder();
        int filled = pct / 10;
        for (int i = 0; i < 10; i++) sb.append(i < filled ? "■" : "□");
        return sb.toString();
    }

    // ── Speed / Aspect ────────────────────────────────────────────────────

    private void showSpeedMenu() {
        // Keeps the controls up while the menu is open; choosing a speed sets the player and label
        // and restarts the hide timer.
        uiHandler.removeCallbacks(hideControls);
        android.widget.PopupMenu pm = new android.widget.PopupMenu(this, btnSpeed);
        for (int i = 0; i < SPEED_LABELS.length; i++) {
            final int idx = i;
            pm.getMenu().add(SPEED_LABELS[i]).setOnMenuItemClickListener(item -> {
                if (player != null) player.setPlaybackSpeed(SPEEDS[idx]);
                btnSpeed.setText(SPEED_LABELS[idx]);
                scheduleHideControls(); return true;
            });
        }
        pm.show();
    }

    private void cycleAspect() {
        // Steps 0, 1, 2 and back to 0, indexing both the modes array and ASPECT_LABELS.
        aspectMode = (aspectMode + 1) % 3;
        int[] modes = {AspectRatioFrameLayout.RESIZE_MODE_FIT,
                AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM};
        playerView.setResizeMode(modes[aspectMode]);
        btnAspect.setText(ASPECT_LABELS[aspectMode]);
        scheduleHideControls();
    }

    // ── Subtitle ──────────────────────────────────────────────────────────

    private void showSubtitleMenu() {
        // The hide timer is cancelled while the subtitle menus are in use.
        uiHandler.removeCallbacks(hideControls);
        if (player == null) return;

        // Shows the offset with a sign: -500 gives "(-500ms)", 0 gives "(+0ms)".
        String offsetLabel = "⏱  Timing Subtitle (" + (subOffsetMs >= 0 ? "+" : "") + subOffsetMs + "ms)";
        String[] items = {
                "🌐  Bahasa / Track Subtitle",
                "🎨  Kustomisasi Tampilan",
                offsetLabel,
                "📂  Load Subtitle dari File"
        };
        new android.app.AlertDialog.Builder(this)
                .setTitle("Subtitle")
                .setItems(items, (d, which) -> {
                    // The cases follow the order of items: track, style, timing, file.
                    switch (which) {
                        case 0: showSubtitleTrackPicker();  break;
                        case 1: showSubtitleCustomizeMenu(); break;
                        case 2: showSubtitleTimingMenu();   break;
                        case 3: pickSubtitleFile();         break;
                    }
                }).show();
    }

    /**
     * Rows are laid out as: 0 disables, 1..n are the embedded text groups, and the external files
     * follow. With two embedded tracks and one file, row 3 is external index 0.
     */
    private void showSubtitleTrackPicker() {
        if (player == null) return;
        List<TrackGroup> subs = new ArrayList<>();
        for (Tracks.Group g : player.getCurrentTracks().getGroups())
            if (g.getType() == C.TRACK_TYPE_TEXT) subs.add(g.getMediaTrackGroup());

        // Returns with a toast only when there are neither embedded tracks nor external files.
        if (subs.isEmpty() && externalSubs.isEmpty()) {
            Toast.makeText(this, "Tidak ada subtitle", Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> labels = new ArrayList<>();
        labels.add("[X] Nonaktifkan");
        for (int i = 0; i < subs.size(); i++) {
            String lang = subs.get(i).getFormat(0).language;
            // Uses the first format's language in upper case, or a numbered Track label when it
            // has none.
            labels.add("[T] " + (lang != null && !lang.isEmpty() ? lang.toUpperCase() : "Track " + (i+1)));
        }
        // Subtitle eksternal — tahan lama untuk hapus
        for (int i = 0; i < externalSubs.size(); i++) {
            String nm = externalSubs.get(i).first.getLastPathSegment();
            labels.add("[F] " + (nm != null ? nm : "Ext " + (i+1)) + "  [tahan=hapus]");
        }

        android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(this)
                .setTitle("Pilih Subtitle")
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    if (which == 0) {
                        // Nonaktifkan subtitle embedded. The external file is let go too, so the
                        // overlay shows nothing and no file is saved for the video.
                        loadedSubUri = null; loadedSubMime = null;
                        if (customSub != null) customSub.load(null);
                        // Replaces the whole disabled-type set with just the text type, so
                        // embedded subtitles stop rendering.
                        player.setTrackSelectionParameters(
                                player.getTrackSelectionParameters().buildUpon()
                                        .setDisabledTrackTypes(
                                                new java.util.HashSet<>(java.util.Arrays.asList(C.TRACK_TYPE_TEXT)))
                                        .build());
                    } else if (which <= subs.size()) {
                        // Clears any earlier text override, turns text back on and selects track 0
                        // of the chosen group; the external file and overlay are left as they are.
                        TrackGroup tg = subs.get(which - 1);
                        player.setTrackSelectionParameters(
                                player.getTrackSelectionParameters().buildUpon()
                                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                        .addOverride(new TrackSelectionOverride(tg, 0))
                                        .build());
                    } else {
                        // Subtitle eksternal
                        int ei = which - subs.size() - 1;
                        // Switching to another external file keeps the current offset, which
                        // applySubtitleWithCurrentState passes on to the overlay.
                        loadedSubUri  = externalSubs.get(ei).first;
                        loadedSubMime = externalSubs.get(ei).second;
                        applySubtitleWithCurrentState();
                    }
                })
                .setOnDismissListener(d -> { setControlsVisible(true); scheduleHideControls(); })
                .create();

        // The long-press handler is set in the show listener because the dialog's ListView is
        // reached only once the dialog is shown.
        dlg.setOnShowListener(show -> {
            android.widget.ListView lv = dlg.getListView();
            lv.setOnItemLongClickListener((parent, v, pos, id) -> {
                // item eksternal mulai dari subs.size()+1
                int extStart = subs.size() + 1;
                // Only external rows can be removed; the entry leaves externalSubs, while
                // loadedSubUri and the overlay keep showing it if it is active. Other rows are
                // left unconsumed.
                if (pos >= extStart) {
                    int ei = pos - extStart;
                    String nm = externalSubs.get(ei).first.getLastPathSegment();
                    new android.app.AlertDialog.Builder(this)
                            .setTitle("Hapus subtitle ini?")
                            .setMessage(nm != null ? nm : "")
                            .setPositiveButton("Hapus", (d2, w) -> {
                                externalSubs.remove(ei);
                                dlg.dismiss();
                                Toast.makeText(this, "Dihapus", Toast.LENGTH_SHORT).show();
                            })
                            .setNegativeButton("Batal", null)
                            .show();
                    return true;
                }
                return false;
            });
        });

        dlg.show();
        // The controls are hidden while the picker is up; its dismiss listener brings them back
        // and restarts the hide timer.
        setControlsVisible(false);
    }

    private void showSubtitleCustomizeMenu() {
        String[] cats = {"Ukuran Teks", "Warna Teks", "Background", "Edge / Outline"};
        new android.app.AlertDialog.Builder(this).setTitle("Kustomisasi Subtitle")
                .setItems(cats, (d, which) -> {
                    // The cases follow the order of cats.
                    switch (which) {
                        case 0: showSubtitleSizePicker();  break;
                        case 1: showSubtitleColorPicker(); break;
                        case 2: showSubtitleBgPicker();    break;
                        case 3: showSubtitleEdgePicker();  break;
                    }
                }).show();
    }

    private void showSubtitleSizePicker() {
        String[] opts = {"Extra Small (0.5x)", "Kecil (0.75x)", "Normal (1x)",
                "Besar (1.5x)", "XL (2x)", "XXL (2.5x)"};
        new android.app.AlertDialog.Builder(this).setTitle("Ukuran Teks Subtitle")
                .setItems(opts, (d, w) -> {
                    // fs is parallel to opts; the choice is applied to both subtitle views at once
                    // and saved as the style for every video.
                    float[] fs = {0.5f, 0.75f, 1.0f, 1.5f, 2.0f, 2.5f};
                    subTextSize = fs[w]; applySubtitleStyle(); saveSubtitlePrefs();
                }).show();
    }

    private void showSubtitleColorPicker() {
        String[] opts = {"■ Putih", "■ Kuning", "■ Hijau", "■ Cyan", "■ Merah"};
        // cols is parallel to opts, each an opaque ARGB colour, applied and saved like the size.
        int[] cols   = {0xFFFFFFFF, 0xFFFFFF00, 0xFF00FF80, 0xFF00FFFF, 0xFFFF0000};
        new android.app.AlertDialog.Builder(this).setTitle("Warna Teks Subtitle")
                .setItems(opts, (d, w) -> {
                    subFgColor = cols[w]; applySubtitleStyle(); saveSubtitlePrefs();
                }).show();
    }

    private void showSubtitleBgPicker() {
        String[] opts = {"Gelap (semi-transparan)", "Hitam penuh", "Transparan"};
        // vals is parallel to opts: semi-transparent black, solid black, or fully transparent.
        int[] vals   = {0xCC000000, 0xFF000000, 0x00000000};
        new android.app.AlertDialog.Builder(this).setTitle("Background Subtitle")
                .setItems(opts, (d, w) -> {
                    subBgColor = vals[w]; applySubtitleStyle(); saveSubtitlePrefs();
                }).show();
    }

    private void showSubtitleEdgePicker() {
        String[] opts = {"Outline", "Shadow", "Tanpa edge"};
        // vals is parallel to opts; the edge colour itself stays black as set in
        // applySubtitleStyle.
        int[] vals   = {CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
                CaptionStyleCompat.EDGE_TYPE_NONE};
        new android.app.AlertDialog.Builder(this).setTitle("Edge / Outline Subtitle")
                .setItems(opts, (d, w) -> {
                    subEdgeType = vals[w]; applySubtitleStyle(); saveSubtitlePrefs();
                }).show();
    }

    private void showSubtitleTimingMenu() {
        // Calling this while the bar is showing closes it, so the menu entry acts as a toggle.
        if (timingDialog != null && timingDialog.isShowing()) { timingDialog.dismiss(); return; }

        // ── Bar utama ──────────────────────────────────────────────────
        android.widget.LinearLayout bar = new android.widget.LinearLayout(this);
        bar.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(0x88000000);
        bar.setPadding(12, 8, 12, 8);
        bar.setGravity(android.view.Gravity.CENTER_VERTICAL);

        TextView tvOff = new TextView(this);
        tvOff.setTextSize(14);
        tvOff.setTextColor(Color.rgb(233,69,96));
        tvOff.setMinWidth(130);
        tvOff.setGravity(android.view.Gravity.CENTER);
        // Shows the current offset at once; tvOffsetRef keeps a reference to the same label.
        updateOffsetLabel(tvOff);
        tvOffsetRef = tvOff;
        bar.addView(tvOff, new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // steps, lbls and bgClrs are parallel arrays, one entry per button.
        long[]     steps  = {-1000, -500, 500, 1000};
        String[]   lbls   = {"-1s", "-½s", "+½s", "+1s"};
        int[]      bgClrs = {0xFFA02828, 0xFFB45A1E, 0xFF1E8C3C, 0xFF1E50C8};

        for (int i = 0; i < steps.length; i++) {
            final long step = steps[i];
            android.widget.Button b = new android.widget.Button(this);
            b.setText(lbls[i]); b.setTextSize(13); b.setTextColor(Color.WHITE);
            b.setBackgroundColor(bgClrs[i]);
            b.setPadding(12, 6, 12, 6);
            android.widget.LinearLayout.LayoutParams lp =
                    new android.widget.LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(6, 0, 0, 0);
            b.setOnClickListener(v -> {
                // Each step is applied to the overlay at once but saved only by Save; from 0, +1s
                // then -½s gives +500 ms.
                subOffsetMs += step; updateOffsetLabel(tvOff); applySubtitleOffset();
            });
            bar.addView(b, lp);
        }

        // Reset
        android.widget.Button br = new android.widget.Button(this);
        br.setText("↺"); br.setTextSize(16); br.setTextColor(Color.WHITE);
        br.setBackgroundColor(0xFF3C3C50); br.setPadding(12, 6, 12, 6);
        android.widget.LinearLayout.LayoutParams rlp =
                new android.widget.LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.setMargins(10, 0, 0, 0);
        // Reset goes to 0 live; Cancel still restores the value from when the bar opened.
        br.setOnClickListener(v -> { subOffsetMs = 0; updateOffsetLabel(tvOff); applySubtitleOffset(); });
        bar.addView(br, rlp);

        // Cancel / Save row
        android.widget.LinearLayout csRow = new android.widget.LinearLayout(this);
        csRow.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        csRow.setPadding(0, 8, 0, 0);

        android.widget.Button btnC = new android.widget.Button(this);
        btnC.setText("X Cancel"); btnC.setTextSize(12); btnC.setTextColor(Color.WHITE);
        btnC.setBackgroundColor(0xFFB42828);
        // Cancel restores the backup and applies it before dismissing, undoing every step since
        // the bar opened.
        btnC.setOnClickListener(v -> {
            subOffsetMs = subOffsetMsBackup;
            applySubtitleOffset();
            if (timingDialog != null) timingDialog.dismiss();
        });

        android.widget.Button btnS = new android.widget.Button(this);
        btnS.setText("V Save"); btnS.setTextSize(12); btnS.setTextColor(Color.WHITE);
        btnS.setBackgroundColor(0xFF1E8C3C);
        // Save makes the current offset the new backup and writes it with the file choice for this
        // video.
        btnS.setOnClickListener(v -> {
            subOffsetMsBackup = subOffsetMs;
            saveSubtitleState();
            if (timingDialog != null) timingDialog.dismiss();
        });

        android.widget.LinearLayout.LayoutParams csp =
                new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        csp.setMargins(4, 0, 4, 0);
        csRow.addView(btnC, csp);
        csRow.addView(btnS, new android.widget.LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(csRow, new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ── Dialog bawah ───────────────────────────────────────────────
        android.app.AlertDialog.Builder tb = new android.app.AlertDialog.Builder(
                this, android.R.style.Theme_Black_NoTitleBar);
        // A bare themed dialog with the bar as its whole content.
        tb.setView(bar);
        timingDialog = tb.create();
        android.view.Window dw = timingDialog.getWindow();
        if (dw != null) {
            // Transparent and undimmed, near the bottom and 300 px above it, so the video and
            // subtitles stay visible while adjusting. FLAG_NOT_TOUCH_MODAL passes touches outside
            // the bar to the activity.
            dw.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            dw.setGravity(android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
            android.view.WindowManager.LayoutParams wlp = dw.getAttributes();
            wlp.y = 300; wlp.dimAmount = 0f;
            dw.setAttributes(wlp);
            dw.addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            dw.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // The backup is captured at each show, so Cancel returns to the offset at that moment.
        timingDialog.setOnShowListener(d -> {
            subOffsetMsBackup = subOffsetMs;
            setControlsVisible(false);
        });
        // Closing the bar by any route other than Cancel leaves the current offset in effect; only
        // Save writes it to preferences.
        timingDialog.setOnDismissListener(d -> {
            setControlsVisible(true);
            scheduleHideControls();
        });
        // Tapping outside is let through to the video instead of closing the bar.
        timingDialog.setCanceledOnTouchOutside(false);
        timingDialog.show();
    }

    private void updateOffsetLabel(TextView tv) {
        // Example: -1500 gives "-1500 ms", 250 gives "+250 ms".
        tv.setText((subOffsetMs >= 0 ? "+" : "") + subOffsetMs + " ms");
    }

    /**
     * Only the overlay for external files is shifted; embedded tracks keep their own timing.
     */
    private void applySubtitleOffset() {
        // Apply offset ke custom overlay
        if (customSub != null) customSub.setOffsetMs(subOffsetMs);
    }

    private void pickSubtitleFile() {
        // The hide timer is cancelled while the document picker is open.
        uiHandler.removeCallbacks(hideControls);
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "text/plain", "application/x-subrip", "text/x-ass",
                "text/vtt", "*/*" });
        startActivityForResult(i, REQ_SUBTITLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_SUBTITLE && resultCode == RESULT_OK && data != null) {
            Uri subUri = data.getData();
            // The read grant is made persistent so the saved subtitle URI can be opened again when
            // the video is reopened later.
            getContentResolver().takePersistableUriPermission(subUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            loadExternalSubtitle(subUri);
        }
    }

    private void loadExternalSubtitle(Uri subUri) {
        if (player == null) { Toast.makeText(this, "Putar video dulu", Toast.LENGTH_SHORT).show(); return; }
        // Picking the file that is already active does nothing beyond a toast.
        if (subUri.equals(loadedSubUri)) { Toast.makeText(this, "Subtitle sudah aktif", Toast.LENGTH_SHORT).show(); return; }

        final String path = subUri.getLastPathSegment();
        final String mime;
        // The type is inferred from the end of the last path segment: movie.ass or .ssa gives
        // text/x-ssa, .vtt gives text/vtt, anything else SubRip.
        if      (path != null && (path.endsWith(".ass") || path.endsWith(".ssa"))) mime = "text/x-ssa";
        else if (path != null && path.endsWith(".vtt"))  mime = "text/vtt";
        else                                              mime = "application/x-subrip";

        // Simpan Uri + mime untuk dipakai custom overlay
        loadedSubUri  = subUri;
        loadedSubMime = mime;
        // A new file starts at offset 0 before the snapshot below is taken.
        subOffsetMs   = 0; // reset offset saat subtitle baru dipilih

        boolean dup = false;
        // Added to the picker list once, matched by Uri.equals.
        for (Pair<Uri,String> pr : externalSubs) if (pr.first.equals(subUri)) { dup = true; break; }
        if (!dup) externalSubs.add(new Pair<>(subUri, mime));

        // Parse untuk custom overlay (SRT, ASS, VTT) di background thread
        final long finalOffset = subOffsetMs;
        new Thread(() -> {
            // Parsing runs at background priority to keep it from competing with playback and the
            // UI.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            try {
                // Load stream sekali, parse langsung
                byte[] bytes;
                // The whole file is read and the stream closed by try-with-resources before
                // parsing starts, so parsing works from memory.
                try (java.io.InputStream rawIs = getContentResolver().openInputStream(subUri)) { bytes = rawIs.readAllBytes(); }

                // Parse untuk custom overlay
                java.io.InputStream is = new java.io.ByteArrayInputStream(bytes);
                List<SubtitleParser.SubtitleEntry> entries = SubtitleParser.parse(is, mime);
                is.close();
                runOnUiThread(() -> {
                    if (customSub != null) {
                        customSub.load(entries);
                        customSub.setOffsetMs(finalOffset);
                        customSub.setPlayer(player);
                        customSub.start();
                    }
                    // The choice is saved right after a successful parse; the toast shows the file
                    // name and the number of parsed entries.
                    saveSubtitleState(); // simpan langsung setelah load berhasil
                    Toast.makeText(this,
                            "Subtitle: " + subUri.getLastPathSegment() + " (" + (entries!=null?entries.size():0) + " baris)",
                            Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                // Any failure, in reading or parsing, is reported with the exception message and
                // leaves the earlier overlay content showing.
                runOnUiThread(() -> Toast.makeText(this, "Gagal: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    // ── Audio picker ──────────────────────────────────────────────────────

    private void showAudioPicker() {
        uiHandler.removeCallbacks(hideControls);
        if (player == null) return;
        List<TrackGroup> audios = new ArrayList<>();
        for (Tracks.Group g : player.getCurrentTracks().getGroups())
            if (g.getType() == C.TRACK_TYPE_AUDIO) audios.add(g.getMediaTrackGroup());
        // With zero or one audio track there is nothing to switch, so only a toast is shown.
        if (audios.size() <= 1) { Toast.makeText(this, "Hanya 1 audio track", Toast.LENGTH_SHORT).show(); return; }

        android.widget.PopupMenu pm = new android.widget.PopupMenu(this, controlsOverlay);
        for (int i = 0; i < audios.size(); i++) {
            TrackGroup tg = audios.get(i);
            String lang = tg.getFormat(0).language;
            // Labelled with the raw language code of the group's first format, or a numbered Audio
            // label.
            pm.getMenu().add(lang != null ? lang : "Audio " + (i+1))
                    .setOnMenuItemClickListener(item -> {
                        // Clears earlier audio overrides and selects track 0 of the chosen group.
                        player.setTrackSelectionParameters(
                                player.getTrackSelectionParameters().buildUpon()
                                        .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                                        .addOverride(new TrackSelectionOverride(tg, 0))
                                        .build());
                        scheduleHideControls(); return true;
                    });
        }
        pm.show();
    }

    // ── PiP ───────────────────────────────────────────────────────────────

    private void enterPip() {
        try {
            // The flag is set before the mode change so the onPause it triggers leaves playback
            // running, and cleared again if the call throws.
            enteringPip = true;
            enterPictureInPictureMode(buildPipParams());
        } catch (Exception e) { enteringPip = false; }
    }

    private android.app.PictureInPictureParams buildPipParams() {
        // A fixed 16:9 window with one action whose icon and title follow isPlaying at the time it
        // is built.
        android.app.PictureInPictureParams.Builder builder =
                new android.app.PictureInPictureParams.Builder()
                        .setAspectRatio(new android.util.Rational(16, 9));
        Intent intent = new Intent(PIP_ACTION).setPackage(getPackageName());
        // Request code 0 and FLAG_UPDATE_CURRENT reuse the same PendingIntent on every rebuild;
        // FLAG_IMMUTABLE stops its intent from being altered.
        android.app.PendingIntent pi = android.app.PendingIntent.getBroadcast(
                this, 0, intent,
                android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
        boolean playing = player != null && player.isPlaying();
        android.graphics.drawable.Icon icon = android.graphics.drawable.Icon.createWithResource(
                this, playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        List<android.app.RemoteAction> actions = new ArrayList<>();
        actions.add(new android.app.RemoteAction(icon, playing ? "Pause" : "Play",
                playing ? "Pause" : "Play", pi));
        builder.setActions(actions);
        return builder.build();
    }

    private void updatePipActions() {
        // Outside PiP there is no window to update; errors while updating are ignored.
        if (isInPictureInPictureMode()) {
            try {
                setPictureInPictureParams(buildPipParams());
            } catch (Exception ignored) {}
        }
    }

    // ── Misc controls ─────────────────────────────────────────────────────

    private void toggleLock() {
        isLocked = !isLocked;
        btnLock.setText(isLocked ? "🔒" : "🔓");
        // Locking hides the controls; the unlock button sits in the panel, which onTouch brings
        // back on any finger lift while locked.
        if (isLocked) { setControlsVisible(false); Toast.makeText(this, "Layar terkunci", Toast.LENGTH_SHORT).show(); }
        else          { setControlsVisible(true); scheduleHideControls(); }
    }

    private void updateSeekBar() {
        // Skipped while the seek bar is held so the bar does not jump under the finger.
        if (player == null || seekBarTracking) return;
        long pos = player.getCurrentPosition(), dur = player.getDuration();
        // Nothing is updated while the duration is unknown. With position 65432 and duration
        // 3723000 the bar is at 65 of 3723 and the labels read 1:05 and 1:02:03.
        if (dur > 0) {
            seekBar.setMax((int)(dur/1000));
            seekBar.setProgress((int)(pos/1000));
            tvPosition.setText(formatTime((int)(pos/1000)));
            tvDuration.setText(formatTime((int)(dur/1000)));
        }
    }

    private void playAdjacentVideo(int direction) {
        if (playlist == null || playlist.length == 0) return;
        int newIdx = plIndex + direction;
        // Moving past either end shows a toast and leaves the current video playing; at index 2 of
        // three items, +1 gives 3 and stops here.
        if (newIdx < 0 || newIdx >= playlist.length) {
            Toast.makeText(this, direction < 0 ? "Video pertama" : "Video terakhir", Toast.LENGTH_SHORT).show();
            return;
        }
        // Simpan resume posisi video yang sedang diputar
        saveResumePos(currentVideoUri, player != null ? player.getCurrentPosition() : 0);
        saveSubtitleState();

        plIndex = newIdx;
        String newUri = playlist[newIdx];
        currentVideoUri = newUri;
        // The new item gets its own subtitle state, or none.
        if (customSub != null) customSub.load(null);
        loadSubtitleState();
        Uri uri = Uri.parse(newUri);

        if (player != null) {
            long resumePos = loadResumePos(newUri);
            player.setPlayWhenReady(true);
            player.setMediaItem(new MediaItem.Builder().setUri(uri).build());
            player.prepare();
            // Unlike initPlayer, the seek is issued right after prepare instead of waiting for
            // STATE_READY.
            if (resumePos > 3000) player.seekTo(resumePos);
        }

        String name = uri.getLastPathSegment();
        if (name != null && tvTitle != null) tvTitle.setText(name);
    }

    private void showEndOfVideoDialog() {
        // Previous and next are offered only when a playlist exists and the index has room on that
        // side.
        boolean hasNext = playlist != null && plIndex < playlist.length - 1;
        boolean hasPrev = playlist != null && plIndex > 0;

        // The controls stay visible with no hide timer while the dialog is up.
        setControlsVisible(true);
        uiHandler.removeCallbacks(hideControls);

        List<String> opts = new ArrayList<>();
        opts.add("↺  Ulangi dari awal");
        if (hasPrev) opts.add("⏮  Video sebelumnya");
        if (hasNext) opts.add("⏭  Video berikutnya");
        opts.add("⏹  Tutup");

        new android.app.AlertDialog.Builder(this)
                .setTitle("Video selesai")
                .setCancelable(true)
                .setItems(opts.toArray(new String[0]), (d, which) -> {
                    String picked = opts.get(which);
                    // Options are matched by words in their labels, so those words must stay in
                    // step with the labels added above.
                    if (picked.contains("Ulangi")) {
                        // Replay also clears userPaused so onResume may restart it later.
                        if (player != null) { player.seekTo(0); player.setPlayWhenReady(true); player.play(); userPaused = false; }
                        scheduleHideControls();
                    } else if (picked.contains("sebelumnya")) {
                        playAdjacentVideo(-1);
                    } else if (picked.contains("berikutnya")) {
                        playAdjacentVideo(1);
                    } else {
                        finish();
                    }
                })
                .setOnCancelListener(d -> scheduleHideControls())
                .show();
    }

    private void togglePlay() {
        if (player == null) return;
        if (player.isPlaying()) {
            // Marked as a user pause so onResume does not restart playback on its own.
            userPaused = true;
            player.pause();
            player.setPlayWhenReady(false);
        } else {
            userPaused = false;
            player.setPlayWhenReady(true);
            player.play();
        }
    }

    private void setControlsVisible(boolean v) {
        // The mini navbar follows the controls panel.
        controlsOverlay.setVisibility(v ? View.VISIBLE : View.GONE);
        if (miniNavBar != null) miniNavBar.setVisibility(v ? View.VISIBLE : View.GONE);

        // Hiding the controls also reapplies immersive mode in case the system bars came back.
        if (!v) hideSystemUI();
    }

    private void scheduleHideControls() {
        // Removing first means each call restarts the 3.5 s countdown instead of adding another
        // one.
        uiHandler.removeCallbacks(hideControls);
        uiHandler.postDelayed(hideControls, 3500);
    }

    private void showGestureHint(String t) {
        tvGestureHint.setText(t); tvGestureHint.setVisibility(View.VISIBLE);
        // The hint stays while a drag continues; the ACTION_UP branches in onTouch post its hide.
        uiHandler.removeCallbacks(hideGestureHint);
    }

    private void showCenterHint(String t) {
        tvCenterHint.setText(t); tvCenterHint.setVisibility(View.VISIBLE);
        // Each new centre hint cancels the earlier hide and stays 900 ms from now.
        uiHandler.removeCallbacks(hideCenterHint);
        uiHandler.postDelayed(hideCenterHint, 900);
    }

    private void hideSystemUI() {
        // Sticky immersive mode lets a swipe bring the bars back for a while, after which they
        // hide again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /** Terapkan style transparan supaya video tetap kelihatan dari balik dialog */
    private void showTransparentDialog(android.app.AlertDialog dlg) {
        android.view.Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0x88000000));
            w.setGravity(android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
            android.view.WindowManager.LayoutParams lp = w.getAttributes();
            lp.width     = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            lp.dimAmount = 0f;
            lp.y         = 0;
            w.setAttributes(lp);
            w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
        dlg.show();
    }

    private android.widget.Button makeMiniNavBtn(String ic) {
        // Transparent navbar button with 20 sp text and pixel padding.
        android.widget.Button b = new android.widget.Button(this);
        b.setText(ic); b.setTextSize(20); b.setTextColor(Color.WHITE);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setPadding(16, 8, 16, 8);
        return b;
    }

    private android.widget.Button makeBtn(String t, float s) {
        android.widget.Button b = new android.widget.Button(this);
        b.setText(t); b.setTextSize(s); b.setTextColor(Color.WHITE);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setPadding(4, 2, 4, 2);
        return b;
    }

    private TextView makeTv(String t, float s) {
        // Plain white label with the size in sp.
        TextView tv = new TextView(this);
        tv.setText(t); tv.setTextSize(s); tv.setTextColor(Color.WHITE);
        return tv;
    }

    private static String formatTime(int sec) {
        // Hours appear only when non-zero: 3725 gives 1:02:05 and 65 gives 1:05.
        int h = sec/3600, m = (sec%3600)/60, s = sec%60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }

    private FrameLayout.LayoutParams fp() {
        // Fills the parent in both directions; used for the video and the gesture layer.
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private LinearLayout.LayoutParams mp() {
        // Full width, natural height: one row of the controls panel.
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams ww() {
        // Natural size on both axes, for the time labels.
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams iconLp(int w) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, 90);
        p.setMargins(3, 0, 3, 0);
        return p;
    }
}
