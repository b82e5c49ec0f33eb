/*
 * Lists privacy folders, each row showing the folder's newest photo as a cover image, its name,
 * its photo count and divider lines chosen by position. The cover is loaded through Glide, which
 * shows the default folder icon until the image arrives. The count is joined to an empty string
 * before setText, because TextView.setText(int) would treat a bare int as a string resource id.
 * All divider visibilities are set again on every bind, because rows are reused.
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
import com.elbelio.photo.idata.FolderInfo;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 隐私文件夹列表适配器
 */
public class FolderAdapter extends BaseListAdapter<FolderInfo> {
  // 要设置选中的位置
  private int selectedPosition = -1;

  /**
   * Takes the context and the folder list that BaseListAdapter holds for getItems.
   */
  public FolderAdapter(Context context, List<FolderInfo> datas) {
    super(context, datas);
  }

  @Override
  public View getItemView(int position, View convertView, ViewGroup parent) {

    if (convertView == null) {
      // Inflated only when no reused row is passed in, so every view below is overwritten on each
      // call.
      convertView = inflater.inflate(R.layout.listitem_privacy_folder, null);
    }

    ImageView folderIcon = ViewHolder.get(convertView, R.id.iv_folder);
    TextView folderName = ViewHolder.get(convertView, R.id.tv_foldername);
    TextView folderCount = ViewHolder.get(convertView, R.id.tv_foldercount);
    ImageView topLine = ViewHolder.get(convertView, R.id.top_line);
    ImageView bottomLine = ViewHolder.get(convertView, R.id.bottom_line);
    ImageView bottomLineGap = ViewHolder
        .get(convertView, R.id.bottom_line_gap);

    // 获取当前位置上的文件夹信息对象
    FolderInfo folderInfo = getItems().get(position);

    /**
     * 加载图片 展示文件夹中的最新照片
     */
      Glide.with(context)
              .load(folderInfo.getPicNew())
              .asBitmap()
              .fitCenter()
              .dontAnimate()
              .placeholder(R.drawable.ico_default_folder)
              .into(folderIcon);

    // 设置文件夹名
    folderName.setText(folderInfo.getFolderName());
    // 设置文件夹中包含的照片数
    folderCount.setText(folderInfo.getCount() + "");

    /**
     * 如果只有一条记录
     */
    if (position == 0 && getCount() == 1) {
      // A lone folder row is framed by both full-width lines.
      topLine.setVisibility(View.VISIBLE);
      bottomLine.setVisibility(View.VISIBLE);
      bottomLineGap.setVisibility(View.GONE);
      /**
       * 它是List的第一条记录
       */
    } else if (position == 0 && getCount() > 1) {
      // The first of several rows gets the top line and the gap line, which sets it apart from the
      // row beneath.
      topLine.setVisibility(View.VISIBLE);
      bottomLine.setVisibility(View.GONE);
      bottomLineGap.setVisibility(View.VISIBLE);
    } else {
      // With 4 folders, rows 1 and 2 show only the gap line, and row 3 shows the full bottom line.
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
