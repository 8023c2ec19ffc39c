/*
 * Draws a fixed scan window centred in the view. Four translucent rectangles cover everything
 * outside a square whose side is two thirds of the shorter dimension, and a white outline marks
 * the square. Nothing is kept between draws, so each redraw works out the geometry from the
 * current size.
 */
package com.obsalin.watch2.Iflytek.UI.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The scanner's frame: a dimmed screen with a clear square in the middle, where the code is aimed.
 * refresh() redraws it after each decode attempt.
 */
public class ViewfinderView extends View {
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint();

    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha 0x60 over black keeps the dimming partly see-through, so the camera image behind
        // stays visible.
        maskPaint.setColor(0x60000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
    }

    public void refresh() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // For example, 1080 by 1920 gives side 720, left 180 and top 600, so the square spans x
        // 180 to 900 and y 600 to 1320. Integer division drops odd remainders.
        int side = Math.min(width, height) * 2 / 3;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        // The top and bottom bands span the full width, while the side strips cover only the
        // square's height, so the four rectangles tile the outside without overlapping.
        canvas.drawRect(0, 0, width, top, maskPaint);
        canvas.drawRect(0, top, left, top + side, maskPaint);
        canvas.drawRect(left + side, top, width, top + side, maskPaint);
        canvas.drawRect(0, top + side, width, height, maskPaint);
        // The 4 px stroke is centred on the square's edge, so half of it lies over the mask and
        // half inside.
        canvas.drawRect(left, top, left + side, top + side, framePaint);
    }
}
