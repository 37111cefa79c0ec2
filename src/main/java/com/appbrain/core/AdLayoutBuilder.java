package com.appbrain.core;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.prefs.Density;

/**
 * Layout builder that arranges the ad views in a portrait or a landscape layout.
 */
public class AdLayoutBuilder implements AdLayouts.LayoutFactory {
  /**
   * Always false, for both portrait and landscape layouts.
   */
  @Override
  public boolean isHorizontal() {
    return false;
  }

  /**
   * Builds the top row: the left corner view, a stretching spacer, and the right corner view.
   */
  private static ViewGroup buildImageRow(Context c, AdLayouts.AdViews v) {
    // Row with one view at each end.
    LinearLayout ll = new LinearLayout(c);
    ll.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    ll.addView(v.leftCornerView, layoutParams);

    // This zero-sized spacer has weight 1, so it takes all leftover width and pushes the right
    // corner view to the far edge. Without it, both corner views would sit together at the left.
    layoutParams = new LinearLayout.LayoutParams(0, 0);
    layoutParams.weight = 1;
    ll.addView(new View(c), layoutParams);

    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    ll.addView(v.rightCornerView, layoutParams);
    return ll;
  }

  /**
   * Portrait layout is one centred column in this order: image row, header, title, subtitle, 112dp
   * image, description, detail, action and footer. A view can have only one parent, so the views
   * of one AdViews can go into only one layout.
   */
  @Override
  public ViewGroup createPortraitLayout(Context c, AdLayouts.AdViews v) {
    LinearLayout ll = new LinearLayout(c);
    ll.setOrientation(LinearLayout.VERTICAL);
    // Centres the children that are narrower than the column, such as the header, the image and
    // the action view.
    ll.setGravity(Gravity.CENTER_HORIZONTAL);
    // All sizes are given in dp and converted to rounded pixels. Here that is 8dp of padding on
    // every side.
    ll.setPadding(Density.toPixelsRounded(8), Density.toPixelsRounded(8),
        Density.toPixelsRounded(8), Density.toPixelsRounded(8));

    // Top row.
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.bottomMargin = Density.toPixelsRounded(16);
    ll.addView(buildImageRow(c, v), layoutParams);

    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.bottomMargin = Density.toPixelsRounded(42);
    ll.addView(v.headerView, layoutParams);

    layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(Density.toPixelsRounded(16), 0, Density.toPixelsRounded(16), 0);
    ll.addView(v.titleText, layoutParams);
    // The text views fill the column width, so their text is centred by the view's own gravity,
    // not by the column.
    v.titleText.setGravity(Gravity.CENTER_HORIZONTAL);
    layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(Density.toPixelsRounded(16), 0,
        Density.toPixelsRounded(16), Density.toPixelsRounded(16));
    ll.addView(v.subtitleText, layoutParams);
    v.subtitleText.setGravity(Gravity.CENTER_HORIZONTAL);

    // Square view of 112dp.
    layoutParams = new LinearLayout.LayoutParams(Density.toPixelsRounded(112),
        Density.toPixelsRounded(112));
    layoutParams.bottomMargin = Density.toPixelsRounded(16);
    ll.addView(v.imageView, layoutParams);
    layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(Density.toPixelsRounded(16), 0, Density.toPixelsRounded(16), 0);
    ll.addView(v.descriptionText, layoutParams);
    v.descriptionText.setGravity(Gravity.CENTER_HORIZONTAL);
    layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(Density.toPixelsRounded(16), 0,
        Density.toPixelsRounded(16), Density.toPixelsRounded(16));
    ll.addView(v.detailText, layoutParams);
    v.detailText.setGravity(Gravity.CENTER_HORIZONTAL);

    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    ll.addView(v.actionView, layoutParams);
    layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.topMargin = Density.toPixelsRounded(16);
    ll.addView(v.footerText, layoutParams);
    v.footerText.setGravity(Gravity.CENTER_HORIZONTAL);

    return ll;
  }

  /**
   * Landscape layout puts the image row and the centred header on top. Below them, the image sits
   * beside a column of texts, and the footer comes last.
   */
  @Override
  public ViewGroup createLandscapeLayout(Context c, AdLayouts.AdViews v) {
    LinearLayout ll = new LinearLayout(c);
    ll.setOrientation(LinearLayout.VERTICAL);
    ll.setPadding(Density.toPixelsRounded(8), Density.toPixelsRounded(8),
        Density.toPixelsRounded(8), Density.toPixelsRounded(8));

    // Top row.
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.bottomMargin = Density.toPixelsRounded(8);
    ll.addView(buildImageRow(c, v), layoutParams);

    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.bottomMargin = Density.toPixelsRounded(34);
    // This column sets no gravity of its own, so the header is centred through its layout params.
    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    ll.addView(v.headerView, layoutParams);

    // Bottom row.
    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    LinearLayout ll2 = new LinearLayout(c);
    ll2.setOrientation(LinearLayout.HORIZONTAL);

    // Square view of 112dp.
    layoutParams = new LinearLayout.LayoutParams(Density.toPixelsRounded(112),
        Density.toPixelsRounded(112));
    ll2.addView(v.imageView, layoutParams);

    // Column with the texts next to it.
    layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Leaves an 8dp gap after the image. Inside the horizontal row, MATCH_PARENT takes the width
    // that remains after the 112dp image.
    layoutParams.leftMargin = Density.toPixelsRounded(8);
    LinearLayout ll3 = new LinearLayout(c);
    ll3.setOrientation(LinearLayout.VERTICAL);
    // Centres the action view, the only wrap-content child of the text column.
    ll3.setGravity(Gravity.CENTER_HORIZONTAL);
    LinearLayout.LayoutParams layoutParams2b = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams2b.setMargins(Density.toPixelsRounded(16), 0, Density.toPixelsRounded(16), 0);
    ll3.addView(v.titleText, layoutParams2b);
    v.titleText.setGravity(Gravity.CENTER_HORIZONTAL);
    layoutParams2b = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams2b.setMargins(Density.toPixelsRounded(16), 0,
        Density.toPixelsRounded(16), Density.toPixelsRounded(16));
    ll3.addView(v.subtitleText, layoutParams2b);
    v.subtitleText.setGravity(Gravity.CENTER_HORIZONTAL);
    layoutParams2b = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams2b.setMargins(Density.toPixelsRounded(16), 0, Density.toPixelsRounded(16), 0);
    ll3.addView(v.descriptionText, layoutParams2b);
    v.descriptionText.setGravity(Gravity.CENTER_HORIZONTAL);
    layoutParams2b = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams2b.setMargins(Density.toPixelsRounded(16), 0,
        Density.toPixelsRounded(16), Density.toPixelsRounded(16));
    ll3.addView(v.detailText, layoutParams2b);
    v.detailText.setGravity(Gravity.CENTER_HORIZONTAL);

    layoutParams2b = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    ll3.addView(v.actionView, layoutParams2b);

    // The text column is added after the image so that it appears to the right of it.
    ll2.addView(ll3, layoutParams);
    ll.addView(ll2, rowParams);
    layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.topMargin = Density.toPixelsRounded(8);
    // In landscape, the footer keeps its default text gravity, unlike in portrait.
    ll.addView(v.footerText, layoutParams);

    return ll;
  }
}
