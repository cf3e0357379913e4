/*
 * Adapter decorator that appends footer views after the wrapped adapter's rows. Footers get view
 * types from TYPE_FOOTER upward, so the wrapped adapter's own types must stay below 200000. Footer
 * rows are never bound; they show the view as added.
 */
package com.fenrario.mobile.helper.home.adapter.wrapper;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the wrapped adapter's items followed by the footer views.
 */
public class HeaderFooterWrapper<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Offset for footer view types; a footer's type minus this value is its index in footers.
     */
    private static final int TYPE_FOOTER = 200000;
    private final RecyclerView.Adapter innerAdapter;
    private final List<View> footers = new ArrayList<>();

    public HeaderFooterWrapper(RecyclerView.Adapter adapter) {
        this.innerAdapter = adapter;
    }

    public void addFooterView(View view) {
        footers.add(view);
    }

    @Override
    public int getItemViewType(int position) {
        int count = innerAdapter.getItemCount();
        // Example: an inner count of 3 with 2 footers. Position 4 gives 200000 + 4 − 3 = 200001,
        // which is footers.get(1).
        return position < count ? innerAdapter.getItemViewType(position) : TYPE_FOOTER + position - count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType >= TYPE_FOOTER) {
            // Wraps the stored footer view as it is, so each footer view can sit in only one
            // holder.
            return new RecyclerView.ViewHolder(footers.get(viewType - TYPE_FOOTER)) {
            };
        }
        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer positions fall past the inner count and are skipped.
        if (position < innerAdapter.getItemCount()) {
            innerAdapter.onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return innerAdapter.getItemCount() + footers.size();
    }
}
