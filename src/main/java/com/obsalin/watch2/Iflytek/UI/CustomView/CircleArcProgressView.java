/*
 * Draws a circular progress ring made of a filled disc, a full background ring, a progress arc of
 * sweepAngle degrees starting at startAngle, and the rounded percentage with a separate '%' sign
 * centered in the middle. The constructor reads colors, stroke width, start angle, text sizes and
 * the animated flag from styled attributes, then builds one Paint per layer. onMeasure makes the
 * view square and fits arcRect inside it, and onDraw draws every layer into that rect. When
 * animated, ArcAnimation grows sweepAngle from 0 to progress/maxNum of a full turn over one
 * second, redrawing each frame; otherwise onDraw computes sweepAngle itself. updateProgress stores
 * new values and restarts the animation.
 */
package com.obsalin.watch2.Iflytek.UI.CustomView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.obsalin.watch2.Iflytek.R;

public class CircleArcProgressView extends View {

    private RectF arcRect;
    private Paint centerPaint;
    private Paint backgroundArcPaint;
    private Paint progressPaint;
    private Paint textPaint;
    private Paint percentPaint;

    private int backgroundColor;
    private int centerFillColor;
    private float strokeWidth;
    private int arcColor;
    private int textColor;
    private int textSize;
    private int percentColor;
    private int percentTextSize;
    private float sweepAngle;
    private float startAngle;
    private int progress = 50;
    private int maxNum = 100;
    private boolean animated;
    private ArcAnimation arcAnimation;
    /**
     * Fallback edge length in pixels (100dp) that measureSize uses when the parent leaves a
     * dimension open or caps it higher.
     */
    private int defaultSize;

    public CircleArcProgressView(Context context) {
        this(context, null, 0);
    }

    public CircleArcProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleArcProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        defaultSize = dpToPx(context, 100);
        // attribute indices within the CircleArcProgressView styleable
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleArcProgressView);
        backgroundColor = typedArray.getColor(1, 0xFF888888);
        centerFillColor = typedArray.getColor(2, Color.TRANSPARENT);
        arcColor = typedArray.getColor(4, Color.BLUE);
        textColor = typedArray.getColor(6, Color.BLACK);
        // Read after textColor so that a missing percent color falls back to the text color;
        // percentTextSize below falls back to textSize the same way.
        percentColor = typedArray.getColor(7, textColor);
        strokeWidth = typedArray.getDimension(3, dpToPx(context, 5));
        // Angles follow Canvas, where 0 is three o'clock and positive sweeps go clockwise, so the
        // default -90 starts the arc at twelve o'clock.
        startAngle = typedArray.getFloat(5, -90);
        animated = typedArray.getBoolean(0, true);
        textSize = (int) typedArray.getDimension(8, dpToPx(context, 20));
        percentTextSize = (int) typedArray.getDimension(9, textSize);
        typedArray.recycle();

        // Stays empty until onMeasure sets it; onDraw draws every arc into it.
        arcRect = new RectF();

        centerPaint = new Paint();
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setColor(centerFillColor);
        centerPaint.setAntiAlias(true);

        backgroundArcPaint= new Paint();
        backgroundArcPaint.setStyle(Paint.Style.STROKE);
        backgroundArcPaint.setColor(backgroundColor);
        backgroundArcPaint.setAntiAlias(true);
        backgroundArcPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(arcColor);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(strokeWidth);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);

        percentPaint = new Paint();
        percentPaint.setAntiAlias(true);
        percentPaint.setStyle(Paint.Style.FILL);
        percentPaint.setColor(percentColor);
        percentPaint.setTextSize(percentTextSize);

        arcAnimation = new ArcAnimation();
        arcAnimation.setDuration(1000);

        // The initial fill animates toward the default 50 of 100. If updateProgress changes the
        // values before the fill ends, the animation restarts.
        if (animated) {
            startAnimation(arcAnimation);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;

        // useCenter true with a 360-degree sweep fills the whole oval with the center color, which
        // is transparent by default; the next call strokes the full background ring over it.
        canvas.drawArc(arcRect, 0, 360, true, centerPaint);
        canvas.drawArc(arcRect, 0, 360, false, backgroundArcPaint);

        // The width of '%' is needed to center the number and the sign together as one unit.
        float percentWidth = percentPaint.measureText("%", 0, 1);
        Paint.FontMetrics percentFm = percentPaint.getFontMetrics();
        int percentHeight = (int) Math.ceil(percentFm.descent - percentFm.ascent);

        // Both branches draw the same way; the animated one uses the sweepAngle last written by
        // ArcAnimation, which may be mid-animation.
        if (animated) {
            canvas.drawArc(arcRect, startAngle, sweepAngle, false, progressPaint);

            // The number is derived from the arc, not from progress, so it counts up with the
            // animation; adding 0.5 rounds it, e.g. a sweepAngle of 92 gives 25.56 + 0.5, shown as
            // 26.
            String numText = String.valueOf((int)((sweepAngle * 100 / 360f) + 0.5));
            float numWidth = textPaint.measureText(numText, 0, numText.length());
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            int height = (int) Math.ceil(fm.descent - fm.ascent);
            // The number starts half the combined width left of center, and the '%' starts where
            // the number ends, since left + numWidth equals centerX + (numWidth - percentWidth) /
            // 2. A baseline a quarter of the text height below center roughly centers the glyphs
            // vertically.
            canvas.drawText(numText, centerX - (numWidth + percentWidth) / 2, centerY + height / 4f,
                    textPaint);
            canvas.drawText("%", centerX + (numWidth - percentWidth) / 2, centerY + height / 4f,
                    percentPaint);
        } else {
            // Integer arithmetic truncates before the result widens to float: progress 1 of max 7
            // gives 360 / 7 = 51. A maxNum of 0 throws ArithmeticException here.
            sweepAngle = progress * 360 / maxNum;
            canvas.drawArc(arcRect, startAngle, sweepAngle, false, progressPaint);

            String numText = String.valueOf((int)((sweepAngle * 100 / 360f) + 0.5));
            float numWidth = textPaint.measureText(numText, 0, numText.length());
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            int height = (int) Math.ceil(fm.descent - fm.ascent);
            canvas.drawText(numText, centerX - (numWidth + percentWidth) / 2, centerY + height / 4f,
                    textPaint);
            canvas.drawText("%", centerX + (numWidth - percentWidth) / 2, centerY + height / 4f,
                    percentPaint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each dimension is resolved on its own and the smaller one wins, so the view is always
        // square.
        int widthSize = measureSize(defaultSize, widthMeasureSpec);
        int heightSize = measureSize(defaultSize, heightMeasureSpec);
        int resultSize = Math.min(widthSize, heightSize);
        setMeasuredDimension(resultSize, resultSize);

        // The stroke is centered on the oval's edge, so insetting by half the stroke keeps it
        // inside the view; e.g. size 200 with stroke 10 gives a rect from 5 to 195. Below twice
        // the stroke width, arcRect keeps whatever bounds it had before, which are empty if it was
        // never set.
        if (resultSize >= 2 * strokeWidth) {
            arcRect.set(strokeWidth / 2, strokeWidth / 2, resultSize - strokeWidth / 2,
                    resultSize - strokeWidth / 2);
        }
    }

    /**
     * EXACTLY uses the spec size, AT_MOST uses the smaller of the default and the limit, and
     * UNSPECIFIED uses the default; e.g. a default of 300 under AT_MOST 250 gives 250.
     */
    private int measureSize(int defaultSize, int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            defaultSize = size;
        } else if (mode == MeasureSpec.AT_MOST) {
            defaultSize = Math.min(defaultSize, size);
        }
        return defaultSize;
    }

    public void setProgress(int progress) {
        updateProgress(progress, this.maxNum);
    }

    /**
     * Only stores the value; unlike updateProgress it neither invalidates nor restarts the
     * animation, so the change shows on the next redraw.
     */
    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
    }

    /**
     * Does nothing when both values match the current ones. Otherwise the animation is cancelled
     * and restarted so the arc regrows from 0 to the new fraction, and invalidate covers the
     * non-animated case.
     */
    public void updateProgress(int progress, int maxNum) {
        if (progress != this.progress || maxNum != this.maxNum) {
            this.progress = progress;
            this.maxNum = maxNum;
            if (animated && arcAnimation != null) {
                arcAnimation.cancel();
                startAnimation(arcAnimation);
            }
            this.invalidate();
        }
    }

    /**
     * Each frame sets sweepAngle to interpolatedTime times the target sweep, e.g. at time 0.5 with
     * progress 50 of 100 it is 0.5 * 360 * 50 / 100 = 90. The float factor makes this division
     * floating-point, unlike the non-animated path.
     */
    public class ArcAnimation extends Animation {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            sweepAngle = interpolatedTime * 360 * progress / maxNum;
            postInvalidate();
        }
    }

    public static int dpToPx(Context context, float dpValue) {
        // Rounds to the nearest pixel: 5dp at density 1.5 gives 7.5 + 0.5 = 8.
        return (int) ((dpValue * context.getResources().getDisplayMetrics().density) + 0.5f);
    }
}
