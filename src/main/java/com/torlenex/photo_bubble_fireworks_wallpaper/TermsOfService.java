/*
 * Full-screen page with a toolbar that loads a bundled HTML policy from the app's assets into a
 * WebView. It picks a translated file by the device's default language. Both the Back key and the
 * toolbar's up arrow finish the activity with no exit animation.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

public class TermsOfService extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The window flags are set before super.onCreate so the window starts out full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tos_layout);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        // The action bar is non-null here because the toolbar was just installed as the support
        // action bar.
        ab.setTitle(R.string.terms_of_service);
        ab.setDisplayHomeAsUpEnabled(true);
        WebView wv = findViewById(R.id.webview);

        // Comparing against new Locale(code).getLanguage() matches the form Locale normalizes
        // language codes to. Any language other than pt, es, de and ru falls back to the
        // untranslated file.
        String language = Locale.getDefault().getLanguage();
        if (language.equals(new Locale("pt").getLanguage())) {
            wv.loadUrl("file:///android_asset/privacy/photo_bubble_privacy_policy_pt.html");
        }
        else if (language.equals(new Locale("es").getLanguage())) {
            wv.loadUrl("file:///android_asset/privacy/photo_bubble_privacy_policy_es.html");
        }
        else if (language.equals(new Locale("de").getLanguage())) {
            wv.loadUrl("file:///android_asset/privacy/photo_bubble_privacy_policy_de.html");
        }
        else if (language.equals(new Locale("ru").getLanguage())) {
            wv.loadUrl("file:///android_asset/privacy/photo_bubble_privacy_policy_ru.html");
        }
        else {
            wv.loadUrl("file:///android_asset/privacy/photo_bubble_privacy_policy.html");
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the default back handling does not run as well.
        if(keyCode ==KeyEvent.KEYCODE_BACK){
            TermsOfService.this.finish();
            overridePendingTransition(0,0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            TermsOfService.this.finish();
            overridePendingTransition(0,0);
        }
        // Returns true for every item, so no menu item reaches the superclass handler.
        return true;
    }

}
