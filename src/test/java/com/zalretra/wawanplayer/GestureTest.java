/*
 * Drives the player's gesture layer with synthetic touches and checks what each gesture does.
 * Vertical drags on the right set the stream volume and on the left the window brightness,
 * horizontal drags seek, taps and double taps show controls, seek or toggle play, the lock button
 * makes touches do nothing, and picture-in-picture keeps playback going. Views are reached by
 * child index of the root layout, so a change in the player's view order breaks these helpers.
 */
package com.zalretra.wawanplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GestureTest extends PlayerTestBase {

    private AudioManager audio() { return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE); }

    private int volume() { return audio().getStreamVolume(AudioManager.STREAM_MUSIC); }

    /**
     * Child 5 of the root is the hint text that reports the last gesture's effect.
     */
    private String hint() { return ((TextView) root.getChildAt(5)).getText().toString(); }

    /**
     * Two down/up pairs sent back to back with no wait, so the second lands inside the double-tap
     * window that tap() waits out.
     */
    private void doubleTap(float x) {
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, x, height() / 2);
            touch(MotionEvent.ACTION_UP, x, height() / 2);
        }
    }

    @Test public void gesturesSetVolumeBrightnessPositionAndControls() throws Exception {
        openClip(uri(media("clip.mkv", "a.mkv")));
        float w = width(), h = height();
        int v = volume();
        // Drag up by a fifth of the height on the right side; the volume must rise and the hint
        // must name it.
        drag(w * 0.8f, h * 0.6f, w * 0.8f, h * 0.4f);
        assertTrue(volume() > v);
        assertTrue(hint().startsWith("🔊 Volume: "));
        // How many steps one such drag adds.
        int up = volume() - v;
        // The volume keys move the level between two drags.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // The same drag from level 0 must again add about up steps, so a drag counts from the
        // level at its start and not from a level remembered earlier.
        drag(w * 0.8f, h * 0.6f, w * 0.8f, h * 0.4f);
        assertEquals(up, volume(), 1);
        drag(w * 0.2f, h * 0.55f, w * 0.2f, h * 0.45f);
        assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 0.02f);
        long p = player.getCurrentPosition();
        // A horizontal drag of w/12 at 120000 ms per full width, the rate the next test checks, is
        // 10000 ms, hence p + 10000.
        drag(w * 0.3f, h / 2, w * 0.3f + w / 12, h / 2);
        assertTrue(hint().startsWith("⏩ "));
        assertEquals(p + 10000, player.getCurrentPosition(), 1000);
        // With no touch for 3.5 s the controls hide; a single tap brings them back and they hide
        // again after another 3.5 s.
        play(3500);
        assertEquals(View.GONE, controls().getVisibility());
        tap(w / 2, h / 2);
        assertEquals(View.VISIBLE, controls().getVisibility());
        play(3500);
        assertEquals(View.GONE, controls().getVisibility());
    }

    @Test public void dragDirectionLocksAndDoubleTapZones() throws Exception {
        openClip(uri(media("clip.mkv", "a.mkv")));
        float w = width(), h = height();
        int v = volume();
        long p = player.getCurrentPosition();
        touch(MotionEvent.ACTION_DOWN, w * 0.6f, h / 2);
        // The first move is 20 px sideways, so the gesture locks to seeking and the 150 px climb
        // after it must leave the volume alone.
        touch(MotionEvent.ACTION_MOVE, w * 0.6f + 20, h / 2);
        touch(MotionEvent.ACTION_MOVE, w * 0.6f + 20, h / 2 - 150);
        touch(MotionEvent.ACTION_UP, w * 0.6f + 20, h / 2 - 150);
        assertEquals(v, volume());
        // The seek is 20/w of 120000 ms; on a width of 480 that is 5000 ms.
        assertEquals(p + (long) (20 / w * 120000), player.getCurrentPosition(), 1000);
        p = player.getCurrentPosition();
        // Double tap in the right tenth adds 10 s, in the left tenth takes 10 s off, and in the
        // centre toggles play.
        doubleTap(w * 0.9f);
        assertEquals(p + 10000, player.getCurrentPosition(), 1000);
        // Real sleep, then looper time, so the pending tap timer runs out before the controls are
        // checked.
        Thread.sleep(300);
        play(300);
        assertEquals(View.VISIBLE, controls().getVisibility());
        p = player.getCurrentPosition();
        doubleTap(w * 0.1f);
        assertEquals(p - 10000, player.getCurrentPosition(), 1000);
        // Waits for playback to resume after the seek, so the first centre double tap starts from
        // a playing player.
        until(() -> player.isPlaying());
        doubleTap(w * 0.5f);
        assertFalse(player.getPlayWhenReady());
        doubleTap(w * 0.5f);
        assertTrue(player.getPlayWhenReady());
    }

    @Test public void lockSwallowsTouchesUntilUnlocked() throws Exception {
        openClip(uri(media("clip.mkv", "a.mkv")));
        float w = width(), h = height();
        // 🔓 locks the screen; a toast and hidden controls confirm it.
        click("🔓");
        assertEquals("Layar terkunci", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, controls().getVisibility());
        int v = volume();
        long p = player.getCurrentPosition();
        doubleTap(w * 0.9f);
        drag(w * 0.8f, h * 0.6f, w * 0.8f, h * 0.4f);
        assertEquals(v, volume());
        assertEquals(p, player.getCurrentPosition(), 1000);
        // After 4 s the controls show again with the 🔒 button, which unlocks.
        play(4000);
        assertEquals(View.VISIBLE, controls().getVisibility());
        click("🔒");
        drag(w * 0.8f, h * 0.6f, w * 0.8f, h * 0.4f);
        assertTrue(volume() > v);
    }

    @Test public void pictureInPictureKeepsPlayingAndTakesItsAction() throws Exception {
        openClip(uri(media("clip.mkv", "a.mkv")));
        click("⧉");
        assertTrue(activity.isInPictureInPictureMode());
        // The activity is paused as on entering picture-in-picture; the player must keep playing
        // through it.
        controller.pause();
        activity.onPictureInPictureModeChanged(true, new Configuration());
        play(100);
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, controls().getVisibility());
        // The broadcast is limited to the app's own package; each one toggles play and pause.
        Intent action = new Intent("com.zalretra.wawanplayer.PIP_ACTION").setPackage(activity.getPackageName());
        activity.sendBroadcast(action);
        play(100);
        assertFalse(player.isPlaying());
        activity.sendBroadcast(action);
        play(100);
        assertTrue(player.isPlaying());
        // Leaving picture-in-picture must leave playback paused.
        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertFalse(player.getPlayWhenReady());
        controller.destroy();
        openClip(uri(media("clip.mkv", "a.mkv")));
        // On a fresh activity, the user leaving the app must enter picture-in-picture.
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
    }
}
