/*
 * Shows a cropped image that arrives as the intent's data URI and, from the download menu item,
 * copies that file into the public Downloads folder. downloadImage first checks the storage
 * permission that applies to the running Android version and requests it if missing;
 * onRequestPermissionsResult calls downloadImage again once it is granted. saveToDownloads does
 * the copy, then posts a notification whose tap opens the saved file through a FileProvider URI,
 * and finishes the activity. Callers start this screen with launch, which puts the URI into the
 * intent's data.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import com.yalantis.ucrop.view.UCropView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.List;

public class ResultActivity extends BaseCroppingActivity {

    /**
     * Two distinct request codes let onRequestPermissionsResult separate its own requests from
     * those it passes to BaseCroppingActivity.
     */
    private static final int REQUEST_STORAGE_WRITE_ACCESS_PERMISSION = 102; // Storage permission code
    private static final int REQUEST_MEDIA_ACCESS_PERMISSION = 306;

    /**
     * Prefixes the source file's last path segment with the current epoch milliseconds, so
     * repeated saves of the same crop do not overwrite each other. Example: a source ending in
     * crop.jpg saved at time 12345 becomes 12345_crop.jpg.
     */
    private void saveToDownloads(Uri uri) throws IOException {
        String downloadsFolderPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        Calendar calendar = Calendar.getInstance();
        long timeInMillis = calendar.getTimeInMillis();

        String newFilename = String.format("%d_%s", timeInMillis,
                uri.getLastPathSegment());

        File saveFile = new File(downloadsFolderPath,newFilename);

        // Reads the source by its plain path, so it only works for file URIs, which downloadImage
        // checks. Try-with-resources closes both streams even if the transfer throws, and an
        // exception skips the notification, toast and finish.
        try (FileInputStream inStream = new FileInputStream(new File(uri.getPath()));
             FileOutputStream outStream = new FileOutputStream(saveFile)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        showSavedNotification(saveFile); // Display a notification with a link to preview the saved image.
        Toast toast = Toast.makeText(this,R.string.notification_image_saved,Toast.LENGTH_SHORT);
        toast.show();
        // Finishing only after a successful copy keeps the screen open when saving fails.
        finish();
    }

    /**
     * Below Android 13 it checks the write-storage permission; from 13 on it checks
     * READ_MEDIA_IMAGES. When the permission is missing, it calls requestPermission with a
     * rationale string and returns. The grant later re-enters here through
     * onRequestPermissionsResult, so the save resumes without another menu tap.
     */
    private void downloadImage() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { // Versions below Android 13
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.permission_read_storage_rationale), REQUEST_STORAGE_WRITE_ACCESS_PERMISSION);
                return;
            }
        } else {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.READ_MEDIA_IMAGES, getString(R.string.permission_read_media_rationale), REQUEST_MEDIA_ACCESS_PERMISSION);
                return;
            }
        }

        Uri imageUri = getIntent().getData();

        // Only file-scheme URIs are saved, matching how saveToDownloads reads the source by path.
        if (imageUri != null && imageUri.getScheme().equals("file")) {
            try {
                saveToDownloads(getIntent().getData());

            } catch (Exception e) {

                Log.i("SaveCroppedError", String.valueOf(e.getMessage()));
                Log.e("ResultActivity", imageUri.toString(), e);
                Toast.makeText(this, getString(R.string.toast_unexpected_error), Toast.LENGTH_SHORT).show();
            }
        } else { // No file data is associated with the intent
            Toast.makeText(this, getString(R.string.toast_unexpected_error),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wraps the saved file in a FileProvider content URI and grants read and write on it to every
     * activity that can view it as an image. It then posts an auto-cancelling notification that
     * opens the file. The authority string resource must match the provider declared for the app,
     * or getUriForFile throws.
     */
    private void showSavedNotification(File notificationImage) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // NEW_TASK is needed because the intent is started from a notification, outside any
        // activity task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri fileUri = FileProvider.getUriForFile(this,
                getString(R.string.file_provider_authorities),
                notificationImage);

        intent.setDataAndType(fileUri,"image/*");

        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> resInfoList =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // Each resolving package gets the grant explicitly; without it, only this app could read
        // the content URI.
        for (ResolveInfo resolveInfo : resInfoList) {

            String packageName = resolveInfo.activityInfo.packageName;

            grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        NotificationManager notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;
        // From Android O a notification needs a channel, and the id given to the builder must
        // equal the one used in buildNotificationChannel. Creating a channel whose id already
        // exists keeps the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (notifier != null) {
                notifier.createNotificationChannel(buildNotificationChannel());
            }

            builder = new NotificationCompat.Builder(this, "3000");
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        int pendingIntentFlags = 0;

        // FLAG_IMMUTABLE exists from API 23, and Android 12 requires a mutability flag, so older
        // versions fall back to no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, intent, pendingIntentFlags);

        builder.setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_image_saved_click_to_preview))
                .setTicker(getString(R.string.notification_image_saved))
                .setSmallIcon(R.drawable.ic_done) // Notification icon.
                .setOngoing(false)
                .setContentIntent(pendingIntent) // Notification intent.
                .setAutoCancel(true);

        if (notifier != null) {
            // Because the id is fixed, each new save replaces the previous notification instead of
            // adding another.
            notifier.notify(911, builder.build());
        }
    }

    /**
     * Launches this activity to show a cropped image.
     *
     * @param context Context of the calling activity or application
     * @param path    The Android Uri representing the file path of the result from the library
     */
    public static void launch(Context context, Uri path) {
        Intent intent = new Intent(context, ResultActivity.class);
        intent.setData(path);
        context.startActivity(intent);
    }

    /**
     * Low importance posts the notification without sound. It is only called on O and later, as
     * the TargetApi annotation marks.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public NotificationChannel buildNotificationChannel() {
        String channelId = "3000";
        CharSequence channelName = getString(R.string.channel_name);
        String channelDescription = getString(R.string.channel_description);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(channelDescription);
        channel.enableLights(true);
        channel.setLightColor(Color.YELLOW);
        return channel;
    }

    /**
     * Uses the UCropView as a plain preview by turning off its frame, grid and dimming; with no
     * data URI the view stays empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        Uri uri = getIntent().getData();
        if(uri != null) {
            try {
                UCropView uCropView = findViewById(R.id.ucrop);
                uCropView.getCropImageView().setImageUri(uri, null);
                uCropView.getOverlayView().setShowCropFrame(false);
                uCropView.getOverlayView().setShowCropGrid(false);
                uCropView.getOverlayView().setDimmedColor(Color.TRANSPARENT);

            } catch (Exception e) {
                Log.i("ResultActivity", e.getMessage());
            }


        }
    }

    /**
     * Both handled items still fall through to the superclass call, and its return value is what
     * this method returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_download) {
            downloadImage();
        }

        else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_WRITE_ACCESS_PERMISSION || requestCode == REQUEST_MEDIA_ACCESS_PERMISSION) {
            // An interrupted request delivers no results
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadImage();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_result, menu);
        return true;
    }
}
