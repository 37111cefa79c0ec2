/*
 * Activity where the user fills six bubble slots with photos and styles them. A slot is filled by
 * picking an image through launchGallery or taking one through launchCamera; both commit the slot
 * number to default preferences and start galleryLauncher, whose callback passes the image URI to
 * startCropForSlot for a square uCrop crop into that slot's cache folder. The crop result arrives
 * through onCropFinish or cameraLauncher, and handleCropResult renders it with createBubbleBitmap,
 * shows it in bubbleViews and records a has-picture flag and file path per slot.
 * refreshBubbleViews rebuilds every bubble image and label action from those preferences plus the
 * shape, glare and transparency settings; it runs on resume and after each setting change.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import crop.CropIntentLauncher;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Implements the uCrop fragment callback so crop results can arrive in onCropFinish. It also
 * implements CropIntentLauncher so crop intents are started through cameraLauncher.
 */
public class PictureBubbleMaker extends BaseCroppingActivity implements com.yalantis.ucrop.UCropFragmentCallback, CropIntentLauncher {

    /**
     * Display size in pixels, taken from the display metrics in onCreate and then replaced by the
     * screen_height and screen_width intent extras when present.
     */
    private int screenHeight;
    /**
     * Package-private because BubbleSlotClickListener sizes its dialog at 80% of this width. Also
     * caps the crop result size and sets the bubble view sizes.
     */
    int screenWidth;
    /**
     * Six bubble images in slot order: indices 0 and 1 are the big bubbles, 2 to 5 the medium
     * ones. Slot n always maps to index n-1.
     */
    private ImageView[] bubbleViews;
    /**
     * Placeholder overlays, each scaled to an 80 dp square in onCreate: round or heart, with or
     * without glare. They are shown in empty slots and drawn over photos by createBubbleBitmap, so
     * they must exist before either runs.
     */
    private Bitmap bubbleBitmap, bubbleNoGlareBitmap, heartBubbleBitmap, heartBubbleNoGlareBitmap;

    /**
     * 0 means round and 1 means heart. Persisted under bubble_shape and also kept in the saved
     * instance state.
     */
    private int bubbleShape = 0;
    /**
     * Slot 1 to 6 targeted by the current pick or capture. It is set by the label and dialog
     * listeners, read by onRequestPermissionsResult and handleCropResult, and kept across
     * recreation by onSaveInstanceState.
     */
    int selectedSlot;
    /**
     * Receives both image-picker and camera-capture results, then starts the crop for the slot
     * stored in preferences.
     */
    private ActivityResultLauncher<Intent> galleryLauncher;
    /**
     * Receives the results of crop intents started through launchCropIntent and passes them to the
     * crop handlers.
     */
    private ActivityResultLauncher<Intent> cameraLauncher;
    /**
     * Gallery and camera label rows, index-aligned with bubbleViews; entry k belongs to slot k+1.
     */
    private TextView[] galleryLabels;
    private TextView[] cameraLabels;

    @Override
    public void onCropFinish(com.yalantis.ucrop.UCropFragment.UCropResult cropResult) {
        // Only success and the uCrop error code are handled. Any other code, such as a cancelled
        // crop, is ignored, and the slot keeps its current image.
        switch (cropResult.mResultCode) {
            case Activity.RESULT_OK:
                handleCropResult(cropResult.mResultData);
                break;
            case com.yalantis.ucrop.UCrop.RESULT_ERROR: // crop error
                handleCropError(cropResult.mResultData);
                break;
        }
    }

    /**
     * Slots 1 to 6 each crop into their own cache folder, Bubble1 to Bubble6, so their output
     * files are kept apart. A new crop for the same slot overwrites that slot's bubble_image.jpg,
     * and slot numbers outside 1 to 6 use Bubble1. The remove action in refreshBubbleViews deletes
     * the contents of the same folder.
     */
    private void startCropForSlot(Uri sourceUri, int slot) {
        File fileDir;
        switch (slot) {
            case 1:
                fileDir = new File(this.getCacheDir().getAbsolutePath() + File.separator + "Bubble1");
                break;
            case 2:
                fileDir = new File(this.getCacheDir().getAbsolutePath() + File.separator + "Bubble2");
                break;
            case 3:
                fileDir = new File(this.getCacheDir().getAbsolutePath() + File.separator + "Bubble3");
                break;
            case 4:
                fileDir = new File(this.getCacheDir().getAbsolutePath() + File.separator + "Bubble4");
                break;
            case 5:
                fileDir = new File(this.getCacheDir().getAbsolutePath() + File.separator + "Bubble5");
                break;
            case 6:
                fileDir = new File(this.getCacheDir().getAbsolutePath() + File.separator + "Bubble6");
                break;
            default:
                fileDir = new File(this.getCacheDir().getAbsolutePath() + File.separator + "Bubble1");
                break;
        }
        // Needed on the first crop for a slot, when the folder does not exist yet; it has no
        // effect once the folder exists.
        fileDir.mkdirs();
        File destFile = new File(fileDir, "bubble_image.jpg");
        // uCrop writes its output to this file URI. handleCropResult later reads the path back
        // from the returned output URI and stores it.
        Uri destUri = Uri.fromFile(destFile);
        com.yalantis.ucrop.UCrop ucrop = com.yalantis.ucrop.UCrop.of(sourceUri, destUri);
        // Size settings are applied first, then the general options; each builds its own Options
        // object.
        ucrop = configureCropSize(ucrop);
        ucrop = configureCropOptions(ucrop);
        ucrop.start(this, this);
    }

    /**
     * Uses JPEG at quality 90, which matches the .jpg output name. It also enables free-style
     * cropping so the frame can be resized, and keeps the bottom controls visible.
     */
    private com.yalantis.ucrop.UCrop configureCropOptions(com.yalantis.ucrop.UCrop ucrop) {
        com.yalantis.ucrop.UCrop.Options options = new com.yalantis.ucrop.UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(90);
        options.setHideBottomControls(false);
        options.setFreeStyleCropEnabled(true);
        return ucrop.withOptions(options);
    }

    // Square crop, limited to the screen size
    private com.yalantis.ucrop.UCrop configureCropSize(com.yalantis.ucrop.UCrop ucrop) {
        // A 1:1 ratio gives a square crop, which createBubbleBitmap then fits into the round or
        // heart mask.
        com.yalantis.ucrop.UCrop squareCrop = ucrop.withAspectRatio(1.0F, 1.0F);
        com.yalantis.ucrop.UCrop.Options options = new com.yalantis.ucrop.UCrop.Options();
        options.setCircleDimmedLayer(true);
        options.setAllowedGestures(1, 2, 3);
        // The display size read in onCreate caps the result, so a crop is never larger than the
        // screen in pixels.
        return squareCrop.withOptions(options).withMaxResultSize(screenWidth, screenHeight);
    }

    @Override
    public void launchCropIntent(Intent cropIntent) {
        // Crop intents go through cameraLauncher, whose callback treats any returned data as crop
        // output or crop error.
        cameraLauncher.launch(cropIntent);
    }

    /**
     * Below API 33 this needs write external storage; from 33 on it needs read media images. A
     * missing permission is requested with code 0, which onRequestPermissionsResult maps back to
     * launchCamera(selectedSlot). When the permission is held, a camera exists and external
     * storage is mounted, it starts a capture into a new file; with no camera or unmounted storage
     * it shows a toast, and when no file can be made nothing starts.
     */
    final void launchCamera(int slot) {
        int versionCode = Build.VERSION.SDK_INT;
        if (versionCode < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.permission_write_storage_rationale), 0);
        } else if (versionCode >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermission(Manifest.permission.READ_MEDIA_IMAGES, getString(R.string.permission_read_media_rationale), 0);
        } else if (hasCamera() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            photoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            photoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // createPhotoUri(1) asks for the precrop file type; the slot number is not part of the
            // file name. The slot travels through preferences instead.
            Uri outputUri = createPhotoUri(1);
            if (outputUri != null) {
                photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                // Grants read and write on the output URI to every activity that can handle the
                // capture intent, so whichever camera app runs can write the photo there.
                List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(photoIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    this.grantUriPermission(packageName, outputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The slot and the output URI are committed synchronously because this activity may
                // be destroyed while the camera runs. The result callback reads them back from these
                // preferences.
                prefs.edit().putInt("bubblePicRequestCode", slot).putString("cameraOutputUri", outputUri.toString()).commit();
                // The capture runs through galleryLauncher. When the camera returns no data URI,
                // that callback falls back to the cameraOutputUri committed just above.
                galleryLauncher.launch(photoIntent);
            }
        } else {
            // Reached when no camera is reported or external storage is not mounted.
            Toast.makeText(this, getString(R.string.unable_to_take_picture), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a file under Documents/Photos on external storage, named precrop_ plus the current
     * date and time. The date and time use the default locale's short date and long time, with
     * slashes, commas, spaces and dots turned into underscores. Only requestCode 1 yields a file;
     * any other code, unmounted storage, or a folder that cannot be created returns null.
     */
    private static File createPhotoFile(int requestCode, Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalDir = Environment.getExternalStorageDirectory();
            Date date = new Date();
            String dateTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(date);
            dateTime = dateTime.replaceAll("/", "_");
            dateTime = dateTime.replaceAll(",", "_");
            dateTime = dateTime.replaceAll(" ", "_");
            dateTime = dateTime.replaceAll("\\.", "_");
            // replaceAll handles non-overlapping pairs in one pass, so "__" becomes "_" and a run
            // of three underscores becomes two.
            dateTime = dateTime.replaceAll("__", "_");
            File directory = new File(externalDir, "Documents/Photos");
            boolean ok = true;
            // The folder is created only when missing. If mkdirs fails, ok stays false and the
            // method falls through to null.
            if (!directory.exists() && !directory.mkdirs()) {
                ok = false;
            }
            if (ok) {
                switch (requestCode) {
                    case 1:
                        return new File(directory, "precrop_".concat(dateTime).concat(".png"));
                }
            }
        }
        return null;
    }

    /**
     * Wraps the file in a FileProvider content URI under the app's authority string, so the camera
     * app can be granted access to it. Returns null whenever createPhotoFile does.
     */
    private Uri createPhotoUri(int requestCode) {
        File photoFile = createPhotoFile(requestCode, this);
        if (photoFile != null) {
            return FileProvider.getUriForFile(this, getString(R.string.file_provider_authorities), photoFile);
        }
        return null;
    }

    /**
     * Shows uCrop's error message and logs the throwable when the result intent carries one;
     * otherwise it shows a generic unexpected-error toast.
     */
    private void handleCropError(Intent result) {
        final Throwable cropError = com.yalantis.ucrop.UCrop.getError(result);
        if (cropError != null) {
            Log.e("PBMKR", "handleCropError: ", cropError);
            Toast.makeText(this, cropError.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decodes the cropped file, renders it as a bubble in the current shape, and shows it in the
     * slot named by selectedSlot rather than the slot stored in preferences. It then commits a
     * has-picture flag and the file path for that slot, which refreshBubbleViews reads back on
     * resume and after setting changes. A result without an output URI only shows a toast.
     */
    private void handleCropResult(Intent result) {
        final Uri resultUri = com.yalantis.ucrop.UCrop.getOutput(result);
        if (resultUri != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String photoPath = resultUri.getPath();
            Bitmap croppedImage = BitmapFactory.decodeFile(photoPath);
            // Rendered at call time with the current shape, glare and transparency. Later setting
            // changes redraw it from the stored path in refreshBubbleViews.
            croppedImage = createBubbleBitmap(croppedImage, bubbleShape);
            // Starts as slot 1's key, which case 1 keeps; cases 2 to 6 replace it with their own
            // key.
            String prefKey = "bubble_photo_path_1";
            switch (selectedSlot) {
                case 1:
                    prefs.edit().putBoolean("bubble_has_pic_1", true).commit();
                    bubbleViews[0].setImageBitmap(croppedImage);
                    break;
                case 2:
                    prefKey = "bubble_photo_path_2";
                    prefs.edit().putBoolean("bubble_has_pic_2", true).commit();
                    bubbleViews[1].setImageBitmap(croppedImage);
                    break;
                case 3:
                    prefKey = "bubble_photo_path_3";
                    prefs.edit().putBoolean("bubble_has_pic_3", true).commit();
                    bubbleViews[2].setImageBitmap(croppedImage);
                    break;
                case 4:
                    prefKey = "bubble_photo_path_4";
                    prefs.edit().putBoolean("bubble_has_pic_4", true).commit();
                    bubbleViews[3].setImageBitmap(croppedImage);
                    break;
                case 5:
                    prefKey = "bubble_photo_path_5";
                    prefs.edit().putBoolean("bubble_has_pic_5", true).commit();
                    bubbleViews[4].setImageBitmap(croppedImage);
                    break;
                case 6:
                    prefKey = "bubble_photo_path_6";
                    prefs.edit().putBoolean("bubble_has_pic_6", true).commit();
                    bubbleViews[5].setImageBitmap(croppedImage);
                    break;
            }
            // The stored path names the slot's cache file, so a later crop for the same slot
            // changes the image this path points to without touching preferences.
            prefs.edit().putString(prefKey, photoPath).commit();
        } else {
            Toast.makeText(this, R.string.toast_cannot_retrieve_cropped_image, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, restores the pending slot (default 1) and the shape. The shape is read
        // again from the bubble_shape preference below, and that value wins.
        if (savedInstanceState != null) {
            selectedSlot = savedInstanceState.getInt("bubblePicRequestCode", 1);
            bubbleShape = savedInstanceState.getInt("bubbleShape", 0);
        }
        setContentView(R.layout.activity_picture_bubble_maker);

        // Registered in onCreate, before the activity starts, because activity result launchers
        // must be registered before then.
        galleryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A null result is ignored.
                        if (result == null) return;
                        final int resultCode = result.getResultCode();
                        final Intent data = result.getData();
                        if (resultCode == Activity.RESULT_OK) {
                            Uri selectedImage;
                            if (data != null && data.getData() != null) {
                                // Normal case - URI provided
                                selectedImage = data.getData();
                            } else {
                                // No URI returned: fall back to the camera output location
                                String cameraOutput = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("cameraOutputUri", null);
                                // A null preference, meaning no capture was set up, leaves
                                // selectedImage null and ends in the toast below.
                                selectedImage = cameraOutput == null ? null : Uri.parse(cameraOutput);
                            }

                            if (selectedImage == null) {
                                Toast.makeText(PictureBubbleMaker.this, R.string.toast_cannot_retrieve_selected_image, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            // The slot is read from preferences rather than selectedSlot because
                            // launchGallery and launchCamera commit it before leaving the screen.
                            // The default 0 means no slot was recorded.
                            final int slot = prefs.getInt("bubblePicRequestCode", 0);
                            if (slot == 0) {
                                Toast.makeText(PictureBubbleMaker.this, R.string.toast_cannot_retrieve_selected_image, Toast.LENGTH_SHORT).show();
                            } else {
                                // For example, an image picked for slot 3 is cropped into the
                                // Bubble3 cache folder.
                                startCropForSlot(selectedImage, slot);
                            }
                        } else if (resultCode == com.yalantis.ucrop.UCrop.RESULT_ERROR) {
                            // The same crop error code handled in onCropFinish.
                            if (data != null) {
                                handleCropError(data);
                            }
                        }
                    }
                });

        // A uCrop error that carries data goes to handleCropError. Any other result that carries
        // data goes to handleCropResult, which shows a toast when the data holds no output URI.
        // Results without data are ignored.
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result != null) {
                            if (result.getResultCode() == com.yalantis.ucrop.UCrop.RESULT_ERROR && result.getData() != null) {
                                handleCropError(result.getData());
                                return;
                            }

                            if (result.getData() != null) {
                                handleCropResult(result.getData());
                            }
                        }
                    }
                });

        TextView addGalleryPhoto1Tv = (TextView) findViewById(R.id.add_gallery_edit_photo1);
        TextView addGalleryPhoto2Tv = (TextView) findViewById(R.id.add_gallery_edit_photo2);
        TextView addGalleryPhoto3Tv = (TextView) findViewById(R.id.add_gallery_edit_photo3);
        TextView addGalleryPhoto4Tv = (TextView) findViewById(R.id.add_gallery_edit_photo4);
        TextView addGalleryPhoto5Tv = (TextView) findViewById(R.id.add_gallery_edit_photo5);
        TextView addGalleryPhoto6Tv = (TextView) findViewById(R.id.add_gallery_edit_photo6);
        TextView addCameraPhoto1Tv = (TextView) findViewById(R.id.remove_photo_add_camera_photo1);
        TextView addCameraPhoto2Tv = (TextView) findViewById(R.id.remove_photo_add_camera_photo2);
        TextView addCameraPhoto3Tv = (TextView) findViewById(R.id.remove_photo_add_camera_photo3);
        TextView addCameraPhoto4Tv = (TextView) findViewById(R.id.remove_photo_add_camera_photo4);
        TextView addCameraPhoto5Tv = (TextView) findViewById(R.id.remove_photo_add_camera_photo5);
        TextView addCameraPhoto6Tv = (TextView) findViewById(R.id.remove_photo_add_camera_photo6);
        // Both label rows are stored so the switch, checkbox and remove listeners can redraw them
        // later.
        galleryLabels = new TextView[]{addGalleryPhoto1Tv, addGalleryPhoto2Tv, addGalleryPhoto3Tv, addGalleryPhoto4Tv, addGalleryPhoto5Tv, addGalleryPhoto6Tv};
        cameraLabels = new TextView[]{addCameraPhoto1Tv, addCameraPhoto2Tv, addCameraPhoto3Tv, addCameraPhoto4Tv, addCameraPhoto5Tv, addCameraPhoto6Tv};

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Each placeholder is decoded and scaled to an 80 dp square without filtering. This
        // matches the output size of createBubbleBitmap, so overlays drawn at 0,0 cover it
        // exactly.
        Bitmap bubblePlaceholder = BitmapFactory.decodeResource(getResources(), R.drawable.bubble);
        bubblePlaceholder = Bitmap.createScaledBitmap(bubblePlaceholder, MainActivity.dpToPx(80f, this), MainActivity.dpToPx(80f, this), false);
        bubbleBitmap = bubblePlaceholder;

        Bitmap bubbleNoGlarePlaceholder = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_no_glare);
        bubbleNoGlarePlaceholder = Bitmap.createScaledBitmap(bubbleNoGlarePlaceholder, MainActivity.dpToPx(80f, this), MainActivity.dpToPx(80f, this), false);
        bubbleNoGlareBitmap = bubbleNoGlarePlaceholder;

        Bitmap heartPlaceholder = BitmapFactory.decodeResource(getResources(), R.drawable.heart_bubble);
        heartPlaceholder = Bitmap.createScaledBitmap(heartPlaceholder, MainActivity.dpToPx(80f, this), MainActivity.dpToPx(80f, this), false);
        heartBubbleBitmap = heartPlaceholder;

        Bitmap heartNoGlarePlaceholder = BitmapFactory.decodeResource(getResources(), R.drawable.heart_bubble_no_glare);
        heartNoGlarePlaceholder = Bitmap.createScaledBitmap(heartNoGlarePlaceholder, MainActivity.dpToPx(80f, this), MainActivity.dpToPx(80f, this), false);
        heartBubbleNoGlareBitmap = heartNoGlarePlaceholder;


        // Read after the bundle restore above, so the stored preference decides the starting
        // shape.
        bubbleShape = prefs.getInt("bubble_shape", 0);
        SwitchCompat bubbleSwitch = findViewById(R.id.bubble_switch);
        // Tints the switch track with the primary dark colour and the thumb with a near-white
        // colour, both by MULTIPLY blending.
        bubbleSwitch.getTrackDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
        bubbleSwitch.getThumbDrawable().setColorFilter(Color.parseColor("#FFF5F5F5"), PorterDuff.Mode.MULTIPLY);
        // Checked means heart (1). The state is set before the listener is attached, so this
        // neither commits nor redraws.
        if (bubbleShape == 1) {
            bubbleSwitch.setChecked(true);
        }
        final View heartImage = findViewById(R.id.heart_img);
        final View bubbleImage = findViewById(R.id.bubble_img);


        // Scales about the view's centre. With CycleInterpolator(1.5) over 500 ms the factor
        // swings between 0.8 and 1.2 through one and a half sine cycles and ends at 1; fillAfter
        // false leaves no lasting scale.
        final ScaleAnimation pulse = new ScaleAnimation(1, 1.2f, 1, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setFillAfter(false);
        pulse.setDuration(500);
        pulse.setInterpolator(new CycleInterpolator(1.5f));


        // Persists the new shape and redraws both rows, so placeholders and photo masks change
        // shape. The pulse plays on the image of the shape just chosen.
        bubbleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    bubbleShape = 1;
                    heartImage.startAnimation(pulse);
                } else {
                    bubbleShape = 0;
                    bubbleImage.startAnimation(pulse);
                }
                prefs.edit().putInt("bubble_shape", bubbleShape).commit();
                refreshBubbleViews(galleryLabels, 1);
                refreshBubbleViews(cameraLabels, 2);

            }
        });
        // Tapping either shape image only flips the switch when it is in the other state; the
        // switch listener then does all the work.
        heartImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!bubbleSwitch.isChecked()) {
                    bubbleSwitch.setChecked(true);
                }
            }
        });
        bubbleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bubbleSwitch.isChecked()) {
                    bubbleSwitch.setChecked(false);
                }
            }
        });


        // The display metrics give the defaults, and the screen_width and screen_height extras of
        // the starting intent override them when supplied.
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        (this).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        Intent i = getIntent();
        screenWidth = i.getIntExtra("screen_width", screenWidth);
        screenHeight = i.getIntExtra("screen_height", screenHeight);

        ImageView bigBubble1 = findViewById(R.id.big_bubble_1);
        RelativeLayout.LayoutParams bigBubble1Params = (RelativeLayout.LayoutParams) bigBubble1.getLayoutParams();
        // Bubbles are square and sized from screen width, cut down by the int cast. A 1080 px
        // width gives 302 px big bubbles (28%) and 237 px medium ones (22%).
        bigBubble1Params.width = bigBubble1Params.height = (int) (screenWidth * 0.28);
        ImageView bigBubble2 = findViewById(R.id.big_bubble_2);
        RelativeLayout.LayoutParams bigBubble2Params = (RelativeLayout.LayoutParams) bigBubble2.getLayoutParams();
        bigBubble2Params.width = bigBubble2Params.height = (int) (screenWidth * 0.28);
        ImageView mediumBubble1 = findViewById(R.id.medium_bubble_1);
        RelativeLayout.LayoutParams mediumBubble1Params = (RelativeLayout.LayoutParams) mediumBubble1.getLayoutParams();
        mediumBubble1Params.width = mediumBubble1Params.height = (int) (screenWidth * 0.22);
        ImageView mediumBubble2 = findViewById(R.id.medium_bubble_2);
        RelativeLayout.LayoutParams mediumBubble2Params = (RelativeLayout.LayoutParams) mediumBubble2.getLayoutParams();
        mediumBubble2Params.width = mediumBubble2Params.height = (int) (screenWidth * 0.22);
        ImageView mediumBubble3 = findViewById(R.id.medium_bubble_3);
        RelativeLayout.LayoutParams mediumBubble3Params = (RelativeLayout.LayoutParams) mediumBubble3.getLayoutParams();
        mediumBubble3Params.width = mediumBubble3Params.height = (int) (screenWidth * 0.22);
        ImageView mediumBubble4 = findViewById(R.id.medium_bubble_4);
        RelativeLayout.LayoutParams mediumBubble4Params = (RelativeLayout.LayoutParams) mediumBubble4.getLayoutParams();
        mediumBubble4Params.width = mediumBubble4Params.height = (int) (screenWidth * 0.22);
        // The order here sets the slot mapping that handleCropResult and refreshBubbleViews rely
        // on.
        bubbleViews = new ImageView[]{bigBubble1, bigBubble2, mediumBubble1, mediumBubble2, mediumBubble3, mediumBubble4};

        Button createButton = findViewById(R.id.button);
        // Opens the burst selection screen by explicit component name, plays a slide transition,
        // and finishes this activity, so Back does not return here.
        createButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setComponent(new ComponentName("com.torlenex.photo_bubble_fireworks_wallpaper", "com.torlenex.photo_bubble_fireworks_wallpaper.BubbleBurstSelectionActivity"));
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();

            }
        });

        final CheckBox removeGlare = findViewById(R.id.remove_glare_cb);
        // The saved value is set before the listener is attached, so restoring it does not commit
        // or redraw.
        removeGlare.setChecked(prefs.getBoolean("remove_glare", false));
        removeGlare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Committed before the redraw because createBubbleBitmap and refreshBubbleViews
                // read the flag from preferences, not from the checkbox.
                prefs.edit().putBoolean("remove_glare", isChecked).commit();
                refreshBubbleViews(galleryLabels, 1);
                refreshBubbleViews(cameraLabels, 2);
            }
        });

        final CheckBox removeTransparency = findViewById(R.id.remove_transparency_cb);
        // Same order as the glare box: restore first, attach the listener afterwards.
        removeTransparency.setChecked(prefs.getBoolean("remove_bubble_transparency", false));
        removeTransparency.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // createBubbleBitmap reads this flag at draw time to choose between full and
                // partial photo opacity.
                prefs.edit().putBoolean("remove_bubble_transparency", isChecked).commit();
                refreshBubbleViews(galleryLabels, 1);
                refreshBubbleViews(cameraLabels, 2);
            }
        });
    }

    @Override
    public void loadingProgress(boolean isLoading) {
        // Rebuilds the options menu whenever the loading state is reported.
        supportInvalidateOptionsMenu();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items open the about screen, the privacy dialog, the licence page, a social page, the
        // store rating page, or the purchase screen.
        switch (item.getItemId()) {
            case R.id.about:
                Intent i = new Intent(this, AboutActivity.class);
                startActivity(i);
                break;
            case R.id.privacy:
                MainActivity.showPrivacyDialog(true, false, this);
                break;
            case R.id.licenses:
                final String licenseLink = getString(R.string.create_common_license_4);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(licenseLink));
                startActivity(intent);
                break;
            case R.id.facebook:
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://social.example/app-page/"));
                startActivity(facebookIntent);
                break;
            case R.id.rate:
                Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.photo_bubble_fireworks_wallpaper"));
                startActivity(rateIntent);
                break;
            case R.id.no_ads:
                startActivity(new Intent(this, PurchaseApp.class));
                break;
        }

        // The superclass result is still returned after an item is handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 and 2 come from launchGallery and code 0 from launchCamera. On a grant the same
        // action is retried for selectedSlot, so that field must be set before the first attempt;
        // a denial or an empty result does nothing more.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 || requestCode == 2) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchGallery(selectedSlot);
            }
        } else if (requestCode == 0) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera(selectedSlot);
            }
        }
    }


    /**
     * Below API 33 this needs read external storage (request code 1); from 33 on it needs read
     * media images (code 2). Once the permission is held, it records the slot and opens a chooser
     * for an openable image, and galleryLauncher receives the result.
     */
    final void launchGallery(int slot) {
        int versionCode = Build.VERSION.SDK_INT;
        if (versionCode < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.permission_write_storage_rationale), 1);
        } else if (versionCode >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.READ_MEDIA_IMAGES, getString(R.string.permission_read_media_rationale), 2);
        } else {

            Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);

            String[] mimeTypes = {"image/jpeg", "image/png"};
            pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Committed synchronously before launch so the callback can still read the slot if
            // this activity is recreated meanwhile.
            prefs.edit().putInt("bubblePicRequestCode", slot).commit();
            galleryLauncher.launch(Intent.createChooser(pickIntent, getString(R.string.label_select_picture)));
        }
    }

    public boolean hasCamera() {
        // Counts the cameras reported by the platform camera API; zero means capture is not
        // offered.
        return Camera.getNumberOfCameras() > 0;
    }


    @Override
    public void onResume() {
        // Sets BUBBLE_EDIT_FLAG each time the screen returns. It then redraws every slot from
        // preferences, picking up changes made while the screen was away.
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().putBoolean("BUBBLE_EDIT_FLAG", true).commit();
        refreshBubbleViews(galleryLabels, 1);
        refreshBubbleViews(cameraLabels, 2);
    }

    // state 1: gallery labels, state 2: camera / remove labels
    public void refreshBubbleViews(TextView[] labels, int state) {
        // Walks the labels with i from 1, so label k drives slot k+1 and bubbleViews[k]. State 1
        // redraws each bubble and wires its gallery label: an empty slot shows the placeholder for
        // the current shape and glare and opens the picker, while a filled slot shows its stored
        // photo and opens the replace dialog. State 2 only wires the second row, with capture for
        // empty slots and removal for filled ones. Callers run both states.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean removeGlare = prefs.getBoolean("remove_glare", false);

        if (state == 1) {
            String prefKey = "bubble_photo_path_1";
            boolean hasPicture;
            int i = 1;
            for (TextView label : labels) {
                // For i = 4 this reads bubble_has_pic_4, the flag that handleCropResult sets and
                // the remove action clears.
                hasPicture = prefs.getBoolean("bubble_has_pic_".concat(String.valueOf(i)), false);
                if (!hasPicture) {
                    label.setText(R.string.add_gallery_photo);

                    if (bubbleShape == 1) {
                        if (!removeGlare) {
                            bubbleViews[i - 1].setImageBitmap(heartBubbleBitmap);
                        } else {
                            bubbleViews[i - 1].setImageBitmap(heartBubbleNoGlareBitmap);
                        }
                    } else {
                        if (!removeGlare) {
                            bubbleViews[i - 1].setImageBitmap(bubbleBitmap);
                        } else {
                            bubbleViews[i - 1].setImageBitmap(bubbleNoGlareBitmap);
                        }
                    }
                    // Copies the loop value because i keeps changing, so each listener keeps its
                    // own slot number.
                    int finalI = i;
                    label.setOnClickListener(new View.OnClickListener() {
                        int slot = finalI;

                        @Override
                        public void onClick(View view) {
                            // Only values 1 to 6 reach selectedSlot, and this listener's slot is
                            // always one of them for six labels.
                            switch (slot) {
                                case 1:
                                    selectedSlot = 1;
                                    break;
                                case 2:
                                    selectedSlot = 2;
                                    break;
                                case 3:
                                    selectedSlot = 3;
                                    break;
                                case 4:
                                    selectedSlot = 4;
                                    break;
                                case 5:
                                    selectedSlot = 5;
                                    break;
                                case 6:
                                    selectedSlot = 6;
                                    break;
                            }
                            launchGallery(selectedSlot);
                        }
                    });
                } else {
                    label.setText(R.string.replace_photo);
                    // Picks the path key for slot i, for example bubble_photo_path_2 when i is 2.
                    switch (i) {
                        case 1:
                            prefKey = "bubble_photo_path_1";
                            break;
                        case 2:
                            prefKey = "bubble_photo_path_2";
                            break;
                        case 3:
                            prefKey = "bubble_photo_path_3";
                            break;
                        case 4:
                            prefKey = "bubble_photo_path_4";
                            break;
                        case 5:
                            prefKey = "bubble_photo_path_5";
                            break;
                        case 6:
                            prefKey = "bubble_photo_path_6";
                            break;
                    }
                    String photopath = prefs.getString(prefKey, null);
                    // A missing path or a file that cannot be decoded falls back to the
                    // placeholder, while the label still offers replacement.
                    Bitmap photo = photopath != null ? BitmapFactory.decodeFile(photopath) : null;
                    if (photo != null) {
                        bubbleViews[i - 1].setImageBitmap(createBubbleBitmap(photo, bubbleShape));
                    } else {
                        if (bubbleShape == 1) {
                            if (!removeGlare) {
                                bubbleViews[i - 1].setImageBitmap(heartBubbleBitmap);
                            } else {
                                bubbleViews[i - 1].setImageBitmap(heartBubbleNoGlareBitmap);
                            }
                        } else {
                            if (!removeGlare) {
                                bubbleViews[i - 1].setImageBitmap(bubbleBitmap);
                            } else {
                                bubbleViews[i - 1].setImageBitmap(bubbleNoGlareBitmap);
                            }
                        }
                    }
                    // A fresh listener is set on every refresh; its dialog offers gallery or
                    // camera for slot i.
                    label.setOnClickListener(new BubbleSlotClickListener(this, i));
                }
                i++;
            }
        }

        if (state == 2) {
            boolean hasPicture;
            int i = 1;
            for (TextView label : labels) {
                hasPicture = prefs.getBoolean("bubble_has_pic_".concat(String.valueOf(i)), false);
                if (!hasPicture) {
                    label.setText(R.string.add_camera_photo);
                    int finalI = i;
                    label.setOnClickListener(new View.OnClickListener() {
                        int slot = finalI;

                        @Override
                        public void onClick(View view) {
                            switch (slot) {
                                case 1:
                                    selectedSlot = 1;
                                    break;
                                case 2:
                                    selectedSlot = 2;
                                    break;
                                case 3:
                                    selectedSlot = 3;
                                    break;
                                case 4:
                                    selectedSlot = 4;
                                    break;
                                case 5:
                                    selectedSlot = 5;
                                    break;
                                case 6:
                                    selectedSlot = 6;
                                    break;
                            }
                            launchCamera(selectedSlot);
                        }
                    });
                } else {
                    // Filled slots turn the camera label into a remove action.
                    label.setText(R.string.remove_photo);
                    {
                        final int finalI = i;
                        label.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Deletes the files in the slot's BubbleN cache folder, the same
                                // folder startCropForSlot writes to. listFiles returns null when
                                // the folder is missing, and that case is skipped.
                                File[] files = new File(PictureBubbleMaker.this.getCacheDir().getAbsolutePath() + File.separator + "Bubble".concat(String.valueOf(finalI))).listFiles();
                                if (files != null) {
                                    for (File f : files) {
                                        f.delete();
                                    }
                                }
                                String prefKey = "bubble_photo_path_".concat(String.valueOf(finalI));
                                String hasPicKey = "bubble_has_pic_".concat(String.valueOf(finalI));
                                // Clears the flag and the path, then redraws both rows, so the
                                // slot goes back to its placeholder and add actions.
                                prefs.edit().putBoolean(hasPicKey, false).commit();
                                prefs.edit().putString(prefKey, null).commit();
                                refreshBubbleViews(galleryLabels, 1);
                                refreshBubbleViews(cameraLabels, 2);
                            }
                        });
                    }
                }
                i++;
            }
        }
    }


    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The key name matches the one read in onCreate, which defaults to slot 1 when it is
        // absent.
        savedInstanceState.putInt("bubblePicRequestCode", selectedSlot);
        savedInstanceState.putInt("bubbleShape", bubbleShape);
    }

    /**
     * Returns an 80 dp square. The photo is centre-cropped, masked to the shape and drawn at 74 dp
     * in the middle, then the placeholder is drawn over it at alpha 110. Glare and transparency
     * come from the preferences at call time. photo must be non-null, and the placeholder bitmaps
     * must already exist from onCreate.
     */
    public Bitmap createBubbleBitmap(Bitmap photo, int shape) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean removeGlare = prefs.getBoolean("remove_glare", false);
        boolean removeTransparency = prefs.getBoolean("remove_bubble_transparency", false);
        Paint paint = new Paint();
        // Without the transparency option the photo is drawn at alpha 175, so the background shows
        // through it.
        if (removeTransparency) {
            paint.setAlpha(255);
        } else {
            paint.setAlpha(175);
        }
        Bitmap output = Bitmap.createBitmap(MainActivity.dpToPx(80f, this), MainActivity.dpToPx(80, this), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Centre-crops to a square of the shorter side. A 1200x800 photo becomes 800x800, trimming
        // 200 px from the left and right edges.
        int dimension = Math.min(photo.getWidth(), photo.getHeight());
        photo = ThumbnailUtils.extractThumbnail(photo, dimension, dimension);

        // The shape is drawn first into a cleared bitmap. The SRC_IN mode below then keeps photo
        // pixels only where the shape is opaque, and everything outside stays transparent.
        Bitmap maskedPhoto = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(maskedPhoto);
        Paint maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, photo.getWidth(), photo.getHeight());
        RectF rectF = new RectF(rect);
        maskCanvas.drawARGB(0, 0, 0, 0);
        if (shape == 0) {
            maskCanvas.drawOval(rectF, maskPaint);
        } else {
            // The heart mask is decoded and scaled to the photo's square size on every call.
            Bitmap heartMask = BitmapFactory.decodeResource(getResources(), R.drawable.heart_mask);
            heartMask = Bitmap.createScaledBitmap(heartMask, dimension, dimension, false);
            maskCanvas.drawBitmap(heartMask, 0, 0, maskPaint);
        }
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        maskCanvas.drawBitmap(photo, rect, rect, maskPaint);
        maskedPhoto = Bitmap.createScaledBitmap(maskedPhoto, MainActivity.dpToPx(74, this), MainActivity.dpToPx(74, this), false);
        // Centres the smaller photo using integer halves. If dpToPx gave 240 for 80 and 222 for
        // 74, the offset would be 120 - 111 = 9 px on each axis.
        canvas.drawBitmap(maskedPhoto, (float) (MainActivity.dpToPx(80, this) / 2 - (MainActivity.dpToPx(74, this) / 2)), (float) (MainActivity.dpToPx(80, this) / 2 - (MainActivity.dpToPx(74, this) / 2)), paint);
        paint.setAlpha(110);
        // The overlay matches the mask's shape and the current glare setting, and it is drawn at
        // 0,0 across the whole output.
        if (shape == 0) {
            if (!removeGlare) {
                canvas.drawBitmap(bubbleBitmap, 0, 0, paint);
            } else {
                canvas.drawBitmap(bubbleNoGlareBitmap, 0, 0, paint);
            }
        } else {
            if (!removeGlare) {
                canvas.drawBitmap(heartBubbleBitmap, 0, 0, paint);
            } else {
                canvas.drawBitmap(heartBubbleNoGlareBitmap, 0, 0, paint);
            }
        }
        return output;
    }


}
