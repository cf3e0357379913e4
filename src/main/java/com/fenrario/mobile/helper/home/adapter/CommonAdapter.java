/*
 * Generic list adapter: every item uses the same layout, and each row is filled through convert.
 * Every new holder gets click forwarding from BaseItemAdapter. The adapter keeps the caller's list
 * reference, so changing that list and then calling refresh shows the new contents.
 */
package com.fenrario.mobile.helper.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.fenrario.mobile.helper.home.adapter.base.ViewHolder;

import java.util.List;

/**
 * One layout per item; subclasses fill a row in convert.
 */
public abstract class CommonAdapter<T> extends BaseItemAdapter {
    protected Context context;
    protected int layoutId;
    protected List<T> datas;

    public CommonAdapter(Context context, int layoutId, List<T> datas) {
        this.context = context;
        this.layoutId = layoutId;
        this.datas = datas;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, as RecyclerView requires, so the parent's layout
        // params still apply.
        ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
        bindItemClick(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        convert(holder, datas.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        return datas == null ? 0 : datas.size();
    }

    public void refresh() {
        // Redraws every row; there are no fine-grained change notifications.
        notifyDataSetChanged();
    }

    protected abstract void convert(ViewHolder holder, T item, int position);
}
