/*
 * Both callbacks share isLast and the drawable's intrinsic height, so the gap reserved under a row
 * and the line drawn into it stay the same size. onDraw looks only at the children attached at
 * that moment, not at every adapter item.
 */
package com.milero.liber;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the given drawable between rows, at its own height, and leaves room for it below every
 * row but the last.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Loaded once in the constructor and reused for every row; onDraw resets its bounds before
     * each draw.
     */
    private Drawable mDivider;

    public DividerItemDecoration(Context context, int resId) {
        mDivider = ContextCompat.getDrawable(context, resId);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        // The line spans the list's content width, inside its left and right padding.
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) continue;
            // The line starts below the row's bottom margin, where the gap added by getItemOffsets
            // begins.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            mDivider.setBounds(left, top, right, top + mDivider.getIntrinsicHeight());
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // For example, with a 2 px drawable every row gets 2 px of space below it and the last
        // item gets 0.
        outRect.set(0, 0, 0, isLast(view, parent) ? 0 : mDivider.getIntrinsicHeight());
    }

    private boolean isLast(View view, RecyclerView parent) {
        // This compares adapter positions, not child indexes, so a scrolled list treats only the
        // adapter's final item as last, not whichever child is at the bottom.
        return parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1;
    }
}
