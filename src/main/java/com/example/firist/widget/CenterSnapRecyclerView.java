/*
 * A RecyclerView whose LinearSnapHelper is attached at construction; only when scrolling comes to
 * rest does it ask the helper for the snapped child and tell the one listener, remembering the
 * last reported position so repeated settles on the same item stay silent.
 */
package com.example.firist.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that snaps the nearest item to the centre and reports the snapped position to
 * its listener whenever it changes.
 */
public class CenterSnapRecyclerView extends RecyclerView {

    public interface OnSnapPositionChangeListener {
        void onSnapPositionChange(int position);
    }

    private final LinearSnapHelper mSnapHelper = new LinearSnapHelper();
    private OnSnapPositionChangeListener mListener;
    /**
     * NO_POSITION at first, so the first settle is reported even when it lands on item 0.
     */
    private int mSnapPosition = NO_POSITION;

    public CenterSnapRecyclerView(Context context) {
        this(context, null);
    }

    public CenterSnapRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CenterSnapRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSnapHelper.attachToRecyclerView(this);
    }

    public void setSnapPositionChangeListener(OnSnapPositionChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Dragging and settling are ignored, so a fling past several items reports only where it
        // stops.
        if (state != SCROLL_STATE_IDLE || getLayoutManager() == null) {
            return;
        }
        View snapView = mSnapHelper.findSnapView(getLayoutManager());
        int position = snapView != null ? getChildAdapterPosition(snapView) : NO_POSITION;
        // NO_POSITION, when there is no snap view or the child is leaving the adapter, changes
        // nothing and notifies no one.
        if (position != NO_POSITION && position != mSnapPosition) {
            mSnapPosition = position;
            if (mListener != null) {
                mListener.onSnapPositionChange(position);
            }
        }
    }
}
