/*
 * Fills an album picker grid with images or videos, each cell showing a Glide-loaded picture from
 * the item's local path and a selection mark. Mode 0 is photos, mode 1 is videos. Only video mode
 * shows a duration label. The mark follows each item's own selected flag, so toggling a selection
 * means changing the item and redrawing the grid.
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
import com.elbelio.photo.idata.PicInfo;
import com.elbelio.photo.iutil.DialogUtils;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 相册选择图片/视频的网格适配器
 */
public class PicGridAdapter extends BaseListAdapter<PicInfo> {
  
  // 0: 照片, 1: 视频
  private int mode = 0;

  public PicGridAdapter(Context context,
      List<PicInfo> datas, int mode) {
    super(context, datas);
    // The mode is fixed per adapter; a value other than 0 or 1 sets no duration visibility.
    this.mode = mode;
  }

  @Override
  public View getItemView(int position, View convertView, ViewGroup parent) {

    if (convertView == null) {
      convertView = inflater.inflate(
          R.layout.griditem_album_select_img, null);
    }

    ImageView pic = ViewHolder.get(convertView,
        R.id.iv_pic);
    ImageView imgSelect = ViewHolder.get(
        convertView, R.id.iv_select);
    TextView imgDuration = ViewHolder.get(convertView,
        R.id.tv_video_sec);

    PicInfo picInfo = getItems().get(position);

    /**
     * 加载图片
     */
      Glide.with(context)
              .load(picInfo.getLocalPath())
              .dontAnimate()
              .placeholder(R.drawable.ico_empty)
              .into(pic);

    // Photo mode hides the duration label on every cell, including reused ones.
    if (mode == 0) {
      imgDuration.setVisibility(View.GONE);
    } else if (mode == 1) {
      imgDuration.setVisibility(View.VISIBLE);
      // The stored duration is divided by 1000 before formatting, so 65000 becomes 65.
      imgDuration.setText(DialogUtils.formatDuration(picInfo.getDuration() / 1000));
    }

    // Selection is read from the item rather than from a position field, so each item keeps its
    // own mark when rows are reused.
    if (picInfo.isSelect()) {
      imgSelect.setVisibility(View.VISIBLE);
    } else {
      imgSelect.setVisibility(View.GONE);
    }

    return convertView;
  }

}
