/*
 * Shows calculation history as right-aligned text in the form process=result followed by a suffix.
 * A row is disabled when its position equals the stored selection, as feedback after a long press.
 * setSelectedPosition changes that selection and redraws the list.
 */
package com.elbelio.photo.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbelio.photo.R;
import com.elbelio.photo.adapter.base.BaseListAdapter;
import com.elbelio.photo.adapter.base.ViewHolder;
import com.elbelio.photo.idata.RecordInfo;

import java.util.List;

/**
 * 计算历史记录列表适配器
 */
public class HistoryAdapter extends BaseListAdapter<RecordInfo> {
  /**
   * -1 matches no row, so every row starts enabled.
   */
  private int selectedPosition = -1;

  public HistoryAdapter(Context context, List<RecordInfo> datas) {
    super(context, datas);
  }

  @Override
  public View getItemView(final int position, View convertView, ViewGroup parent) {

    if (convertView == null) {
      convertView = inflater.inflate(R.layout.listitem_history, null);
    }

    TextView tvHistory = ViewHolder.get(convertView, R.id.tv_history);
    RelativeLayout rl_history = ViewHolder
        .get(convertView, R.id.rl_history);

    // The record is fetched fresh for each bind, and the gravity is set again each time, because
    // the row may be reused.
    RecordInfo record = getItems().get(position);
    tvHistory.setGravity(Gravity.RIGHT);
    tvHistory.setText(formatRecord(record));

    // 历史记录长按之后的反馈状态
    if (selectedPosition == position) {
      // Disabling the container switches it to its disabled drawable state; the else branch
      // re-enables it, because a reused row may come from the selected position.
      rl_history.setEnabled(false);
    } else {
      rl_history.setEnabled(true);
    }

    return convertView;
  }

  /**
   * Passing -1 clears the selection; the redraw re-enables the row that was disabled.
   */
  public void setSelectedPosition(int selectedPosition) {
    this.selectedPosition = selectedPosition;
    notifyDataSetChanged();
  }

  /**
   * 根据计算结果和计算过程，封装显示的字符串
   * 
   * @param record
   * @return
   */
  public String formatRecord(RecordInfo record) {
    // A null suffix is replaced on the record itself, so the concatenation never prints the word
    // null: process 3+4, result 7 and a null suffix give 3+4=7.
    if (record.getCalcResultSuffix() == null) {
      record.setCalcResultSuffix("");
    }

    return record.getCalcProcess() + "=" + record.getCalcResult()
        + record.getCalcResultSuffix();
  }
}
