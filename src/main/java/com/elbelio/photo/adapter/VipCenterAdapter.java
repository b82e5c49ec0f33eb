/*
 * Shows each VipBuyInfo as a list row and puts a visible check image on the row at
 * selectedPosition, if that index is in range. Rows come from BaseListAdapter's list. getItemView
 * reuses convertView and finds child views through ViewHolder's per-row cache. setSelectedPosition
 * stores the index and asks the list to redraw, so every visible row compares the index with its
 * own position again.
 */
package com.elbelio.photo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbelio.photo.R;
import com.elbelio.photo.adapter.base.BaseListAdapter;
import com.elbelio.photo.adapter.base.ViewHolder;
import com.elbelio.photo.idata.VipBuyInfo;

import java.util.List;

/**
 * VIP购买项列表适配器，选中的一项显示勾选标记
 */
public class VipCenterAdapter extends BaseListAdapter<VipBuyInfo> {

    // 选中的位置，-1 为未选
    private int selectedPosition = -1;

    public VipCenterAdapter(Context context, List<VipBuyInfo> datas) {
        super(context, datas);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // A row is inflated only when the list has no recycled view to give back. Every later
            // line must reset all the row's state for the new item.
            convertView = inflater.inflate(R.layout.listitem_vipcenter, null);
        }

        TextView title = ViewHolder.get(convertView, R.id.tv_vip_title);
        TextView summary = ViewHolder.get(convertView, R.id.tv_vip_summary);
        TextView vision = ViewHolder.get(convertView, R.id.tv_vip_vision);
        TextView price = ViewHolder.get(convertView, R.id.tv_vip_price);
        TextView sale = ViewHolder.get(convertView, R.id.tv_vip_sale);
        ImageView checked = ViewHolder.get(convertView, R.id.iv_vip_checked);

        VipBuyInfo info = getItems().get(position);

        title.setText(info.getVipTitle());
        summary.setText(info.getVipSummary());
        setTextOrHide(vision, info.getVipVision());
        // The price goes into a string resource as its format argument, so the surrounding text
        // comes from resources.
        price.setText(context.getResources().getString(R.string.vip_price_yuan, info.getVipPrice()));
        setTextOrHide(sale, info.getVipSale());

        // 复用的行会保留上次的标记，两种情况都要设置
        if (position == selectedPosition) {
            checked.setVisibility(View.VISIBLE);
        } else {
            checked.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Null or empty text hides the view with GONE, so it takes no space. Otherwise VISIBLE must be
     * set again, because a recycled row may have hidden this view for an earlier item.
     */
    private void setTextOrHide(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any int is accepted. The default -1, or an index past the end, marks no row.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }
}
