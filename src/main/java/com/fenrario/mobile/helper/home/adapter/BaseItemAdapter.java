/*
 * Base RecyclerView adapter that routes clicks and long clicks on item views to one listener.
 * Subclasses call bindItemClick when they create a holder. The listener is read at click time, so
 * a listener set later still applies to holders that already exist.
 */
package com.fenrario.mobile.helper.home.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenrario.mobile.helper.home.adapter.base.ViewHolder;

public abstract class BaseItemAdapter extends RecyclerView.Adapter<ViewHolder> {
    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Passes item clicks of the holder's view to the listener, with its adapter position.
     */
    protected void bindItemClick(final ViewHolder holder) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, holder, holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With no listener this returns false, so the long press is not consumed.
                return itemClickListener != null && itemClickListener.onItemLongClick(v, holder, holder.getAdapterPosition());
            }
        });
    }

    public interface OnItemClickListener {
        void onItemClick(View view, RecyclerView.ViewHolder holder, int position);

        boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position);
    }
}
