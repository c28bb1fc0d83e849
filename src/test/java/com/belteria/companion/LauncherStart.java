/*
 * Prints the screen texts, then draws the laid-out decor view into an ARGB bitmap of its own size.
 * NATIVE graphics mode makes Robolectric render real pixels, and the result is saved as a PNG.
 */
package com.belteria.companion;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the launcher in Robolectric, prints the texts its screen shows and
 * writes a picture of its window to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        LauncherHost host = new LauncherHost();
        View window = host.start().getWindow().getDecorView();
        System.out.println("--- the launcher's screen ---");
        System.out.print(LauncherHost.texts(window, new StringBuilder()));

        // Needs the decor view laid out; a width or height of 0 would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // directory does not exist.
        File file = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("--- picture: " + file.getAbsolutePath());
    }
}
