/*
 * Lists app-name choices as rows with an icon, a label, a check mark on the chosen row, and
 * divider lines that depend on where the row sits. getItemView reads the item at the given
 * position and sets every view's visibility on each call, so a reused row never keeps another
 * row's state. setCheckedPosition stores the chosen index and redraws the list so the mark moves
 * to the new row.
 */
package com.elbelio.photo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbelio.photo.R;
import com.elbelio.photo.adapter.base.BaseListAdapter;
import com.elbelio.photo.adapter.base.ViewHolder;
import com.elbelio.photo.idata.ChangeAppInfo;

import java.util.List;

/**
 * 修改程序名称适配器
 */
public class AppNameAdapter extends BaseListAdapter<ChangeAppInfo> {
  // 要设置选中的位置
  private int checkedPosition = -1;

  public AppNameAdapter(Context context,
                        List<ChangeAppInfo> datas) {
    super(context, datas);
  }

  @Override
  public View getItemView(int position, View convertView, ViewGroup parent) {

    // A row is inflated only when the list passes no reused view; otherwise the old row is
    // rebound, which is why every visibility below is set on both sides of each branch.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.listitem_change_appname, null);
    }

    ImageView icon = ViewHolder.get(convertView, R.id.iv_pic);
    TextView name = ViewHolder.get(convertView, R.id.tv_name);
    ImageView checked = ViewHolder.get(convertView, R.id.iv_checked);
    ImageView topLine = ViewHolder.get(convertView, R.id.top_line);
    ImageView bottomLine = ViewHolder.get(convertView, R.id.bottom_line);
    ImageView bottomLineGap = ViewHolder.get(convertView,
        R.id.bottom_line_gap);

    ChangeAppInfo appInfo = getItems().get(position);

    name.setText(appInfo.getName());
    icon.setImageResource(appInfo.getPicResId());

    // The starting value of -1 matches no position, so no row shows the mark until
    // setCheckedPosition is called.
    if (checkedPosition == position) {
      checked.setVisibility(View.VISIBLE);
    } else {
      checked.setVisibility(View.GONE);
    }

    // Dividers depend on where the row sits: with 3 rows, row 0 gets the top line and the gap
    // line, row 1 only the gap line, and row 2 the full bottom line, while a single row gets both
    // full lines.
    if (position == 0 && getCount() == 1) {
      topLine.setVisibility(View.VISIBLE);
      bottomLine.setVisibility(View.VISIBLE);
      bottomLineGap.setVisibility(View.GONE);
    } else if (position == 0 && getCount() > 1) {
      topLine.setVisibility(View.VISIBLE);
      bottomLine.setVisibility(View.GONE);
      bottomLineGap.setVisibility(View.VISIBLE);
    }
    else {
      topLine.setVisibility(View.GONE);
      if (position == getCount() - 1) {
        bottomLine.setVisibility(View.VISIBLE);
        bottomLineGap.setVisibility(View.GONE);
      }
      else {
        bottomLine.setVisibility(View.GONE);
        bottomLineGap.setVisibility(View.VISIBLE);
      }
    }

    return convertView;
  }

  
  /**
   * Any index is accepted, and one outside the list hides every mark; notifyDataSetChanged makes
   * the visible rows rebind, so the previously marked row clears.
   */
  public void setCheckedPosition(int checkedPosition) {
    this.checkedPosition = checkedPosition;
    notifyDataSetChanged();
  }

}
