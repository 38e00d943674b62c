/*
 * The scale is recomputed from the children's current decorated bounds each time, so no per-child
 * state is kept; vertical scrolling is not overridden and does not rescale.
 */
package com.example.firist.widget;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal LinearLayoutManager whose children shrink with their distance from the centre:
 * by shrinkAmount at shrinkDistance x half the width and beyond. The scale is applied again on
 * every layout and scroll.
 */
public class CenterZoomLayoutManager extends LinearLayoutManager {

    private float mShrinkAmount = 0.15f;
    /**
     * Multiplied by half the width to give the distance at which shrinking reaches its full
     * amount.
     */
    private float mShrinkDistance = 0.9f;

    public CenterZoomLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setShrinkAmount(float shrinkAmount) {
        mShrinkAmount = shrinkAmount;
    }

    public void setShrinkDistance(float shrinkDistance) {
        mShrinkDistance = shrinkDistance;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        scaleChildren();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        scaleChildren();
        return scrolled;
    }

    private void scaleChildren() {
        float midpoint = getWidth() / 2f;
        float shrinkEnd = mShrinkDistance * midpoint;
        // Covers a width of 0 before the first measure, which would divide by zero below, and a
        // non-positive shrink distance; children then keep their last scale.
        if (shrinkEnd <= 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childMid = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f;
            float d = Math.min(shrinkEnd, Math.abs(midpoint - childMid));
            // Width 1000 gives midpoint 500 and shrinkEnd 450; a child centred at 725 is 225 away,
            // so its scale is 1 - 0.15 * 225 / 450 = 0.925, and any child 450 or more away gets
            // 0.85.
            float scale = 1f - mShrinkAmount * d / shrinkEnd;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }
}
