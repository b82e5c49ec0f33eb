/*
 * Binds message board entries to rows showing the message text, the post time, and an optional
 * reply with its own colour. The reply colour comes from the entry's colour string when that is
 * non-empty, and otherwise falls back to the blue resource. An empty reply is cleared and hidden,
 * so a reused row cannot show another entry's reply.
 */
package com.elbelio.photo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbelio.photo.R;
import com.elbelio.photo.adapter.base.BaseListAdapter;
import com.elbelio.photo.adapter.base.ViewHolder;
import com.elbelio.photo.idata.MsgBoardInfo;
import com.elbelio.photo.iutil.DialogUtils;

import java.util.List;

/**
 * 留言板列表适配器
 */
public class MsgBoardAdapter extends BaseListAdapter<MsgBoardInfo> {

  public MsgBoardAdapter(Context context,
                         List<MsgBoardInfo> datas) {
    super(context, datas);
  }

  @Override
  public View getItemView(int position, View convertView, ViewGroup parent) {

    if (convertView == null) {
      // Inflated only when no reused row is passed in; the reply view's colour, text and
      // visibility are all reset below.
      convertView = inflater.inflate(R.layout.listitem_msgboard, null);
    }

    TextView msgrecordContent = ViewHolder.get(convertView, R.id.tv_msgcontent);
    TextView msgrecordReplyContent = ViewHolder.get(convertView, R.id.tv_replycontent);
    TextView tvTime = ViewHolder.get(convertView, R.id.tv_post_time);
    TextView tvName = ViewHolder.get(convertView, R.id.tv_clientname);


    // 获取当前位置的留言对象
    MsgBoardInfo msgBoardInfo = getItems().get(position);

    // 得到消息列表中留言文字
    msgrecordContent.setText(msgBoardInfo.getContent());

    // 设置消息列表中时间
    tvTime.setText(msgBoardInfo.getPostTime());

    // 得到消息回复颜色
    if(!TextUtils.isEmpty(msgBoardInfo.getReplyColor())){
        // The colour string is converted by DialogUtils.parseColor; the else branch restores the
        // blue default, because a reused row may still hold a custom colour.
        msgrecordReplyContent.setTextColor(DialogUtils.parseColor(msgBoardInfo.getReplyColor()));
    }else {
        msgrecordReplyContent.setTextColor(context.getResources().getColor(R.color.text_color_blue));
    }
    // 得到消息回复内容
    if(!TextUtils.isEmpty(msgBoardInfo.getReplyContent())){
        // A non-empty reply is shown in the colour chosen above.
        msgrecordReplyContent.setText(msgBoardInfo.getReplyContent());
        msgrecordReplyContent.setVisibility(View.VISIBLE);
    }else {
        // The text is cleared and the view hidden, so an empty reply takes up no space in the row.
        msgrecordReplyContent.setText("");
        msgrecordReplyContent.setVisibility(View.GONE);
    }

    // Returns the rebound row, which the list reuses for later positions.
    return convertView;
  }
}
