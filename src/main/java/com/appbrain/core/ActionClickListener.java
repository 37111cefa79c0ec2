/*
 * Handles a tap on the body of an alert slider. It removes every slider tracked by
 * AlertSliderManager, marks that a dismissal happened, reports the alert as closed by a click, and
 * then runs the alert's configured action for the given activity.
 */
package com.appbrain.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.lang.ref.WeakReference;
import java.util.List;
import model.AppAlert;

final class ActionClickListener implements View.OnClickListener {
  final Activity activity;
  final AppAlert config;

  ActionClickListener(AppAlert config, Activity activity) {
    this.config = config;
    this.activity = activity;
  }

  public final void onClick(View v) {
    List list = AlertSliderManager.activeSliders;
    if (list != null) {
      for (Object ref : list) {
        View view = (View) ((WeakReference) ref).get();
        if (view != null) {
          if (view.getAnimation() != null) {
            view.getAnimation().cancel();
          }
          if (view.getParent() != null) {
            if (view.isShown()) {
              // Moves the view from its place down by one full own height over 200 ms; the view is
              // detached right after the animation starts.
              TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                  Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                  Animation.RELATIVE_TO_SELF, 1);
              anim.setDuration(200);
              view.startAnimation(anim);
            }
            ((ViewGroup) view.getParent()).removeView(view);
          }
        }
      }
      // Clearing the list keeps references to removed sliders from being processed again on a
      // later click.
      AlertSliderManager.activeSliders.clear();
    }
    // Makes the next showSlider call wait 200 ms and slide its new slider in.
    AlertSliderManager.dismissing = true;
    // The true flag marks this close as a click on the alert; the close button reports false.
    AppAlertManager.onAlertClosed(config, true);
    AlertActions.handleAction(activity, config.getAction(), config.getActionType());
  }
}
