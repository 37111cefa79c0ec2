/*
 * Builds the ad's view tree from nested LinearLayouts in two arrangements, portrait and landscape,
 * placing the views supplied in AdLayouts.AdViews with margins converted by
 * Density.toPixelsRounded. Both arrangements begin with the same corner row from buildImageRow and
 * a header beneath it. Portrait stacks every view in one centred column. Landscape puts the texts
 * and the action view in a column beside the image. Each method attaches the given views to new
 * parents, and Android refuses to add a view that already has a parent, so one AdViews set can go
 * into only one of the two layouts.
 */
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
   * Reports false unconditionally, even though this factory offers both a portrait and a landscape
   * layout.
   */
  @Override
  public boolean isHorizontal() {
    return false;
  }

  /**
   * The zero-size spacer has weight 1, so it takes all width the two corner views leave free and
   * pushes them to opposite edges; in a 300px row with corners of 40px and 50px, the spacer gets
   * 210px.
   */
  private static ViewGroup buildImageRow(Context c, AdLayouts.AdViews views) {
    // Row with one view at each end.
    LinearLayout row = new LinearLayout(c);
    row.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    row.addView(views.leftCornerView, layoutParams);

    // A height of 0 keeps the spacer from adding to the row height; only its weighted width
    // matters.
    layoutParams = new LinearLayout.LayoutParams(0, 0);
    layoutParams.weight = 1;
    row.addView(new View(c), layoutParams);

    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    row.addView(views.rightCornerView, layoutParams);
    return row;
  }

  @Override
  public ViewGroup createPortraitLayout(Context c, AdLayouts.AdViews views) {
    LinearLayout column = new LinearLayout(c);
    column.setOrientation(LinearLayout.VERTICAL);
    // Column gravity centres the WRAP_CONTENT children (header, image, action view); MATCH_PARENT
    // children already span the width and are centred through their own text gravity instead.
    column.setGravity(Gravity.CENTER_HORIZONTAL);
    // The 8dp of padding is applied equally on all four sides; all spacing below is likewise given
    // in dp and converted to pixels before use.
    column.setPadding(Density.toPixelsRounded(8), Density.toPixelsRounded(8),
        Density.toPixelsRounded(8), Density.toPixelsRounded(8));

    // Top row.
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The corner row spans the full width so its spacer can push the corner views to the column
    // edges.
    layoutParams.bottomMargin = Density.toPixelsRounded(16);
    column.addView(buildImageRow(c, views), layoutParams);

    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    // The largest gap in the portrait layout separates the header from the text block.
    layoutParams.bottomMargin = Density.toPixelsRounded(42);
    column.addView(views.headerView, layoutParams);

    layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The title has side margins but no bottom margin, and the subtitle gets 16dp below, so the
    // two read as one group above the image.
    layoutParams.setMargins(Density.toPixelsRounded(16), 0, Density.toPixelsRounded(16), 0);
    column.addView(views.titleText, layoutParams);
    // Centring must be set on the TextView itself because a MATCH_PARENT child gets no visible
    // effect from the column's gravity.
    views.titleText.setGravity(Gravity.CENTER_HORIZONTAL);
    layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(Density.toPixelsRounded(16), 0,
        Density.toPixelsRounded(16), Density.toPixelsRounded(16));
    column.addView(views.subtitleText, layoutParams);
    views.subtitleText.setGravity(Gravity.CENTER_HORIZONTAL);

    // Square view of 112dp.
    layoutParams = new LinearLayout.LayoutParams(Density.toPixelsRounded(112),
        Density.toPixelsRounded(112));
    // The image is fixed at 112dp by 112dp whatever its source size, with 16dp below it.
    layoutParams.bottomMargin = Density.toPixelsRounded(16);
    column.addView(views.imageView, layoutParams);
    layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(Density.toPixelsRounded(16), 0, Density.toPixelsRounded(16), 0);
    // The description and detail texts repeat the title and subtitle pattern: side margins on
    // both, and a bottom margin only on the second.
    column.addView(views.descriptionText, layoutParams);
    views.descriptionText.setGravity(Gravity.CENTER_HORIZONTAL);
    layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(Density.toPixelsRounded(16), 0,
        Density.toPixelsRounded(16), Density.toPixelsRounded(16));
    column.addView(views.detailText, layoutParams);
    views.detailText.setGravity(Gravity.CENTER_HORIZONTAL);

    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    // The action view keeps its natural size and is centred by the column gravity.
    column.addView(views.actionView, layoutParams);
    layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The footer is separated from the action view by a top margin instead of a bottom margin on
    // the action view.
    layoutParams.topMargin = Density.toPixelsRounded(16);
    column.addView(views.footerText, layoutParams);
    views.footerText.setGravity(Gravity.CENTER_HORIZONTAL);

    return column;
  }

  @Override
  public ViewGroup createLandscapeLayout(Context c, AdLayouts.AdViews views) {
    // This column sets no gravity, so the header relies on its own layout gravity to be centred.
    LinearLayout column = new LinearLayout(c);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setPadding(Density.toPixelsRounded(8), Density.toPixelsRounded(8),
        Density.toPixelsRounded(8), Density.toPixelsRounded(8));

    // Top row.
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Landscape uses tighter vertical spacing than portrait: 8dp below the corner row and 34dp
    // below the header, against 16dp and 42dp.
    layoutParams.bottomMargin = Density.toPixelsRounded(8);
    column.addView(buildImageRow(c, views), layoutParams);

    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.bottomMargin = Density.toPixelsRounded(34);
    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    column.addView(views.headerView, layoutParams);

    // Bottom row.
    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The horizontal row holds the fixed-size image on the left and the text column on the right.
    LinearLayout bottomRow = new LinearLayout(c);
    bottomRow.setOrientation(LinearLayout.HORIZONTAL);

    // Square view of 112dp.
    layoutParams = new LinearLayout.LayoutParams(Density.toPixelsRounded(112),
        Density.toPixelsRounded(112));
    bottomRow.addView(views.imageView, layoutParams);

    // Column with the texts next to it.
    layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // In the horizontal row, MATCH_PARENT width gives the text column whatever width the 112dp
    // image leaves, minus this 8dp gap.
    layoutParams.leftMargin = Density.toPixelsRounded(8);
    LinearLayout textColumn = new LinearLayout(c);
    textColumn.setOrientation(LinearLayout.VERTICAL);
    // Column gravity here centres the WRAP_CONTENT action view under the texts.
    textColumn.setGravity(Gravity.CENTER_HORIZONTAL);
    LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    childParams.setMargins(Density.toPixelsRounded(16), 0, Density.toPixelsRounded(16), 0);
    textColumn.addView(views.titleText, childParams);
    views.titleText.setGravity(Gravity.CENTER_HORIZONTAL);
    childParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    childParams.setMargins(Density.toPixelsRounded(16), 0,
        Density.toPixelsRounded(16), Density.toPixelsRounded(16));
    textColumn.addView(views.subtitleText, childParams);
    views.subtitleText.setGravity(Gravity.CENTER_HORIZONTAL);
    childParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    childParams.setMargins(Density.toPixelsRounded(16), 0, Density.toPixelsRounded(16), 0);
    textColumn.addView(views.descriptionText, childParams);
    views.descriptionText.setGravity(Gravity.CENTER_HORIZONTAL);
    childParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    childParams.setMargins(Density.toPixelsRounded(16), 0,
        Density.toPixelsRounded(16), Density.toPixelsRounded(16));
    textColumn.addView(views.detailText, childParams);
    views.detailText.setGravity(Gravity.CENTER_HORIZONTAL);

    childParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    textColumn.addView(views.actionView, childParams);

    // The filled text column goes into the row, and the row goes into the outer column before the
    // footer, so the footer ends up last and spans the full width.
    bottomRow.addView(textColumn, layoutParams);
    column.addView(bottomRow, rowParams);
    layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.topMargin = Density.toPixelsRounded(8);
    column.addView(views.footerText, layoutParams);

    return column;
  }
}
