package com.appbrain.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;
import app.prefs.UserAgent;
import model.AdSource;
import model.AppAlert;
import request.OfferWallRequest;

final class AlertActions {
  /**
   * Falls back to the platform's localized "OK" string when the alert has no text or an empty one.
   */
  static String getButtonText(Context context, AppAlert config) {
    String buttonText = config.getButtonText();
    if (!TextUtils.isEmpty(buttonText)) {
      return buttonText;
    } else {
      return context.getString(android.R.string.ok);
    }
  }

  /**
   * With no activity, the intent is started from a non-activity context, which needs
   * FLAG_ACTIVITY_NEW_TASK; setFlags replaces any flags set before.
   */
  private static void startIntent(Activity a, Intent intent) {
    if (a == null) {
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    Context c = UserAgent.getContext(a);
    c.startActivity(intent);
  }

  static void handleAction(Activity activity, String actionString,
      AppAlert.ActionType actionType) {
    // A null or empty action does nothing and is not counted.
    if (TextUtils.isEmpty(actionString)) {
      return;
    }
    // Count the action.
    Counters.getInstance().increment("app_alert_action", 1);

    // Handle action.
    if (actionString.startsWith("offerwall://")) {
      // Show offer wall.
      OfferWallRequest message = new OfferWallRequest();
      // The offer wall source is the action type's name, so actionType must not be null on this
      // path.
      message.setSource(actionType.name());
      OfferWallLauncher.launch(activity, new OfferWallLauncher.Params(new OfferWallSettings(message),
          AdSource.APP_ALERT));
    } else {
      // Open an activity or a link
      Context context = UserAgent.getContext(activity);
      if (actionString.startsWith("activity://")) {
        Class<?> c;
        try {
          c = Class.forName(actionString.substring(11));
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
          // An unknown class ends the action silently, though the counter has already been
          // incremented.
          return;
        }
        startIntent(activity, new Intent(context, c));
      } else {
        try {
          Intent i = new Intent(Intent.ACTION_VIEW);
          i.setData(Uri.parse(actionString));
          startIntent(activity, i);
        } catch (ActivityNotFoundException e) {
          // Reached when no installed app can handle the URI.
          Toast.makeText(context, "Couldn't open URL", Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  /**
   * Adds the fragment with the given tag in its own transaction.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  static void showDialog(FragmentManager fm, DialogFragment fragment, String tag) {
    FragmentTransaction transaction = fm.beginTransaction();
    transaction.add(fragment, tag);
    try {
      // Allowing state loss lets the commit run after the activity saved its state; if it still
      // throws, the dialog is simply not shown.
      transaction.commitAllowingStateLoss();
    } catch (IllegalStateException e) {
      // Ignored.
    }
  }
}
