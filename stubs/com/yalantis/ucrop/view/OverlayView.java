// Stand-in for uCrop (com.yalantis.ucrop), which is not served by any registry here.
// The overlay inside UCropView: a centred square crop frame with a 3 x 3 grid, and the dimmed colour
// outside it. Each of the three can be turned off.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class OverlayView extends View {

    private boolean showCropFrame = true;
    private boolean showCropGrid = true;
    private int dimmedColor = 0x8C000000;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OverlayView(Context context) {
        super(context);
    }

    public void setShowCropFrame(boolean show) {
        showCropFrame = show;
        invalidate();
    }

    public void setShowCropGrid(boolean show) {
        showCropGrid = show;
        invalidate();
    }

    public void setDimmedColor(int color) {
        dimmedColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The frame is always a centred square here; uCrop's overlay sizes the frame to the target
        // aspect ratio set on it.
        int side = Math.min(width, height);
        float left = (width - side) / 2f;
        float top = (height - side) / 2f;
        float right = left + side;
        float bottom = top + side;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(dimmedColor);
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, bottom, width, height, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, width, bottom, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        if (showCropGrid) {
            paint.setStrokeWidth(1f);
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(left + side * i / 3f, top, left + side * i / 3f, bottom, paint);
                canvas.drawLine(left, top + side * i / 3f, right, top + side * i / 3f, paint);
            }
        }
        if (showCropFrame) {
            paint.setStrokeWidth(3f);
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }
}
