/*
 * Builds and shows an app alert as a bar pinned to the bottom of an activity's content view.
 * showSlider posts the work to the main thread, skips finishing activities and content views that
 * already hold a slider, then builds a message label and a close button in a horizontal layout.
 * The click listeners on the bar and the close button remove every slider recorded in
 * activeSliders and set dismissing. The next slider then waits 200 ms for that slide-out and
 * slides itself in. resetDismissing clears the flag.
 */
package com.appbrain.core;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import app.prefs.DeviceInfo;
import app.prefs.Density;
import app.prefs.MainHandler;
import model.AppAlert;

/**
 * Shows app alerts as a slider at the bottom of an activity.
 */
public final class AlertSliderManager {
  /**
   * Bound to the main looper, so posted work runs on the UI thread whichever thread calls
   * showSlider.
   */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Holds weak references to every slider added, so the listeners can remove them without keeping
   * views or their activity alive.
   */
  static List activeSliders;
  /**
   * Set to true by the click listeners after removing sliders and set back to false only by
   * resetDismissing.
   */
  static boolean dismissing;

  /**
   * The pressed state is added first because StateListDrawable uses the first matching entry, and
   * the empty state set matches any state.
   */
  private static Drawable createBackground(int color, int pressedColor) {
    StateListDrawable background = new StateListDrawable();
    background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
    background.addState(new int[]{}, new ColorDrawable(color));
    return background;
  }

  static void showSlider(final Activity activity, final AppAlert config) {
    // Read once here, so a later change to the flag does not affect this call's delay or
    // animation.
    final boolean withAnim = dismissing;

    // Post to the main thread, delayed if a slider was dismissed before.
    mainHandler.postDelayed(new Runnable() {
      public void run() {
        // The activity may have started finishing during the delay.
        if (activity.isFinishing()) {
          return;
        }
        ViewGroup decorView = MainHandler.findContentView(activity);
        if (decorView == null) {
          return;
        }

        // Make sure we don't have another slider yet.
        boolean containsSlider = false;
        // Scans direct children for the tag set on the slider below, so at most one slider is
        // added to a content view.
        for (int i = 0, numChildren = decorView.getChildCount(); i < numChildren; i++) {
          Object tag = decorView.getChildAt(i).getTag();
          if (tag != null && tag.equals("appbrain.internal.AppAlertSliderManager")) {
            containsSlider = true;
            break;
          }
        }

        if (containsSlider) {
          return;
        }

        // Get colors
        ColorScheme colors = new ColorScheme();
        // Theme 0 gives white text on a partly transparent black bar and theme 1 gives black text
        // on a partly transparent white bar; other values leave all three colors at 0, which is
        // fully transparent.
        int theme = config.getTheme();
        if (theme == 0) {
          colors.textColor = 0xFFFFFFFF;
          colors.backgroundColor = 0xCC000000;
          colors.pressedColor = 0xCC444444;
        } else if (theme == 1) {
          colors.textColor = 0xFF000000;
          colors.backgroundColor = 0xCCFFFFFF;
          colors.pressedColor = 0xCCBBBBBB;
        }

        // Create GUI
        int buttonWidth = Density.toPixelsRounded(50);

        TextView label = new TextView(activity);
        label.setPadding(Density.toPixelsRounded(16), Density.toPixelsRounded(4),
            Density.toPixelsRounded(16), Density.toPixelsRounded(4));
        label.setText(config.getMessage());
        label.setTextColor(colors.textColor);

        TextView closeButton = new TextView(activity);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        closeButton.setTextColor(colors.textColor);
        // Color 0 keeps the close button's background transparent, showing pressedColor only
        // while pressed.
        DeviceInfo.getInstance().setBackground(closeButton,
            createBackground(Color.TRANSPARENT, colors.pressedColor));
        closeButton.setGravity(Gravity.CENTER);
        // The close button shows a "×" sign.
        closeButton.setText("\u00d7");
        closeButton.setOnClickListener(new DismissClickListener(config));

        LinearLayout slider = new LinearLayout(activity);
        slider.setTag("appbrain.internal.AppAlertSliderManager");
        slider.setOrientation(LinearLayout.HORIZONTAL);
        DeviceInfo.getInstance().setBackground(slider,
            createBackground(colors.backgroundColor, colors.pressedColor));
        slider.setBaselineAligned(false);
        slider.setGravity(Gravity.CENTER_VERTICAL);
        slider.setMinimumHeight(Density.toPixelsRounded(50));

        // Zero width with weight 1 lets the label take all the space left beside the fixed-width
        // close button.
        slider.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
            1f));
        slider.addView(closeButton, new LinearLayout.LayoutParams(buttonWidth,
            ViewGroup.LayoutParams.MATCH_PARENT));

        // Only clickable alerts react to a tap on the bar; the close button keeps its own dismiss
        // listener.
        if (config.isClickable()) {
          slider.setOnClickListener(new ActionClickListener(config, activity));
        }

        FrameLayout.LayoutParams params =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pins the full-width bar to the bottom edge of the content view.
        params.gravity = Gravity.BOTTOM;
        decorView.addView(slider, params);
        if (activeSliders == null) {
          activeSliders = new ArrayList();
        }
        activeSliders.add(new WeakReference(slider));
        if (withAnim) {
          // Starts one own height below its final place and slides up to it in 200 ms.
          TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
              Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
          anim.setDuration(200);
          anim.setAnimationListener(new SlideInListener());
          slider.startAnimation(anim);
        }
      }
    }, withAnim ? 200 : 0);
  }

  /**
   * Always returns false after clearing the flag.
   */
  static boolean resetDismissing() {
    dismissing = false;
    return false;
  }

  /**
   * Holds the three colors picked from the alert theme.
   */
  private static final class ColorScheme {
    private int backgroundColor;
    private int pressedColor;
    private int textColor;
  }
}
