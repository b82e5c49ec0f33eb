/*
 * Base for bottom menu popups. It inflates a layout that must contain tv_popup_cancel, spans the
 * full width, and closes on an outside touch or on cancel. Subclasses call bindItem for each item
 * id to show or hide it and to route its clicks to the shared listener.
 */
package com.elbelio.photo.view.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.elbelio.photo.R;

/**
 * 底部菜单弹框的公共部分：铺满宽度，点外面或“取消”关闭，各菜单项的点击交给调用方
 */
class MenuPopup extends PopupWindow {
    private final View.OnClickListener itemClickListener;

    MenuPopup(Context context, int layoutId, View.OnClickListener itemClickListener) {
        super(context);
        this.itemClickListener = itemClickListener;
        // Inflated without a parent, since the popup window supplies its own container.
        View content = LayoutInflater.from(context).inflate(layoutId, null);
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // 有背景时点击弹框外才会关闭
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        content.findViewById(R.id.tv_popup_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * 菜单项：显示时把点击交给调用方，不显示时隐藏
     */
    void bindItem(int id, boolean shown) {
        // Every item gets the same listener, which receives the clicked item's view; the listener
        // is attached even to hidden items.
        View item = getContentView().findViewById(id);
        item.setVisibility(shown ? View.VISIBLE : View.GONE);
        item.setOnClickListener(itemClickListener);
    }
}
