/*
 * Gives each item in a spanCount-column grid left and right offsets, so that spacing is split
 * evenly and every item loses the same width. With includeEdge, outer edges get full spacing, the
 * first row gets topSpacing on top, and every row gets spacing below. Without it, outer edges get
 * none, and rows after the first get topSpacing on top.
 */
package com.fenrario.mobile.helper.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public  class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;
    private int topSpacing;
    private int firstRowTop;

    public GridSpacingItemDecoration(int spanCount, int spacing,  int topSpacing,boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.topSpacing = topSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        // Column derives from the adapter position alone, which assumes every item spans one
        // column.
        int column = position % spanCount; // item column


        if (includeEdge) {

            // Example with 3 columns and spacing 30: left is 30, 20, 10 and right is 10, 20, 30.
            // Every edge and inner gap comes to 30, and each item loses 40.
            outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

            if (position < spanCount) { // top edge

                outRect.top = topSpacing;
            }
            outRect.bottom = spacing; // item bottom
        } else {
            // Example with 3 columns and spacing 30: left is 0, 10, 20 and right is 20, 10, 0.
            // Inner gaps are 30, outer edges are 0, and each item loses 20.
            outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
            outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)

            if (position >= spanCount) {

                outRect.top = topSpacing; // item top
            }
            // Only a positive firstRowTop gives the first row a top offset. The position >= 0 test
            // leaves out NO_POSITION (-1).
            if(firstRowTop>0&&position>=0&&position<spanCount){

                outRect.top=firstRowTop;

            }

        }
    }


}
