// Stand-in for uCrop (com.yalantis.ucrop), which is not served by any registry here.
// Builds the intent that opens the crop screen (UCropActivity) and reads its answer: the output URI on
// RESULT_OK, or the Throwable on RESULT_ERROR. Options only add extras to that intent.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import crop.CropIntentLauncher;

public class UCrop {

    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;

    public static final String EXTRA_INPUT_URI = "ucrop.stand_in.InputUri";
    public static final String EXTRA_OUTPUT_URI = "ucrop.stand_in.OutputUri";
    public static final String EXTRA_ERROR = "ucrop.stand_in.Error";
    public static final String EXTRA_ASPECT_RATIO_X = "ucrop.stand_in.AspectRatioX";
    public static final String EXTRA_ASPECT_RATIO_Y = "ucrop.stand_in.AspectRatioY";
    public static final String EXTRA_MAX_SIZE_X = "ucrop.stand_in.MaxSizeX";
    public static final String EXTRA_MAX_SIZE_Y = "ucrop.stand_in.MaxSizeY";

    private final Bundle extras = new Bundle();

    private UCrop(Uri source, Uri destination) {
        extras.putParcelable(EXTRA_INPUT_URI, source);
        extras.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        extras.putFloat(EXTRA_ASPECT_RATIO_X, x);
        extras.putFloat(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        extras.putInt(EXTRA_MAX_SIZE_X, width);
        extras.putInt(EXTRA_MAX_SIZE_Y, height);
        return this;
    }

    public UCrop withOptions(Options options) {
        extras.putAll(options.bundle);
        return this;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, UCropActivity.class);
        intent.putExtras(extras);
        return intent;
    }

    public void start(Activity activity) {
        activity.startActivityForResult(getIntent(activity), REQUEST_CROP);
    }

    /**
     * uCrop itself has no start overload taking a launcher; this one gives the intent to the
     * CropIntentLauncher instead of starting the activity.
     */
    public void start(Context context, CropIntentLauncher launcher) {
        launcher.launchCropIntent(getIntent(context));
    }

    public static Uri getOutput(Intent result) {
        // A null result gives null here, while uCrop's getOutput reads the extra straight from the
        // intent and throws on null; getError below does the same.
        return result == null ? null : (Uri) result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static Throwable getError(Intent result) {
        return result == null ? null : (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    /**
     * Crop settings. The crop screen here has no controls, so only the compression format and quality
     * change the result; the others are passed along in the intent.
     */
    public static class Options {

        public static final String EXTRA_COMPRESSION_FORMAT_NAME = "ucrop.stand_in.CompressionFormatName";
        public static final String EXTRA_COMPRESSION_QUALITY = "ucrop.stand_in.CompressionQuality";
        public static final String EXTRA_HIDE_BOTTOM_CONTROLS = "ucrop.stand_in.HideBottomControls";
        public static final String EXTRA_FREE_STYLE_CROP = "ucrop.stand_in.FreeStyleCrop";
        public static final String EXTRA_CIRCLE_DIMMED_LAYER = "ucrop.stand_in.CircleDimmedLayer";
        public static final String EXTRA_ALLOWED_GESTURES = "ucrop.stand_in.AllowedGestures";

        private final Bundle bundle = new Bundle();

        public void setCompressionFormat(Bitmap.CompressFormat format) {
            bundle.putString(EXTRA_COMPRESSION_FORMAT_NAME, format.name());
        }

        public void setCompressionQuality(int quality) {
            bundle.putInt(EXTRA_COMPRESSION_QUALITY, quality);
        }

        public void setHideBottomControls(boolean hide) {
            bundle.putBoolean(EXTRA_HIDE_BOTTOM_CONTROLS, hide);
        }

        public void setFreeStyleCropEnabled(boolean enabled) {
            bundle.putBoolean(EXTRA_FREE_STYLE_CROP, enabled);
        }

        public void setCircleDimmedLayer(boolean circle) {
            bundle.putBoolean(EXTRA_CIRCLE_DIMMED_LAYER, circle);
        }

        public void setAllowedGestures(int firstTab, int secondTab, int thirdTab) {
            bundle.putIntArray(EXTRA_ALLOWED_GESTURES, new int[]{firstTab, secondTab, thirdTab});
        }
    }
}
