/*
 * Sets the wallpaper_changed flag in the default preferences when the wallpaper-changed broadcast
 * arrives and ignores every other action. It writes through the context given at construction, not
 * the one passed to onReceive.
 */
package common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Notes in the wallpaper_changed preference that the system wallpaper changed, which the
 * background pager's result callbacks read.
 */
public class WallpaperChangeReceiver extends BroadcastReceiver {

    private final Context context;

    public WallpaperChangeReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        if (Intent.ACTION_WALLPAPER_CHANGED.equals(intent.getAction())) {
            // commit() stores the flag synchronously, so a result handled right after the
            // broadcast already sees true.
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                    .edit().putBoolean("wallpaper_changed", true).commit();
        }
    }
}
