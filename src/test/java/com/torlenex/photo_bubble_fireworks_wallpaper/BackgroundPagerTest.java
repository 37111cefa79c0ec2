/*
 * Drives MainActivity under Robolectric with native graphics. Each test opens a fresh screen, then
 * clicks the pager arrows, the source buttons on page 0, the preview button or menu items, and
 * checks the started intents, the default preferences and the views. Activity results are fed back
 * by hand through receiveResult, and the own-photo tests run the real crop screen on a generated
 * JPEG. Robolectric gives each test a fresh application and preferences, while the JVM-wide
 * default locale is restored after every test.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import common.BubblePageFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** MainActivity, the background pager: choosing a background or a photo and setting the wallpaper. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundPagerTest {

    /**
     * The runtime permission the own-photo button asks for; tests that reach the picker grant it
     * first.
     */
    private static final String MEDIA = "android.permission.READ_MEDIA_IMAGES";
    /**
     * The expected data of the intents started by the rate prompt and the rate menu item.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.torlenex.photo_bubble_fireworks_wallpaper";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the same preferences MainActivity reads, so a test can seed values before open()
     * and check them afterwards.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final Locale locale = Locale.getDefault();

    /**
     * Locale.setDefault changes the whole JVM, so without this the Arabic and German tests would
     * leak into later tests.
     */
    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    // Job 1: pages, arrows, credit line, preview button, black-background note.
    @Test
    public void pagerWalksEighteenPagesWithCreditsPreviewAndBlackNote() {
        MainActivity a = open();
        // The credit for page p is credits[p - 1]. There are fourteen entries for pages 1 to 14,
        // with nasa_credit on pages 4, 9 and 11; for example, page 9 uses credits[8], which is
        // nasa_credit.
        int[] credits = {R.string.laser_telescope_credit, R.string.rose_credit, R.string.jumping_bear_credit,
                R.string.nasa_credit, R.string.sunflowers_credit, R.string.frogs_credit, R.string.volcano_credit,
                R.string.fish_credit, R.string.nasa_credit, R.string.light_bulb_credit, R.string.nasa_credit,
                R.string.yellow_bird_credit, R.string.amy_credit, R.string.cat_credit};
        // The 18 pages are: 0 for the photo sources, 1 to 14 for credited backgrounds, 15 for the
        // credits, and 16 and 17 for uncredited backgrounds.
        assertEquals(18, a.viewPager.getAdapter().getCount());
        View left = arrow(a, R.string.previous_page), right = a.findViewById(R.id.arrow_right);
        TextView credit = a.findViewById(R.id.credit);
        View preview = a.findViewById(R.id.preview_button), blackNote = a.findViewById(R.id.black_bg_txt);

        // One left click lands on page 0, the photo-source page, whose view holds exactly the two
        // source buttons.
        left.performClick();
        assertEquals(0, a.viewPager.getCurrentItem());
        ViewGroup sources = (ViewGroup) fragment(a, 0).getView();
        assertEquals(2, sources.getChildCount());
        assertTrue(sources.getChildAt(0) instanceof Button && sources.getChildAt(1) instanceof Button);
        for (int page = 0; page < 18; page++) {
            if (page > 0) {
                right.performClick();
            }
            // Runs the page-change work queued by the click before the visibilities are checked.
            idle();
            assertEquals(page, a.viewPager.getCurrentItem());
            boolean credited = page >= 1 && page <= 14;
            assertEquals("credit " + page, credited ? View.VISIBLE : View.INVISIBLE, credit.getVisibility());
            if (credited) {
                assertEquals(a.getString(R.string.attribution) + ": " + a.getString(credits[page - 1]), credit.getText().toString());
            }
            // Preview is hidden only on the source page 0 and on the credits page 15.
            assertEquals("preview " + page, page == 0 || page == 15 ? View.INVISIBLE : View.VISIBLE, preview.getVisibility());
            assertEquals("note " + page, page == 17 ? View.VISIBLE : View.GONE, blackNote.getVisibility());
            // On the last page the right arrow hides and the black-background note appears. On
            // every other page the note is GONE and takes no space.
            assertEquals("right " + page, page == 17 ? View.INVISIBLE : View.VISIBLE, right.getVisibility());
            if (page == 15) {
                assertTrue(((TextView) fragment(a, 15).getView()).getText().toString().contains(a.getString(R.string.cat_credit)));
            } else if (page != 0) {
                assertTrue("bubbles " + page, fragment(a, page) instanceof BubblePageFragment);
            }
        }
        // At page 17 a right click has nothing to move to, so the pager stays put; a left click
        // then undoes the last-page state.
        right.performClick();
        assertEquals(17, a.viewPager.getCurrentItem());
        left.performClick();
        idle();
        assertEquals(16, a.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals(View.GONE, blackNote.getVisibility());
    }

    // Job 2: preview a background; backed out restores, applied (wallpaper changed) keeps it.
    @Test
    public void previewStoresBackgroundThenRestoresOrKeepsIt() {
        // Seeds the values that a cancelled preview must restore.
        prefs.edit().putString("last_background", "frogs").putString("last_image_path", "/photos/Cropped_Image_.jpg").commit();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = screen.get();
        idle();
        // Page 2 maps to red_rose and page 3 to polar_bear, as the preference checks below show.
        a.viewPager.setCurrentItem(2);
        Intent chooser = preview(a);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(new ComponentName(a, LiveWallpaperService.class),
                chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // Previewing stores the page's background, sets image_path to the text "NULL" and clears
        // wallpaper_changed before the chooser opens.
        assertEquals("red_rose", prefs.getString("background_pref", null));
        assertEquals("NULL", prefs.getString("image_path", null));
        assertFalse(prefs.getBoolean("wallpaper_changed", true));

        // Cancelled with no wallpaper change, so both previous values come back.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals("frogs", prefs.getString("background_pref", null));
        assertEquals("/photos/Cropped_Image_.jpg", prefs.getString("image_path", null));

        a.viewPager.setCurrentItem(3);
        chooser = preview(a);
        // Both results are RESULT_CANCELED, so only the broadcast decides whether the preview is
        // kept. With the flag set, polar_bear becomes both the background and last_background.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        assertTrue(prefs.getBoolean("wallpaper_changed", false));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals("polar_bear", prefs.getString("last_background", null));
        assertEquals("polar_bear", prefs.getString("background_pref", null));
        assertEquals("NULL", prefs.getString("image_path", null));

        screen.destroy();
        assertFalse("the closed screen no longer listens", shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_WALLPAPER_CHANGED)));
    }

    // Job 3: own photo picked, cropped for real, backed out (last path back), then applied (renamed).
    @Test
    public void ownPhotoIsCroppedAndKeptOnlyWhenApplied() throws Exception {
        // The path that the first, cancelled crop must fall back to.
        prefs.edit().putString("last_image_path", "/photos/old.jpg").commit();
        shadowOf(app).grantPermissions(MEDIA);
        MainActivity a = open();
        // A real 1200×900 JPEG, so the crop library can decode it and resize it.
        File source = picture("source.jpg", 1200, 900);
        File temp = new File(a.getCacheDir(), "Cropped_Image_temp.jpg");

        // While the chooser is open, the crop sits in the temp file and image_path points at that
        // file.
        Intent chooser = cropOwnPhoto(a, source);
        assertEquals(temp.getAbsolutePath(), prefs.getString("image_path", null));
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        shadowOf(a).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals("/photos/old.jpg", prefs.getString("image_path", null));

        chooser = cropOwnPhoto(a, source);
        // Applying renames the temp file to Cropped_Image_.jpg, so the next crop, which writes the
        // temp file, leaves the applied picture alone. Both path preferences then name the renamed
        // file.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        File kept = new File(a.getCacheDir(), "Cropped_Image_.jpg");
        assertEquals(kept.getAbsolutePath(), prefs.getString("image_path", null));
        assertEquals(kept.getAbsolutePath(), prefs.getString("last_image_path", null));
        assertFalse(temp.exists());
        byte[] bytes = Files.readAllBytes(kept.toPath());
        Bitmap cropped = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The crop is sized to the main layout; for example, a 320×470 layout gives a 320×470
        // picture.
        View screen = a.findViewById(R.id.main_layout);
        assertEquals(screen.getWidth(), cropped.getWidth());
        assertEquals(screen.getHeight(), cropped.getHeight());
    }

    // Job 3: permission refused, rationale then app settings with guidance toasts cancelled on return.
    @Test
    public void refusedPermissionExplainsThenSendsToSettings() {
        // The first click asks for the permission with request code 29.
        MainActivity a = open();
        sourceButton(a, 1).performClick();
        assertEquals(29, shadowOf(a).getLastRequestedPermission().requestCode);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(MEDIA, true);
        // -1 is PERMISSION_DENIED. With a rationale due, the dialog's OK button asks again under
        // the same code.
        a.onRequestPermissionsResult(29, new String[]{MEDIA}, new int[]{-1});
        clickPositive(ShadowDialog.getLatestDialog());
        assertEquals(29, shadowOf(a).getLastRequestedPermission().requestCode);

        // No rationale after a refusal means the system will not ask again. The app's OK button
        // therefore opens its settings page for a result and shows eight guidance toasts.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(MEDIA, false);
        a.onRequestPermissionsResult(29, new String[]{MEDIA}, new int[]{-1});
        clickPositive(ShadowDialog.getLatestDialog());
        List<Toast> guidance = new ArrayList<>(shadowOf(app).getShownToasts());
        assertEquals(8, guidance.size());
        IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + a.getPackageName(), settings.intent.getDataString());

        // Returning from settings with the permission granted cancels every guidance toast and
        // opens the picker chooser straight away.
        shadowOf(app).grantPermissions(MEDIA);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        for (Toast toast : guidance) {
            assertTrue(shadowOf(toast).isCancelled());
        }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    // Job 4: random photo asks the crop for https://unsplash.it/W/H/?random, W and H in 800..2399.
    @Test
    public void randomPhotoRequestsCropOfRandomWebPicture() {
        Locale.setDefault(new Locale("ar")); // a URL keeps ASCII digits whatever the user's language
        MainActivity a = open();
        // Child 0 of page 0 is the random-photo button.
        sourceButton(a, 0).performClick();
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        Uri input = crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        // \d matches only ASCII digits here, so digits from the Arabic locale would fail the
        // match. Each captured side is then checked against the range.
        Matcher m = Pattern.compile("https://unsplash\\.it/(\\d+)/(\\d+)/\\?random").matcher(input.toString());
        assertTrue(input.toString(), m.matches());
        for (int side = 1; side <= 2; side++) {
            int px = Integer.parseInt(m.group(side));
            assertTrue(px + "", px >= 800 && px <= 2399);
        }
        // The output goes to the same temp file that the own-photo path uses.
        assertEquals(Uri.fromFile(new File(a.getCacheDir(), "Cropped_Image_temp.jpg")),
                crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI));
        assertFalse(prefs.getBoolean("wallpaper_changed", true));
    }

    // Job 5: a crop error (96) shows its message, or the generic toast without one.
    @Test
    public void cropErrorShowsItsMessageOrGenericToast() throws Exception {
        shadowOf(app).grantPermissions(MEDIA);
        MainActivity a = open();
        // Text bytes under a .jpg name make the real crop screen fail to decode the file and
        // finish with RESULT_ERROR.
        File broken = new File(a.getCacheDir(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a picture".getBytes());
        }
        Intent crop = pickOwnPhoto(a, broken);
        Activity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        assertEquals(UCrop.RESULT_ERROR, shadowOf(cropScreen).getResultCode());
        Throwable error = UCrop.getError(shadowOf(cropScreen).getResultIntent());
        shadowOf(a).receiveResult(crop, UCrop.RESULT_ERROR, shadowOf(cropScreen).getResultIntent());
        assertEquals(error.getMessage(), ShadowToast.getTextOfLatestToast());

        // An empty intent carries no error, so the generic message is shown. No chooser is started
        // after an error.
        shadowOf(a).receiveResult(crop, UCrop.RESULT_ERROR, new Intent());
        assertEquals(a.getString(R.string.toast_unexpected_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    // Job 6: not purchased, one interstitial per screen, three minutes apart; back shows an ad and closes.
    @Test
    public void adsShowOncePerScreenThreeMinutesApartAndOnFirstBack() throws Exception {
        MainActivity a = open();
        // The copy is not purchased, so the interstitial is loaded at start.
        assertNotNull(field(a, "interstitialAd"));
        a.viewPager.setCurrentItem(1);
        shadowOf(a).receiveResult(preview(a), Activity.RESULT_CANCELED, null);
        idle();
        // lastAdTime stays 0 while no ad has been shown.
        assertEquals("no ad in the clock's first three minutes", 0L, (long) field(a, "lastAdTime"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        shadowOf(a).receiveResult(preview(a), Activity.RESULT_CANCELED, null);
        idle();
        long shownAt = field(a, "lastAdTime");
        assertNotEquals(0L, shownAt);

        // Four more minutes is past the three-minute gap, so only the one-ad-per-screen rule keeps
        // lastAdTime unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        shadowOf(a).receiveResult(preview(a), Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(shownAt, (long) field(a, "lastAdTime"));

        MainActivity b = open();
        // A fresh screen has shown no ad yet, so its first Back is consumed, an ad is shown and
        // the screen finishes.
        assertTrue(b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(b.isFinishing());
        assertTrue(field(b, "adDisplayed"));
    }

    // Job 6: purchased, no ad is loaded or shown.
    @Test
    public void purchasedCopyLoadsAndShowsNoAd() throws Exception {
        // Writes the purchase flag into the separate purchase_pref file, not into the default
        // preferences.
        app.getSharedPreferences("purchase_pref", 0).edit().putBoolean("appI0sPur4chaseDE9543", true).commit();
        MainActivity a = open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertNull(field(a, "interstitialAd"));
        a.viewPager.setCurrentItem(1);
        shadowOf(a).receiveResult(preview(a), Activity.RESULT_CANCELED, null);
        idle();
        // Back with no ad to show leaves adDisplayed false and lastAdTime at 0.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(field(a, "adDisplayed"));
        assertEquals(0L, (long) field(a, "lastAdTime"));
    }

    // Job 7: the rate prompt at the second use, with bubbles; OK opens the store and marks it rated.
    @Test
    public void ratePromptWithBubblesOpensStoreOnOk() {
        // A stored count of 1 makes this open the second use, the first one that prompts.
        prefs.edit().putInt("use_count", 1).commit();
        MainActivity a = open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        FloatingObjectsDialogView bubbles = dialog.findViewById(R.id.bubble_view);
        View layout = dialog.findViewById(R.id.rate_dialog_layout);
        // The bubble view's width is set to the dialog layout's width, and drawing it must leave
        // at least one pixel with nonzero alpha.
        assertEquals(layout.getWidth(), bubbles.getLayoutParams().width);
        Bitmap drawn = Bitmap.createBitmap(bubbles.getWidth(), bubbles.getHeight(), Bitmap.Config.ARGB_8888);
        bubbles.draw(new Canvas(drawn));
        assertTrue("no bubble drawn", painted(drawn) > 0);

        // OK closes the dialog, opens the store page and records app_was_rated.
        dialog.findViewById(R.id.ok_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(STORE, shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("app_was_rated", false));
    }

    // Job 7 rules: asked at 2, 5, 10, 15 ... until rated; cancel leaves it unrated.
    @Test
    public void ratePromptComesBackAfterCancelUntilRated() {
        // promptAt(n) stores n - 1, so that opening the screen counts as use n.
        assertTrue(promptAt(2));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        assertFalse(prefs.getBoolean("app_was_rated", false));
        // Cancel leaves the app unrated, so uses 3 and 4 are skipped but uses 5 and 15 prompt
        // again.
        assertFalse(promptAt(3));
        assertFalse(promptAt(4));
        assertTrue(promptAt(5));
        assertTrue(promptAt(15));
        // Once the app is rated, even a prompting count such as 10 shows nothing.
        prefs.edit().putBoolean("app_was_rated", true).commit();
        assertFalse(promptAt(10));
    }

    // Job 8: the options menu.
    @Test
    public void optionsMenuOpensScreensLinksAndPrivacyDialog() {
        MainActivity a = open();
        assertEquals(AboutActivity.class.getName(), startedBy(a, R.id.about).getComponent().getClassName());
        assertEquals(PurchaseApp.class.getName(), startedBy(a, R.id.no_ads).getComponent().getClassName());
        assertEquals(STORE, startedBy(a, R.id.rate).getDataString());
        // The licenses item opens whatever link the string resource holds.
        assertEquals(a.getString(R.string.create_common_license_4), startedBy(a, R.id.licenses).getDataString());
        assertEquals("https://social.example/app-page/", startedBy(a, R.id.facebook).getDataString());

        // With a German default locale, the privacy dialog loads the _de asset page.
        Locale.setDefault(Locale.GERMAN);
        shadowOf(a).clickMenuItem(R.id.privacy);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("file:///android_asset/privacy/photo_bubble_privacy_policy_de.html",
                shadowOf((WebView) dialog.findViewById(R.id.web_content)).getLastLoadedUrl());
        // Opened from the menu, the accept button is hidden and close only dismisses the dialog,
        // leaving the screen open.
        assertEquals(View.GONE, dialog.findViewById(R.id.accept_privacy).getVisibility());
        Button close = dialog.findViewById(R.id.close_app);
        assertEquals(a.getString(R.string.dismiss), close.getText().toString());
        close.performClick();
        assertFalse(dialog.isShowing());
        assertFalse(a.isFinishing());

        // With these arguments the accept button shows and close finishes the activity.
        MainActivity.showPrivacyDialog(false, true, a);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.accept_privacy).getVisibility());
        dialog.findViewById(R.id.close_app).performClick();
        assertTrue(a.isFinishing());
    }

    /**
     * setup() runs create, start, resume and visible. Idling afterwards lets posted work, such as
     * the rate dialog, run before the checks.
     */
    private MainActivity open() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Resets ShadowDialog so that a dialog from an earlier open cannot count. Returns true only if
     * this open left a dialog showing.
     */
    private boolean promptAt(int count) {
        prefs.edit().putInt("use_count", count - 1).commit();
        ShadowDialog.reset();
        open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /**
     * Idles first so pending page changes settle before the click, then returns the chooser intent
     * started for a result.
     */
    private static Intent preview(MainActivity a) {
        idle();
        a.findViewById(R.id.preview_button).performClick();
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    private static Intent startedBy(MainActivity a, int menuItem) {
        shadowOf(a).clickMenuItem(menuItem);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Asks the adapter for the page's fragment. Callers read its view, so the pager must already
     * have created that page.
     */
    private static Fragment fragment(MainActivity a, int page) {
        return (Fragment) a.viewPager.getAdapter().instantiateItem(a.viewPager, page);
    }

    private static View sourceButton(MainActivity a, int index) {
        return ((ViewGroup) fragment(a, 0).getView()).getChildAt(index);
    }

    /**
     * Returns the first view under main_layout whose content description matches the string. With
     * no match, get(0) throws IndexOutOfBoundsException.
     */
    private static View arrow(MainActivity a, int description) {
        ArrayList<View> found = new ArrayList<>();
        a.findViewById(R.id.main_layout).findViewsWithText(found, a.getString(description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /**
     * Casts to the AppCompat dialog to reach its positive button, and idles so whatever the click
     * posted runs.
     */
    private static void clickPositive(Dialog dialog) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Own photo button, picker answered with the file: returns the crop intent the app starts. */
    private static Intent pickOwnPhoto(MainActivity a, File file) {
        sourceButton(a, 1).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        Intent content = picker.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        return crop;
    }

    /** Picks the file, runs the real crop screen, hands its result back: returns the chooser intent. */
    private static Intent cropOwnPhoto(MainActivity a, File file) {
        Intent crop = pickOwnPhoto(a, file);
        // Runs the real crop activity on the app's intent. It must succeed before its result is
        // handed back to the screen.
        Activity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropScreen).getResultCode());
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropScreen).getResultIntent());
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    private File picture(String name, int width, int height) throws Exception {
        // Fills the bitmap with a solid opaque colour, so the file is a valid, decodable JPEG of
        // the given size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static int painted(Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // >>> 24 keeps only the alpha byte; for example, 0x80FF0000 gives 0x80. A new
                // ARGB_8888 bitmap is fully transparent, so any count above 0 comes from drawing.
                count += bitmap.getPixel(x, y) >>> 24 != 0 ? 1 : 0;
            }
        }
        return count;
    }

    /** The ads stand-ins record nothing, so what the screen keeps about its ads is read here. */
    @SuppressWarnings("unchecked")
    private static <T> T field(MainActivity a, String name) throws Exception {
        // getDeclaredField finds only fields declared in MainActivity itself. The cast is
        // unchecked, so a wrong expected type fails where the value is used, for example when
        // unboxing to long.
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(a);
    }
}
