package com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView;

/**
 * SpacingItemDecoration without a Context: horizontalSpacing px between columns and
 * verticalSpacing px between rows, painted in color (a colour value).
 */
public class SpacingItemDecoration2 extends SpacingItemDecoration {

    public SpacingItemDecoration2(int horizontalSpacing, int verticalSpacing, int color) {
        super(null, horizontalSpacing, verticalSpacing, color);
    }
}
