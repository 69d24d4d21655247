package com.zalretra.wawanplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** Starts the real PlayerActivity on a real file and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {
    protected ActivityController<PlayerActivity> controller;
    protected PlayerActivity activity;
    protected ViewGroup root;
    protected Player player;

    /** Copies a file of src/test/resources/media to a temporary folder under the given name. */
    static File media(String resource, String name) throws Exception {
        File dir = Files.createTempDirectory("media").toFile();
        File f = new File(dir, name);
        Files.copy(PlayerTestBase.class.getResourceAsStream("/media/" + resource), f.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    static String uri(File f) { return Uri.fromFile(f).toString(); }

    /** The Intent of the app's file browser: one video, or a playlist started at index. */
    static Intent intent(int index, String... uris) {
        Intent i = new Intent().putExtra(PlayerActivity.EXTRA_URI, uris[index]);
        if (uris.length > 1) {
            i.putExtra(PlayerActivity.EXTRA_PLAYLIST, uris).putExtra(PlayerActivity.EXTRA_PL_INDEX, index);
        }
        return i;
    }

    protected void open(Intent i) {
        controller = Robolectric.buildActivity(PlayerActivity.class, i).setup();
        activity = controller.get();
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        player = ((PlayerView) root.getChildAt(0)).getPlayer();
    }

    /** Opens the clip and waits until it plays, and the saved subtitle state has been restored. */
    protected void openClip(String... uris) throws InterruptedException {
        open(intent(0, uris));
        until(() -> player.isPlaying());
        play(400);
    }

    @After public void close() {
        if (activity != null && !activity.isDestroyed()) controller.destroy();
    }

    /** Lets the main looper, and so the player's clock, run for ms. */
    protected static void play(long ms) {
        for (long t = 0; t < ms; t += 10) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    /** Runs the looper until the condition holds, with real time for background threads. */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(2);
            play(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition never held");
    }

    protected <T extends View> T find(Class<T> type, String text) { return find(root, type, text); }

    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && ((TextView) v).getText().toString().equals(text)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected void click(String text) { find(Button.class, text).performClick(); }

    protected View controls() { return root.getChildAt(3); }

    /** The video's title at the top of the controls. */
    protected String title() { return ((TextView) ((ViewGroup) controls()).getChildAt(0)).getText().toString(); }

    /** The time row of the controls: 0 is the position, 2 the duration. */
    protected TextView label(int i) { return (TextView) ((ViewGroup) ((ViewGroup) controls()).getChildAt(2)).getChildAt(i); }

    /** Picks the item of the newest dialog whose text starts with prefix. */
    protected static void choose(String prefix) {
        List<String> items = items();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).startsWith(prefix)) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i); return; }
        }
        throw new AssertionError(prefix + " not in " + items);
    }

    /** The items of the newest dialog. */
    protected static List<String> items() {
        List<String> l = new ArrayList<>();
        for (CharSequence c : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) l.add(c.toString());
        return l;
    }

    /** Clicks the item of the newest popup menu with that title. */
    protected static void pick(String title) {
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        StringBuilder seen = new StringBuilder(title + " not in");
        for (int i = 0; i < pm.getMenu().size(); i++) {
            seen.append(' ').append(pm.getMenu().getItem(i).getTitle());
            if (pm.getMenu().getItem(i).getTitle().toString().equals(title)) {
                ReflectionHelpers.callInstanceMethod(pm.getMenu().getItem(i), "invoke");
                return;
            }
        }
        throw new AssertionError(seen);
    }

    /** Sends a touch to the gesture layer that lies over the video. */
    protected void touch(int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        root.getChildAt(2).dispatchTouchEvent(e);
        e.recycle();
    }

    /** A single tap: the player waits to see that no second tap follows, in real time. */
    protected void tap(float x, float y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        Thread.sleep(300);
        play(300);
    }

    protected void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 5; i++) touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    protected SharedPreferences prefs(String name) { return activity.getSharedPreferences(name, Context.MODE_PRIVATE); }

    protected float width() { return activity.getWindow().getDecorView().getWidth(); }

    protected float height() { return activity.getWindow().getDecorView().getHeight(); }
}
