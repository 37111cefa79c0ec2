package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

/**
 * Draws the title bitmap, then a vertical gradient, then a mask on top, so the gradient shows only
 * where the mask lets it. The view redraws itself on every frame.
 */
public class AnimatedTitleView extends View {


	private Bitmap titleBitmap, maskBitmap, gradientBitmap;
	private Rect titleRect, scrollRect;
	private int titleWidth, titleHeight, scrollStep, scrollOffset = 0;
	private long lastFrameTime = 0;
	
	public AnimatedTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Get the display metrics
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		display.getMetrics(displayMetrics);
	
		
		titleWidth = dpToPx(259, context);
		titleHeight = dpToPx(130, context);
		scrollStep = dpToPx(15, context);
		
		
		titleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.title);
		titleBitmap = Bitmap.createScaledBitmap(titleBitmap, titleWidth, titleHeight, false);
		
		gradientBitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.title_gradient);
		// The gradient is twice the title height so that, at any scroll offset in [0,
		// titleHeight), the band from -offset to -offset + 2*titleHeight still covers the whole
		// title area.
		gradientBitmap = Bitmap.createScaledBitmap(gradientBitmap, titleWidth, (titleHeight*2), false);
		
		maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.title_mask);
		maskBitmap = Bitmap.createScaledBitmap(maskBitmap, titleWidth, titleHeight, false);
		
		titleRect = new Rect(0, 0, titleWidth, titleHeight);
		scrollRect = new Rect(dpToPx(10, context), dpToPx(20, context), (titleWidth - dpToPx(10, context)), (titleHeight - dpToPx(10, context)));
	}


	/**
	* This method converts dp unit to equivalent pixels, depending on device density. 
	* 
	* @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
	* @param context Context to get resources and device specific display metrics
	* @return An int value, at least 1, to represent px equivalent to dp depending on device density
	*/
	public static int dpToPx(float dp, Context context){
				// Example: at densityDpi 480 the factor is 3, so 259 dp becomes 777 px. The floor
				// of 1 keeps tiny inputs from producing a zero size.
				int px = Math.round(dp * (context.getResources().getDisplayMetrics().densityDpi / 160.0f));
				if (px < 1) px = 1;
				return px;
	}

@Override
public void onDraw(Canvas canvas) {
	
	// Drawing order matters: the mask goes last so it lies over the gradient.
	canvas.drawBitmap(titleBitmap, null, titleRect, null);
	
	canvas.drawBitmap(gradientBitmap, null, scrollRect, null);
	
	canvas.drawBitmap(maskBitmap, null, titleRect, null);
	
	long timeNow = SystemClock.elapsedRealtime();
	// The offset advances at most once per 25 ms, whatever the frame rate. Example: a 15 dp step
	// at 320 dpi is 30 px per tick. It wraps to 0 before reaching titleHeight.
	if (timeNow-lastFrameTime > 25) {
		scrollOffset += scrollStep;
		if (scrollOffset >= titleHeight) {
			scrollOffset = 0;
		}
		scrollRect.top = -scrollOffset;
		scrollRect.bottom = (-scrollOffset + titleHeight * 2);
		lastFrameTime = timeNow;
	}
	// Invalidating from onDraw schedules the next frame, so the animation keeps running while the
	// view is drawn.
	invalidate();
}




}// end class
