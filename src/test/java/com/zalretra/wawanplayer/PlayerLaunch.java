/*
 * Asserts nothing beyond the video property being set; its results are the printed lines and the
 * PNG, taken after three seconds of looper time.
 */
package com.zalretra.wawanplayer;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: mvn test -Dtest=PlayerLaunch -Dvideo=/path/a.mkv[,/path/b.mkv]. Opens PlayerActivity
 * as the file browser would, plays a few seconds, prints what the screen shows and writes
 * target/player.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerLaunch extends PlayerTestBase {
    @Test public void launch() throws Exception {
        String video = System.getProperty("video");
        assertNotNull("give -Dvideo=/path/a.mkv", video);
        // Each comma-separated path, trimmed, becomes a file URI; with more than one, intent()
        // makes them a playlist started at the first.
        String[] uris = Arrays.stream(video.split(",")).map(p -> Uri.fromFile(new File(p.trim())).toString())
                .toArray(String[]::new);
        open(intent(0, uris));
        play(3000);
        System.out.println("title:       " + title());
        System.out.println("position:    " + label(0).getText() + "  duration: " + label(2).getText());
        // Child 3 of the controls is the row holding the play button at index 2.
        ViewGroup playRow = (ViewGroup) ((ViewGroup) controls()).getChildAt(3);
        System.out.println("play button: " + ((TextView) playRow.getChildAt(2)).getText());
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the window's decor view, and NATIVE graphics mode makes draw paint
        // real pixels into it.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File png = new File("target/player.png");
        // PNG is lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen:      " + png.getAbsolutePath());
    }
}
