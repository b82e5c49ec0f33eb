/*
 * Shows one folder's files in a grid loaded from the local database by folder id. Tapping a file
 * opens the image pager at that file, and a long press queues a download. A file is shown from its
 * saved local copy when that path exists on disk, and otherwise from its file address. fileSource
 * applies this rule for the pager and for downloads, and the grid adapter adds the thumbnail
 * address as a middle choice. onResume reloads the list, so files downloaded in the meantime
 * switch to their local copies.
 */
package com.elbelio.photo.iactivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elbelio.photo.R;
import com.elbelio.photo.adapter.base.BaseListAdapter;
import com.elbelio.photo.adapter.base.ViewHolder;
import com.elbelio.photo.idata.FileInfo;
import com.elbelio.photo.idata.LoadInfoForDB;
import com.elbelio.photo.iservice.DownloadService;
import com.elbelio.photo.iutil.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 文件夹中的文件：查看、下载
 */
public class PrivacyPicDetailActivity extends BaseActivityForPrivacy {

    private GridView gridView;
    private TextView emptyText;
    private PicDetailAdapter adapter;
    private int folderId;
    private int type;// 0 照片 1 视频和录音

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_pic_detail);
        // A missing folder id or type defaults to 0. Type 0 means photos, according to the field
        // comment.
        folderId = getIntent().getIntExtra("intent_folderid", 0);
        type = getIntent().getIntExtra("intent_type", 0);
        // 返回时文件夹列表刷新（request 101）
        setResult(RESULT_OK);

        toolbar_title.setText(getIntent().getStringExtra("intent_title"));
        toolbar_iv_left.setVisibility(View.VISIBLE);
        gridView = (GridView) findViewById(R.id.gv_pic);
        emptyText = (TextView) findViewById(R.id.tv_empty);
        adapter = new PicDetailAdapter(mContext, new ArrayList<FileInfo>());
        gridView.setAdapter(adapter);

        bindListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 下载完成后本地副本会变，回到界面时重新读取
        List<FileInfo> files = DataSupport.where("folderid = ?", "" + folderId).find(FileInfo.class);
        // setItems keeps this query result as the adapter's own list until the next resume.
        adapter.setItems(files);
        emptyText.setVisibility(files.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void bindListeners() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<FileInfo> files = adapter.getItems();
                // A source is built for every file, not just the tapped one, so the pager can move
                // through the whole folder starting at position.
                String[] images = new String[files.size()];
                for (int i = 0; i < files.size(); i++) {
                    images[i] = fileSource(files.get(i));
                }
                Intent intent = new Intent(mContext, GestureImagePagerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArray("intent_images", images);
                bundle.putInt("intent_position", position);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so the item click does not fire as well.
                showDownloadDialog(adapter.getItems().get(position));
                return true;
            }
        });
    }

    private void showDownloadDialog(final FileInfo fileInfo) {
        // The order of these labels must match the which == 1 test in the click handler.
        String[] items = new String[]{getString(R.string.picdetail_save_to_phone), getString(R.string.picdetail_save_in_app)};
        DialogUtils.createDialogBuilder(mContext)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // 0 保存到公共目录，1 仅保存在应用内
                        download(fileInfo, which == 1);
                    }
                })
                .create().show();
    }

    /**
     * 加入下载队列
     */
    private void download(FileInfo fileInfo, boolean onlyAppCache) {
        LoadInfoForDB bean = new LoadInfoForDB();
        bean.setLoadType(2);
        bean.setStatus(1);
        bean.setPicType(type);
        bean.setFileName(fileInfo.getLocalName());
        bean.setFileID(fileInfo.getFileID());
        bean.setFilePath(fileSource(fileInfo));
        // The stored file size is multiplied by 1024, so 300 is recorded as 307200.
        bean.setSize(fileInfo.getFileSize() * 1024);
        bean.setCreateTime(new Date().getTime());
        bean.setOnlyAppCache(onlyAppCache);
        // The queue record is saved before DownloadService starts and before the broadcast goes
        // out.
        bean.save();

        startService(new Intent(mContext, DownloadService.class));

        Intent intent = new Intent("com.elbelio.photo .load");
        intent.putExtra("intent_broadcast", 0);
        // Sent through LocalBroadcastManager, so only receivers inside this app get
        // intent_broadcast 0.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * 本地副本存在时用本地副本，否则用文件地址
     */
    private static String fileSource(FileInfo fileInfo) {
        if (hasLocalCopy(fileInfo)) {
            return fileInfo.getSaveLocalName();
        }
        return fileInfo.getFileNameNew();
    }

    /**
     * A saved path whose file no longer exists counts as no copy, so a deleted file falls back to
     * its address.
     */
    private static boolean hasLocalCopy(FileInfo fileInfo) {
        return !TextUtils.isEmpty(fileInfo.getSaveLocalName()) && new File(fileInfo.getSaveLocalName()).exists();
    }

    /**
     * A static nested class, so it holds no reference to the activity. It can still call
     * hasLocalCopy because that helper is static.
     */
    private static class PicDetailAdapter extends BaseListAdapter<FileInfo> {

        PicDetailAdapter(Context context, List<FileInfo> datas) {
            super(context, datas);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.griditem_pic_detail, null);
            }
            ImageView pic = ViewHolder.get(convertView, R.id.iv_pic);
            TextView name = ViewHolder.get(convertView, R.id.tv_name);

            FileInfo fileInfo = getItems().get(position);
            // 缩略图：本地副本，否则缩略图地址，否则文件地址
            String source;
            if (hasLocalCopy(fileInfo)) {
                source = fileInfo.getSaveLocalName();
            } else if (!TextUtils.isEmpty(fileInfo.getPicNew())) {
                source = fileInfo.getPicNew();
            } else {
                source = fileInfo.getFileNameNew();
            }
            // into(pic) replaces any earlier Glide load on this recycled ImageView, so a reused
            // cell does not end up showing the previous file.
            Glide.with(context)
                    .load(source)
                    .asBitmap()
                    .fitCenter()
                    .dontAnimate()
                    .placeholder(R.drawable.ico_empty)
                    .into(pic);
            name.setText(fileInfo.getLocalName());
            return convertView;
        }
    }
}
