/*
 * RecyclerView holder that looks up child views by id and caches them in a SparseArray. Its
 * setters cast the cached view to the needed widget type. A wrong id or view type therefore fails
 * when the setter runs.
 */
package com.fenrario.mobile.helper.home.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Item holder of CommonAdapter; the item view's tag is the holder.
 */
public class ViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public ViewHolder(View itemView) {
        super(itemView);
        // Storing the holder as the item view's tag lets code that holds only the view get back to
        // its holder.
        itemView.setTag(this);
    }

    public View getView(int viewId) {
        View view = views.get(viewId);
        // The first lookup searches the view tree; later lookups for the same id come from the
        // cache.
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }

    public View findView(int viewId) {
        return getView(viewId);
    }

    public void setText(int viewId, CharSequence text) {
        ((TextView) getView(viewId)).setText(text);
    }

    public void setTextColor(int viewId, int color) {
        ((TextView) getView(viewId)).setTextColor(color);
    }

    public void setVisible(int viewId, boolean visible) {
        // Hiding uses GONE, so the view gives up its layout space rather than just becoming
        // invisible.
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setChecked(int viewId, boolean checked) {
        ((Checkable) getView(viewId)).setChecked(checked);
    }

    public void setImageResource(int viewId, int resId) {
        ((ImageView) getView(viewId)).setImageResource(resId);
    }

    public void setBackgroundColor(int viewId, int color) {
        getView(viewId).setBackgroundColor(color);
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
    }
}
