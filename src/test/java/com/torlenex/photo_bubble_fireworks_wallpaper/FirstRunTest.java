/*
 * Tests the first run: the title screen's delayed move, the terms agreement, the privacy page in
 * the device language, and the application's start deciding whether ads start. Whether ads started
 * is read from the MobileAds request configuration: adsStarted treats a non-empty list of test
 * device ids as started. Before each test that configuration and AdManager's initialized flag are
 * reset, and after each test the default Locale is restored because two tests change it. A
 * purchase is simulated by a true boolean in the purchase_pref file, and photo bubbles are
 * prepared the way the bubble editor saves them.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import ads.AdManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Locale;

/** The first run: title, terms agreement, the privacy page and the application's start of the ads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstRunTest {

    /**
     * Key of the purchase flag in purchase_pref; it must match the key the app reads, character
     * for character.
     */
    private static final String PURCHASED = "appI0sPur4chaseDE9543";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when the test instance is built, before any test changes the default locale.
     */
    private final Locale savedLocale = Locale.getDefault();

    @Before
    public void clearAds() {
        // The ads stand-in keeps its configuration in a static field, which outlives a test.
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().build());
        // Reset so that AdManager.isInitialized reflects only what the current test started.
        ReflectionHelpers.setStaticField(AdManager.class, "initialized", false);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(savedLocale);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void setPurchased() {
        app.getSharedPreferences("purchase_pref", Context.MODE_PRIVATE).edit().putBoolean(PURCHASED, true).commit();
    }

    private boolean adsStarted() {
        // An empty test device list counts as ads not started.
        return !MobileAds.getRequestConfiguration().getTestDeviceIds().isEmpty();
    }

    /** Writes a real photo where the bubble editor keeps slot N's crop, and records the slot. */
    private void savePhotoBubble(int slot) throws Exception {
        // The same Bubble<slot>/bubble_image.jpg layout the editor writes, with its absolute path
        // stored under bubble_photo_path_<slot>.
        File dir = new File(app.getCacheDir(), "Bubble" + slot);
        dir.mkdirs();
        File photo = new File(dir, "bubble_image.jpg");
        Bitmap picture = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        prefs().edit().putBoolean("bubble_has_pic_" + slot, true)
                .putString("bubble_photo_path_" + slot, photo.getAbsolutePath()).commit();
    }

    private static int drawnPixels(View view) {
        // The view must already be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        int drawn = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                // Counts every pixel that is not fully transparent, so any drawing at all gives
                // more than 0.
                if (Color.alpha(picture.getPixel(x, y)) != 0) drawn++;
            }
        }
        return drawn;
    }

    // Job 1: once the terms were accepted, the title moves on to the bubble editor.
    @Test
    public void titleOpensBubbleEditorOnceTermsAccepted() {
        prefs().edit().putBoolean("tos_accepted", true).commit();
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        // Moves the clock 3100 ms, past the title's delayed move to the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));

        Intent next = shadowOf(title).getNextStartedActivity();
        assertEquals(PictureBubbleMaker.class.getName(), next.getComponent().getClassName());
        assertTrue(title.isFinishing());
    }

    // Saved photo bubbles (slots 1, 3 and 4, readable) float on the title, and the title still moves on.
    // Under a data folder whose path holds a 1 or 2, all three used to count as large ones and overran tempLarge.
    // Slot 5's file is no picture: it is left out.
    @Test
    public void titleSurvivesSavedPhotoBubbles() throws Exception {
        savePhotoBubble(1);
        savePhotoBubble(3);
        savePhotoBubble(4);
        savePhotoBubble(5);
        // Slot 5 is first saved as a real picture and then overwritten, so the preferences call it
        // filled while its file cannot be decoded.
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "Bubble5/bubble_image.jpg"))) {
            out.write("no picture".getBytes());
        }
        // Granted so the title may read the saved photos.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // A frame only when the clock moves; otherwise setup() runs the title's whole 2 s animation, and
        // the bubbles are cleared before the test can look at them.
        ShadowChoreographer.setPaused(true);

        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        // 100 ms is enough for at least one frame, with the bubbles not yet cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("bubbles drawn", drawnPixels(title.findViewById(R.id.fov)) > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));

        // tos_accepted was never set, so the title goes to the terms agreement instead of the
        // editor.
        assertEquals(TOSAgreement.class.getName(), shadowOf(title).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 2a: the terms button opens the terms page.
    @Test
    public void termsButtonOpensTermsOfService() {
        TOSAgreement tos = Robolectric.buildActivity(TOSAgreement.class).setup().get();
        tos.findViewById(R.id.button_1).performClick();

        Intent next = shadowOf(tos).getNextStartedActivity();
        assertEquals(TermsOfService.class.getName(), next.getComponent().getClassName());
        // The terms page opens on top, and the agreement stays open under it for the user's
        // answer.
        assertFalse(tos.isFinishing());
    }

    // Job 2b: accepting stores the choice, starts the ads and moves on to the bubble editor.
    @Test
    public void acceptStoresChoiceStartsAdsAndOpensBubbleEditor() {
        TOSAgreement tos = Robolectric.buildActivity(TOSAgreement.class).setup().get();
        tos.findViewById(R.id.button_2).performClick();
        // Runs the posted work, including the ad start, before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs().getBoolean("tos_accepted", false));
        assertTrue(adsStarted());
        Intent next = shadowOf(tos).getNextStartedActivity();
        assertEquals(PictureBubbleMaker.class.getName(), next.getComponent().getClassName());
        assertTrue(tos.isFinishing());
    }

    @Test
    public void acceptAfterPurchaseStartsNoAds() {
        setPurchased();
        TOSAgreement tos = Robolectric.buildActivity(TOSAgreement.class).setup().get();
        tos.findViewById(R.id.button_2).performClick();

        assertTrue(prefs().getBoolean("tos_accepted", false));
        // With a purchase the choice is still stored, but no ads start.
        assertFalse(adsStarted());
        assertEquals(PictureBubbleMaker.class.getName(), shadowOf(tos).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 3: the privacy page in the device language; the toolbar's up closes it.
    @Test
    public void termsPageLoadsPrivacyPageForLanguageAndUpClosesIt() {
        // A German locale selects the privacy file with the _de suffix.
        Locale.setDefault(new Locale("de", "DE"));
        TermsOfService terms = Robolectric.buildActivity(TermsOfService.class).setup().get();

        WebView web = terms.findViewById(R.id.webview);
        assertEquals("file:///android_asset/privacy/photo_bubble_privacy_policy_de.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(terms.getString(R.string.terms_of_service), terms.getSupportActionBar().getTitle());

        upButton(terms.findViewById(R.id.toolbar)).performClick();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void termsPageFallsBackToDefaultFileAndBackClosesIt() {
        // A French locale is expected to load the file without a language suffix.
        Locale.setDefault(Locale.FRANCE);
        TermsOfService terms = Robolectric.buildActivity(TermsOfService.class).setup().get();

        WebView web = terms.findViewById(R.id.webview);
        assertEquals("file:///android_asset/privacy/photo_bubble_privacy_policy.html", shadowOf(web).getLastLoadedUrl());

        // One back key down is enough to finish the terms page.
        terms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(terms.isFinishing());
    }

    private static View upButton(Toolbar toolbar) {
        // The first ImageButton in the toolbar is taken as its up button; with none the test fails
        // with an AssertionError.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("toolbar shows no up button");
    }

    // Job 4: the application's own start, once the terms were accepted and nothing was bought, starts the ads.
    @Test
    public void appStartStartsAdsAfterTermsWereAccepted() {
        prefs().edit().putBoolean("tos_accepted", true).commit();
        // The cast holds because the test application is the manifest's PhotoBubbleWallpaperApp;
        // calling onCreate again reruns its start logic with the current preferences.
        PhotoBubbleWallpaperApp started = (PhotoBubbleWallpaperApp) app;
        started.onCreate();

        assertTrue(adsStarted());
    }

    @Test
    public void appStartStartsNoAdsBeforeTermsOrAfterPurchase() {
        PhotoBubbleWallpaperApp started = (PhotoBubbleWallpaperApp) app;
        started.onCreate();
        assertFalse("terms not accepted", adsStarted());
        // AdManager is initialized even when ads are not started, so these two checks answer
        // different questions.
        assertTrue("the ad SDK behind AdManager starts either way", AdManager.isInitialized());

        prefs().edit().putBoolean("tos_accepted", true).commit();
        setPurchased();
        // A second start after acceptance and a purchase: the purchase alone keeps the ads from
        // starting.
        started.onCreate();
        assertFalse("purchased", adsStarted());
    }
}
