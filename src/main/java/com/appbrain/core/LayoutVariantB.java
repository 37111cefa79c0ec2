/*
 * Arranges the shared ad views into two LinearLayout trees for the AdLayouts.LayoutFactory
 * contract, both starting with a row holding the leading view at the left edge and the trailing
 * view at the right edge. buildStackedLayout then centers header, texts, a full-width media view,
 * action view and footer in one column. buildRowLayout places header and top texts above a bottom
 * row that splits width evenly between the media view and a column of bottom texts and action
 * view.
 */
package com.appbrain.core;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import app.prefs.Density;

public class LayoutVariantB implements AdLayouts.LayoutFactory {

  /**
   * Builds the row with the leading view on the left and the trailing view on the right.
   */
  private static ViewGroup buildTopButtonRow(Context ctx, AdLayouts.AdViews views) {
    // This helper adds leadingView and trailingView to the new row, so each build method calls it
    // once and must not add those views elsewhere, since a view that already has a parent cannot
    // be added again.
    LinearLayout buttonRow = new LinearLayout(ctx);
    buttonRow.setOrientation(LinearLayout.HORIZONTAL);

    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    buttonRow.addView(views.leadingView, lp);

    // A blank zero-size View with weight 1 soaks up all free width, pushing the trailing view to
    // the right edge whatever the leading view's width.
    lp = new LayoutParams(0, 0);
    lp.weight = 1;
    buttonRow.addView(new View(ctx), lp);

    lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    buttonRow.addView(views.trailingView, lp);
    return buttonRow;
  }

  @Override
  public final ViewGroup buildStackedLayout(Context ctx, AdLayouts.AdViews views) {
    LinearLayout result = new LinearLayout(ctx);
    result.setOrientation(LinearLayout.VERTICAL);
    result.setGravity(Gravity.CENTER_HORIZONTAL);
    // The column has no side padding: the button row gets 8 side margins and the texts 16 instead,
    // while the media view runs edge to edge.
    result.setPadding(0, Density.toPixelsRounded(8), 0, Density.toPixelsRounded(8));

    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.setMargins(Density.toPixelsRounded(8), 0, Density.toPixelsRounded(8),
        Density.toPixelsRounded(16));
    result.addView(buildTopButtonRow(ctx, views), lp);

    lp = new LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // A 42 gap below the header, larger than the 26 in the row form, sets it apart from the top
    // title.
    lp.bottomMargin = Density.toPixelsRounded(42);
    result.addView(views.headerView, lp);

    lp = new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.setMargins(Density.toPixelsRounded(16), 0, Density.toPixelsRounded(16), 0);
    result.addView(views.topTitle, lp);
    views.topTitle.setGravity(Gravity.CENTER_HORIZONTAL);

    lp = new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.setMargins(Density.toPixelsRounded(16), 0, Density.toPixelsRounded(16),
        Density.toPixelsRounded(16));
    result.addView(views.topText, lp);
    views.topText.setGravity(Gravity.CENTER_HORIZONTAL);

    lp = new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);
    // Full width with wrap-content height, unlike the 112 square in LayoutVariantA, lets the media
    // view span the column.
    lp.bottomMargin = Density.toPixelsRounded(16);
    result.addView(views.mediaView, lp);

    lp = new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.setMargins(Density.toPixelsRounded(16), 0, Density.toPixelsRounded(16), 0);
    result.addView(views.bottomTitle, lp);
    views.bottomTitle.setGravity(Gravity.CENTER_HORIZONTAL);

    lp = new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.setMargins(Density.toPixelsRounded(16), 0, Density.toPixelsRounded(16),
        Density.toPixelsRounded(16));
    result.addView(views.bottomText, lp);
    views.bottomText.setGravity(Gravity.CENTER_HORIZONTAL);

    lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    result.addView(views.actionView, lp);

    lp = new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);
    // The footer gets 8 side margins and 16 above, keeping it apart from the action view.
    lp.setMargins(Density.toPixelsRounded(8), Density.toPixelsRounded(16),
        Density.toPixelsRounded(8), 0);
    result.addView(views.footerText, lp);
    views.footerText.setGravity(Gravity.CENTER_HORIZONTAL);
    return result;
  }


  @Override
  public final ViewGroup buildRowLayout(Context ctx, AdLayouts.AdViews views) {
    LinearLayout result = new LinearLayout(ctx);
    result.setOrientation(LinearLayout.VERTICAL);
    result.setPadding(
        Density.toPixelsRounded(8), Density.toPixelsRounded(8), Density.toPixelsRounded(8),
        Density.toPixelsRounded(8));

    // No margins here, because the outer column already has 8 padding on every side.
    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);
    result.addView(buildTopButtonRow(ctx, views), lp);

    lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    // The header needs its own centered gravity, since this column, unlike the stacked one, sets
    // none.
    lp.bottomMargin = Density.toPixelsRounded(26);
    lp.gravity = Gravity.CENTER_HORIZONTAL;
    result.addView(views.headerView, lp);

    lp = new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.setMargins(Density.toPixelsRounded(16), 0, Density.toPixelsRounded(16), 0);
    result.addView(views.topTitle, lp);
    views.topTitle.setGravity(Gravity.CENTER_HORIZONTAL);

    lp = new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.setMargins(Density.toPixelsRounded(16), 0, Density.toPixelsRounded(16),
        Density.toPixelsRounded(16));
    result.addView(views.topText, lp);
    views.topText.setGravity(Gravity.CENTER_HORIZONTAL);

    LayoutParams rowLp = new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);

    LinearLayout bottomRow = new LinearLayout(ctx);
    bottomRow.setOrientation(LinearLayout.HORIZONTAL);

    // Both halves of the bottom row use zero width and weight 1, so leftover width is split
    // equally; for a 328 pixel row and an 8 pixel left margin, each half gets (328 - 8) / 2 = 160.
    lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
    lp.weight = 1;

    bottomRow.addView(views.mediaView, lp);

    lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
    lp.leftMargin = Density.toPixelsRounded(8);
    lp.weight = 1;

    LinearLayout textColumn = new LinearLayout(ctx);
    textColumn.setOrientation(LinearLayout.VERTICAL);
    LayoutParams childLp = new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);
    textColumn.addView(views.bottomTitle, childLp);

    childLp = new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);
    textColumn.addView(views.bottomText, childLp);

    childLp = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    // The action view keeps its own size and sits 16 below the bottom text.
    childLp.topMargin = Density.toPixelsRounded(16);
    textColumn.addView(views.actionView, childLp);
    bottomRow.addView(textColumn, lp);

    result.addView(bottomRow, rowLp);

    lp = new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.topMargin = Density.toPixelsRounded(8);
    result.addView(views.footerText, lp);
    views.footerText.setGravity(Gravity.CENTER_HORIZONTAL);
    return result;
  }

  /**
   * True marks this variant as the wide one, in contrast to LayoutVariantA.
   */
  @Override
  public final boolean isWide() {
    return true;
  }
}
