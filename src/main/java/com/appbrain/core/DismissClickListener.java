/*
 * Handles a tap on a slider's close button. It removes every slider tracked by AlertSliderManager,
 * cancelling running animations and starting a 200 ms slide-out on visible ones. It then sets the
 * dismissing flag and reports the alert as closed without a click, so no action runs.
 */
package com.appbrain.core;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.lang.ref.WeakReference;
import java.util.List;
import model.AppAlert;

final class DismissClickListener implements View.OnClickListener {
  final AppAlert config;

  DismissClickListener(AppAlert config) {
    this.config = config;
  }

  public final void onClick(View v) {
    List views = AlertSliderManager.activeSliders;
    if (views != null) {
      for (Object ref : views) {
        // The weak reference yields null once its view has been collected, and that entry is
        // skipped.
        View view = (View) ((WeakReference) ref).get();
        if (view != null) {
          if (view.getAnimation() != null) {
            view.getAnimation().cancel();
          }
          if (view.getParent() != null) {
            if (view.isShown()) {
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
      AlertSliderManager.activeSliders.clear();
    }
    // Makes the next showSlider wait 200 ms and slide in.
    AlertSliderManager.dismissing = true;
    AppAlertManager.onAlertClosed(config, false);
  }
}
