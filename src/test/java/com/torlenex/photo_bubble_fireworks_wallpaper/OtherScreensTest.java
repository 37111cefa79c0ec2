/*
 * Exercises the app's other activities under Robolectric: picking an own picture from external
 * storage, cropping it to the screen through the uCrop screen, showing and saving a crop, filling
 * bubble photo slots from the gallery or the camera, and the about screen. setUp gives each test a
 * freshly emptied, mounted storage folder. The helpers write noisy PNG pictures, run the real
 * UCropActivity on a crop request and hand its answer back, and open ResultActivity through its
 * own launch method. Results are checked in shared preferences, started intents, saved files,
 * dialogs, toasts and notifications.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.UCropView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The screens kept from other versions (reached by explicit intents) and the about screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherScreensTest {

    /**
     * Made absolute once, so every test and FileProvider see the same path whatever the working
     * directory.
     */
    private static final File STORAGE = new File("target/other-screens-storage").getAbsoluteFile();

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // As on a device, external storage is mounted, its root stays the same (FileProvider keeps
        // the roots it first finds for the whole run) and the public folders (Download) lie in it.
        delete(STORAGE);
        // Emptied and recreated, so that pictures from an earlier test never reach the grid.
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
    }

    @Test
    public void selectOwnImageListsBigPicturesAndProcessesTheSelectedOne() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // The grid is expected to list only holiday.png, leaving out the 40x40 picture and the
        // .txt file even though that file holds PNG data.
        File big = picture(new File(root, "Pictures/holiday.png"), 300, 300);
        picture(new File(root, "small.png"), 40, 40);
        picture(new File(root, "notes.txt"), 300, 300);
        // The scan and thumbnail tasks run at once on the calling thread; idling the looper then
        // delivers their results.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());

        SelectMyOwnImageActivity activity = Robolectric.buildActivity(SelectMyOwnImageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        GridView grid = activity.findViewById(R.id.grid_view);
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertNotNull(((ImageView) cell.findViewById(R.id.thumbnail_holder)).getDrawable());
        // The process button is taken as the second child of the grid's parent.
        View processButton = ((ViewGroup) grid.getParent()).getChildAt(1);

        // A second click on the same cell unselects it, so processing is expected to show the
        // no-picture dialog and start nothing.
        grid.performItemClick(cell, 0, 0);
        grid.performItemClick(cell, 0, 0);
        processButton.performClick();
        assertEquals(activity.getString(R.string.no_picture_selected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // A third click selects the picture again, and processing stores its path and opens the
        // cropping screen.
        grid.performItemClick(cell, 0, 0);
        processButton.performClick();
        assertEquals(big.getAbsolutePath(), prefs.getString("image_path", null));
        assertEquals(CroppingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void selectOwnImageMakesNoThumbnailsOnceClosed() throws Exception {
        picture(new File(Environment.getExternalStorageDirectory(), "Pictures/holiday.png"), 300, 300);
        List<Runnable> queued = new ArrayList<>();
        // Background tasks are only queued here, so the test decides when the scan and the
        // thumbnails run.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ActivityController<SelectMyOwnImageActivity> controller = Robolectric.buildActivity(SelectMyOwnImageActivity.class).setup();
        queued.remove(0).run(); // the scan
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = controller.get().findViewById(R.id.grid_view);

        // The activity is destroyed before the thumbnail task runs, and its cell is then expected
        // to hold a drawable with no bitmap.
        controller.destroy();
        queued.remove(0).run(); // the thumbnails
        shadowOf(Looper.getMainLooper()).idle();
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals(null, ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.thumbnail_holder)).getDrawable()).getBitmap());
    }

    @Test
    public void croppingActivityCropsToTheScreenAndOpensTheWallpaperChooser() throws Exception {
        // A 400x300 picture, which has a different shape from the screen, so the crop has to
        // change the aspect ratio.
        File source = picture(new File(app.getExternalFilesDir(null), "own.png"), 400, 300);
        prefs.edit().putString("image_path", source.getAbsolutePath()).commit();

        ActivityController<CroppingActivity> controller = Robolectric.buildActivity(CroppingActivity.class).setup();
        CroppingActivity activity = controller.get();
        runCrop(controller, shadowOf(activity).getNextStartedActivityForResult());

        File output = new File(prefs.getString("image_path", ""));
        // The crop is written to the cache as Cropped_Image_.jpg, and image_path is pointed at it
        // in place of the source.
        assertEquals(new File(activity.getCacheDir(), "Cropped_Image_.jpg"), output);
        assertTrue(prefs.getBoolean("background_image_changed", false));
        Bitmap cropped = decode(output.getPath());
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // Width over height must match the screen's to within 0.01.
        assertEquals((float) screen.widthPixels / screen.heightPixels, (float) cropped.getWidth() / cropped.getHeight(), 0.01f);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(new ComponentName(activity, LiveWallpaperService.class),
                chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resultActivityShowsTheCropAndSavesItToDownloadsAfterAskingForPermission() throws Exception {
        File cropped = picture(new File(app.getCacheDir(), "Cropped_Image_.jpg"), 120, 80);
        ResultActivity activity = launchResult(Uri.fromFile(cropped));
        assertNotNull(((UCropView) activity.findViewById(R.id.ucrop)).getCropImageView().getDrawable());

        // With no permission, downloading first asks for READ_MEDIA_IMAGES and the activity stays
        // open.
        shadowOf(activity).clickMenuItem(R.id.menu_download);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals("android.permission.READ_MEDIA_IMAGES", request.requestedPermissions[0]);
        assertFalse(activity.isFinishing());

        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        // Delivers the granted answer as the system would, which lets the save go ahead.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        // The saved name is a run of digits followed by _Cropped_Image_.jpg, and its length equals
        // the source's.
        assertTrue(saved[0].getName().matches("\\d+_Cropped_Image_\\.jpg"));
        assertEquals(cropped.length(), saved[0].length());
        NotificationManager notifier = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifier).getAllNotifications().size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resultActivityWithoutFileUriShowsTheErrorToast() {
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        // A null URI leaves the screen nothing to save, so download is expected to show the
        // unexpected-error toast.
        ResultActivity activity = launchResult(null);

        shadowOf(activity).clickMenuItem(R.id.menu_download);

        assertEquals(activity.getString(R.string.toast_unexpected_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pictureBubbleToolFillsSlotsFromGalleryAndFromCameraThroughTheSlotDialog() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Adds one camera so that the camera choice has a device to use.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<PictureBubbleTool> controller = Robolectric.buildActivity(PictureBubbleTool.class).setup();
        PictureBubbleTool tool = controller.get();

        // Gallery pick for slot 2, then the crop
        TextView galleryLabel2 = tool.findViewById(R.id.add_gallery_edit_photo2);
        galleryLabel2.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(tool).getNextStartedActivityForResult();
        // The request code is the slot number; the camera capture for the same slot also uses 2.
        assertEquals(2, pick.requestCode);
        File photo = picture(new File(app.getExternalFilesDir(null), "gallery.png"), 200, 120);
        shadowOf(tool).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(tool).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        runCrop(controller, crop);

        File bubble2 = new File(tool.getCacheDir(), "Bubble2/bubble_image.jpg");
        assertEquals(bubble2.getPath(), prefs.getString("bubble_photo_path_2", null));
        assertTrue(prefs.getBoolean("bubble_has_pic_2", false));
        Bitmap square = decode(bubble2.getPath());
        // The bubble crop is square.
        assertEquals(square.getWidth(), square.getHeight());
        assertEquals(tool.getString(R.string.replace_photo), galleryLabel2.getText().toString());

        // The filled slot's label opens the slot dialog; its camera choice captures a photo for slot 2
        galleryLabel2.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(tool).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(2, capture.requestCode);
        Uri captureUri = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Thread.sleep(1100); // the camera answers a second or more later
        // Plays the camera's part: a 90x160 PNG is written to the capture URI through the content
        // resolver.
        try (FileOutputStream out = (FileOutputStream) app.getContentResolver().openOutputStream(captureUri)) {
            noise(90, 160).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(tool).receiveResult(capture.intent, Activity.RESULT_OK, null);
        runCrop(controller, shadowOf(tool).getNextStartedActivityForResult());

        // A 90 pixel width shows that the camera photo replaced the gallery one, since the square
        // crop of a 90x160 picture is 90 wide.
        assertEquals(90, decode(bubble2.getPath()).getWidth());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pictureBubbleToolShowsTheCropErrorAndLeavesTheSlotEmpty() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<PictureBubbleTool> controller = Robolectric.buildActivity(PictureBubbleTool.class).setup();
        PictureBubbleTool tool = controller.get();
        TextView galleryLabel1 = tool.findViewById(R.id.add_gallery_edit_photo1);
        galleryLabel1.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(tool).getNextStartedActivityForResult();
        File notAPicture = new File(app.getExternalFilesDir(null), "notes.png");
        try (FileOutputStream out = new FileOutputStream(notAPicture)) {
            out.write("no picture here".getBytes());
        }
        // Text under a .png name, so the crop screen fails to load it and answers with an error.
        shadowOf(tool).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAPicture)));

        Intent result = runCrop(controller, shadowOf(tool).getNextStartedActivityForResult());

        // The toast repeats uCrop's error message, and the slot stays empty with its add label.
        assertEquals(UCrop.getError(result).getMessage(), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("bubble_has_pic_1", false));
        assertEquals(tool.getString(R.string.add_gallery_photo), galleryLabel1.getText().toString());
    }

    @Test
    public void aboutFromTheOptionsMenuShowsNameAndVersion() {
        // The about screen is reached from the options menu of NumberOfBubblesSetter.
        NumberOfBubblesSetter setter = Robolectric.buildActivity(NumberOfBubblesSetter.class).setup().get();
        shadowOf(setter).clickMenuItem(R.id.about);
        Intent about = shadowOf(setter).getNextStartedActivity();

        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();

        TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The content view's first child reads the app name, a newline and the version 1.0.
        assertEquals(activity.getString(R.string.app_name) + "\n1.0", text.getText().toString());
    }

    private ResultActivity launchResult(Uri uri) {
        // A plain Activity acts as the caller, so the intent built by ResultActivity.launch can be
        // read back and used to build the screen.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ResultActivity.launch(caller, uri);
        Intent shown = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(ResultActivity.class, shown).setup().get();
    }

    /**
     * Runs the real crop screen with the app's crop request and hands its answer back to the app,
     * which is paused meanwhile and resumed after the result, as on a device.
     */
    private static Intent runCrop(ActivityController<? extends Activity> app, ShadowActivity.IntentForResult crop) {
        // The app is paused while the crop screen runs and is resumed only after it has received
        // the result.
        app.pause();
        UCropActivity cropActivity = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        Intent result = shadowOf(cropActivity).getResultIntent();
        shadowOf(app.get()).receiveResult(crop.intent, shadowOf(cropActivity).getResultCode(), result);
        app.resume();
        return result;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file or a missing folder, which ends the recursion
        // there.
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        file.delete();
    }

    private static Bitmap decode(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** A noisy picture, so that its PNG stays big (300 x 300 is over 100 KB). */
    private static File picture(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            noise(width, height).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Bitmap noise(int width, int height) {
        // Seeded from the size, so the same size always gives the same pixels; 300x300 uses seed
        // 300*31+300 = 9600.
        Random random = new Random(width * 31 + height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Random opaque colours, so PNG compression can hardly shrink the file.
                bitmap.setPixel(x, y, 0xFF000000 | random.nextInt(0x1000000));
            }
        }
        return bitmap;
    }
}
