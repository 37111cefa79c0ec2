/*
 * Lets the user put a photo into each of six bubbles and keeps the results in the default shared
 * preferences. A tap on a label starts the gallery or the camera with the slot number (1 to 6) as
 * request code. onActivityResult then sends the returned Uri to uCrop with an output file in the
 * slot's cache folder. handleCropResult decodes the cropped file, composes it into a circle or
 * heart bubble with makeBubble and records its path under the slot's keys. refreshSlots rebuilds
 * both label rows and the bubble images from those keys on resume, on a shape change and after a
 * removal, while selectedSlot and captureUri carry the pending slot and camera target across these
 * asynchronous steps.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.Manifest;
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
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Lets the user fill six bubbles with gallery or camera photos, cropped to a circle or heart shape.
 */

public class PictureBubbleTool extends BaseCroppingActivity implements com.yalantis.ucrop.UCropFragmentCallback {

    /**
     * The six bubble views in slot order; index slot - 1 holds slot N.
     */
    private ImageView[] bubbleImages;
    /**
     * Labels of the first row in slot order; refreshSlots sets each to add from gallery or
     * replace.
     */
    private TextView[] galleryLabels;
    /**
     * Labels of the second row in slot order; each adds from camera or removes the slot's photo.
     */
    private TextView[] cameraLabels;
    /**
     * Screen size in pixels, read in onCreate; the width sizes the bubbles and the picker dialog,
     * and both cap the crop result size.
     */
    int screenWidth;
    private int screenHeight;
    /**
     * Slot (1 to 6) of the pending pick; set before launching, read again by the permission
     * callback and by handleCropResult, and kept across recreation.
     */
    int selectedSlot;
    /** Where the camera writes its photo; kept in saved state for the same reason. */
    private Uri captureUri;
    /**
     * 0 draws circle bubbles, 1 heart bubbles; mirrored in the bubble_shape preference.
     */
    private int bubbleShape = 0;
    /**
     * Empty bubble frames scaled to 80 dp square in onCreate; shown in empty slots and drawn over
     * photos by makeBubble.
     */
    private Bitmap plainBubble;
    private Bitmap heartBubble;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            // Request codes 1 to 6 are the slot numbers passed by launchGallery and launchCamera.
            switch (requestCode) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    final Uri selectedUri;


                    // With no data Uri, as with a camera capture written to EXTRA_OUTPUT, the Uri
                    // the camera was given is used.
                    if (intent == null || intent.getData() == null) {
                        selectedUri = captureUri;
                    } else {
                        selectedUri = intent.getData();
                    }


                    // With neither a data Uri nor a stored camera Uri there is nothing to crop.
                    if (selectedUri != null) {
                        // requestCode is the slot, so the crop is written to that slot's folder.
                        startCrop(selectedUri, requestCode);
                    } else {
                        Toast.makeText(this, R.string.toast_cannot_retrieve_selected_image, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // uCrop started through crop.start(this) reports back here under its own request
                // code.
                case com.yalantis.ucrop.UCrop.REQUEST_CROP:
                    handleCropResult(intent);
                    break;
            }
        }
        // Checked apart from RESULT_OK and for any request code, so a crop failure reaches
        // handleCropError.
        if (resultCode == com.yalantis.ucrop.UCrop.RESULT_ERROR) {
            handleCropError(intent);
        }
    }






    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending slot (1 if absent), the shape and the camera Uri under the keys
        // onSaveInstanceState writes; without this a camera result after recreation would have no
        // Uri to crop.
        if (savedInstanceState != null) {
            selectedSlot = savedInstanceState.getInt("bubblePicRequestCode", 1);
            bubbleShape = savedInstanceState.getInt("bubbleShape", 0);
            captureUri = savedInstanceState.getParcelable("captureUri");
        }

        setContentView(R.layout.activity_picture_bubble_tool);

        //Get references to "add photo" textViews
        TextView addGalleryPhoto1Tv = findViewById(R.id.add_gallery_edit_photo1);
        TextView addGalleryPhoto2Tv = findViewById(R.id.add_gallery_edit_photo2);
        TextView addGalleryPhoto3Tv = findViewById(R.id.add_gallery_edit_photo3);
        TextView addGalleryPhoto4Tv = findViewById(R.id.add_gallery_edit_photo4);
        TextView addGalleryPhoto5Tv = findViewById(R.id.add_gallery_edit_photo5);
        TextView addGalleryPhoto6Tv = findViewById(R.id.add_gallery_edit_photo6);

        TextView addCameraPhoto1Tv = findViewById(R.id.remove_photo_add_camera_photo1);
        TextView addCameraPhoto2Tv = findViewById(R.id.remove_photo_add_camera_photo2);
        TextView addCameraPhoto3Tv = findViewById(R.id.remove_photo_add_camera_photo3);
        TextView addCameraPhoto4Tv = findViewById(R.id.remove_photo_add_camera_photo4);
        TextView addCameraPhoto5Tv = findViewById(R.id.remove_photo_add_camera_photo5);
        TextView addCameraPhoto6Tv = findViewById(R.id.remove_photo_add_camera_photo6);

        // Both rows are kept in slot order so refreshSlots can count slots by position.
        galleryLabels = new TextView[]{addGalleryPhoto1Tv,addGalleryPhoto2Tv,addGalleryPhoto3Tv,addGalleryPhoto4Tv, addGalleryPhoto5Tv, addGalleryPhoto6Tv};
        cameraLabels = new TextView[]{addCameraPhoto1Tv,addCameraPhoto2Tv,addCameraPhoto3Tv,addCameraPhoto4Tv,addCameraPhoto5Tv, addCameraPhoto6Tv};

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Frames are decoded once and scaled to 80 dp square, the size of the canvas makeBubble
        // draws on, so an overlay drawn at 0,0 covers it exactly.
        plainBubble = BitmapFactory.decodeResource(getResources(), R.drawable.bubble);
        plainBubble = Bitmap.createScaledBitmap(plainBubble, AnimatedTitleView.dpToPx(80f, this),AnimatedTitleView.dpToPx(80f, this), false);
        heartBubble = BitmapFactory.decodeResource(getResources(), R.drawable.heart_bubble);
        heartBubble = Bitmap.createScaledBitmap(heartBubble, AnimatedTitleView.dpToPx(80f, this),AnimatedTitleView.dpToPx(80f, this), false);


        // The stored preference decides the shape shown, replacing any value restored above.
        bubbleShape = sharedPreferences.getInt("bubble_shape", 0);
        final SwitchCompat onOff = findViewById(R.id.bubble_switch);
        onOff.getTrackDrawable().setColorFilter(Color.parseColor("#ff00cbff"), PorterDuff.Mode.MULTIPLY);
        onOff.getThumbDrawable().setColorFilter(Color.parseColor("#ffe0009e"), PorterDuff.Mode.MULTIPLY);


        // Checked before the listener is attached, so restoring the switch neither animates nor
        // writes the preference.
        if (bubbleShape == 1) {
            onOff.setChecked(true);
        }

        final View heartImage = findViewById(R.id.heart_img);
        final View bubbleImage = findViewById(R.id.bubble_img);

        // Scales from 1 to 1.2 about the view centre; CycleInterpolator(1.5) runs one and a half
        // sine cycles in 500 ms, so the view swells to 1.2, shrinks to 0.8, swells again and ends
        // at normal size, and fillAfter false leaves nothing applied afterwards.
        final ScaleAnimation pulseAnim = new ScaleAnimation(1f, 1.200f, 1f, 1.200f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulseAnim.setFillAfter(false);
        pulseAnim.setDuration(500);
        pulseAnim.setInterpolator(new CycleInterpolator(1.5f));

        onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                if (isChecked) {
                    bubbleShape = 1;
                    heartImage.startAnimation(pulseAnim);
                } else {
                    bubbleShape = 0;
                    bubbleImage.startAnimation(pulseAnim);
                }
                // commit writes synchronously before both rows refresh; the gallery row pass then
                // redraws every bubble in the new shape.
                sharedPreferences.edit().putInt("bubble_shape", bubbleShape).commit();
                refreshSlots(galleryLabels, 1);
                refreshSlots(cameraLabels, 2);
            }
        });

        // Tapping an icon flips the switch only when it shows the other shape, so the change
        // listener, with its write and refresh, runs only on a real change.
        heartImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!onOff.isChecked()) {
                    onOff.setChecked(true);
                }
            }
        });
        bubbleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onOff.isChecked()) {
                    onOff.setChecked(false);
                }
            }
        });


        // Metrics come from the default display first; screen_width and screen_height extras from
        // the starting intent override them when present.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;


        Intent screenDimensions = getIntent();
        screenWidth = screenDimensions.getIntExtra("screen_width", screenWidth);
        screenHeight = screenDimensions.getIntExtra("screen_height", screenHeight);


        //Resize the bubbles
        final ImageView bubbleImage1 = findViewById(R.id.big_bubble_1);
        // Layout params are edited in place: the two big bubbles take 28% of the screen width and
        // the four medium ones 22%, truncated, so a 1080 px width gives 302 px and 237 px.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bubbleImage1.getLayoutParams();
        params.height = params.width = (int)(screenWidth * .28);


        final ImageView bubbleImage2 = findViewById(R.id.big_bubble_2);
        params = (RelativeLayout.LayoutParams) bubbleImage2.getLayoutParams();
        params.height = params.width = (int)(screenWidth * .28);


        final ImageView bubbleImage3 = findViewById(R.id.medium_bubble_1);
        params = (RelativeLayout.LayoutParams) bubbleImage3.getLayoutParams();
        params.height = params.width = (int)(screenWidth * .22);


        final ImageView bubbleImage4 = findViewById(R.id.medium_bubble_2);
        params = (RelativeLayout.LayoutParams) bubbleImage4.getLayoutParams();
        params.height = params.width = (int)(screenWidth * .22);

        final ImageView bubbleImage5 = findViewById(R.id.medium_bubble_3);
        params = (RelativeLayout.LayoutParams) bubbleImage5.getLayoutParams();
        params.height = params.width = (int)(screenWidth * .22);

        final ImageView bubbleImage6 = findViewById(R.id.medium_bubble_4);
        params = (RelativeLayout.LayoutParams) bubbleImage6.getLayoutParams();
        params.height = params.width = (int)(screenWidth * .22);

        // This order fixes the slot numbering: the big bubbles are slots 1 and 2, the medium ones
        // 3 to 6.
        bubbleImages = new ImageView[]{bubbleImage1, bubbleImage2, bubbleImage3, bubbleImage4, bubbleImage5, bubbleImage6};


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 0) { // Storage permission asked for before taking a picture
            // Only the first result is checked, and the launch reuses selectedSlot, set before the
            // permission was asked; a denial does nothing further.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera(selectedSlot);
            }
        } else if (requestCode == 1) { // Storage permission asked for before picking from the gallery
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchGallery(selectedSlot);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The gallery row goes first because its pass is the one that sets the bubble images, so
        // returning to this screen shows the stored photos.
        refreshSlots(galleryLabels, 1);
        refreshSlots(cameraLabels, 2);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bubblePicRequestCode", selectedSlot);
        outState.putInt("bubbleShape", bubbleShape);
        outState.putParcelable("captureUri", captureUri);
    }

    /**
     * True when the device reports at least one camera through the legacy Camera API.
     */
    public boolean hasCamera() {
        return Camera.getNumberOfCameras() > 0;
    }

    /**
     * Opens a chooser for images with the slot as request code; without storage permission it asks
     * first with request code 1 and returns, and onRequestPermissionsResult relaunches once
     * granted.
     */
    final void launchGallery(int reqCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        getString(R.string.permission_write_storage_rationale),
                        1);
                return;
            }
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
        }
        startActivityForResult(Intent.createChooser(intent, getString(R.string.label_select_picture)), reqCode);
    }

    /**
     * Starts a camera app that writes to a FileProvider Uri in the Photos folder, with the slot as
     * request code; the result comes back without data, so onActivityResult falls back to
     * captureUri.
     */
    final void launchCamera(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code 0 is mapped back to launchCamera by onRequestPermissionsResult.
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        getString(R.string.permission_write_storage_rationale),
                        0);
                return;
            }
        }
        // Needs a camera and mounted external storage, where the target file is placed; otherwise
        // the user sees a toast.
        if (hasCamera() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePicture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePicture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Uri imgUri = createImageUri(1);
            // If no file can be made, no camera starts and no message is shown.
            if (imgUri != null) {
                // Stored before the launch so onActivityResult, or a recreated activity, can find
                // the photo.
                captureUri = imgUri;
                takePicture.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                List<ResolveInfo> resInfoList =
                        getPackageManager().queryIntentActivities(takePicture, PackageManager.MATCH_DEFAULT_ONLY);
                // Grants read and write on the Uri to every activity that can handle the capture
                // intent, so whichever one runs can write the file.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, imgUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                startActivityForResult(takePicture, requestCode);
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_take_picture), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets a square aspect ratio, the circular dimmed guide and the allowed gestures, and caps the
     * output at screenWidth by screenHeight pixels.
     */
    private com.yalantis.ucrop.UCrop configureCrop(com.yalantis.ucrop.UCrop crop) {
        crop.withAspectRatio(1f, 1f);
        com.yalantis.ucrop.UCrop.Options options = new com.yalantis.ucrop.UCrop.Options();
        options.setCircleDimmedLayer(true);
        options.setAllowedGestures(1, 2, 3);
        crop.withOptions(options);
        crop.withMaxResultSize(screenWidth, screenHeight);
        return crop;
    }



    /**
     * Shows the error uCrop put in the result and logs it with its stack trace; with no error
     * present a generic message is shown.
     */
    private void handleCropError(Intent result) {
        final Throwable cropError = com.yalantis.ucrop.UCrop.getError(result);
        if (cropError != null) {
            Log.e("PictureBubbleTool", "handleCropError: ", cropError);
            Toast.makeText(this, cropError.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wraps the photo file in a content Uri from the FileProvider whose authority is the
     * file_provider_authorities string; null when no file can be made.
     */
    private Uri createImageUri(int bubbleCode) {
        File file = createPhotoFile(bubbleCode, this);
        if (file != null) {
            return FileProvider.getUriForFile(this, getString(R.string.file_provider_authorities), file);
        } else {
            return null;
        }
    }
    /**
     * Rebuilds one row from the preferences: labelChooser 1 is the gallery row, 2 the camera row.
     * The slot counter follows label order, so the Nth label reads bubble_has_pic_N. Only the
     * gallery pass draws bubble images, so callers refresh it too whenever a photo or the shape
     * changes.
     */
    public void refreshSlots(TextView[] labels, int labelChooser) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int slot = 1;
        if (labelChooser == 1) {
            for (final TextView label : labels) {
                // No photo yet: show an empty frame of the current shape and let the label open
                // the gallery directly.
                if (!sharedPreferences.getBoolean("bubble_has_pic_".concat(String.valueOf(slot)), false)) {
                    label.setText(R.string.add_gallery_photo);

                    if (bubbleShape == 1) {
                        bubbleImages[slot - 1].setImageBitmap(heartBubble);
                    } else {
                        bubbleImages[slot - 1].setImageBitmap(plainBubble);
                    }

                    // The loop variable keeps changing, so its current value is copied into the
                    // listener; a click on the third label sets selectedSlot to 3.
                    final int cachedSlot = slot;
                    label.setOnClickListener(new View.OnClickListener() {
                        int slot = cachedSlot;

                        public void onClick(View v) {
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
                                default:
                                    break;
                            }
                            launchGallery(selectedSlot);

                        }
                    });
                } else { // Has pic so change the text to "replace photo".  Set image as well.
                    label.setText(R.string.replace_photo);


                    // A slot flagged as having a photo but with no stored path shows the empty
                    // frame; otherwise the stored cropped file is decoded and composed in the
                    // current shape.
                    switch (slot) {
                        case 1:
                            String bubblePath1 = sharedPreferences.getString("bubble_photo_path_1", null);
                            if (bubblePath1 != null) {
                                Bitmap src = BitmapFactory.decodeFile(bubblePath1);
                                bubbleImages[0].setImageBitmap(makeBubble(src, bubbleShape));
                            } else if (bubbleShape == 1) {
                                bubbleImages[slot - 1].setImageBitmap(heartBubble);
                            } else {
                                bubbleImages[slot - 1].setImageBitmap(plainBubble);
                            }
                            break;
                        case 2:
                            String bubblePath2 = sharedPreferences.getString("bubble_photo_path_2", null);
                            if (bubblePath2 != null) {
                                Bitmap src = BitmapFactory.decodeFile(bubblePath2);
                                bubbleImages[1].setImageBitmap(makeBubble(src, bubbleShape));
                            } else if (bubbleShape == 1) {
                                bubbleImages[slot - 1].setImageBitmap(heartBubble);
                            } else {
                                bubbleImages[slot - 1].setImageBitmap(plainBubble);
                            }
                            break;
                        case 3:
                            String bubblePath3 = sharedPreferences.getString("bubble_photo_path_3", null);
                            if (bubblePath3 != null) {
                                Bitmap src = BitmapFactory.decodeFile(bubblePath3);
                                bubbleImages[2].setImageBitmap(makeBubble(src, bubbleShape));
                            } else if (bubbleShape == 1) {
                                bubbleImages[slot - 1].setImageBitmap(heartBubble);
                            } else {
                                bubbleImages[slot - 1].setImageBitmap(plainBubble);
                            }
                            break;
                        case 4:
                            String bubblePath4 = sharedPreferences.getString("bubble_photo_path_4", null);
                            if (bubblePath4 != null) {
                                Bitmap src = BitmapFactory.decodeFile(bubblePath4);
                                bubbleImages[3].setImageBitmap(makeBubble(src, bubbleShape));
                            } else if (bubbleShape == 1) {
                                bubbleImages[slot - 1].setImageBitmap(heartBubble);
                            } else {
                                bubbleImages[slot - 1].setImageBitmap(plainBubble);
                            }
                            break;
                        case 5:
                            String bubblePath5 = sharedPreferences.getString("bubble_photo_path_5", null);
                            if (bubblePath5 != null) {
                                Bitmap src = BitmapFactory.decodeFile(bubblePath5);
                                bubbleImages[4].setImageBitmap(makeBubble(src, bubbleShape));
                            } else if (bubbleShape == 1) {
                                bubbleImages[slot - 1].setImageBitmap(heartBubble);
                            } else {
                                bubbleImages[slot - 1].setImageBitmap(plainBubble);
                            }
                            break;
                        case 6:
                            String bubblePath6 = sharedPreferences.getString("bubble_photo_path_6", null);
                            if (bubblePath6 != null) {
                                Bitmap src = BitmapFactory.decodeFile(bubblePath6);
                                bubbleImages[5].setImageBitmap(makeBubble(src, bubbleShape));

                            } else if (bubbleShape == 1) {
                                bubbleImages[slot - 1].setImageBitmap(heartBubble);
                            } else {
                                bubbleImages[slot - 1].setImageBitmap(plainBubble);
                            }
                            break;
                    }
                    // With a photo present, the label opens the picker dialog so the user can
                    // replace it from either source.
                    label.setOnClickListener(new SlotPickerListener(this, slot));
                }
                // Advances for every label, with or without a photo, keeping slot equal to
                // position plus one.
                slot++;
            }
        }
        if (labelChooser == 2) {
            for (TextView label : labels) {
                // Camera row: an empty slot's label takes a photo for it, a filled slot's label
                // removes the photo.
                if (!sharedPreferences.getBoolean("bubble_has_pic_".concat(String.valueOf(slot)), false)) {
                    label.setText(R.string.add_camera_photo);
                    final int cachedSlot = slot;
                    label.setOnClickListener(new View.OnClickListener() {
                        int slot = cachedSlot;

                        public void onClick(View v) {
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
                                default:
                                    break;
                            }
                            launchCamera(selectedSlot);
                        }
                    });
                } else {
                    label.setText(R.string.remove_photo);
                    final int cachedSlot = slot;
                    label.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            // Shows the raw bubble drawable at once; the refresh below then sets
                            // the scaled frame of the current shape.
                            bubbleImages[cachedSlot - 1].setImageResource(R.drawable.bubble);
                            final File dir = new File(getCacheDir().getAbsolutePath() + File.separator + "Bubble".concat(String.valueOf(cachedSlot)));
                            // listFiles gives null when the folder does not exist, and the check
                            // below then skips the loop.
                            File[] children = dir.listFiles();
                            // Delete the cropped files of this bubble
                            if (children != null) {
                                for (File child : children) {
                                    child.delete();
                                }
                            }

                            String prefKey = "bubble_photo_path_".concat(String.valueOf(cachedSlot));
                            String hasPicKey = "bubble_has_pic_".concat(String.valueOf(cachedSlot));
                            // Both keys are cleared with commit before the refresh, so
                            // refreshSlots reads the slot as empty and both rows switch back to
                            // their add labels.
                            sharedPreferences.edit().putBoolean(hasPicKey, false).commit();
                            sharedPreferences.edit().putString(prefKey, null).commit();

                            refreshSlots(galleryLabels, 1);
                            refreshSlots(cameraLabels, 2);
                        }
                    });
                }
                slot++;
            }
        }
    }




    /**
     * Turns uCrop's output file into the slot's bubble: decodes it, composes it in the current
     * shape, shows it in the view for selectedSlot and stores the file path with the has-picture
     * flag. The stored path is the cropped file in the slot's cache folder, which refreshSlots
     * decodes again later.
     */
    private void handleCropResult(Intent result) {
        final Uri resultUri = com.yalantis.ucrop.UCrop.getOutput(result);
        if (resultUri != null) {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Starts as the slot 1 key, so only slots 2 to 6 need to replace it.
            String prefKey = "bubble_photo_path_1";
            String hasPicKey;
            String filePath = resultUri.getPath();
            Bitmap croppedImage = BitmapFactory.decodeFile(filePath);
            croppedImage = makeBubble(croppedImage, bubbleShape);

            // selectedSlot, not a request code, picks the slot here, since uCrop returns under its
            // own request code.
            switch (selectedSlot) {
                case 1:
                    hasPicKey = "bubble_has_pic_1";
                    sharedPreferences.edit().putBoolean(hasPicKey, true).commit();
                    bubbleImages[0].setImageBitmap(croppedImage);
                    break;
                case 2:
                    hasPicKey = "bubble_has_pic_2";
                    sharedPreferences.edit().putBoolean(hasPicKey, true).commit();
                    bubbleImages[1].setImageBitmap(croppedImage);
                    prefKey = "bubble_photo_path_2";
                    break;
                case 3:
                    hasPicKey = "bubble_has_pic_3";
                    sharedPreferences.edit().putBoolean(hasPicKey, true).commit();
                    bubbleImages[2].setImageBitmap(croppedImage);
                    prefKey = "bubble_photo_path_3";
                    break;
                case 4:
                    hasPicKey = "bubble_has_pic_4";
                    sharedPreferences.edit().putBoolean(hasPicKey, true).commit();
                    bubbleImages[3].setImageBitmap(croppedImage);
                    prefKey = "bubble_photo_path_4";
                    break;
                case 5:
                    hasPicKey = "bubble_has_pic_5";
                    sharedPreferences.edit().putBoolean(hasPicKey, true).commit();
                    bubbleImages[4].setImageBitmap(croppedImage);
                    prefKey = "bubble_photo_path_5";
                    break;
                case 6:
                    hasPicKey = "bubble_has_pic_6";
                    sharedPreferences.edit().putBoolean(hasPicKey, true).commit();
                    bubbleImages[5].setImageBitmap(croppedImage);
                    prefKey = "bubble_photo_path_6";
                    break;
            }
            sharedPreferences.edit().putString(prefKey, filePath).commit();
            sharedPreferences.edit().putBoolean("bubble_pic_changed", true).commit();
        } else {
            Toast.makeText(this, R.string.toast_cannot_retrieve_cropped_image, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Builds the path for a camera photo in a Photos folder at the root of external storage,
     * stamped with the current date and time; returns null when storage is not mounted, the folder
     * cannot be made or code is not 1. The file itself is not created here.
     */
    private static File createPhotoFile(int code, Context context) {
        File imageFolder = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            File root = Environment.getExternalStorageDirectory();

            Date now = new Date();
            // Short date with long time; slashes, commas, spaces and dots all become underscores,
            // and one pass then turns each double underscore into one, so a run of three becomes
            // two.
            String date = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                    DateFormat.LONG).format(now).replaceAll("/", "_");
            date = date.replaceAll(",", "_");
            date = date.replaceAll(" ", "_");
            date = date.replaceAll("\\.", "_");
            date = date.replaceAll("__", "_");

            imageFolder = new File(root, "Photos");
            if (!imageFolder.exists() && ! imageFolder.mkdirs()){
                return null;
            }
            if (code == 1) {
                return new File(imageFolder, "precrop_" + date + ".png");
            }
        }
        return null;
    }

    /**
     * Sends the picked image to uCrop, writing the crop to bubble_image.jpg in the slot's cache
     * folder (Bubble1 to Bubble6, Bubble1 for any other code). Each new crop for a slot overwrites
     * its previous file, and the remove action in refreshSlots empties that folder.
     */
    private void startCrop(@NonNull Uri uri, int slotCode) {

        File dir;
        switch (slotCode) {
            case 1:
                dir = new File(getCacheDir().getAbsolutePath() + File.separator + "Bubble1");
                break;
            case 2:
                dir = new File(getCacheDir().getAbsolutePath() + File.separator + "Bubble2");
                break;
            case 3:
                dir = new File(getCacheDir().getAbsolutePath() + File.separator + "Bubble3");
                break;
            case 4:
                dir = new File(getCacheDir().getAbsolutePath() + File.separator + "Bubble4");
                break;
            case 5:
                dir = new File(getCacheDir().getAbsolutePath() + File.separator + "Bubble5");
                break;
            case 6:
                dir = new File(getCacheDir().getAbsolutePath() + File.separator + "Bubble6");
                break;
            default:
                dir = new File(getCacheDir().getAbsolutePath() + File.separator + "Bubble1");
                break;
        }
        // The result is ignored; mkdirs also returns false when the folder already exists.
        dir.mkdirs();

        com.yalantis.ucrop.UCrop crop = com.yalantis.ucrop.UCrop.of(uri, Uri.fromFile(new File(dir, "bubble_image.jpg")));

        // Options from applyCropOptions are applied after those from configureCrop.
        crop = configureCrop(crop);
        crop = applyCropOptions(crop);
        crop.start(this);
    }
    /**
     * uCrop fragment callback; it only asks the options menu to be rebuilt, whatever shouldEnable
     * is.
     */
    @Override
    public void loadingProgress(boolean shouldEnable) {
        supportInvalidateOptionsMenu();
    }

    /**
     * Fragment route for the crop result, sharing the handlers of onActivityResult; other result
     * codes are ignored.
     */
    @Override
    public void onCropFinish(com.yalantis.ucrop.UCropFragment.UCropResult result) {
        switch (result.mResultCode) {
            case RESULT_OK:
                handleCropResult(result.mResultData);
                break;
            case com.yalantis.ucrop.UCrop.RESULT_ERROR:
                handleCropError(result.mResultData);
                break;
        }
    }

    /**
     * JPEG at quality 90 for the output file, bottom controls shown and free-style crop frames
     * allowed.
     */
    private com.yalantis.ucrop.UCrop applyCropOptions(com.yalantis.ucrop.UCrop crop) {
        com.yalantis.ucrop.UCrop.Options options = new com.yalantis.ucrop.UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(90);
        options.setHideBottomControls(false);
        options.setFreeStyleCropEnabled(true);
        crop.withOptions(options);
        return crop;
    }

    /**
     * Composes a photo into an 80 dp square bubble: a centred square of the photo is masked to a
     * circle (shape 0) or a heart (any other value), scaled to 74 dp and drawn centred at low
     * alpha, and the matching empty frame is drawn over it.
     */
    public Bitmap makeBubble(Bitmap bubblePic, int bubbleShape) {
        Paint p = new Paint();
        p.setAlpha(90);
        Bitmap bubbleBase = Bitmap.createBitmap(AnimatedTitleView.dpToPx(80f, this), AnimatedTitleView.dpToPx(80f, this), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bubbleBase);
        // The square side is the shorter edge; a 1200 by 900 photo gives a 900 by 900 centre crop
        // from extractThumbnail.
        int minDimension = Math.min(bubblePic.getWidth(), bubblePic.getHeight());
        Bitmap src = ThumbnailUtils.extractThumbnail(bubblePic, minDimension, minDimension);

        Bitmap mask;
        mask = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas maskCanvas = new Canvas(mask);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
        final RectF rectF = new RectF(rect);
        maskCanvas.drawARGB(0, 0, 0, 0);
        // The mask canvas starts fully transparent, then gets an opaque circle or the heart mask
        // scaled to the same square.
        if (bubbleShape == 0) { // It's a circle bubble
            maskCanvas.drawOval(rectF, paint);
        } else { // Need to mask it with a heart shaped mask
            Bitmap heartMask = BitmapFactory.decodeResource(getResources(), R.drawable.heart_mask);
            heartMask = Bitmap.createScaledBitmap(heartMask, minDimension, minDimension, false);
            maskCanvas.drawBitmap(heartMask, 0, 0, paint);
        }

        // SRC_IN keeps photo pixels only where the mask already has alpha, cutting the photo to
        // the shape; the anti-aliased mask edge gives a soft border.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        maskCanvas.drawBitmap(src, rect, rect, paint);

        src = Bitmap.createScaledBitmap(mask, AnimatedTitleView.dpToPx(74f, this), AnimatedTitleView.dpToPx(74f, this), false);
        // Both halves use integer division before the cast, so the offset is whole pixels; if 80
        // dp is 240 px and 74 dp is 222 px, the photo sits 120 - 111 = 9 px in from each edge.
        float midCanvas = (float)(AnimatedTitleView.dpToPx(80f, this)/2);
        float midSrc = (float)(AnimatedTitleView.dpToPx(74f, this)/2);
        float offset = midCanvas - midSrc;
        // The photo is drawn at alpha 90 of 255 and the frame over it at 110, so each shows
        // through the other.
        canvas.drawBitmap(src, offset, offset, p);
        p.setAlpha(110);

        if (bubbleShape == 0) {
            canvas.drawBitmap(plainBubble, 0, 0, p);
        } else { // use heart bubble
            canvas.drawBitmap(heartBubble, 0, 0, p);
        }
        return bubbleBase;
    }
}
