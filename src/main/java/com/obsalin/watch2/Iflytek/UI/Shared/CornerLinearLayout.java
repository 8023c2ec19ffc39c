/*
 * A LinearLayout that rounds its corners by clipping its drawing to a rounded rectangle and
 * wrapping any background in a RoundedDrawable with the same radius. The radius comes from a
 * styled attribute at construction, onSizeChanged builds the clip path from it, and onDraw applies
 * that path.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.obsalin.watch2.Iflytek.R;

public class CornerLinearLayout extends LinearLayout {
    private RectF clipBounds;
    private Path clipPath;
    private int radius;

    /**
     * Also updates a background that was already wrapped, such as one applied during super
     * construction while radius was still 0.
     */
    public void setRadius(int radius) {
        this.radius = radius;
        Drawable backDrawable = getBackground();
        if (backDrawable instanceof RoundedDrawable) {
            ((RoundedDrawable) backDrawable).setRadius(radius);
        }
    }

    public CornerLinearLayout(Context context) {
        this(context, null);
    }

    public CornerLinearLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("ObsoleteSdkInt")
    public CornerLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 1 is the software layer type, used because path clipping is not hardware-accelerated on
        // these API levels.
        if (Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= 11) {
            setLayerType(1, null);
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CornerLinearLayout);
        // A missing attribute gives 0, meaning no rounding.
        setRadius(a.getDimensionPixelOffset(0, 0));
        a.recycle();
        // A ViewGroup skips onDraw unless this is cleared, so the clip would never run.
        setWillNotDraw(false);
    }

    @Override // android.view.View
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With radius 0, clipPath stays null and onDraw draws unclipped; for example, w=200, h=100
        // and radius=16 give a 200×100 path with 16px corners.
        if (this.radius > 0) {
            if (clipBounds == null) {
                clipBounds = new RectF(0.0f, 0.0f, (float) w, (float) h);
            } else {
                clipBounds.set(0.0f, 0.0f, (float) w, (float) h);
            }
            clipPath = new Path();
            clipPath.addRoundRect(clipBounds, (float) radius, (float) radius, Path.Direction.CW);
        }
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        if (clipPath != null) {
            canvas.clipPath(clipPath);
        }
        super.onDraw(canvas);
    }

    @Override // android.view.View
    public void setBackgroundDrawable(Drawable background) {
        RoundedDrawable drawable = new RoundedDrawable(background);
        drawable.setRadius(radius);
        super.setBackgroundDrawable(drawable);
    }
}
