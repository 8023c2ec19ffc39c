/*
 * Extends ViewFlipper with separate enter and exit animations for moving backward and forward,
 * plus a row of indicator dots drawn over the children. The constructor reads the four animation
 * resource ids, the dot spacing, the bottom offset and the radius from styled attributes. It then
 * builds a filled paint for the current page and an outlined paint for the others. showNext,
 * showPrevious and startFlipping install the matching animations just before delegating. The
 * overridden setters ignore id 0, so an attribute left unset keeps whichever animation was
 * installed before.
 */
package com.obsalin.watch2.Iflytek.UI.CustomView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ViewFlipper;

import com.obsalin.watch2.Iflytek.R;

public class CustomViewFlipper extends ViewFlipper {

    private int prevInAnim;
    private int prevOutAnim;
    private int nextInAnim;
    private int nextOutAnim;
    /**
     * Kept for the setInAnimation and setOutAnimation calls made whenever the direction changes.
     */
    private Context context;

    private Paint paintCurrent;
    private Paint paintNormal;
    private int tabItemMargin;
    private int bottomMargin;
    private int radius;

    public CustomViewFlipper(Context context) {
        this(context, null);
    }

    public CustomViewFlipper(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;

        /* 获取在置的动画，见declare-styleable */
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.CustomViewFlipper);
        prevInAnim = typedArray.getResourceId(2, 0);
        prevOutAnim = typedArray.getResourceId(3, 0);
        nextInAnim = typedArray.getResourceId(0, 0);
        nextOutAnim = typedArray.getResourceId(1, 0);
        // The 0dp fallback converts to 0 pixels, so any of these three dimensions left unset in
        // XML is 0.
        tabItemMargin = typedArray.getDimensionPixelSize(5, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()));
        bottomMargin = typedArray.getDimensionPixelSize(4, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()));
        radius = typedArray.getDimensionPixelSize(6, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()));
        typedArray.recycle();

        initPaints();
    }

    private void initPaints() {
        paintCurrent = new Paint();
        paintCurrent.setColor(getResources().getColor(R.color.indicator_current_blue));
        paintCurrent.setAntiAlias(true);

        paintNormal = new Paint();
        paintNormal.setColor(getResources().getColor(R.color.indicator_normal_gray));
        paintNormal.setStyle(Paint.Style.STROKE);
        paintNormal.setStrokeWidth(1);
        paintNormal.setAntiAlias(true);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the dots land on top; with one child or none there is
        // nothing to indicate.
        super.dispatchDraw(canvas);
        if (getChildCount() <= 1) {
            return;
        }
        // Centers the row of dots: the first center sits (radius + margin / 2) * (count - 1) left
        // of the middle, and each later one is 2 * radius + margin further right. E.g. 3 children,
        // radius 4, margin 8 and width 200 give a start of 100 - 16 = 84 and centers at 84, 100
        // and 116. margin / 2 is integer division.
        float tabBarWidth = (getRadius() + getTabItemMargin() / 2) * (getChildCount() - 1);
        float startX = (getWidth() / 2) - tabBarWidth;
        float y = (getHeight() - bottomMargin);
        canvas.save();
        for (int i = 0; i < getChildCount(); i++) {
            if (i == getDisplayedChild()) {
                canvas.drawCircle(startX, y, radius, paintCurrent);
            } else {
                // Pages other than the current one get a 1-pixel outline drawn one pixel inside
                // the radius.
                canvas.drawCircle(startX, y, radius - 1, paintNormal);
            }
            startX += (float) (getRadius() * 2 + getTabItemMargin());
        }
        canvas.restore();
    }

    @Override
    public void showPrevious() {
        setInAnimation(context, prevInAnim);
        setOutAnimation(context, prevOutAnim);
        super.showPrevious();
    }

    @Override
    public void showNext() {
        setInAnimation(context, nextInAnim);
        setOutAnimation(context, nextOutAnim);
        super.showNext();
    }

    @Override
    public void setInAnimation(Context context, int resID) {
        // Resource id 0, the attribute default, is skipped and the current animation stays in
        // place.
        if (resID > 0) super.setInAnimation(context, resID);
    }

    @Override
    public void setOutAnimation(Context context, int resID) {
        if (resID > 0) super.setOutAnimation(context, resID);
    }

    @Override
    public void startFlipping() {
        setInAnimation(context, nextInAnim);
        setOutAnimation(context, nextOutAnim);
        super.startFlipping();
    }

    public Paint getPaintCurrent() {
        return paintCurrent;
    }

    public Paint getPaintNormal() {
        return paintNormal;
    }

    public int getRadius() {
        return radius;
    }

    public int getTabItemMargin() {
        return tabItemMargin;
    }
}
