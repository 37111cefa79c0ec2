/*
 * Drives the photo bubble editor (PictureBubbleMaker), the burst choice screen and the bubble
 * count slider under Robolectric by clicking real views and feeding activity results back by hand.
 * Photo slots are numbered 1 to 6, and three parallel id tables turn a slot number into its
 * gallery label, its camera or remove label, and its bubble image. Every photo pick runs the same
 * chain: permission, chooser, result, and then runCrop, which builds the UCrop screen from the
 * intent the app started and returns its answer to the editor. Outcomes are checked in the default
 * shared preferences and in the files under the cache directory's Bubble<slot> folders, which some
 * tests fill in advance so the editor starts with a filled slot.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

/** The create steps: photo bubble editor, burst choice and bubble count, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateStepsTest {

    /**
     * Indexed by slot minus one, so slot 1 is index 0; label and shown do that subtraction.
     */
    private static final int[] GALLERY = {R.id.add_gallery_edit_photo1, R.id.add_gallery_edit_photo2,
            R.id.add_gallery_edit_photo3, R.id.add_gallery_edit_photo4, R.id.add_gallery_edit_photo5, R.id.add_gallery_edit_photo6};
    /**
     * On an empty slot this label takes a camera photo; on a filled slot the same label removes
     * the photo, as filledSlotOffersGalleryOrCameraAndRemoveClearsIt checks.
     */
    private static final int[] CAMERA = {R.id.remove_photo_add_camera_photo1, R.id.remove_photo_add_camera_photo2,
            R.id.remove_photo_add_camera_photo3, R.id.remove_photo_add_camera_photo4, R.id.remove_photo_add_camera_photo5, R.id.remove_photo_add_camera_photo6};
    /**
     * The two big bubbles come first, so slot 3 is medium_bubble_1 and slot 6 is medium_bubble_4.
     */
    private static final int[] BUBBLES = {R.id.big_bubble_1, R.id.big_bubble_2, R.id.medium_bubble_1,
            R.id.medium_bubble_2, R.id.medium_bubble_3, R.id.medium_bubble_4};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences the activities read and write, so every assertion on a key here
     * sees what the screen stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void galleryPickAsksPermissionThenIsCroppedSquareIntoItsSlot() throws Exception {
        PictureBubbleMaker maker = Robolectric.buildActivity(PictureBubbleMaker.class).setup().get();
        // No permission is granted yet, so clicking slot 2 asks for READ_MEDIA_IMAGES instead of
        // opening a picker.
        label(maker, GALLERY, 2).performClick();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(maker).getLastRequestedPermission().requestedPermissions[0]);
        // Taken off the queue so that the next getNextStartedActivityForResult call returns the
        // chooser.
        shadowOf(maker).getNextStartedActivityForResult(); // the system's permission screen, not a picker

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The callback is called by hand with request code 2, the slot number, which tells the
        // editor which slot the grant is for.
        maker.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(maker).getNextStartedActivityForResult().intent;
        // The chooser carries the real GET_CONTENT pick intent inside EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // A 300 by 200 picture; the crop is expected to be square on the shorter side, which gives
        // 200 by 200.
        File picture = writePicture(new File(app.getCacheDir(), "picked.png"), 300, 200, Color.RED);
        shadowOf(maker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        runCrop(maker);

        // Crops for slot N land in Bubble<N>/bubble_image.jpg under the cache directory, and that
        // path is stored under bubble_photo_path_<N>.
        File out = new File(app.getCacheDir(), "Bubble2/bubble_image.jpg");
        assertSize(out, 200, 200);
        assertTrue(prefs.getBoolean("bubble_has_pic_2", false));
        assertEquals(out.getPath(), prefs.getString("bubble_photo_path_2", null));
        Bitmap shown = shown(maker, 2);
        int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // The bubble is drawn over the photo, so at the centre the red channel is higher than the
        // blue one only if the red photo was used.
        assertTrue("the red photo shows through the blue bubble", Color.red(centre) > Color.blue(centre));
    }

    @Test
    public void cropErrorShowsItsMessage() throws Exception {
        PictureBubbleMaker maker = Robolectric.buildActivity(PictureBubbleMaker.class).setup().get();
        // Granted before the click, so the click goes straight to the chooser without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        label(maker, GALLERY, 1).performClick();
        Intent chooser = shadowOf(maker).getNextStartedActivityForResult().intent;
        File broken = new File(app.getCacheDir(), "broken.png");
        try (OutputStream out = new FileOutputStream(broken)) {
            // Three bytes that no decoder reads as an image, so UCrop ends with an error result.
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(maker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
        Intent result = runCrop(maker);

        // The toast text must equal the message of the throwable that UCrop put in its result.
        assertEquals(UCrop.getError(result).getMessage(), ShadowToast.getTextOfLatestToast());
        // A failed crop leaves slot 1 marked as having no picture.
        assertFalse(prefs.getBoolean("bubble_has_pic_1", false));
    }

    @Test
    public void cameraCaptureWithoutDataFallsBackToItsOutputFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        PictureBubbleMaker maker = Robolectric.buildActivity(PictureBubbleMaker.class).setup().get();
        label(maker, CAMERA, 3).performClick();
        // No camera is registered with ShadowCamera yet, so the click only toasts instead of
        // starting a capture.
        assertEquals(app.getString(R.string.unable_to_take_picture), ShadowToast.getTextOfLatestToast());

        // Registering camera 0 lets the second click start the capture intent.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        label(maker, CAMERA, 3).performClick();
        Intent capture = shadowOf(maker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI belongs to the app's FileProvider authority, so the camera writes into a
        // file the app owns.
        assertEquals(app.getString(R.string.file_provider_authorities), output.getAuthority());

        // The camera writes its picture to the output URI, a second or more later, and answers without data.
        Thread.sleep(1100);
        // A 120 by 160 portrait picture; the square crop is expected to be 120 by 120.
        Bitmap photo = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // Written through the content resolver, so the bytes reach the file behind the
        // FileProvider URI that the editor handed to the camera.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The null data intent is what makes the editor read the picture from its own output file.
        shadowOf(maker).receiveResult(capture, Activity.RESULT_OK, null);
        runCrop(maker);

        assertSize(new File(app.getCacheDir(), "Bubble3/bubble_image.jpg"), 120, 120);
        assertTrue(prefs.getBoolean("bubble_has_pic_3", false));
    }

    @Test
    public void filledSlotOffersGalleryOrCameraAndRemoveClearsIt() throws Exception {
        File photo = writePicture(new File(app.getCacheDir(), "Bubble4/bubble_image.jpg"), 100, 100, Color.GREEN);
        // Slot 4 is filled before the activity is built, so the editor shows it as filled when it
        // is created.
        prefs.edit().putBoolean("bubble_has_pic_4", true).putString("bubble_photo_path_4", photo.getPath()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        PictureBubbleMaker maker = Robolectric.buildActivity(PictureBubbleMaker.class).setup().get();
        assertEquals(app.getString(R.string.replace_photo), label(maker, GALLERY, 4).getText().toString());

        label(maker, GALLERY, 4).performClick();
        // On a filled slot the gallery label opens a dialog to choose gallery or camera instead of
        // opening the chooser at once.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.gallery).performClick();
        assertFalse(dialog.isShowing());
        Intent chooser = shadowOf(maker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The slot that waits for the pick is kept in preferences under bubblePicRequestCode, here
        // 4.
        assertEquals(4, prefs.getInt("bubblePicRequestCode", 0));

        // On a filled slot this click removes the photo: it deletes the file, clears the flag and
        // the path key, and resets both labels.
        label(maker, CAMERA, 4).performClick();
        assertFalse(photo.exists());
        // The default is true, so this passes only if the flag was stored as false, not merely
        // removed.
        assertFalse(prefs.getBoolean("bubble_has_pic_4", true));
        assertFalse(prefs.contains("bubble_photo_path_4"));
        assertEquals(app.getString(R.string.add_gallery_photo), label(maker, GALLERY, 4).getText().toString());
        assertEquals(app.getString(R.string.add_camera_photo), label(maker, CAMERA, 4).getText().toString());
    }

    @Test
    public void shapeAndCheckboxesAreStoredAndEveryBubbleRedrawn() throws Exception {
        File photo = writePicture(new File(app.getCacheDir(), "Bubble1/bubble_image.jpg"), 100, 100, Color.GREEN);
        prefs.edit().putBoolean("bubble_has_pic_1", true).putString("bubble_photo_path_1", photo.getPath()).commit();
        // Only slot 1 has a photo; the other five are still expected to redraw when the shape or
        // glare changes.
        PictureBubbleMaker maker = Robolectric.buildActivity(PictureBubbleMaker.class).setup().get();

        // sameAs compares pixels, so every bubble has to look different after the change, not
        // merely be drawn again.
        Bitmap[] before = allShown(maker);
        maker.findViewById(R.id.heart_img).performClick();
        assertEquals(1, prefs.getInt("bubble_shape", 0));
        assertAllRedrawn(before, allShown(maker));
        maker.findViewById(R.id.bubble_img).performClick();
        assertEquals(0, prefs.getInt("bubble_shape", 1));

        before = allShown(maker);
        maker.findViewById(R.id.remove_glare_cb).performClick();
        assertTrue(prefs.getBoolean("remove_glare", false));
        assertAllRedrawn(before, allShown(maker));

        Bitmap filled = shown(maker, 1);
        maker.findViewById(R.id.remove_transparency_cb).performClick();
        assertTrue(prefs.getBoolean("remove_bubble_transparency", false));
        // Only the filled slot 1 is required to change when transparency is removed.
        assertFalse(filled.sameAs(shown(maker, 1)));
    }

    @Test
    public void createLeadsThroughBurstChoiceToBubbleCount() throws Exception {
        PictureBubbleMaker maker = Robolectric.buildActivity(PictureBubbleMaker.class).setup().get();
        maker.findViewById(R.id.button).performClick();
        Intent next = shadowOf(maker).getNextStartedActivity();
        assertEquals(BubbleBurstSelectionActivity.class.getName(), next.getComponent().getClassName());

        BubbleBurstSelectionActivity burst = Robolectric.buildActivity(BubbleBurstSelectionActivity.class, next).setup().get();
        // The burst screen's views are reached by position: 0 is the burst spinner, 1 the particle
        // spinner, 2 the next button and 3 the preview.
        ViewGroup layout = (ViewGroup) ((ViewGroup) burst.findViewById(android.R.id.content)).getChildAt(0);
        FloatingObjectsView preview = (FloatingObjectsView) layout.getChildAt(3);
        Object particlesBefore = field(preview, "burstParticles");
        ((Spinner) layout.getChildAt(0)).setSelection(2);
        ((Spinner) layout.getChildAt(1)).setSelection(3);
        // Spinner selection callbacks are posted to the main looper, so they run only when it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, prefs.getInt("burst_pref", -1));
        // burstType is static, so every FloatingObjectsView sees the chosen burst.
        assertEquals(2, FloatingObjectsView.burstType);
        // Particle position 3 is stored as 5, so the stored value is not the spinner position
        // itself, while burst position 2 is stored as 2.
        assertEquals(5, prefs.getInt("particle_pref", -1));
        assertNotSame(particlesBefore, field(preview, "burstParticles"));

        // Next opens the bubble count screen and finishes the burst screen, so back does not
        // return to it.
        layout.getChildAt(2).performClick();
        assertEquals(NumberOfBubblesSetter.class.getName(), shadowOf(burst).getNextStartedActivity().getComponent().getClassName());
        assertTrue(burst.isFinishing());
    }

    @Test
    public void bubbleCountSliderPreviewsStoresAndGoesOn() throws Exception {
        // The controller is kept so that the test can pause the activity later.
        ActivityController<NumberOfBubblesSetter> controller = Robolectric.buildActivity(NumberOfBubblesSetter.class).setup();
        NumberOfBubblesSetter setter = controller.get();
        ((SeekBar) setter.findViewById(R.id.slider)).setProgress(12);
        assertEquals("12", ((TextView) setter.findViewById(R.id.count_report)).getText().toString());
        assertEquals(12, ((Object[]) field(setter.findViewById(R.id.floating_objects_view), "bubbles")).length);

        setter.findViewById(R.id.button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(setter).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.contains("bubble_count"));
        controller.pause();
        assertEquals(12, prefs.getInt("bubble_count", 0));
    }

    @Test
    public void optionsMenusOpenWhatTheyName() {
        checkMenu(Robolectric.buildActivity(PictureBubbleMaker.class).setup().get());
        // Both screens are expected to offer the same menu items with the same targets.
        checkMenu(Robolectric.buildActivity(NumberOfBubblesSetter.class).setup().get());
    }

    private void checkMenu(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.about);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.no_ads);
        assertEquals(PurchaseApp.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.rate);
        // Rate opens the store page for this package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), viewed(activity));
        shadowOf(activity).clickMenuItem(R.id.licenses);
        assertEquals(app.getString(R.string.create_common_license_4), viewed(activity));
        shadowOf(activity).clickMenuItem(R.id.facebook);
        assertTrue(viewed(activity).startsWith("https://"));
        shadowOf(activity).clickMenuItem(R.id.privacy);
        // Privacy opens a dialog that holds a web_content view, not an activity.
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        assertNotNull(privacy.findViewById(R.id.web_content));
    }

    private static String viewed(Activity activity) {
        // Takes the next started activity off the queue, so every menu click must be followed by
        // exactly one viewed or started-activity check.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** Runs the crop screen the app started and hands its answer back; returns that answer. */
    private static Intent runCrop(Activity host) {
        // The crop intent is the next one the host started for a result; it fails if the host
        // started something else.
        Intent crop = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        // Building UCropActivity with that intent runs the crop during setup, so its result code
        // and intent are ready right after.
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        Intent result = shadowOf(cropper).getResultIntent();
        // Hands the cropper's code and intent to the host exactly as the system would on return.
        shadowOf(host).receiveResult(crop, shadowOf(cropper).getResultCode(), result);
        return result;
    }

    private static File writePicture(File file, int width, int height, int color) throws Exception {
        // Creates the Bubble<slot> folder when the path needs it.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG data is written even under a .jpg name; BitmapFactory decodes by content, not by
            // file name.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void assertSize(File file, int width, int height) {
        assertTrue(file + " exists", file.exists());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the size is decoded, with no pixels allocated, which is enough to compare width and
        // height.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        assertArrayEquals(new int[]{width, height}, new int[]{options.outWidth, options.outHeight});
    }

    private static TextView label(Activity activity, int[] row, int slot) {
        return activity.findViewById(row[slot - 1]);
    }

    private static Bitmap shown(Activity activity, int slot) {
        // Fails with a ClassCastException if the bubble's image is not a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(BUBBLES[slot - 1])).getDrawable()).getBitmap();
    }

    private static Bitmap[] allShown(Activity activity) {
        Bitmap[] bitmaps = new Bitmap[6];
        for (int slot = 1; slot <= 6; slot++) {
            bitmaps[slot - 1] = shown(activity, slot);
        }
        return bitmaps;
    }

    private static void assertAllRedrawn(Bitmap[] before, Bitmap[] after) {
        for (int i = 0; i < before.length; i++) {
            // Each bubble is compared with its own earlier bitmap, so one unchanged bubble fails
            // the test.
            assertFalse("bubble " + (i + 1) + " redrawn", before[i].sameAs(after[i]));
        }
    }

    private static Object field(Object target, String name) throws Exception {
        // The field is always looked up on FloatingObjectsView, so the target must be one, and a
        // wrong name throws NoSuchFieldException.
        Field field = FloatingObjectsView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
