/*
 * Base for list adapters. It holds the item list, answers count, item and id lookups from it, and
 * leaves building each row to subclasses through getItemView. getView wraps that call. After the
 * subclass returns the row, getView attaches a click listener to each child whose id was
 * registered with setOnItemActionListener, so controls inside a row report the click together with
 * the row, position and item. Each method that changes the list calls notifyDataSetChanged
 * afterwards, so the view redraws from the new contents.
 */
package com.elbelio.photo.adapter.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类：持有数据列表，子类只需实现 getItemView。
 * 构造和 setItems 直接使用传入的列表对象（不复制），调用者与适配器共用同一个列表；
 * 传入 null 时换成一个新的空列表（不会清空调用者的列表）。
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    private List<T> items;
    /** 行内可点击控件的id -> 监听 */
    private final SparseArray<ItemActionListener> actionListeners = new SparseArray<>();

    /**
     * 行内控件点击回调
     */
    public interface ItemActionListener {
        void onItemAction(View actionView, View parentView, Integer position, Object data);
    }

    public BaseListAdapter(Context context, List<T> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items == null ? new ArrayList<T>() : items;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items == null ? new ArrayList<T>() : items;
        notifyDataSetChanged();
    }

    /**
     * A null list adds nothing, but a redraw is still requested.
     */
    public void addList(List<T> list) {
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * index follows List.add, so getCount() appends at the end, as CalcActivity does. An
     * out-of-range index throws before any redraw.
     */
    public void addItem(int index, T item) {
        items.add(index, item);
        notifyDataSetChanged();
    }

    public void setItem(int position, T item) {
        items.set(position, item);
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Delegates to setItem, so it replaces the item in place and redraws.
     */
    public void updateItem(int position, T item) {
        setItem(position, item);
    }

    /**
     * 为每行中 id 为 viewId 的控件设置点击监听
     */
    public void setOnItemActionListener(int viewId, ItemActionListener listener) {
        // A later call with the same viewId replaces the earlier listener.
        actionListeners.put(viewId, listener);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Listeners are attached again on every call, because a recycled row still holds listeners
        // bound to its old position and item. The new ones capture the current position and item.
        final View row = getItemView(position, convertView, parent);
        final T item = items.get(position);
        for (int i = 0; i < actionListeners.size(); i++) {
            final ItemActionListener listener = actionListeners.valueAt(i);
            // A registered id that is absent from this row's layout is skipped.
            View actionView = row.findViewById(actionListeners.keyAt(i));
            if (actionView != null) {
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemAction(v, row, position, item);
                    }
                });
            }
        }
        return row;
    }

    /**
     * Any click listener a subclass sets on a registered id is replaced by getView right after
     * this returns.
     */
    public abstract View getItemView(int position, View convertView, ViewGroup parent);
}
