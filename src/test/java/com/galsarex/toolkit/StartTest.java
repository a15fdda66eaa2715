/*
 * The README's start command: starts the stand-in servers (through ToolkitRunner), runs
 * MainActivity in Robolectric and writes a picture of its first screen to target/start.png.
 */
package com.galsarex.toolkit;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(ToolkitRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test public void firstScreen() throws Exception {
        View screen = Drive.start().getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File out = new File("target/start.png");
        try (FileOutputStream file = new FileOutputStream(out)) { picture.compress(Bitmap.CompressFormat.PNG, 100, file); }
        assertTrue(out.length() > 0);
    }
}
