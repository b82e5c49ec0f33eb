/*
 * Lists memo entries, setting each row's title and post time from the memo at that position.
 */
package com.elbelio.photo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbelio.photo.R;
import com.elbelio.photo.adapter.base.BaseListAdapter;
import com.elbelio.photo.adapter.base.ViewHolder;
import com.elbelio.photo.idata.NoteInfo;

import java.util.List;

/**
 * 备忘录内容列表数据适配器
 */
public class NoteAdapter extends BaseListAdapter<NoteInfo> {

  public NoteAdapter(Context context,
                     List<NoteInfo> datas) {
    super(context, datas);
  }

  @Override
  public View getItemView(int position, View convertView, ViewGroup parent) {

    if (convertView == null) {
      // Inflated only when the list offers no reused row; the two texts below overwrite whatever
      // the row held before.
      convertView = inflater.inflate(R.layout.listitem_note, null);
    }

    TextView title = ViewHolder.get(convertView, R.id.tv_notecontent);
    TextView tvTime = ViewHolder.get(convertView, R.id.tv_post_time);
    TextView tvName = ViewHolder.get(convertView, R.id.tv_clientname);


    // 获取当前位置的备忘录对象
    NoteInfo noteInfo = getItems().get(position);

    // The title is the only memo text shown; the body is not read here.
    title.setText(noteInfo.getTitle());
    tvTime.setText(noteInfo.getPostTime());

    // The returned row may be handed back later as convertView for another position.
    return convertView;
  }
}
