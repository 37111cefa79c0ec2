/*
 * Builds TitleActivity through its full lifecycle and lets the main looper run for 1.5 seconds. It
 * then draws the decor view into a bitmap and writes it out as a PNG. Finally it runs the looper
 * 1.6 seconds more and checks that the next started activity is TOSAgreement.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start, as Android's launcher does it: TitleActivity with the app's Application class. Prints
 * the screen the app moves to and saves the title screen as target/title-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherOpensTitleThenTermsOnFirstRun() throws Exception {
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        // Idling moves Robolectric's clock forward and runs the posted tasks that are due by then,
        // so timed transitions fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        View screen = title.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target directory must already exist, or FileOutputStream throws and the test fails.
        try (FileOutputStream out = new FileOutputStream("target/title-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent next = shadowOf(title).getNextStartedActivity();
        System.out.println("Screen reached: " + next.getComponent().getClassName());
        // Each Robolectric test starts with empty preferences, so this launch is a first run.
        assertEquals(TOSAgreement.class.getName(), next.getComponent().getClassName());
    }
}
