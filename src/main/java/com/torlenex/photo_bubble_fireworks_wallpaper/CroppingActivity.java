/*
 * On first creation, reads image_path from the default preferences and hands that file to the crop
 * library, using the screen's aspect ratio and size. The library starts its screen through
 * launchCropIntent and the launcher registered here. On success, the result callback stores the
 * output path, sets background_image_changed and opens the live wallpaper chooser for
 * LiveWallpaperService. A crop error shows a toast instead. Every result, including a cancel,
 * finishes this activity.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.yalantis.ucrop.UCrop;

import java.io.File;

import crop.CropIntentLauncher;

/**
 * Crops the picture stored under image_path to the screen, stores the result as the wallpaper's
 * photo and opens the live wallpaper chooser.
 */
public class CroppingActivity extends BaseCroppingActivity implements CropIntentLauncher {

    /**
     * Registered in a field initializer, so registration happens before the activity starts, as
     * result launchers require.
     */
    private final ActivityResultLauncher<Intent> cropLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Uri output = UCrop.getOutput(result.getData());
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("image_path", output.getPath())
                            .putBoolean("background_image_changed", true).commit();
                    Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, LiveWallpaperService.class));
                    startActivity(intent);
                } else if (result.getResultCode() == UCrop.RESULT_ERROR && result.getData() != null) {
                    Throwable error = UCrop.getError(result.getData());
                    Toast.makeText(this, error != null ? error.getMessage() : getString(R.string.toast_unexpected_error), Toast.LENGTH_LONG).show();
                }
                // Reached on success, error and cancel alike, so backing out of the crop also
                // closes this screen.
                finish();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the crop screen has already been started. Starting it again would stack
        // a second one, and its result still arrives through the launcher registered above.
        if (savedInstanceState != null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Uri source = Uri.fromFile(new File(prefs.getString("image_path", "NULL")));
        Uri destination = Uri.fromFile(new File(getCacheDir(), "Cropped_Image_.jpg"));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(90);
        // The aspect ratio and the maximum size both come from the display pixels. On a 1080×2400
        // screen, for example, the result has that shape and is at most 1080×2400.
        UCrop.of(source, destination)
                .withAspectRatio(metrics.widthPixels, metrics.heightPixels)
                .withMaxResultSize(metrics.widthPixels, metrics.heightPixels)
                .withOptions(options)
                .start(this, this);
    }

    @Override
    public void launchCropIntent(Intent cropIntent) {
        cropLauncher.launch(cropIntent);
    }
}
