/*
 * Draws the theme's list divider after each visible child of a RecyclerView and reserves room for
 * it, below each item in a vertical list or to its right in a horizontal one. The drawable is read
 * once from android.R.attr.listDivider. getItemOffsets makes the space and onDraw paints into it
 * using the same intrinsic size.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable divider;

    private int orientation;

    public DividerItemDecoration(Context context, int orientation) {

        // Resolves the attribute against the context's theme; once the drawable is taken, recycle
        // releases the TypedArray, so it must not be read afterwards.
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);

        divider = styledAttributes.getDrawable(0);

        styledAttributes.recycle();

        setOrientation(orientation);
    }


    public void setOrientation(int orientation) {
        // Only the two LinearLayoutManager constants are accepted and anything else throws, so
        // orientation always holds one of them.
        if(orientation != LinearLayoutManager.HORIZONTAL &&
                orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }


    /**
     * Spans the parent's width inside its padding; each divider starts just below the child's
     * bottom margin and is as tall as the drawable. Example: a child bottom at 200 with margin 8
     * and a 2-pixel divider gets bounds from 208 to 210.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {

        final int parentLeft = parent.getPaddingLeft();

        final int parentRight = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {

            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            int childTop = child.getBottom() + params.bottomMargin;

            int childBottom = childTop + divider.getIntrinsicHeight();

            divider.setBounds(parentLeft, childTop, parentRight, childBottom);

            divider.draw(c);

        }
    }


    /**
     * Each divider starts right of the child's right margin, is as wide as the drawable, and spans
     * the parent's height inside its padding.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {

        final int parentTop = parent.getPaddingTop();

        final int parentBottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {

            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            int childLeft = child.getRight() + params.rightMargin;

            int childRight = childLeft + divider.getIntrinsicWidth();

            divider.setBounds(childLeft, parentTop, childRight, parentBottom);

            divider.draw(c);
        }
    }


    /**
     * The offset equals the divider size, so each item gets exactly the gap that onDraw fills.
     */
    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {

        if(orientation == LinearLayoutManager.VERTICAL) {

            outRect.set(0, 0, 0, divider.getIntrinsicHeight());

        }else {

            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas parent, RecyclerView state) {

        if(orientation == LinearLayoutManager.VERTICAL) {

            drawVertical(parent, state);

        }else {

            drawHorizontal(parent, state);
        }
    }
}
