/*
 * Builds a centered text view in code that shows the app name and, on the line below, the
 * installed version name read from the package manager.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is normally always found. If it is not, the version is empty
            // and only the name line has text.
            version = "";
        }
        TextView about = new TextView(this);
        about.setGravity(Gravity.CENTER);
        about.setText(getString(R.string.app_name) + "\n" + version);
        setContentView(about);
    }
}
