/*
 * Arranges one shared set of ad views into two LinearLayout trees for the AdLayouts.LayoutFactory
 * contract. buildStackedLayout stacks the views in a single centered column. buildRowLayout puts
 * the media and leading view in a left column beside a right column of texts and the action view,
 * then adds the header and footer underneath. The order of addView calls fixes the order on
 * screen, and non-zero paddings, margins and fixed sizes go through Density.toPixelsRounded.
 */
package com.appbrain.core;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.prefs.Density;

public class LayoutVariantA implements AdLayouts.LayoutFactory {

  /**
   * Builds one vertical column whose children run top to bottom: trailing view, header, top title
   * and text, media, bottom title and text, leading view, action view and footer.
   */
  @Override
  public final ViewGroup buildStackedLayout(Context context, AdLayouts.AdViews views) {
    LinearLayout result = new LinearLayout(context);
    result.setOrientation(LinearLayout.VERTICAL);
    // Centering the column's gravity places each narrower child in the middle unless its own
    // layout gravity says otherwise.
    result.setGravity(Gravity.CENTER_HORIZONTAL);
    result.setPadding(
        Density.toPixelsRounded(8), Density.toPixelsRounded(8), Density.toPixelsRounded(8),
        Density.toPixelsRounded(8));

    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    // Right layout gravity overrides the column's centering, so the trailing view sits in the top
    // right corner.
    params.gravity = Gravity.RIGHT;
    result.addView(views.trailingView, params);

    params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = Density.toPixelsRounded(26);
    result.addView(views.headerView, params);

    // Full width with 16 side margins lets the text gravity set below center the title, since the
    // view no longer shrinks to its content.
    params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(Density.toPixelsRounded(16), 0, Density.toPixelsRounded(16), 0);
    result.addView(views.topTitle, params);
    views.topTitle.setGravity(Gravity.CENTER_HORIZONTAL);

    params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(Density.toPixelsRounded(16), 0, Density.toPixelsRounded(16),
        Density.toPixelsRounded(16));
    result.addView(views.topText, params);
    views.topText.setGravity(Gravity.CENTER_HORIZONTAL);

    // The media view gets a fixed 112 by 112 square, independent of its content.
    params =
        new LinearLayout.LayoutParams(Density.toPixelsRounded(112), Density.toPixelsRounded(112));
    params.bottomMargin = Density.toPixelsRounded(16);
    result.addView(views.mediaView, params);

    params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(Density.toPixelsRounded(16), 0, Density.toPixelsRounded(16), 0);
    result.addView(views.bottomTitle, params);
    views.bottomTitle.setGravity(Gravity.CENTER_HORIZONTAL);

    params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(Density.toPixelsRounded(16), 0, Density.toPixelsRounded(16),
        Density.toPixelsRounded(8));
    result.addView(views.bottomText, params);
    views.bottomText.setGravity(Gravity.CENTER_HORIZONTAL);

    // Here the leading view comes after the bottom text, just above the action view, with 16 of
    // space below it.
    params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = Density.toPixelsRounded(16);
    result.addView(views.leadingView, params);

    params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    result.addView(views.actionView, params);

    params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    // Only the footer gets a top margin, keeping it 16 apart from the action view before it.
    params.topMargin = Density.toPixelsRounded(16);
    result.addView(views.footerText, params);
    views.footerText.setGravity(Gravity.CENTER_HORIZONTAL);

    return result;
  }
  
  /**
   * Builds a column whose first child is a horizontal row, with media over leading view on the
   * left and texts plus action view on the right, followed by header and footer beneath that row.
   */
  @Override
  public final ViewGroup buildRowLayout(Context context, AdLayouts.AdViews views) {

    LinearLayout result = new LinearLayout(context);
    result.setOrientation(LinearLayout.VERTICAL);
    result.setPadding(
        Density.toPixelsRounded(8), Density.toPixelsRounded(8), Density.toPixelsRounded(8),
        Density.toPixelsRounded(8));

    LinearLayout.LayoutParams rowParams =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    
    LinearLayout horizontalLayout = new LinearLayout(context);
    horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
    
    // Wrap-content width makes the left column as wide as its widest child, such as the 112 wide
    // media view.
    LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    
    LinearLayout leftLayout = new LinearLayout(context);
    leftLayout.setOrientation(LinearLayout.VERTICAL);
    
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        Density.toPixelsRounded(112), Density.toPixelsRounded(112));
    params.bottomMargin = Density.toPixelsRounded(8); 
    leftLayout.addView(views.mediaView, params);
    params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    // Centered layout gravity puts the leading view in the middle under the media view.
    params.gravity = Gravity.CENTER_HORIZONTAL;    
    leftLayout.addView(views.leadingView, params);
    horizontalLayout.addView(leftLayout, leftParams);
    
    LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    // The right column is measured after the left one, so match-parent width gives it what is left
    // of the row after the left column and this 16 margin.
    rightParams.leftMargin = Density.toPixelsRounded(16);
    
    LinearLayout rightLayout = new LinearLayout(context);
    rightLayout.setOrientation(LinearLayout.VERTICAL);
    
    LinearLayout.LayoutParams upperParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    LinearLayout upperLayout = new LinearLayout(context);
    upperLayout.setOrientation(LinearLayout.HORIZONTAL);
    
    // Zero width plus weight 1 hands the title the leftover width of the upper row; an INVISIBLE
    // view, unlike a GONE one, still keeps that space.
    params = new LinearLayout.LayoutParams(
        0,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    params.weight = 1;

    upperLayout.addView(views.topTitle, params);
    // The title only fills the remaining width, so that the trailing view sits at the end;
    // it stays hidden.
    views.topTitle.setVisibility(View.INVISIBLE);

    params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    upperLayout.addView(views.trailingView, params);
    rightLayout.addView(upperLayout, upperParams);
    
    params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    // The 16 bottom margin separates the top text from the bottom title, which follows with no
    // margin of its own.
    params.bottomMargin = Density.toPixelsRounded(16); 
    rightLayout.addView(views.topText, params);
    
    params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    rightLayout.addView(views.bottomTitle, params);
    
    params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = Density.toPixelsRounded(16);
    rightLayout.addView(views.bottomText, params);
    
    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
        LinearLayout.LayoutParams.WRAP_CONTENT);
    rightLayout.addView(views.actionView, params);
    
    horizontalLayout.addView(rightLayout, rightParams);

    result.addView(horizontalLayout, rowParams);
    
    params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    // Unlike the stacked form, the header sits below the row and needs its own centered gravity,
    // because this outer column sets no gravity.
    params.bottomMargin = Density.toPixelsRounded(26);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    result.addView(views.headerView, params);

    params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = Density.toPixelsRounded(8);
    result.addView(views.footerText, params);

    return result;
  }

  /**
   * False marks this variant as not wide; LayoutVariantB returns true.
   */
  @Override
  public final boolean isWide() {
    return false;
  }
}
