/*
 * Caches a row's child lookups in a SparseArray kept in the row's tag. findViewById runs only the
 * first time an id is requested, and the result is cast to the caller's view type. The row's tag
 * must hold nothing else, or the cast fails.
 */
package com.elbelio.photo.adapter.base;

import android.util.SparseArray;
import android.view.View;

/**
 * 行内子控件缓存：以 SparseArray 保存在行视图的 tag 中
 */
public class ViewHolder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        SparseArray<View> holder = (SparseArray<View>) view.getTag();
        if (holder == null) {
            holder = new SparseArray<View>();
            view.setTag(holder);
        }
        View child = holder.get(id);
        if (child == null) {
            child = view.findViewById(id);
            holder.put(id, child);
        }
        return (T) child;
    }
}
