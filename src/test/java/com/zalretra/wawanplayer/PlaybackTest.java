/*
 * Checks playback through the player's own controls: opening a clip and the recent-files record,
 * the saved resume point and the range it is kept in, transport buttons, playlist stepping and the
 * end-of-video dialog, mute, speed and resize mode, the audio track picker and the small
 * navigation bar. Most tests use copies of clip.mkv, whose duration label reads 0:20, and wait by
 * running the looper rather than on wall time where they can.
 */
package com.zalretra.wawanplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PlaybackTest extends PlayerTestBase {


    /** Drags the seek bar's thumb to the given second, as a finger would. */
    private void seekBarTo(int sec) {
        // Child 1 of the controls is the seek bar; its max is in seconds, as sec / getMax() places
        // the thumb.
        SeekBar sb = (SeekBar) ((android.view.ViewGroup) controls()).getChildAt(1);
        // x is the share sec/max of the track between the paddings; on a bar whose max is 20, sec
        // 10 lands mid-track.
        float x = sb.getPaddingLeft() + (sb.getWidth() - sb.getPaddingLeft() - sb.getPaddingRight()) * (float) sec / sb.getMax();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(0, 0, action, x, sb.getHeight() / 2f, 0);
            sb.dispatchTouchEvent(e);
        }
    }

    /**
     * On a single clip ⏭ seeks to a second before the end, as transportButtonsMoveThePlayer
     * checks, so the end dialog comes without waiting out the clip.
     */
    private void playToEnd() throws InterruptedException {
        click("⏭");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test public void opensPlaysAndRecordsTheVideo() throws Exception {
        String a = uri(media("clip.mkv", "a.mkv")), b = uri(media("clip.mkv", "b.mkv"));
        openClip(a);
        until(() -> "0:02".contentEquals(label(0).getText()));
        assertEquals("a.mkv", title());
        assertTrue(player.isPlaying());
        assertEquals("⏸", find(TextView.class, "⏸").getText());
        assertEquals("0:20", label(2).getText());
        controller.destroy();
        // Opening b and then a again must leave the recent list as a then b, newest first with a
        // stored once.
        open(intent(0, b));
        controller.destroy();
        open(intent(0, a));
        assertEquals(a + "\n" + b, prefs("recent_files").getString("recent", null));
    }

    @Test public void resumesWhereTheVideoWasLeft() throws Exception {
        String a = uri(media("clip.mkv", "a.mkv"));
        openClip(a);
        play(5000);
        controller.pause().stop();
        // The resume point is kept under the decimal text of the URI's hashCode.
        long saved = prefs("resume_pos").getLong("" + a.hashCode(), 0);
        assertTrue(saved > 5000);
        controller.destroy();
        openClip(a);
        assertTrue(player.getCurrentPosition() >= saved);
        playToEnd();
        // Playing to the end must drop the point.
        assertFalse(prefs("resume_pos").contains("" + a.hashCode()));
    }

    @Test public void keepsAResumePointOnlyFrom3sTo95Percent() throws Exception {
        String a = uri(media("clip.mkv", "a.mkv"));
        openClip(a);
        // A pause before 3 s stores nothing.
        controller.pause();
        assertFalse(prefs("resume_pos").contains("" + a.hashCode()));
        controller.resume();
        seekBarTo(19);
        // 19.1 s of a 20 s clip is past 95 percent, which is 19 s, so a pause there stores
        // nothing; 18 s, at 90 percent, is kept.
        until(() -> player.getCurrentPosition() > 19100);
        controller.pause();
        assertFalse(prefs("resume_pos").contains("" + a.hashCode()));
        seekBarTo(18);
        controller.resume().pause();
        assertEquals(18000, prefs("resume_pos").getLong("" + a.hashCode(), 0), 600);
    }

    @Test public void transportButtonsMoveThePlayer() throws Exception {
        openClip(uri(media("clip.mkv", "a.mkv")));
        click("⏸");
        assertFalse(player.isPlaying());
        // The activity pausing and resuming must not restart playback the user paused.
        controller.pause().resume();
        play(300);
        assertFalse(player.getPlayWhenReady());
        click("▶");
        long p = player.getCurrentPosition();
        click("10s ⏩");
        assertEquals(p + 10000, player.getCurrentPosition(), 1000);
        click("⏪ 10s");
        // Two 10 s steps back from about 10 s stop at 0 rather than below.
        click("⏪ 10s");
        assertEquals(0, player.getCurrentPosition());
        seekBarTo(6);
        // The seek bar works in whole seconds, so 6 gives exactly 6000.
        assertEquals(6000, player.getCurrentPosition());
        // Without a playlist ⏮ goes back to the start and ⏭ to one second before the end.
        click("⏮");
        assertEquals(0, player.getCurrentPosition());
        click("⏭");
        assertEquals(player.getDuration() - 1000, player.getCurrentPosition());
        click("⏹");
        assertTrue(activity.isFinishing());
    }

    @Test public void playlistStepsBetweenItemsAndStopsAtTheEnds() throws Exception {
        String a = uri(media("clip.mkv", "a.mkv")), b = uri(media("clip.mkv", "b.mkv"));
        // Starts at index 1, so ⏮ steps back to a and a second ⏮ at the first item only shows a
        // toast.
        open(intent(1, a, b));
        until(() -> player.isPlaying());
        click("⏮");
        assertEquals("a.mkv", title());
        click("⏮");
        assertEquals("Video pertama", ShadowToast.getTextOfLatestToast());
        until(() -> player.getDuration() > 0);
        // Moving on from a at 18 s stores its resume point, as the 3 s to 95 percent range allows.
        seekBarTo(18);
        click("⏭");
        assertEquals("b.mkv", title());
        assertEquals(18000, prefs("resume_pos").getLong("" + a.hashCode(), 0), 600);
        until(() -> player.isPlaying());
        seekBarTo(18);
        // At the last item ⏭ shows a toast and stays on b.
        click("⏭");
        assertEquals("Video terakhir", ShadowToast.getTextOfLatestToast());
        assertEquals("b.mkv", title());
    }

    @Test public void endDialogOffersWhatThePlaylistAllows() throws Exception {
        String a = uri(media("clip.mkv", "a.mkv")), b = uri(media("clip.mkv", "b.mkv"));
        open(intent(0, a, b));
        until(() -> player.isPlaying());
        playToEnd();
        // At the first of two items the dialog offers the next video; at the last it offers the
        // previous one in its place.
        assertEquals(Arrays.asList("↺  Ulangi dari awal", "⏭  Video berikutnya", "⏹  Tutup"), items());
        choose("⏭");
        assertEquals("b.mkv", title());
        until(() -> player.isPlaying());
        playToEnd();
        assertEquals(Arrays.asList("↺  Ulangi dari awal", "⏮  Video sebelumnya", "⏹  Tutup"), items());
        choose("↺");
        until(() -> player.isPlaying());
        // ↺ must restart from under a second.
        assertTrue(player.getCurrentPosition() < 1000);
        playToEnd();
        choose("⏹");
        assertTrue(activity.isFinishing());
    }


    @Test public void muteSpeedAndAspect() throws Exception {
        openClip(uri(media("clip.mkv", "a.mkv")));
        click("🔊");
        assertEquals(0f, player.getVolume(), 0);
        // The mute button shows the state it is in, 🔊 or 🔇, and toggles the player volume between
        // 0 and 1.
        click("🔇");
        assertEquals(1f, player.getVolume(), 0);
        click("1x");
        pick("1.5x");
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0);
        assertEquals("1.5x", find(TextView.class, "1.5x").getText());
        PlayerView pv = (PlayerView) root.getChildAt(0);
        // The resize button is labelled with the mode in use and steps Fit to Fill to Zoom and
        // back to Fit.
        click("Fit");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, pv.getResizeMode());
        click("Fill");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, pv.getResizeMode());
        click("Zoom");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, pv.getResizeMode());
    }

    /**
     * Language of the first format in the audio track override, or null while no audio override is
     * set.
     */
    private String chosenAudio() {
        for (TrackSelectionOverride o : player.getTrackSelectionParameters().overrides.values()) {
            if (o.getType() == C.TRACK_TYPE_AUDIO) return o.mediaTrackGroup.getFormat(0).language;
        }
        return null;
    }

    @Test public void audioPickerSwitchesTheTrack() throws Exception {
        openClip(uri(media("clip.mkv", "a.mkv")));
        click("🎵");
        // clip.mkv carries audio tracks tagged ms-ind and en; picking either must set an override
        // on that track.
        pick("ms-ind");
        assertEquals("ms-ind", chosenAudio());
        click("🎵");
        pick("en");
        assertEquals("en", chosenAudio());
        controller.destroy();
        // mono.mkv has one audio track, so the picker answers with a toast.
        openClip(uri(media("mono.mkv", "m.mkv")));
        click("🎵");
        assertEquals("Hanya 1 audio track", ShadowToast.getTextOfLatestToast());
    }

    @Test public void miniNavBarGoesBackAndHome() throws Exception {
        openClip(uri(media("clip.mkv", "a.mkv")));
        // Child 4 of the root is the small navigation bar, hidden at start.
        View nav = root.getChildAt(4);
        assertEquals(View.GONE, nav.getVisibility());
        tap(width() / 2, height() / 2);
        tap(width() / 2, height() / 2);
        assertEquals(View.VISIBLE, nav.getVisibility());
        // ● must start the home screen and ← must finish the activity.
        click("●");
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        click("←");
        assertTrue(activity.isFinishing());
    }
}
