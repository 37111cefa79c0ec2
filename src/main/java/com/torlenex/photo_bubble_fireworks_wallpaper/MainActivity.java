/*
 * Lets the user pick a bundled background or their own photo for a live wallpaper, then previews
 * it through the system live-wallpaper chooser. A pager of fragments shows a blank photo-source
 * page, the bundled backgrounds and a credits page, and the overlay arrows, credit text and
 * preview button are refreshed after each page change. A user photo goes through permission
 * checks, the image picker, a uCrop step sized to the screen and the wallpaper chooser. Shared
 * preferences carry the chosen background, the image path and a wallpaper_changed flag between
 * these steps. Interstitial or fallback ads are shown after these flows unless the purchase flag
 * is set, and they are rate-limited by time and by the adDisplayed flag.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import common.BubblePageFragment;
import common.WallpaperChangeReceiver;
import crop.CropIntentLauncher;

import ads.AdManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Random;

/**
 * Receives callbacks from the blank page (photo source), the credits page, the embedded uCrop
 * fragment and the crop-intent launcher, and routes all of them into the same crop-then-preview
 * flow.
 */
public class MainActivity extends BaseCroppingActivity implements BlankPageFragment.PhotoSourceListener,
                                                                 CreditsPageFragment.Listener,
                                                                 com.yalantis.ucrop.UCropFragmentCallback,
                                                                 CropIntentLauncher {

    /**
     * Number of pager pages, positions 0 to 17. The tables in getItem, finishUpdate and
     * previewWallpapwer are keyed on these positions, so changing the count means updating all
     * three.
     */
    private int pageCount = 18;
    /**
     * Pixel size used as the crop aspect ratio and maximum output size, and passed to each bubble
     * page. It starts from intent extras or display metrics and is replaced by the main layout's
     * measured size after the first layout pass.
     */
    private int screenWidth;
    private int screenHeight;
    private PhotoPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;
    /**
     * Toasts shown while the app settings screen is open. They are kept so the settings result
     * callback can cancel them, and the field is null when none are pending.
     */
    private Toast[] permissionToasts;
    /**
     * Base name of the crop output in the cache dir. A crop is written to this name plus
     * "_temp.jpg" and is renamed only once the wallpaper is applied.
     */
    private String croppedImageName = "Cropped_Image";
    private WallpaperChangeReceiver wallpaperChangeReceiver;
    /**
     * Pending retry for a failed interstitial load. Only one is kept, so a new failure cancels the
     * previous post before scheduling another.
     */
    private ReloadAdTask adReloadTask;

    /**
     * startCrop launches uCrop only when this is not 2. It stays 1 in this class, so every crop is
     * started.
     */
    private int cropMode = 1;
    private boolean layoutReady = false;
    /**
     * Set once an ad has been shown or handed to the fallback manager. While true, the result
     * callbacks and the back key skip further ads for this activity instance.
     */
    private boolean adDisplayed = false;
    /**
     * elapsedRealtime value, in ms, of the last recorded interstitial impression, used to space
     * interstitials at least three minutes apart.
     */
    private long lastAdTime = 0;

    /**
     * Retry task posted after a failed ad load. The activity is held weakly so a pending post does
     * not keep a destroyed activity alive, and the task does nothing if the activity has been
     * collected.
     */
    private static class ReloadAdTask implements Runnable {

        private WeakReference<MainActivity> activityRef;
        /**
         * Handler the task was posted on, kept so onDestroy and the next failure can remove the
         * pending post.
         */
        private Handler handler;

        public ReloadAdTask(MainActivity activity, Handler handler) {
            activityRef = new WeakReference<>(activity);
            this.handler = handler;
        }

        @Override
        public void run() {

            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.loadInterstitialAd();
        }
    }

    /**
     * Read from private preferences in onCreate. When true, no ads are loaded or shown.
     */
    boolean purchased = false;

    /**
     * Locks the crop frame to the screen's proportions and caps the output at screen size. For
     * example, 1080x2340 gives a 1080:2340 frame and a result no larger than 1080x2340 pixels.
     */
    private com.yalantis.ucrop.UCrop setCropSize(com.yalantis.ucrop.UCrop uCrop) {
        return uCrop.withAspectRatio(screenWidth, screenHeight).withMaxResultSize(screenWidth, screenHeight);
    }


    /**
     * Converts dp to whole pixels by scaling with densityDpi over the 160 dpi baseline. For
     * example, 14 dp at 480 dpi gives 14 * 3 = 42 px, and any result below 1 is raised to 1, so a
     * positive size never becomes 0.
     */
    public static int dpToPx(float dp, Context context) {
        float densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        int converted = Math.round(dp * (densityDpi / DisplayMetrics.DENSITY_DEFAULT));
        if (converted < 1) {
            converted = 1;
        }
        return converted;
    }


    private void handleCropError(@NonNull Intent result) {
        // uCrop stores the failure in the result intent. If none is attached, a generic message is
        // shown instead.
        final Throwable cropError = com.yalantis.ucrop.UCrop.getError(result);
        if (cropError != null) {
            Log.e("MainActivity", "handleCropError: ", cropError);
            Toast.makeText(this, cropError.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
        }
    }


    private void handleCropSuccess(@NonNull Intent result) {
        // The output URI is the file URI built in startCrop, so getPath gives the absolute path of
        // the temporary JPEG in the cache dir.
        final Uri resultUri = com.yalantis.ucrop.UCrop.getOutput(result);

        if (resultUri != null) {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getApplicationContext());
            String croppedImagePath = resultUri.getPath();
            // The path is committed synchronously before the chooser opens, so the wallpaper
            // service can read the cropped image while previewing.
            sharedPreferences.edit().putString("image_path", croppedImagePath).commit();

            // Opens the system preview for this app's own live wallpaper service.
            // liveWallpaperLauncher decides afterwards whether to keep or roll back the new image
            // path.
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(MainActivity.this, LiveWallpaperService.class));
            liveWallpaperLauncher.launch(intent);
        } else {
            Toast.makeText(this, R.string.toast_cannot_retrieve_cropped_image, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Checks the read permission that matches the API level before opening the picker: storage
     * below Android 13 and media images from 13 on. Without it, the method asks for the permission
     * with a rationale and returns without picking.
     */
    private void openImagePicker() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                        getString(R.string.permission_write_storage_rationale),
                        102);
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                String rationale = getString(R.string.permission_read_media_rationale);
                requestPermission(Manifest.permission.READ_MEDIA_IMAGES,
                        rationale,
                        306);
                return;
            }
        }

        // Asks for any openable image but lists JPEG and PNG as the accepted MIME types, so the
        // picker can narrow its choices.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        String[] mimeTypes = new String[]{"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        // Clears the applied flag before the user chooses, so a flag left true by an earlier
        // change is not read as this photo having been applied.
        PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getApplicationContext())
                .edit().putBoolean("wallpaper_changed", false).commit();

        imagePickerLauncher.launch(Intent.createChooser(intent, getString(R.string.label_select_picture)));
    }


    /**
     * Shows the privacy policy from a bundled HTML asset in a dialog. With selectable true, the
     * accept control stays visible and the close button also finishes the calling activity. With
     * false, the accept control and its spacer are hidden and the button only dismisses the
     * dialog, as in the options menu.
     */
    public static void showPrivacyDialog(boolean cancelable, final boolean selectable, Activity activity) {
        // The dialog width is taken from the current display width in pixels.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int dialogWidth = displaymetrics.widthPixels;

        final Dialog dialog = new Dialog(activity);
        dialog.setCancelable(cancelable);
        dialog.setContentView(R.layout.privacy_policy_dialog);
        final View selectPrivacyPolicy = dialog.findViewById(R.id.accept_privacy);
        final Button closeAppButton = (Button) dialog.findViewById(R.id.close_app);

        if(!selectable) {
            dialog.findViewById(R.id.hideable_space).setVisibility(View.GONE);
            selectPrivacyPolicy.setVisibility(View.GONE);
            closeAppButton.setText(R.string.dismiss);
        }

        WebView webView = (WebView) dialog.findViewById(R.id.web_content);
        // Chooses the policy file by the device's language code. Only Portuguese, Spanish, German
        // and Russian have their own files; every other language, including the ones listed
        // explicitly, loads the default file.
        String language = Locale.getDefault().getLanguage();
        String privacyFile = "file:///android_asset/privacy/photo_bubble_privacy_policy.html";

        if (language.equals(new Locale("pt").getLanguage())){
            privacyFile = "file:///android_asset/privacy/photo_bubble_privacy_policy_pt.html";
        }
        else if(language.equals(new Locale("es").getLanguage())){
            privacyFile = "file:///android_asset/privacy/photo_bubble_privacy_policy_es.html";
        }
        else if(language.equals(new Locale("fr").getLanguage()) ||
                language.equals(new Locale("it").getLanguage())) {
            privacyFile = "file:///android_asset/privacy/photo_bubble_privacy_policy.html";
        }
        else if(language.equals(new Locale("de").getLanguage())){
            privacyFile = "file:///android_asset/privacy/photo_bubble_privacy_policy_de.html";
        }
        else if(language.equals(new Locale("ru").getLanguage())) {
            privacyFile = "file:///android_asset/privacy/photo_bubble_privacy_policy_ru.html";
        }
        else if(language.equals(new Locale("ar").getLanguage()) ||
                language.equals(new Locale("pl").getLanguage())) {
            privacyFile = "file:///android_asset/privacy/photo_bubble_privacy_policy.html";
        }
        else if(language.equals(new Locale("tr").getLanguage())) {
            privacyFile = "file:///android_asset/privacy/photo_bubble_privacy_policy.html";
        }
        webView.loadUrl(privacyFile);
        View privacyLayout = dialog.findViewById(R.id.privacy_layout);
        // Makes the dialog content as wide as the screen minus 14 dp, for example 1080 - 42 = 1038
        // px at 480 dpi.
        privacyLayout.getLayoutParams().width = dialogWidth - dpToPx(14, activity);


        closeAppButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Only the selectable form closes the activity, so declining from the
                        // options menu does not end the app.
                        if (selectable) {
                            activity.finish();
                        }
                    }
                }
        );

        dialog.show();
    }


    /**
     * Writes the crop to a fixed cache file name, so each new crop replaces the previous temporary
     * output. The request combines screen-shaped sizing with JPEG options and is handed to uCrop
     * with this activity as both context and callback target.
     */
    private void startCrop(@NonNull final Uri uri) {

        String destinationFileName = croppedImageName + "_temp";
        destinationFileName += ".jpg";
        final File cacheFile = new File(MainActivity.this.getCacheDir(), destinationFileName);
        com.yalantis.ucrop.UCrop uCrop = com.yalantis.ucrop.UCrop.of(uri, Uri.fromFile(cacheFile));
        uCrop = setCropSize(uCrop);
        uCrop = setCropOptions(uCrop);
        // cropMode is always 1 here, so the start call runs for every picked or random image.
        if(cropMode != 2) {
            uCrop.start(this, this);
        }
    }



    /**
     * Fixes the output to JPEG at quality 90 and turns free-style cropping off, so the user can
     * only move and scale the screen-shaped frame while the bottom controls stay visible.
     */
    private com.yalantis.ucrop.UCrop setCropOptions(com.yalantis.ucrop.UCrop uCrop) {
        com.yalantis.ucrop.UCrop.Options options = new com.yalantis.ucrop.UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(90);
        options.setHideBottomControls(false);
        options.setFreeStyleCropEnabled(false);

        return uCrop.withOptions(options);
    }





    // Result of the embedded crop fragment.
    @Override
    public void onCropFinish(com.yalantis.ucrop.UCropFragment.UCropResult cropResult) {
        // Result codes other than OK and the uCrop error code, such as a cancel, are ignored and
        // leave the preferences untouched.
        switch (cropResult.mResultCode) {
            case Activity.RESULT_OK: {
                handleCropSuccess(cropResult.mResultData);
                break;
            }
            case com.yalantis.ucrop.UCrop.RESULT_ERROR: {
                handleCropError(cropResult.mResultData);
                break;
            }
        }
    }


    /**
     * Builds a request for a random remote image of random size and crops it like a picked photo.
     * Each side is 800 plus a value from 0 to 1599, so both lie in 800 to 2399; for example, 1234
     * and 987 give ".../1234/987/?random".
     */
    @Override
    public void loadRandomImage() {
        Random random = new Random();

        int x = random.nextInt(1600) + 800;
        int y = random.nextInt(1600) + 800;

        String uriFormat = "https://unsplash.it/%d/%d/?random";
        // Locale.US keeps the numbers in ASCII digits whatever the device locale is, so the URL
        // stays valid.
        String uriFormatted = String.format(Locale.US, uriFormat, x, y);
        Uri uri = Uri.parse(uriFormatted);




        // Clears the applied flag, as openImagePicker does, before the new image reaches the
        // preview.
        PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getApplicationContext())
                .edit().putBoolean("wallpaper_changed", false).commit();

        startCrop(uri);
    }


    /**
     * Handles the return from previewing a bundled background. It reports crop errors, may show an
     * ad, and then commits or rolls back the background choice depending on whether the wallpaper
     * was applied.
     */
    private androidx.activity.result.ActivityResultLauncher<Intent> wallpaperPreviewLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            new androidx.activity.result.ActivityResultCallback<androidx.activity.result.ActivityResult>() {
                @Override
                public void onActivityResult(androidx.activity.result.ActivityResult result) {
                    if (result != null) {
                        int resultCode = result.getResultCode();
                        // A uCrop error code here means the result carries a crop error rather
                        // than a preview outcome, so it is reported and the preference logic is
                        // skipped.
                        if (resultCode == com.yalantis.ucrop.UCrop.RESULT_ERROR) {
                            if (result.getData() != null) {
                                handleCropError(result.getData());
                            }
                            return;
                        }
                        else {
                            // The interstitial is used when one is loaded. Otherwise the fallback
                            // manager shows an ad and the flag is set at once, while the
                            // interstitial path sets it only when an impression is recorded.
                            if (!purchased && !adDisplayed) {
                                if (interstitialAd != null) {
                                    showInterstitialAd();
                                } else {
                                    AdManager.getInstance().showAd(MainActivity.this);
                                    adDisplayed = true;
                                }
                            }
                            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getApplicationContext());
                            // If the previewed wallpaper was applied, it becomes the last background;
                            // otherwise the previous background and image path are restored.
                            if(sharedPreferences.getBoolean("wallpaper_changed", false) || resultCode == Activity.RESULT_OK) {
                                // On apply, the chosen background becomes the remembered one, and
                                // both image paths are set to the "NULL" sentinel so the wallpaper
                                // uses the bundled background instead of a photo.
                                String background = sharedPreferences.getString("background_pref", "laser_telescope");
                                sharedPreferences.edit().putString("last_background", background).commit();
                                sharedPreferences.edit().putString("image_path", "NULL").commit();
                                sharedPreferences.edit().putString("last_image_path", "NULL").commit();
                                sharedPreferences.edit().putBoolean("background_image_changed", true).commit();
                            } else {
                                // On cancel, the previous background comes back, and the previous
                                // photo path too if one was remembered, which undoes what
                                // previewWallpapwer wrote.
                                String background = sharedPreferences.getString("last_background", "laser_telescope");
                                sharedPreferences.edit().putString("background_pref", background).commit();
                                String path = sharedPreferences.getString("last_image_path", "NULL");
                                if(!path.equals("NULL")) {
                                    sharedPreferences.edit().putString("image_path", path).commit();
                                }
                            }
                        }

                    }
                }
            });



    /**
     * Result handler that only reports crop errors and then applies the same ad rule as the other
     * flows, without touching any preferences.
     */
    private androidx.activity.result.ActivityResultLauncher<Intent> captureLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            new androidx.activity.result.ActivityResultCallback<androidx.activity.result.ActivityResult>() {
                @Override
                public void onActivityResult(androidx.activity.result.ActivityResult result) {
                    if (result != null) {
                        if (result.getResultCode() == com.yalantis.ucrop.UCrop.RESULT_ERROR) {
                            if (result.getData() != null) {
                                handleCropError(result.getData());
                            }
                            return;
                        }

                        if (!purchased && !adDisplayed) {
                            if (interstitialAd != null) {
                                showInterstitialAd();
                            } else {
                                AdManager.getInstance().showAd(MainActivity.this);
                                adDisplayed = true;
                            }
                        }
                    }
                }
            });



    /**
     * Runs when the user returns from the app settings screen. It removes any guidance toasts
     * still queued and reopens the picker if the read permission for this API level has now been
     * granted.
     */
    private androidx.activity.result.ActivityResultLauncher<Intent> permissionSettingsLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            new androidx.activity.result.ActivityResultCallback<androidx.activity.result.ActivityResult>() {
                @Override
                public void onActivityResult(androidx.activity.result.ActivityResult result) {
                    if (permissionToasts != null && permissionToasts.length > 0) {
                        for (Toast toast : permissionToasts) {
                            if (toast != null) {
                                try {
                                    // Each cancel is guarded on its own, so a failure on one toast
                                    // still lets the rest be cancelled.
                                    toast.cancel();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }

                    // Cleared so a later settings round starts without stale toasts.
                    permissionToasts = null;

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openImagePicker();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                        openImagePicker();
                    }
                }
            });

    /**
     * Handles the return from previewing a cropped photo. If the wallpaper was applied, the
     * temporary crop file becomes the kept image; otherwise the last kept image is restored, or
     * both paths are set to "NULL" if there was none. Either way, an ad may follow.
     */
    private androidx.activity.result.ActivityResultLauncher<Intent> liveWallpaperLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            new androidx.activity.result.ActivityResultCallback<androidx.activity.result.ActivityResult>() {
                @Override
                public void onActivityResult(androidx.activity.result.ActivityResult result) {
                    if (result != null) {
                        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getApplicationContext());
                        // If the wallpaper was applied, the cropped temp file is kept as the new image;
                        // otherwise the last image path is restored.
                        if(sharedPreferences.getBoolean("wallpaper_changed", false) || result.getResultCode() == Activity.RESULT_OK) {
                            // Rebuilds the same cache path startCrop wrote to and strips "temp"
                            // from it. For example, ".../cache/Cropped_Image_temp.jpg" becomes
                            // ".../cache/Cropped_Image_.jpg", so a later crop cannot overwrite the
                            // applied image.
                            String tempFilePath = new File(MainActivity.this.getCacheDir(), croppedImageName + "_temp.jpg").getAbsolutePath();
                            File tempFile = new File(tempFilePath);
                            String newFilePath = tempFilePath.replace("temp", "");
                            File newFile = new File(newFilePath);
                            tempFile.renameTo(newFile);

                            // Both keys point at the renamed file, so a later cancelled preview
                            // restores this image rather than an older one.
                            sharedPreferences.edit().putString("image_path", newFilePath).commit();
                            sharedPreferences.edit().putString("last_image_path", newFilePath).commit();
                            sharedPreferences.edit().putBoolean("background_image_changed", true).commit();
                        } else {
                            // On cancel, handleCropSuccess has already written the temp path to
                            // image_path, so image_path is reset to the last kept path, or to
                            // "NULL" when none exists.
                            String path = sharedPreferences.getString("last_image_path", "NULL");
                            if (!path.equals("NULL")) {
                                sharedPreferences.edit().putString("image_path", path).commit();
                                sharedPreferences.edit().putString("last_image_path", path).commit();
                            }
                            else {
                                sharedPreferences.edit().putString("image_path", "NULL").commit();
                                sharedPreferences.edit().putString("last_image_path", "NULL").commit();
                            }

                        }


                        // The ad comes after the preferences are settled, so the preview outcome
                        // is saved even if the ad takes over the screen.
                        if (!purchased && !adDisplayed) {
                            if (interstitialAd != null) {
                                showInterstitialAd();
                            } else {
                                AdManager.getInstance().showAd(MainActivity.this);
                                adDisplayed = true;
                            }
                        }



                    }
                }
            });



        /**
         * Receives the picker result. A cancelled picker returns no data or no URI and is ignored
         * silently; otherwise the chosen URI goes straight to cropping.
         */
        private androidx.activity.result.ActivityResultLauncher<Intent> imagePickerLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                new androidx.activity.result.ActivityResultCallback<androidx.activity.result.ActivityResult>() {
            @Override
            public void onActivityResult(androidx.activity.result.ActivityResult result) {
                if (result != null) {
                    Intent resultData = result.getData();
                    if (resultData != null && resultData.getData() != null) {
                        Uri selectedUri = resultData.getData();
                        if (selectedUri != null) {
                            startCrop(selectedUri);
                        } else {
                            Toast.makeText(MainActivity.this, R.string.toast_cannot_retrieve_selected_image, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        /**
         * Used by launchCropIntent for crops started as a separate activity. Errors are reported,
         * and any other result that carries data is treated as a successful crop.
         */
        private androidx.activity.result.ActivityResultLauncher cropLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            new androidx.activity.result.ActivityResultCallback<androidx.activity.result.ActivityResult>() {
                @Override
                public void onActivityResult(androidx.activity.result.ActivityResult result) {
                    if (result != null) {
                        if (result.getResultCode() == com.yalantis.ucrop.UCrop.RESULT_ERROR) {
                            if (result.getData() != null) {
                                handleCropError(result.getData());
                            }
                            return;
                        }

                        // A cancelled crop usually returns no data, so it skips handleCropSuccess.
                        if (result.getData() != null) {
                            handleCropSuccess(result.getData());
                        }
                    }
                }
            });


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The no-title feature must be requested before super.onCreate and setContentView add
            // content to the window; after that the request would throw.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            // The purchase flag lives in a private preferences file separate from the default
            // preferences used for the wallpaper settings.
            final SharedPreferences purchPref = getSharedPreferences("purchase_pref", Context.MODE_PRIVATE);
            purchased = purchPref.getBoolean("appI0sPur4chaseDE9543", false);
  
            Intent intent = getIntent();
            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            // Fills the metrics object with the current display size, which serves only as a
            // fallback for the screen size.
            this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);


            // A screen size passed by the launching activity takes priority; 0 means absent and
            // falls back to the display metrics.
            if (intent != null) {
                screenHeight = intent.getIntExtra("trueScreenHeight", 0);
                screenWidth = intent.getIntExtra("trueScreenWidth", 0);
            }

            if (screenHeight == 0) {
                screenHeight = displaymetrics.heightPixels;
            }
            if (screenWidth == 0) {
                screenWidth = displaymetrics.widthPixels;
            }

            // Listens for system wallpaper changes for the whole life of the activity. It is
            // unregistered in onDestroy, which must stay paired with this call.
            wallpaperChangeReceiver = new WallpaperChangeReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
            registerReceiver(wallpaperChangeReceiver, intentFilter);

            // The adapter is created before the first layout, so pages built now get the fallback
            // screen size, and pages built later get the measured layout size.
            pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager(), pageCount);
            viewPager = (ViewPager) findViewById(R.id.pager);
            viewPager.setAdapter(pagerAdapter);


            final View mainLayout = findViewById(R.id.main_layout);
            ViewTreeObserver vto = mainLayout.getViewTreeObserver();

            // Captures the real size of the main layout after the first layout pass, which
            // excludes system bars the display metrics may count, and then removes itself so later
            // relayouts do not change the crop size.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    screenWidth = mainLayout.getWidth();
                    screenHeight = mainLayout.getHeight();

                    if(!layoutReady) {
                        layoutReady = true;
                    }
                    // The observer captured before layout may no longer be alive when this runs,
                    // and removing a listener from a dead observer throws.
                    if (vto.isAlive()) {
                        vto.removeOnGlobalLayoutListener(this);
                    }
                }
            });

            // Unpurchased users get an interstitial preloaded right away so it is ready when the
            // first flow finishes, and the fallback manager is initialized too.
            if(!purchased) {
                loadInterstitialAd();
                AdManager.initialize(this);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
           // Removes a pending ad retry so it cannot run after the activity is gone.
           if (adReloadTask != null) {
                adReloadTask.handler.removeCallbacks(adReloadTask, null);
            }

            // Pairs the registerReceiver in onCreate; unregistering a receiver that was never
            // registered would throw.
            unregisterReceiver(wallpaperChangeReceiver);
        }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The first back press from an unpurchased user who has seen no ad shows the fallback ad,
        // finishes the activity and consumes the key. Any later back press, or any when purchased,
        // uses the default behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (!purchased && !adDisplayed) {
                AdManager.getInstance().showAd(this.getApplicationContext());
                adDisplayed = true;
                MainActivity.this.finish();
                return true;
            }

        }

        return super.onKeyDown(keyCode, event);
    }




    /**
     * ViewPager subclass that keeps its owning activity. The cast requires it to be inflated with
     * a MainActivity context, or construction throws ClassCastException.
     */
    public static class MyViewPager extends ViewPager {

        private MainActivity owner;

        public MyViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
            owner = (MainActivity) context;
        }
    }


        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.main_menu, menu);
            return true;
        }

        /**
         * Opens the about and purchase screens, external store, social and license pages, or the
         * non-selectable privacy dialog. The superclass result is returned whatever item was
         * handled.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Handle item selection
            String url;
            Intent intent;
            switch (item.getItemId()) {
                case R.id.about:
                    startActivity(new Intent(MainActivity.this, AboutActivity.class));
                    break;
                case R.id.no_ads:
                    startActivity(new Intent(MainActivity.this, PurchaseApp.class));
                    break;

                case R.id.rate:
                    // The store listing is opened with a plain VIEW intent, and the same URL is
                    // used by the rate dialog.
                    url = "https://play.google.com/store/apps/details?id=com.torlenex.photo_bubble_fireworks_wallpaper";
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    break;

                case R.id.facebook:
                    url = "https://social.example/app-page/";
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    break;

                case R.id.licenses:
                    String creativeCommonsLicenseUrl = getString(R.string.create_common_license_4);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(creativeCommonsLicenseUrl));
                    startActivity(intent);
                    break;

                case R.id.privacy:
                    showPrivacyDialog(true, false, MainActivity.this);
                    break;
            }
            return super.onOptionsItemSelected(item);
        }

    /**
     * Counts launches in default preferences and offers the rate dialog on the 2nd launch and
     * every 5th one (5, 10, 15, ...) until the user has rated. For example, a stored 4 becomes 5,
     * so the dialog shows.
     */
    @Override
    public void onPostCreate (Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        int count = sharedPreferences.getInt("use_count", 0);
        boolean wasRated = sharedPreferences.getBoolean("app_was_rated", false);
        count++;

        if (((count == 2) || (count % 5 == 0 && count != 1)) && !wasRated) {
            showRateDialog(sharedPreferences);
        }
        // The new count is committed whether or not the dialog appears, so each activity creation
        // counts once.
        sharedPreferences.edit().putInt("use_count", count).commit();

    }


    /**
     * Rate prompt that cannot be dismissed by tapping outside, with a floating-bubble view behind
     * the buttons. Only the OK path marks the app as rated, so cancelling leaves the prompt
     * scheduled for later counts.
     */
    public void showRateDialog(final SharedPreferences sharedPreferences) {
        final Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate_dialog);
        final FloatingObjectsDialogView bubbleView = (FloatingObjectsDialogView) dialog.findViewById(R.id.bubble_view);
        final ViewGroup dialogLayout = (ViewGroup) dialog.findViewById(R.id.rate_dialog_layout);
        ViewTreeObserver vto = dialogLayout.getViewTreeObserver();

        // The bubble view learns the dialog's real size only after layout, so sizing waits for the
        // first global layout and then unregisters.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bubbleView.setSize(dialogLayout.getWidth(), dialogLayout.getHeight());
                if (vto.isAlive()) {
                    vto.removeGlobalOnLayoutListener(this);
                }
            }
        });

        // Preferences are loaded before the 9 bubbles are created, so the bubbles use the current
        // settings.
        bubbleView.reloadPreferences();
        bubbleView.createBubbles(9);



        Button ok_button = (Button) dialog.findViewById(R.id.ok_button);
        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String url = "https://play.google.com/store/apps/details?id=com.torlenex.photo_bubble_fireworks_wallpaper";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                // Set only after the store page is opened, which stops onPostCreate from showing
                // the prompt again.
                sharedPreferences.edit().putBoolean("app_was_rated", true).commit();
            }
        });
        Button cancel_button = (Button) dialog.findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

        /**
         * Handles the two request codes used by requestStoragePermission (22) and
         * requestMediaPermission (29). A grant opens the picker. A denial on Android 6+ shows a
         * dialog that either asks again, when the system still allows a rationale, or sends the
         * user to app settings when it does not.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            switch (requestCode) {

                case 22:
                case 29:
                    // An interrupted request can return an empty result array, which is treated as
                    // no answer.
                    if (grantResults != null && grantResults.length > 0) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            openImagePicker();
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String permissionString;
                            // The permission checked for a rationale must match the one requested
                            // for this API level, as in checkPermissionsAndPick.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                permissionString = Manifest.permission.READ_EXTERNAL_STORAGE;
                            } else {
                                permissionString = Manifest.permission.READ_MEDIA_IMAGES;
                            }

                            // True after an ordinary denial, so the OK button can simply request
                            // again.
                            if (shouldShowRequestPermissionRationale(permissionString)) {

                                androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
                                alertDialog.setTitle(R.string.app_name);
                                alertDialog.setMessage(R.string.file_rationale);
                                // Not cancelable, so the user must choose OK or Cancel explicitly.
                                alertDialog.setCancelable(false);
                                alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            dialog.dismiss();
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                                requestStoragePermission();
                                            } else {
                                                requestMediaPermission();
                                            }
                                        } catch (Exception ignored) {

                                        }
                                    }
                                });
                                alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            dialog.cancel();
                                        } catch (Exception ignored) {

                                        }
                                    }
                                });
                                try {
                                    alertDialog.show();
                                } catch (Exception ignored) {

                                }
                            } else if (!shouldShowRequestPermissionRationale(permissionString)) {
                                // Reached when no rationale is allowed, for example after a
                                // permanent denial, where another request would be refused without
                                // a prompt, so OK leads to the settings screen instead.
                                androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
                                alertDialog.setTitle(R.string.app_name);
                                alertDialog.setMessage(R.string.file_rationale);
                                alertDialog.setCancelable(false);
                                alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            dialog.dismiss();
                                            // openAppSettings shows guidance toasts, and
                                            // permissionSettingsLauncher rechecks the grant on
                                            // return.
                                            openAppSettings();
                                        } catch (Exception ignored) {

                                        }
                                    }
                                });
                                alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            dialog.cancel();
                                        } catch (Exception ignored) {

                                        }
                                    }
                                });
                                try {
                                    alertDialog.show();
                                } catch (Exception ignored) {

                                }
                            }
                        }
                    }
                    break;
            }
        }



        /**
         * Moves the pager one page back, staying at page 0 when already there.
         */
        public void pageLeft(View v) {

            if (viewPager == null) {
                return;
            }
            int x = viewPager.getCurrentItem();

            if (x > 0) {
                viewPager.setCurrentItem(x - 1);
            }
        }

        /**
         * Moves one page forward up to the last index, pageCount - 1. For example, at page 17 with
         * 18 pages nothing happens.
         */
        public void pageRight(View v) {

            if (viewPager == null) {
                return;
            }
            int x = viewPager.getCurrentItem();

            if (x < pageCount - 1) {
                viewPager.setCurrentItem(x + 1);
            }
        }



        /**
         * Stores the bundled background for the current page and opens the live wallpaper preview.
         * Page 0 (photo source) and page 15 (credits) have no background and return early. The
         * image path is set to "NULL" so the service uses the bundled background, and
         * wallpaperPreviewLauncher later commits or rolls back the choice.
         */
        public void previewWallpapwer(View view) {
            if (viewPager.getCurrentItem() == 0 || viewPager.getCurrentItem() == 15) {
                return;
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            String backgroundLiveWallpaper;
            // Maps page positions to background keys in the same order as the drawables in
            // getItem; page 17 maps to the plain black background.
            switch (viewPager.getCurrentItem()) {
                case 1:
                    backgroundLiveWallpaper = "laser_telescope";
                    break;
                case 2:
                    backgroundLiveWallpaper = "red_rose";
                    break;
                case 3:
                    backgroundLiveWallpaper = "polar_bear";
                    break;
                case 4:
                    backgroundLiveWallpaper = "bubble_nebula";
                    break;
                case 5:
                    backgroundLiveWallpaper = "sunflowers";
                    break;
                case 6:
                    backgroundLiveWallpaper = "frogs";
                    break;
                case 7:
                    backgroundLiveWallpaper = "volcano";
                    break;
                case 8:
                    backgroundLiveWallpaper = "fish";
                    break;
                case 9:
                    backgroundLiveWallpaper = "spiral_galaxy";
                    break;
                case 10:
                    backgroundLiveWallpaper = "light_bulb";
                    break;
                case 11:
                    backgroundLiveWallpaper = "coronal_ejection";
                    break;
                case 12:
                    backgroundLiveWallpaper = "yellow_bird";
                    break;
                case 13:
                    backgroundLiveWallpaper = "amy_dog";
                    break;
                case 14:
                    backgroundLiveWallpaper = "cat";
                    break;
                case 16:
                    backgroundLiveWallpaper = "blue_sky";
                    break;
                case 17:
                    backgroundLiveWallpaper = "black";
                    break;
                // Unmapped positions fall back to the same key used as the default when reading
                // background_pref.
                default:
                    backgroundLiveWallpaper = "laser_telescope";
                    break;

            }

            sharedPreferences.edit().putString("background_pref", backgroundLiveWallpaper).commit();
            sharedPreferences.edit().putString("image_path", "NULL").commit();
            // Cleared so that only a change made during this preview counts as applying it.
            sharedPreferences.edit().putBoolean("wallpaper_changed", false).commit();

            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, LiveWallpaperService.class));
            // The result arrives in wallpaperPreviewLauncher, which keeps last_background in step
            // with background_pref.
            wallpaperPreviewLauncher.launch(intent);
        }



    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Entry point from the photo-source page. It opens the picker right away when the read
     * permission for this API level is granted, and otherwise requests it with codes 22 or 29,
     * which onRequestPermissionsResult handles.
     */
    @Override
    public void checkPermissionsAndPick() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            } else {
                requestStoragePermission();
            }
        } else {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            } else {
                requestMediaPermission();
            }
        }

    }


    /**
     * Request code 22 is the one onRequestPermissionsResult expects for the storage permission.
     */
    public void requestStoragePermission() {
        androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 22);
    }


    /**
     * Request code 29 pairs with the media-images permission used from Android 13 on.
     */
    public void requestMediaPermission() {
        androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 29);
    }


    /**
     * Queues the guidance toasts before leaving for the app details screen, so they appear over
     * settings. The settings launcher cancels them and rechecks the permission when the user
     * returns.
     */
    public void openAppSettings() {
            permissionToasts  = createPermissionToasts();
            for (Toast toast : permissionToasts) {
                toast.show();
            }

        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI selects this app's own details page in settings.
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);

        permissionSettingsLauncher.launch(intent);
    }


    /**
     * Builds 8 identical long toasts from a custom layout, which the system queues one after
     * another so the hint stays on screen much longer than one toast. Each toast inflates its own
     * layout, because a view can belong to only one toast window.
     */
    public Toast[] createPermissionToasts() {
        Toast[] toastList = new Toast[8];
        ViewGroup toastLayout = null;

        for (int i = 0; i < 8; i++) {
            toastLayout = (ViewGroup) this.getLayoutInflater().inflate(R.layout.permissions_toast_layout, null);

            // From Android 13 the text names the media-images permission instead of the layout's
            // default text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                TextView toastMessage = toastLayout.findViewById(R.id.toast_tx_id);
                toastMessage.setText(R.string.turn_on_read_media);
            }

            Toast toast = new Toast(MainActivity.this);
            // Spans the bottom edge with a 100 dp offset above it, scaled by dpToPx for the screen
            // density.
            toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, MainActivity.dpToPx(100, MainActivity.this));
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setMargin(0, 0);

            toast.setView(toastLayout);
            toastList[i] = toast;
        }

        return toastList;
    }


        /**
         * Loads an interstitial asynchronously. A success stores it for showInterstitialAd, and a
         * failure clears it and schedules one retry 30 s later through ReloadAdTask.
         */
        public void loadInterstitialAd() {
            com.google.android.gms.ads.interstitial.InterstitialAd.load(MainActivity.this, "ca-app-pub-0000000000000000/0000000000", new com.google.android.gms.ads.AdRequest.Builder().build(),
                    new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                            interstitialAd = null;
                            // retry loading after a delay

                            if(adReloadTask != null) {
                                adReloadTask.handler.removeCallbacks(adReloadTask, null); //This prevents duplication of reloadTask
                            }

                            // A Handler created here posts to the looper of the thread running the
                            // load callback, and it is kept in the task so it can be removed
                            // later.
                            Handler handler = new Handler();
                            adReloadTask = new ReloadAdTask(MainActivity.this, handler);
                            // 30000 ms is a 30-second delay before the next load attempt.
                            handler.postDelayed(adReloadTask, 30000);
                        }

                        @Override
                        public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitial) {
                            // Kept until shown; once dismissed it is cleared and a new one is
                            // loaded, since an interstitial object is shown only once.
                            interstitialAd = interstitial;

                        }
                    });
        }

        /**
         * Shows the loaded interstitial at most once every 180000 ms (three minutes) of
         * elapsedRealtime. For example, a call at now = 500000 with lastAdTime = 400000 sees
         * 100000 < 180000 and returns without showing.
         */
        public void showInterstitialAd() {
            final long now = SystemClock.elapsedRealtime();
            // A stored time ahead of the clock is reset to 0 so the subtraction below cannot turn
            // negative and block ads.
            if(lastAdTime > now) {
                lastAdTime = 0;
            }

            //3 MIN = 180,000 msec
            if(now - lastAdTime < 180000) {
                return;
            }

            // With no ad loaded nothing is shown, and the throttle time is left unchanged.
            if (interstitialAd != null) {
                interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        interstitialAd = null;
                        // Dismissal starts loading the next interstitial, so one is ready for the
                        // next flow.
                        loadInterstitialAd();
                    }

                    @Override
                    public void onAdImpression() {
                        // Called when an impression is recorded for an ad.
                        lastAdTime = now;
                        // The throttle time and the displayed flag change only when an impression
                        // is recorded, so an ad that fails to show does not use up the
                        // three-minute window.
                        adDisplayed = true;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                        // Called when fullscreen content failed to show.

                    }
                });

                interstitialAd.show(this);
            }
        }


    /**
     * Forces the options menu to be rebuilt whenever a page reports that its loading state
     * changed.
     */
    @Override
        public void loadingProgress(boolean isLoading) {
            supportInvalidateOptionsMenu();
        }


    /**
     * Crops started by other components as an activity come back through cropLauncher to the same
     * success and error handling.
     */
    @Override
    public void launchCropIntent(Intent intent) {
        cropLauncher.launch(intent);
    }


        /**
         * Serves the fragments for the main pager and keeps the activity's overlay views in step
         * with the current page. It is a state adapter, so fragments for off-screen pages may be
         * destroyed and rebuilt through getItem.
         */
        public class PhotoPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

            int totalPages;

            public PhotoPagerAdapter(androidx.fragment.app.FragmentManager fm, int totalPages) {
                super(fm);
                this.totalPages = totalPages;
            }

            /**
             * The pager calls this after each batch of fragment changes, including page switches,
             * so the current item is reliable here for updating the arrow, the black-background
             * hint, the credit line and the preview button.
             */
            @Override
            public void finishUpdate(ViewGroup viewGroup) {
                super.finishUpdate(viewGroup);

                ImageView rightArrow = (ImageView) findViewById(R.id.arrow_right);
                final TextView blackInfo = findViewById(R.id.black_bg_txt);
                // The right arrow and the black-background hint depend on the last page (index 17
                // with 18 pages): there is no page after it, and it is the black background.
                if (viewPager.getCurrentItem() == pageCount - 1) {
                    rightArrow.setVisibility(View.INVISIBLE);
                } else {
                    rightArrow.setVisibility(View.VISIBLE);
                }

                if (viewPager.getCurrentItem() == pageCount - 1) {
                    blackInfo.setVisibility(View.VISIBLE);

                } else {
                    blackInfo.setVisibility(View.GONE);
                }

                TextView creditTextView = (TextView) findViewById(R.id.credit);
                // The credit line is built as the attribution label, ": " and a per-page credit
                // string, and the laser telescope credit is used where a page does not set its
                // own.
                StringBuilder creditText = new StringBuilder(getString(R.string.attribution)).append(": ");
                String creditTextViewContent = getString(R.string.laser_telescope_credit);
                View previewButton = findViewById(R.id.preview_button);

                // The photo-source page (0) and the credits page (15) hide both the credit and the
                // preview button. The blue sky and black pages (16 and 17) show only the button,
                // because their backgrounds carry no credit.
                switch (viewPager.getCurrentItem()) {

                    case 0:
                        creditTextView.setVisibility(View.INVISIBLE);
                        previewButton.setVisibility(View.INVISIBLE);
                        break;

                    case 1:
                        creditTextViewContent = getString(R.string.laser_telescope_credit);
                        creditTextView.setVisibility(View.VISIBLE);
                        previewButton.setVisibility(View.VISIBLE);
                        break;

                    case 2:
                        creditTextViewContent = getString(R.string.rose_credit);
                        creditTextView.setVisibility(View.VISIBLE);
                        previewButton.setVisibility(View.VISIBLE);
                        break;

                    case 3:
                        creditTextViewContent = getString(R.string.jumping_bear_credit);
                        creditTextView.setVisibility(View.VISIBLE);
                        previewButton.setVisibility(View.VISIBLE);
                        break;

                    case 4:
                        creditTextViewContent = getString(R.string.nasa_credit);
                        creditTextView.setVisibility(View.VISIBLE);
                        previewButton.setVisibility(View.VISIBLE);
                        break;

                    case 5:
                        creditTextViewContent = getString(R.string.sunflowers_credit);
                        creditTextView.setVisibility(View.VISIBLE);
                        previewButton.setVisibility(View.VISIBLE);
                        break;

                    case 6:
                        creditTextViewContent = getString(R.string.frogs_credit);
                        creditTextView.setVisibility(View.VISIBLE);
                        previewButton.setVisibility(View.VISIBLE);
                        break;

                    case 7:
                        creditTextViewContent = getString(R.string.volcano_credit);
                        creditTextView.setVisibility(View.VISIBLE);
                        previewButton.setVisibility(View.VISIBLE);
                        break;

                    case 8:
                        creditTextViewContent = getString(R.string.fish_credit);
                        creditTextView.setVisibility(View.VISIBLE);
                        previewButton.setVisibility(View.VISIBLE);
                        break;

                    case 9:
                        creditTextViewContent = getString(R.string.nasa_credit);
                        creditTextView.setVisibility(View.VISIBLE);
                        previewButton.setVisibility(View.VISIBLE);
                        break;

                    case 10:
                        creditTextViewContent = getString(R.string.light_bulb_credit);
                        creditTextView.setVisibility(View.VISIBLE);
                        previewButton.setVisibility(View.VISIBLE);
                        break;

                    case 11:
                        creditTextViewContent = getString(R.string.nasa_credit);
                        creditTextView.setVisibility(View.VISIBLE);
                        previewButton.setVisibility(View.VISIBLE);
                        break;

                    case 12:
                        creditTextViewContent = getString(R.string.yellow_bird_credit);
                        creditTextView.setVisibility(View.VISIBLE);
                        previewButton.setVisibility(View.VISIBLE);
                        break;

                    case 13:
                        creditTextViewContent = getString(R.string.amy_credit);
                        creditTextView.setVisibility(View.VISIBLE);
                        previewButton.setVisibility(View.VISIBLE);
                        break;

                    case 14:
                        creditTextViewContent = getString(R.string.cat_credit);
                        creditTextView.setVisibility(View.VISIBLE);
                        previewButton.setVisibility(View.VISIBLE);
                        break;

                    case 15:
                        creditTextView.setVisibility(View.INVISIBLE);
                        previewButton.setVisibility(View.INVISIBLE);
                        break;

                    case 16:
                        creditTextView.setVisibility(View.INVISIBLE);
                        previewButton.setVisibility(View.VISIBLE);
                        break;

                    case 17:
                        creditTextView.setVisibility(View.INVISIBLE);
                        previewButton.setVisibility(View.VISIBLE);
                        break;

                    case 18:
                        creditTextView.setVisibility(View.INVISIBLE);
                        previewButton.setVisibility(View.VISIBLE);
                        break;


                    default:
                        break;
                }

                // The text is set on every update, even while hidden, so it is already correct if
                // the next page makes it visible.
                creditTextView.setText(creditText.append(creditTextViewContent).toString());
            }


            @Override
            public int getCount() {
                return totalPages;
            }

            /**
             * Chooses a drawable by position, with the black background for any position not
             * listed, then picks the fragment type. Positions 1 to pageCount - 4 and the last two
             * pages get a bubble page with the current screen size, position 0 the photo-source
             * page, and pageCount - 3 the credits page.
             */
            @Override
            public Fragment getItem(int position) {


                Fragment fragment = null;
                // Page 17 is not listed in the switch, so it keeps this default.
                int image = R.drawable.black_background; //default background image

                switch (position) {

                    case 1:
                        image = R.drawable.telescope;
                        break;

                    case 2:
                        image = R.drawable.rose;
                        break;

                    case 3:
                        image = R.drawable.jumping_bear;
                        break;

                    case 4:
                        image = R.drawable.bubble_nebula;
                        break;

                    case 5:
                        image = R.drawable.sunflowers;
                        break;

                    case 6:
                        image = R.drawable.frogs;
                        break;

                    case 7:
                        image = R.drawable.volcano;
                        break;

                    case 8:
                        image = R.drawable.fish;
                        break;

                    case 9:
                        image = R.drawable.spiral_galaxy;
                        break;

                    case 10:
                        image = R.drawable.light_bulb;
                        break;

                    case 11:
                        image = R.drawable.coronal_ejection;
                        break;

                    case 12:
                        image = R.drawable.yellow_bird;
                        break;

                    case 13:
                        image = R.drawable.amy;
                        break;

                    case 14:
                        image = R.drawable.cat;
                        break;

                    case 16:
                        image = R.drawable.blue_sky;
                        break;

                }



                // With 18 pages, this covers 1 to 14, 16 and 17, leaving 0 and 15 for the branches
                // below.
                if ((position > 0 && position <= pageCount - 4) || position == pageCount - 1 || position == pageCount - 2 ) {
                    // The screen size is read when the fragment is created, so pages created
                    // before the first layout get the fallback display size.
                    fragment = BubblePageFragment.newInstance(image, screenWidth, screenHeight);


                } else if (position == 0) {
                    fragment = BlankPageFragment.newInstance();


                } else if (position == pageCount - 3) {
                    fragment = CreditsPageFragment.newInstance();


                }

                return fragment;
            }



        }
    }
