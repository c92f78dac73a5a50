/*
 * Draws dividers between the items of a vertical or horizontal RecyclerView, and only before items
 * whose view holder opts in. getItemOffsets reserves a gap before each opted-in item and adds
 * extra spacing at the list's edges. onDraw then paints the theme's list divider drawable into
 * that gap. Both methods consult isDividerVisible, so the reserved space and the drawn dividers
 * agree.
 */
package com.PRIVETRA.chahdev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * A ViewHolder implements this to decide, per item, whether a divider goes before it.
     */
    public interface DividerSelector {
        boolean isDividable();
    }

    private Drawable divider;
    private int orientation;
    /**
     * Never assigned in this class, so it stays false and holders that do not implement
     * DividerSelector get no divider.
     */
    private boolean defaultVisible;
    /**
     * Always true after construction, which moves the leading edge spacing from position 0 to
     * position 1 in getItemOffsets.
     */
    private boolean hasLeadingDivider;
    private int edgeSpacing;
    /**
     * Space added to the divider's own size in each divider gap, read in pixels from the
     * material_padding dimension.
     */
    private int dividerPadding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet as, int orientation) {
        final int[] attrs = new int[]{android.R.attr.listDivider};
        // The listDivider attribute is resolved against the given attribute set and the context
        // theme, and the TypedArray is recycled once it has been read.
        TypedArray a = context.obtainStyledAttributes(as, attrs);
        divider = a.getDrawable(0);
        a.recycle();
        // Any value other than LinearLayoutManager's two constants throws, even though the divider
        // has already been read.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasLeadingDivider = true;
        this.dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.edgeSpacing = dividerPadding;
    }

    private boolean isDividerVisible(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if(holder instanceof DividerSelector) {
            return ((DividerSelector) holder).isDividable();
        } else {
            return defaultVisible;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();
        int topSpacing = 0;
        int bottomSpacing = 0;
        // With hasLeadingDivider true, position 1 gets the leading spacing and position 0 gets
        // none; because of the else-if, an item that is both position 1 and the last one gets only
        // leading spacing.
        if(position == (hasLeadingDivider ? 1 : 0)) {
            topSpacing = edgeSpacing;
        } else if(position == count - 1) {
            bottomSpacing = edgeSpacing;
        }
        // Position 0, and negative positions such as RecyclerView.NO_POSITION, never reserve
        // divider space and keep only their edge spacing.
        if(position <= 0 || !isDividerVisible(view, parent)) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, topSpacing, 0, bottomSpacing);
            } else {
                outRect.set(topSpacing, 0, bottomSpacing, 0);
            }
            return;
        }

        // Example: a 2px divider with 16px padding and 16px edge spacing gives position 1 a
        // leading gap of 2+16+16=34px and a middle item 18px; onDraw fills only the 2px next to
        // the item, leaving the padding above it.
        int offset = topSpacing + dividerPadding;
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, divider.getIntrinsicHeight() + offset, 0, bottomSpacing);
        } else {
            // Horizontally, the leading gap goes on the left and the trailing edge spacing on the
            // right.
            outRect.set(divider.getIntrinsicWidth() + offset, 0, bottomSpacing, 0);
        }
    }

    /**
     * Child index 0 is skipped, so the first visible child never gets a divider drawn above it.
     * Each divider is drawn in the gap just above its child, or just left of it when horizontal.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // Indices count attached child views, not adapter positions, so the child without a
            // divider is whichever is attached first, while getItemOffsets excludes only adapter
            // position 0.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if(isDividerVisible(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider ends at the edge of the child's top margin, and adding the
                    // child's translation (plus 0.5 before the int cast) keeps it with the child
                    // while the child is moved, for example by item animations.
                    final int top = child.getTop() - params.topMargin - dividerHeight + (int) (child.getTranslationY() + 0.5F);
                    final int bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }

        } else { //horizontal
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if(isDividerVisible(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Mirrors the vertical case: the divider ends at the child's left margin edge
                    // and is shifted by its horizontal translation.
                    final int left = child.getLeft() - params.leftMargin - dividerWidth + (int) (child.getTranslationX() + 0.5F);
                    final int right = left + dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
