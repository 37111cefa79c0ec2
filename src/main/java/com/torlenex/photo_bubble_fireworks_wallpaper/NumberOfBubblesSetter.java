/*
 * Lets the user choose how many bubbles float, previewing each choice live in a
 * FloatingObjectsView and storing it in the default shared preferences under "bubble_count".
 * onCreate reads the stored count (7 if absent) into the slider and label. It then wires slider
 * moves to rebuild the preview's bubbles and update the label, while a one-shot layout listener
 * hands the layout's measured size to the preview. onPause commits the current count and onResume
 * rebuilds the preview from it. The button moves on to MainActivity and closes this screen, and
 * the options menu opens about, purchase, rating, license and privacy screens.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class NumberOfBubblesSetter extends AppCompatActivity {

    /**
     * Count shared by the slider listener, onPause and onResume; 7 matches the default used when
     * no value is stored yet.
     */
    private int bubbleCount = 7;
    private SharedPreferences sharedPreferences;
    private boolean initialized = false;
    private int layoutHeight, layoutWidth;

    private void launchMainActivity(View view) {
        Intent intent = new Intent();
        // The target activity is named by package and class strings, so renaming MainActivity
        // requires changing this string too.
        intent.setComponent(new ComponentName("com.torlenex.photo_bubble_fireworks_wallpaper",
                "com.torlenex.photo_bubble_fireworks_wallpaper.MainActivity"));
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.number_of_bubbles_setter);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        final FloatingObjectsView floatingObjectsView = (FloatingObjectsView) findViewById(R.id.floating_objects_view);
        final View numberSetterLayout = findViewById(R.id.number_setter_layout);
        ViewTreeObserver viewTreeObserver = numberSetterLayout.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Width and height are only meaningful once layout has run, which is why they are
                // read here rather than directly in onCreate.
                layoutWidth = numberSetterLayout.getWidth();
                layoutHeight = numberSetterLayout.getHeight();
                floatingObjectsView.setScreenSize(layoutWidth, layoutHeight);

                if (!initialized) {
                    initialized = true;
                }

                //  Remove the listener so that onGlobalLayout only fires once
                //
                ViewTreeObserver observer = numberSetterLayout.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.removeOnGlobalLayoutListener(this);
                }

            }
        });

        //  Set the look of the slider
        //
        final SeekBar slider = (SeekBar) findViewById(R.id.slider);
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.thumb);
        // The thumb image is scaled to 52 by 48 dp, converted to pixels for the current screen
        // density.
        Bitmap scaledThumb = Bitmap.createScaledBitmap(thumb, MainActivity.dpToPx(52f, this), MainActivity.dpToPx(48f, this), true);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), scaledThumb);
        slider.setThumb(bitmapDrawable);
        // The 26 dp side padding is half of the 52 dp thumb width, so the thumb stays inside the
        // bar at both ends.
        slider.setPadding(MainActivity.dpToPx(26f, this), 0, MainActivity.dpToPx(26f, this), 0);

        bubbleCount = sharedPreferences.getInt("bubble_count", 7);
        final TextView countReport = (TextView) findViewById(R.id.count_report);
        countReport.setText(String.valueOf(bubbleCount));

        // Progress is set before the listener is attached, so restoring the saved count does not
        // trigger createBubbles here; onResume builds the bubbles instead.
        slider.setProgress(bubbleCount);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, including ones made in code, rebuilds the preview with
                // that many bubbles and updates bubbleCount, which onPause then saves.
                floatingObjectsView.createBubbles(progress);
                bubbleCount = progress;
                countReport.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(view -> launchMainActivity(view));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.no_ads:
                startActivity(new Intent(this, PurchaseApp.class));
                break;
            case R.id.rate:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.photo_bubble_fireworks_wallpaper")));
                break;
            case R.id.licenses:
                String creativeCommonsLicenseUrl = getString(R.string.create_common_license_4);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(creativeCommonsLicenseUrl)));
                break;
            case R.id.privacy:
                MainActivity.showPrivacyDialog(true, false, this);
                break;
            case R.id.facebook:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example-page/")));
                break;
            default:
                break;
        }
        // Each case breaks out to this line, so the superclass result is returned even when an
        // item was handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // commit writes synchronously, so the count is stored before the activity goes further
        // into the background and is read back by the next onCreate.
        sharedPreferences.edit()
                .putInt("bubble_count", bubbleCount)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        final FloatingObjectsView floatingObjectsView = (FloatingObjectsView) findViewById(R.id.floating_objects_view);
        // Preferences are reloaded before the bubbles are recreated, so the rebuilt bubbles use
        // the count restored in onCreate or last set by the slider.
        floatingObjectsView.reloadPreferences();
        floatingObjectsView.createBubbles(bubbleCount);
    }

}
