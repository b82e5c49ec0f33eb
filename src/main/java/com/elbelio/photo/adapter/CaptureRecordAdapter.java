/*
 * Binds capture history records to list rows showing a thumbnail, a name, a timestamp and divider
 * lines chosen by row position. Each bind starts a Glide load of the image at the record's path
 * into the icon, showing the empty-picture drawable until it arrives. It then writes the name and
 * the formatted time. Every divider visibility is set again on each call, because rows are reused
 * between positions.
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
import com.elbelio.photo.idata.CaptureInfoDB;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 拍照历史记录数据适配器
 */
public class CaptureRecordAdapter extends BaseListAdapter<CaptureInfoDB> {
  public CaptureRecordAdapter(Context context, List<CaptureInfoDB> datas) {
    super(context, datas);
  }

  @Override
  public View getItemView(int position, View convertView, ViewGroup parent) {

    if (convertView == null) {
      // Inflated only when no reused row is passed in; a reused row keeps its old thumbnail and
      // text until the calls below overwrite them.
      convertView = inflater.inflate(R.layout.listitem_capture_record, null);
    }

    ImageView icon = ViewHolder.get(convertView, R.id.iv_pic);
    TextView title = ViewHolder.get(convertView, R.id.tv_name);
    TextView time = ViewHolder.get(convertView, R.id.tv_time);
    ImageView topLine = ViewHolder.get(convertView, R.id.top_line);
    ImageView bottomLine = ViewHolder.get(convertView, R.id.bottom_line);
    ImageView bottomLineGap = ViewHolder.get(convertView, R.id.bottom_line_gap);

    CaptureInfoDB captureRecordInfo = getItems().get(position);

    /**
     * 加载图片
     */
      Glide.with(context)
              .load(captureRecordInfo.getPath())
              .asBitmap()
              .fitCenter()
              .dontAnimate()
              .placeholder(R.drawable.ico_empty)
              .into(icon);

    // The pattern gives a 24-hour time to the second, formatted in the device's default locale;
    // SimpleDateFormat.format accepts a Date or a Number of epoch milliseconds and throws
    // IllegalArgumentException for any other object.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    title.setText(captureRecordInfo.getName());
    time.setText(format.format(captureRecordInfo.getTime()));

    /**
     * 如果只有一条记录
     */
    if (position == 0 && getCount() == 1) {
      // A lone row is framed by both full-width lines, and its gap line is hidden.
      topLine.setVisibility(View.VISIBLE);
      bottomLine.setVisibility(View.VISIBLE);
      bottomLineGap.setVisibility(View.GONE);
      /**
       *它是List的第一条记录
       */
    } else if (position == 0 && getCount() > 1) {
      // The first of several rows takes the top line and ends with the gap line, so it joins the
      // rows below it.
      topLine.setVisibility(View.VISIBLE);
      bottomLine.setVisibility(View.GONE);
      bottomLineGap.setVisibility(View.VISIBLE);
    } else {
      // Rows after the first never show a top line; the last one closes the list with the full
      // bottom line, and a middle row, such as row 1 of 3, shows only the gap line.
      topLine.setVisibility(View.GONE);
      /**
       * 它是List的最后一条记录
       */
      if (position == getCount() - 1) {
        bottomLine.setVisibility(View.VISIBLE);
        bottomLineGap.setVisibility(View.GONE);
      } else {
        /**
         * 除了List的第一条和最后一条记录，中间的记录
         */
        bottomLine.setVisibility(View.GONE);
        bottomLineGap.setVisibility(View.VISIBLE);
      }
    }

    return convertView;
  }
}
