// Stand-in for uCrop (com.yalantis.ucrop), which is not served by any registry here.
// The crop screen that UCrop's intent opens. It crops at once, without asking the user anything: it
// reads the source (file, content or http(s) URI; http(s) on a background thread), turns it upright
// by its EXIF orientation, cuts the centred largest region of the asked aspect ratio (none asked: the
// whole picture), scales it down to fit the max result size if one is given, and writes it with the
// asked format and quality to the destination URI. It finishes with RESULT_OK and the output URI, or
// with UCrop.RESULT_ERROR and the Throwable. All the cropping is in crop().
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);

        final Intent request = getIntent();
        if (isRemote((Uri) request.getParcelableExtra(UCrop.EXTRA_INPUT_URI))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cropAndFinish(request);
                }
            }).start();
        } else {
            cropAndFinish(request);
        }
    }

    /** Runs on any thread; the result is set on the UI thread (at once when already on it). */
    private void cropAndFinish(Intent request) {
        int resultCode;
        final Intent data = new Intent();
        try {
            Uri output = crop(getContentResolver(), request);
            resultCode = RESULT_OK;
            // Only the output URI is returned; uCrop's crop result also carries the crop aspect
            // ratio, the output width and height and the offset.
            data.putExtra(UCrop.EXTRA_OUTPUT_URI, output);
        } catch (Exception | OutOfMemoryError e) {
            resultCode = UCrop.RESULT_ERROR;
            data.putExtra(UCrop.EXTRA_ERROR, e);
        }
        final int code = resultCode;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    setResult(code, data);
                    finish();
                }
            }
        });
    }

    static Uri crop(ContentResolver resolver, Intent request) throws IOException {
        Uri source = request.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri destination = request.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        if (source == null || destination == null) {
            throw new IllegalArgumentException("The crop needs both a source and a destination URI.");
        }
        float ratioX = request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0);
        float ratioY = request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
        int maxWidth = request.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
        int maxHeight = request.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
        String formatName = request.getStringExtra(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME);
        Bitmap.CompressFormat format = formatName == null
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(formatName);
        int quality = request.getIntExtra(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 90);

        byte[] bytes = read(resolver, source);
        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (picture == null) {
            throw new IOException("The picture cannot be decoded: " + source);
        }
        int rotation = rotationOf(bytes);
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
        }

        int[] region = region(picture.getWidth(), picture.getHeight(), ratioX, ratioY);
        Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - region[0]) / 2,
                (picture.getHeight() - region[1]) / 2, region[0], region[1]);
        int[] target = fit(region[0], region[1], maxWidth, maxHeight);
        if (target[0] != region[0] || target[1] != region[1]) {
            cropped = Bitmap.createScaledBitmap(cropped, target[0], target[1], true);
        }

        OutputStream out = openOutput(resolver, destination);
        try {
            if (!cropped.compress(format, quality, out)) {
                throw new IOException("The cropped picture cannot be written: " + destination);
            }
        } finally {
            out.close();
        }
        return destination;
    }

    /** The centred largest width and height of ratioX:ratioY inside width x height; no ratio: all of it. */
    private static int[] region(int width, int height, float ratioX, float ratioY) {
        if (ratioX <= 0 || ratioY <= 0) {
            return new int[]{width, height};
        }
        float ratio = ratioX / ratioY;
        if ((float) width / height > ratio) {
            return new int[]{Math.max(1, Math.min(width, Math.round(height * ratio))), height};
        }
        return new int[]{width, Math.max(1, Math.min(height, Math.round(width / ratio)))};
    }

    /** width x height scaled down, keeping its shape, to fit maxWidth x maxHeight (0: no limit). */
    private static int[] fit(int width, int height, int maxWidth, int maxHeight) {
        float scale = 1f;
        if (maxWidth > 0) {
            scale = Math.min(scale, (float) maxWidth / width);
        }
        if (maxHeight > 0) {
            scale = Math.min(scale, (float) maxHeight / height);
        }
        return new int[]{Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale))};
    }

    private static int rotationOf(byte[] bytes) {
        // Below API 24 the EXIF orientation is ignored here, and flips and transposes are never
        // applied; uCrop reads the orientation on every version and applies flips as well as
        // turns.
        if (Build.VERSION.SDK_INT < 24) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(bytes));
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    private static boolean isRemote(Uri uri) {
        return uri != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()));
    }

    private static byte[] read(ContentResolver resolver, Uri uri) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        if (isRemote(uri)) {
            URL url = new URL(uri.toString());
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code >= 300 && code < 400 && location != null && redirects < 5) {
                    connection.disconnect();
                    url = new URL(url, location);
                } else if (code >= 400) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + url);
                } else {
                    break;
                }
            }
            in = connection.getInputStream();
        } else if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            in = new FileInputStream(uri.getPath());
        } else {
            in = resolver.openInputStream(uri);
            if (in == null) {
                throw new FileNotFoundException("Nothing to read at " + uri);
            }
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static OutputStream openOutput(ContentResolver resolver, Uri uri) throws IOException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            return new FileOutputStream(file);
        }
        OutputStream out = resolver.openOutputStream(uri);
        if (out == null) {
            throw new FileNotFoundException("Nothing to write at " + uri);
        }
        return out;
    }
}
