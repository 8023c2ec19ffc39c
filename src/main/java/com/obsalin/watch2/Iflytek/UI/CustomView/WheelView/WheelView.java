/*
 * Holds the selected index in currentItem and reads every item from the adapter. Setters store
 * state and invalidate, so the next onDraw reflects it. A drag collects finger movement in
 * dragOffset. Each full item height moves one step through setCurrentItem, which wraps or clamps
 * and notifies listeners. The leftover offset only shifts the drawn rows until the finger lifts.
 * Item height comes from the text size, so the text size sets the measured height, the row spacing
 * and the drag distance per step.
 */
package com.obsalin.watch2.Iflytek.UI.CustomView.WheelView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.adapter.AbstractWheelAdapter;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: it keeps an adapter, the current item and the change listeners, draws
 * the visible items around the current one, and moves one item per item height dragged.
 */
public class WheelView extends View {

    private WheelViewAdapter viewAdapter;
    /**
     * Kept within 0 to count-1 by setCurrentItem and setViewAdapter; it stays 0 while there are no
     * items.
     */
    private int currentItem = 0;
    /**
     * Rows drawn are currentItem plus visibleItems/2 on each side. An even count therefore draws
     * one row more than onMeasure makes room for: 4 gives 5 rows.
     */
    private int visibleItems = 5;
    private boolean cyclic = false;

    private int textColor = Color.GRAY;
    private int selectedTextColor = Color.BLACK;
    /**
     * Pixels. The constructor sets 16sp, and setTextStyle replaces it only with a positive value.
     */
    private int textSize = 0;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float lastTouchY;
    /**
     * Finger movement not yet turned into an item step; positive means downward.
     */
    private float dragOffset;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textSize = (int) (16 * context.getResources().getDisplayMetrics().scaledDensity);
        // Centre alignment makes the x given to drawText the middle of the text, which is why
        // onDraw passes the view's horizontal centre.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        int count = getItemsCount();
        // When the new adapter is shorter, currentItem is pulled to its last item, or to 0 when it
        // is empty, and listeners are not told.
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Moves to the item, wrapping round on a cyclic wheel and clamping otherwise, and tells the
     * listeners when the item changed. There is no animation.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = getItemsCount();
        // With no items there is nothing to select, and the modulo below would divide by zero.
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (cyclic) {
                // The double modulo keeps negatives in range. With 10 items, -1 gives ((-1 % 10) +
                // 10) % 10 = 9, and 12 gives 2.
                index = ((index % count) + count) % count;
            } else {
                // With 10 items, -3 becomes 0 and 12 becomes 9.
                index = Math.max(0, Math.min(count - 1, index));
            }
        }
        // Listeners hear only real changes, so a clamped step at either end of a non-cyclic wheel
        // is silent.
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            notifyChangingListeners(old, currentItem);
            invalidate();
        }
    }

    public int getVisibleItems() {
        return visibleItems;
    }

    public void setVisibleItems(int count) {
        // At least one row, so the measured height never drops to padding only.
        visibleItems = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        if (listener != null) {
            changingListeners.add(listener);
        }
    }

    public void addChangedListener(OnWheelChangedListener listener) {
        addChangingListener(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        changingListeners.remove(listener);
    }

    protected void notifyChangingListeners(int oldValue, int newValue) {
        // Iterating over a copy lets a listener add or remove listeners inside its callback
        // without a ConcurrentModificationException.
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    /**
     * Text colour of the other items, colour of the current item, and text size in pixels.
     */
    public void setTextStyle(int textColor, int selectedTextColor, int textSize) {
        this.textColor = textColor;
        this.selectedTextColor = selectedTextColor;
        // Zero or less keeps the current size.
        if (textSize > 0) {
            this.textSize = textSize;
        }
        invalidate();
    }

    public void setHighlightTextStyle(int textColor, int selectedTextColor, int textSize) {
        // Each of these style setters only forwards to setTextStyle.
        setTextStyle(textColor, selectedTextColor, textSize);
    }

    public void setItemStyle(int textColor, int selectedTextColor, int textSize) {
        setTextStyle(textColor, selectedTextColor, textSize);
    }

    public void setItemTextStyle(int textColor, int selectedTextColor, int textSize) {
        setTextStyle(textColor, selectedTextColor, textSize);
    }

    public void setWheelStyle(int textColor, int selectedTextColor, int textSize) {
        setTextStyle(textColor, selectedTextColor, textSize);
    }

    public void setAppearance(int textColor, int selectedTextColor, int textSize) {
        setTextStyle(textColor, selectedTextColor, textSize);
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private int getItemHeight() {
        // 16sp at scaled density 2 gives textSize 32, so each row is 64 px tall.
        return textSize * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wheel asks for room for every visible row plus vertical padding. resolveSize lets an
        // exact or smaller limit from the parent win.
        int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int itemHeight = getItemHeight();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        // With 5 visible items half is 2, so offsets -2 to 2 around the current item are drawn.
        int half = visibleItems / 2;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                // A cyclic wheel wraps its neighbours, so item 0 shows the last items above it. A
                // non-cyclic wheel leaves those rows blank.
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            CharSequence text = viewAdapter.getItemText(index);
            if (text == null) {
                continue;
            }
            String label = text.toString();
            if (viewAdapter instanceof AbstractWheelAdapter) {
                AbstractWheelAdapter adapter = (AbstractWheelAdapter) viewAdapter;
                if (adapter.getUnitRes() != 0) {
                    label += getContext().getString(adapter.getUnitRes());
                }
            }
            paint.setTextSize(textSize);
            paint.setColor(i == 0 ? selectedTextColor : textColor);
            // Row i sits i item heights from the centre, shifted by the live drag. Subtracting
            // half of descent plus ascent centres the glyphs on that line rather than putting
            // their baseline there.
            float y = centerY + i * itemHeight + dragOffset - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(label, centerX, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            // Returning false here means the view gets no further events of this gesture.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                dragOffset = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastTouchY;
                lastTouchY = event.getY();
                int itemHeight = getItemHeight();
                // Dragging down a full item moves to the previous item, and dragging up moves to
                // the next. The loops cover moves longer than one item and keep the remainder: 150
                // px down with 64 px rows steps back twice and leaves 22 px.
                while (dragOffset >= itemHeight) {
                    dragOffset -= itemHeight;
                    setCurrentItem(currentItem - 1);
                }
                while (dragOffset <= -itemHeight) {
                    dragOffset += itemHeight;
                    setCurrentItem(currentItem + 1);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release, any offset under one item is dropped, so the rows snap back and the
                // selection stays where the last full step left it.
                dragOffset = 0;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
