/*
 * Draws one inflated layout as a header above the item at adapter position 0 of a RecyclerView.
 * The constructor inflates and measures the layout once. getItemOffsets reserves the measured
 * height above that item, and onDraw lays the layout out across the parent's width and paints it
 * into that gap.
 */
package com.lorlebex.pixometer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

public class HeaderDecoration extends RecyclerView.ItemDecoration {

    private View mLayout;


    public HeaderDecoration(Context context, RecyclerView parent, @LayoutRes int layoutRes) {
        mLayout = LayoutInflater.from(context).inflate(layoutRes, parent, false);
        // Measuring with UNSPECIFIED gives the layout its natural height, which both
        // getItemOffsets and onDraw read.
        mLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);
        mLayout.layout(parent.getLeft(), 0, parent.getRight(), mLayout.getMeasuredHeight());

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int childAdapterPosition = parent.getChildAdapterPosition(child);
            if (childAdapterPosition == 0) {
                canvas.save();
                final int height = mLayout.getMeasuredHeight();
                // Shifts the canvas so the header's bottom meets the item's top; if position 0 is
                // scrolled off screen, the loop finds no match and no header is drawn.
                canvas.translate(0, child.getTop() - height);
                mLayout.draw(canvas);
                canvas.restore();
                break;
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int childAdapterPosition = parent.getChildAdapterPosition(view);
        if (childAdapterPosition == 0) {
            outRect.set(0, mLayout.getMeasuredHeight(), 0, 0);
        } else {
            outRect.setEmpty();
        }
    }

}
