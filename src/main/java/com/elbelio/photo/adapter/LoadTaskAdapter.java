/*
 * Renders upload and download tasks, each row showing a thumbnail, a name, a creation time and a
 * size or status line. That line starts with ↑ for load type 1 and ↓ for load type 2. The
 * thumbnail and the duration label depend on the media type: 0 photo, 1 video, 2 recording. Status
 * 6 hides the progress panel and shows the final size and time. Every other status shows a round
 * progress bar on a 0 to 1000 scale, a pause or play icon, and status text. Shared text, colour
 * and bold settings are reset before branching, so a reused row never carries another task's look.
 */
package com.elbelio.photo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbelio.photo.R;
import com.elbelio.photo.adapter.base.BaseListAdapter;
import com.elbelio.photo.adapter.base.ViewHolder;
import com.elbelio.photo.idata.LoadInfoForDB;
import com.elbelio.photo.iutil.FileUtils;
import com.elbelio.photo.view.RoundProgressBar;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 上传/下载任务列表适配器
 */
public class LoadTaskAdapter extends BaseListAdapter<LoadInfoForDB> {

  public LoadTaskAdapter(Context context,
                         List<LoadInfoForDB> datas) {
    super(context, datas);
  }

  @Override
  public View getItemView(int position, View convertView, ViewGroup parent) {

    // Unlike the other adapters, the reused or new row is kept in a separate variable, and that
    // variable is what gets bound and returned.
    View rootView = null;
    if (convertView == null) {
      rootView = inflater.inflate(R.layout.listitem_load, null);
    } else {
      rootView = convertView;
    }

    ImageView picIcon = ViewHolder.get(rootView, R.id.iv_pic);
    TextView name = ViewHolder.get(rootView, R.id.tv_name);
    TextView tvSize = ViewHolder.get(rootView, R.id.tv_size);
    TextView tvSpeed = ViewHolder.get(rootView, R.id.tv_speed);
    TextView tvTime = ViewHolder.get(rootView, R.id.tv_time);
    TextView imgDuration = ViewHolder.get(rootView, R.id.tv_video_sec);
    FrameLayout flPausePanel = ViewHolder
        .get(rootView, R.id.fl_pause_panel);
    ImageView ivPauseOrPlay = ViewHolder.get(rootView, R.id.iv_play);
    RoundProgressBar pbProgress = ViewHolder.get(rootView,
        R.id.pb_progress);
    ImageView bottomLineGap = ViewHolder.get(rootView,
        R.id.bottom_line_gap);


    // 获得对应的下载对象
    LoadInfoForDB loadInfoForDB = getItems().get(position);
    // 如果该下载的文件类型是照片(0)或视频(1)
    if (loadInfoForDB.getPicType() == 0
        || loadInfoForDB.getPicType() == 1) {
      // 如果有视频缩略图路径，则加载缩略图
      if (!TextUtils.isEmpty(loadInfoForDB.getVideoPicPath())) {

          // Photos and videos prefer the stored video thumbnail path when it is non-empty, so a
          // video row never has to decode the video file itself.
          Glide.with(context)
                  .load(loadInfoForDB.getVideoPicPath())
                  .asBitmap()
                  .fitCenter()
                  .dontAnimate()
                  .placeholder(R.drawable.ico_empty)
                  .into(picIcon);

      }
      // 否则加载文件本身
      else {
          // With no thumbnail path, the file itself is loaded, which for a photo is the picture
          // shown.
          Glide.with(context)
                  .load(loadInfoForDB.getFilePath())
                  .asBitmap()
                  .fitCenter()
                  .dontAnimate()
                  .placeholder(R.drawable.ico_empty)
                  .into(picIcon);
      }
      // 如果该下载的文件类型是录音(2)
    } else if (loadInfoForDB.getPicType() == 2) {
        // 录音使用固定的背景图
        Glide.with(context)
                .load(R.drawable.sound_bg2)
                .asBitmap()
                .fitCenter()
                .dontAnimate()
                .placeholder(R.drawable.ico_empty)
                .into(picIcon);


    }

    // 对于照片
    if (loadInfoForDB.getPicType() == 0) {
      // Only videos show a duration label; photos and recordings hide it, so a reused video row
      // does not leave a stale duration behind.
      imgDuration.setVisibility(View.GONE);
    }
    // 对于视频
    else if (loadInfoForDB.getPicType() == 1) {
      imgDuration.setVisibility(View.VISIBLE);
      // The duration text comes ready-formatted from the task record.
      imgDuration.setText(loadInfoForDB.getDurationStr());
    }
    // 对于录音
    else if (loadInfoForDB.getPicType() == 2) {
      imgDuration.setVisibility(View.GONE);
    }

    // 显示任务的创建时间
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    // This pattern stops at minutes, unlike the seconds-precision format in the capture history
    // list.
    tvTime.setText(format.format(loadInfoForDB.getCreateTime()));

    // The file name is set for every status, before the status branch.
    name.setText(loadInfoForDB.getFileName());

    // 先清空“大小”和“速度”项
    tvSize.setText("");
    // The size text may still be red and bold from a failed task shown earlier in this row, so
    // both are reset here; the failure and encryption branches turn them back on.
    tvSpeed.setText("");
    // 重置“上传传送的文件大小项”的文本颜色为灰色
    tvSize.setTextColor(context.getResources().getColor(
        R.color.text_color_gray));
    // 重置“上传传送的文件大小项”的文本字体为普通粗细
    tvSize.getPaint().setFakeBoldText(false);

    // 完成状态(6)，即下载结束，隐藏进度条面板，显示下载时间
    if (loadInfoForDB.getStatus() == 6) {
      // 隐藏下载进度条面板
      flPausePanel.setVisibility(View.GONE);
      // 显示下载时间
      tvTime.setVisibility(View.VISIBLE);
      // 如果下载类型为上传(1)的情况
      if (loadInfoForDB.getLoadType() == 1) {
        // A finished upload shows only the total size; a load type other than 1 or 2 leaves the
        // size text empty.
        tvSize.setText("↑"
            + FileUtils.formatSize(loadInfoForDB.getSize()));
      }
      // 如果下载类型为下载(2)的情况
      else if (loadInfoForDB.getLoadType() == 2) {
        // 下载任务完毕后，文件大小项 显示↓文本字样和文件大小
        tvSize.setText("↓"
            + FileUtils.formatSize(loadInfoForDB.getSize()));
      }
    }
    // 完成状态之外的其他状态，即在下载或等待下载等状态时，显示进度条面板，隐藏下载时间
    else {
      // 隐藏下载完毕时显示的下载时间
      tvTime.setVisibility(View.INVISIBLE);
      // 显示下载进度条面板
      flPausePanel.setVisibility(View.VISIBLE);
      // 进度条最大值为1000
      pbProgress.setMax(1000);
      // 设置下载进度
      pbProgress.setProgress(loadInfoForDB.getProgress());
      // 如果为等待状态(1)
      if (loadInfoForDB.getStatus() == 1) {
        // 重置播放/暂停按钮的背景图为暂停按钮
        ivPauseOrPlay.setImageResource(R.drawable.ico_stop);
        // 如果下载类型为上传的时候
        if (loadInfoForDB.getLoadType() == 1) {
          // 显示上传等待的文本字样
          tvSize.setText("↑"
              + context.getResources().getString(
                  R.string.load_waitting));
        }
        // 如果下载类型为下载的时候
        else if (loadInfoForDB.getLoadType() == 2) {
          // 显示下载等待的文本字样
          tvSize.setText("↓"
              + context.getResources().getString(
                  R.string.load_waitting));
        }
      }
      // 如果为传送中状态(2)
      else if (loadInfoForDB.getStatus() == 2) {
        // 重置播放/暂停按钮的背景图为暂停按钮
        ivPauseOrPlay.setImageResource(R.drawable.ico_stop);
        // 如果下载类型为上传的情况
        if (loadInfoForDB.getLoadType() == 1) {
          // 上传任务进行中，该“文件大小”的格式为：↑已上传大小 /总大小
          tvSize.setText("↑"
              + FileUtils.formatSize(loadInfoForDB.getProgress()
                  * loadInfoForDB.getSize() / 1000)
              + " /" + FileUtils.formatSize(loadInfoForDB.getSize()));

          // 显示传送速度
          if (!TextUtils.isEmpty(loadInfoForDB.getUploadSpeed())) {
            // The upload size above derives the sent amount from progress out of 1000: progress
            // 250 with a size of 4000 gives 250 * 4000 / 1000 = 1000. The speed is written only
            // when it is non-empty, so otherwise the cleared field stays blank.
            tvSpeed.setText(loadInfoForDB.getUploadSpeed());
          }
        }
        // 如果下载类型为下载的情况
        else if (loadInfoForDB.getLoadType() == 2) {
          // 下载任务进行中，该“文件大小”的格式为：↓已下载大小 /总大小
          tvSize.setText("↓"
              + FileUtils.formatSize(loadInfoForDB.getCurrentSize())
              + " /" + FileUtils.formatSize(loadInfoForDB.getSize()));

          // 显示传送速度
          if (!TextUtils.isEmpty(loadInfoForDB.getUploadSpeed())) {
            // Downloads read the received byte count directly instead of deriving it from
            // progress, but share the same speed getter as uploads.
            tvSpeed.setText(loadInfoForDB.getUploadSpeed());
          }
        }
      }
      // 如果为暂停状态(3)
      else if (loadInfoForDB.getStatus() == 3) {
        // 重置播放/暂停按钮的背景图为播放按钮
        ivPauseOrPlay.setImageResource(R.drawable.ico_play);

        // 如果下载类型为上传的时候
        if (loadInfoForDB.getLoadType() == 1) {
          // 显示上传暂停的文本字样
          tvSize.setText("↑"
              + context.getResources().getString(
                  R.string.load_pause));
        }
        // 如果下载类型为下载的时候
        else if (loadInfoForDB.getLoadType() == 2) {
          // 显示下载暂停的文本字样
          tvSize.setText("↓"
              + context.getResources().getString(
                  R.string.load_pause));
        }
      }
      // 如果为失败状态(4)
      else if (loadInfoForDB.getStatus() == 4) {
        // 重置播放/暂停按钮的背景图为播放按钮
        ivPauseOrPlay.setImageResource(R.drawable.ico_play);
        // 如果下载类型为上传的时候
        if (loadInfoForDB.getLoadType() == 1) {
          // 显示失败原因
          tvSize.setText("↑" + loadInfoForDB.getFailedReason());
        }
        // 如果下载类型为下载的时候
        else if (loadInfoForDB.getLoadType() == 2) {
          // 显示失败原因
          tvSize.setText("↓" + loadInfoForDB.getFailedReason());
        }
        // 修改尺寸字体的颜色
        tvSize.setTextColor(context.getResources().getColor(
            R.color.tip_red));
        // 将尺寸字体设置为粗体
        tvSize.getPaint().setFakeBoldText(true);
      }
      // 如果为加密状态(7)
      else if (loadInfoForDB.getStatus() == 7) {
        // 重置播放/暂停按钮的背景图为暂停按钮
        ivPauseOrPlay.setImageResource(R.drawable.ico_stop);
        // 将尺寸字体设置为蓝色
        tvSize.setTextColor(context.getResources().getColor(
            R.color.text_color_blue));
        // 将尺寸字体设置为粗体
        tvSize.getPaint().setFakeBoldText(true);
        // 如果文件大小不小于100M，显示大文件加密的文本字样
        if (loadInfoForDB.getSize() >= 104857600L) {
          // Encryption text always uses ↑, whatever the load type, and the comparison is
          // inclusive, so a file of exactly 104857600 bytes gets the big-file text.
          tvSize.setText("↑"
              + context
                  .getResources()
                  .getString(R.string.load_big_file_encrypt));
        }
        // 否则显示加密中的文本字样
        else {
          // Smaller files get the plain encrypting text, with the same blue bold styling set just
          // above.
          tvSize.setText("↑"
              + context.getResources().getString(
                  R.string.load_encrypt));
        }

      }
      // 如果为解密状态(8)
      else if (loadInfoForDB.getStatus() == 8) {
        // 重置播放/暂停按钮的背景图为暂停按钮
        ivPauseOrPlay.setImageResource(R.drawable.ico_stop);
        // 显示解密中的文本字样
        tvSize.setText("↓"
            + context.getResources().getString(
                R.string.load_decrypt));
      }
    }

    // 如果为最后一条数据，隐藏分隔条
    if (position == getCount() - 1) {
      // The last row drops its gap line: with 3 tasks, only position 2 hides it.
      bottomLineGap.setVisibility(View.GONE);
    }
    // 显示分隔条
    else {
      bottomLineGap.setVisibility(View.VISIBLE);
    }

    // Returns the same view that was bound, whether it was inflated or reused.
    return rootView;
  }
}
