/*
 * Gives the picture-picking screens one helper for runtime permission requests. It either asks at
 * once, or first shows a dialog whose OK button asks and whose Cancel button just closes it. A
 * grant or refusal arrives in the activity's permission result callback under the request code
 * passed in.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Base of the screens that pick and crop pictures: asks for a permission, explaining it first
 * when the system says a rationale should be shown.
 */
public class BaseCroppingActivity extends AppCompatActivity {

    protected void requestPermission(final String permission, String rationale, final int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(rationale)
                    .setPositiveButton(R.string.ok, (dialog, which) ->
                            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }
}
