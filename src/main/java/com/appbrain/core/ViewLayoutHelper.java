package com.appbrain.core;

import android.view.View;
import app.prefs.Density;

/**
 *  Use {@link #resolveView(int, int)} to decide on a layout based on the available space.
 */
public abstract class ViewLayoutHelper {
  // This helper class can be used to decide which view we will show, based on the size we give it.

  /**
   * Classifies the available size into a layout mode.
   */
  protected static LayoutMode classifySize(int width, int height) {
    // A zero width or height is always invalid, before any size threshold is checked.
    if (width == 0 || height == 0) {
      return LayoutMode.INVALID;
    }
    // Width alone decides DEFAULT; height is not checked here, so a very short but wide area still
    // gets DEFAULT.
    if (width >= Density.toPixelsRounded(200)) {
      return LayoutMode.DEFAULT;
    }
    // Small width.
    if (width >= Density.toPixelsRounded(50) && height >= Density.toPixelsRounded(50)) {
      return LayoutMode.VERTICAL;
    }
    // Too small.
    return LayoutMode.INVALID;
  }

  /**
   * Holds the view to show together with its label.
   */
  public static class ViewInfo {
    public final String label;
    public final View view;

    public ViewInfo(View view, String label) {
      this.view = view;
      this.label = label;
    }

    public void show() {
    }

    public void hide() {
    }
  }

  enum LayoutMode {
    DEFAULT, VERTICAL, INVALID
  }

  /**
   * Find a view that should be presented based on the space available.
   */
  public abstract ViewInfo resolveView(int width, int height);

}
