/*
 * Runs the player activity under Robolectric to test subtitles end to end. Tests load an external
 * file through the document picker and check that its cue text shows in an overlay at the right
 * playback time. They also choose, disable and delete tracks, restyle the overlay and shift
 * timing. The load and shownAt helpers here build on the base class helpers that drive menus,
 * playback and waiting. Persistence is checked by destroying and reopening the activity, and by
 * reading the "subtitle_state" preferences, whose keys are "sub_" plus the video URI's hashCode.
 */
package com.zalretra.wawanplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionParameters;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SubtitleTest extends PlayerTestBase {

    /**
     * Assumes the overlay is the root layout's second child.
     */
    private TextView overlay() { return (TextView) root.getChildAt(1); }

    /** Picks the file in the document picker that the subtitle menu opens. */
    private void load(File f) throws InterruptedException {
        // Opens the subtitle menu and its file entry, then catches the OPEN_DOCUMENT request and
        // answers it with RESULT_OK and the file's URI. It then waits for the toast that names the
        // file, so later assertions run only after loading has finished.
        click("📝");
        choose("📂");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Subtitle: " + f.getName()));
    }

    /**
     * Returns the overlay text, or "" when the overlay is hidden. The wait ends at the first
     * position at or past ms, so the check may land slightly later.
     */
    private String shownAt(long ms) throws InterruptedException {
        until(() -> player.getCurrentPosition() >= ms);
        return overlay().getVisibility() == View.VISIBLE ? overlay().getText().toString() : "";
    }

    @Test public void loadedFileShowsInTimeAndComesBackWithTheVideo() throws Exception {
        String video = uri(media("clip.mkv", "a.mkv"));
        openClip(video);
        load(media("cues.srt", "a.srt"));
        // The toast carries the entry count; cues.srt parses to two entries.
        assertEquals("Subtitle: a.srt (2 baris)", ShadowToast.getTextOfLatestToast());
        assertEquals("Hello there", shownAt(1500));
        // 3500 ms falls between the first cue's end (3000) and the second cue's start (5000), so
        // nothing shows.
        assertEquals("", shownAt(3500));
        assertEquals("Second line", shownAt(5500));
        // After a full teardown, reopening the same video must restore its subtitle without
        // loading it again.
        controller.pause().stop().destroy();
        openClip(video);
        until(() -> overlay().getVisibility() == View.VISIBLE);
        assertEquals("Second line", shownAt(5600));
    }

    @Test public void trackPickerDisablesChoosesAndDropsSubtitles() throws Exception {
        openClip(uri(media("clip.mkv", "a.mkv")));
        load(media("cues.vtt", "b.vtt"));
        load(media("cues.srt", "a.srt"));
        click("📝");
        choose("🌐");
        play(10);
        // Order: the disable entry, the embedded track, then loaded files in load order. Only the
        // file entries offer long-press deletion.
        assertEquals(Arrays.asList("[X] Nonaktifkan", "[T] EN", "[F] b.vtt  [tahan=hapus]", "[F] a.srt  [tahan=hapus]"),
                items());
        choose("[X]");
        assertEquals("", shownAt(5500));
        // Disabling works through track selection, by disabling the text track type, not just by
        // hiding the overlay.
        assertTrue(player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        click("📝");
        choose("🌐");
        choose("[T]");
        TrackSelectionParameters p = player.getTrackSelectionParameters();
        assertFalse(p.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        // Picking the embedded track re-enables text and sets an override on a text track group.
        assertEquals(C.TRACK_TYPE_TEXT, p.overrides.values().iterator().next().getType());
        click("📝");
        choose("🌐");
        choose("[F] a.srt");
        until(() -> overlay().getVisibility() == View.VISIBLE);
        assertEquals("Second line", overlay().getText().toString());
        click("📝");
        choose("🌐");
        play(10);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // A long press at index 3 targets a.srt, and the positive button confirms the deletion.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        play(10);
        assertEquals("Dihapus", ShadowToast.getTextOfLatestToast());
        click("📝");
        choose("🌐");
        assertEquals(Arrays.asList("[X] Nonaktifkan", "[T] EN", "[F] b.vtt  [tahan=hapus]"), items());
    }

    @Test public void playlistItemsKeepTheirOwnSubtitles() throws Exception {
        String a = uri(media("clip.mkv", "a.mkv")), b = uri(media("clip.mkv", "b.mkv"));
        openClip(a, b);
        load(media("cues.srt", "a.srt"));
        click("⏭");
        click("⏭");
        // At 1500 ms a.srt would show "Hello there", so an empty overlay proves the subtitle did
        // not follow onto b.
        assertEquals("", shownAt(1500));
        // Pausing the activity writes state; b must have no stored subtitle URI.
        controller.pause();
        assertFalse(prefs("subtitle_state").contains("sub_" + b.hashCode() + "_uri"));
        controller.resume();
        click("⏮");
        // Going back to a and seeking into its second cue shows that a's subtitle is reattached.
        player.seekTo(5000);
        until(() -> overlay().getVisibility() == View.VISIBLE);
        assertEquals("Second line", overlay().getText().toString());
    }

    @Test public void styleMenuSetsTheLookAndKeepsIt() throws Exception {
        String video = uri(media("clip.mkv", "a.mkv"));
        openClip(video);
        // Each pair is a submenu label followed by an option in it, so the menu is reopened for
        // every pick.
        String[][] picks = {{"Ukuran", "Besar"}, {"Warna", "■ Kuning"}, {"Background", "Hitam penuh"}, {"Edge", "Shadow"}};
        for (String[] pick : picks) {
            click("📝");
            choose("🎨");
            choose(pick[0]);
            choose(pick[1]);
        }
        controller.pause().stop().destroy();
        openClip(video);
        // After a restart the saved style still applies: size 21, opaque yellow text, an opaque
        // black background and a positive shadow offset for the shadow edge.
        assertEquals(21f, overlay().getTextSize(), 0.01f);
        assertEquals(0xFFFFFF00, overlay().getCurrentTextColor());
        assertEquals(0xFF000000, ((ColorDrawable) overlay().getBackground()).getColor());
        assertTrue(overlay().getShadowDx() > 0);
    }

    @Test public void timingBarShiftsLinesLiveThenCancelsOrSaves() throws Exception {
        String video = uri(media("clip.mkv", "a.mkv"));
        openClip(video);
        load(media("cues.srt", "a.srt"));
        click("📝");
        choose("⏱");
        play(10);
        View bar = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(bar, Button.class, "+1s").performClick();
        find(bar, Button.class, "+½s").performClick();
        assertTrue(find(bar, TextView.class, "+1500 ms") != null);
        // +1s then +½s gives a 1500 ms offset, so the 1000-3000 cue now runs 2500-4500 and is
        // visible at 3500.
        assertEquals("Hello there", shownAt(3500));
        find(bar, Button.class, "X Cancel").performClick();
        // Cancel undoes the live shift, so 3500 ms is empty again.
        assertEquals("", shownAt(3500));
        click("📝");
        // The menu label shows the current offset, which is back to +0ms after the cancel.
        choose("⏱  Timing Subtitle (+0ms)");
        play(10);
        bar = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(bar, Button.class, "-½s").performClick();
        find(bar, Button.class, "↺").performClick();
        find(bar, Button.class, "+1s").performClick();
        find(bar, Button.class, "V Save").performClick();
        // -½s, then reset, then +1s leaves 1000 ms. Save stores it per video under the "_offset"
        // key.
        assertEquals(1000, prefs("subtitle_state").getLong("sub_" + video.hashCode() + "_offset", 0));
    }
}
