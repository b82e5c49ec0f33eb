/*
 * Shows the device's images or videos from the media store in a grid, newest file first. It either
 * returns one tapped image's path to the caller, or lets the user mark several items and queue
 * them for upload. onCreate reads the mode from the intent, fills picInfos through loadImages or
 * loadVideos, sorts it with ModifiedTimeComparator, then builds the views and listeners. A
 * receiver registered in onResume repeats that load and sort whenever storage or the media scanner
 * changes. The chosen target folder is kept in shared preferences under keys split by media type,
 * and uploadSelected turns each selected item into a database record before starting
 * UploadService.
 */
package com.elbelio.photo.iactivity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbelio.photo.R;
import com.elbelio.photo.adapter.PicGridAdapter;
import com.elbelio.photo.iapplication.AppConstants;
import com.elbelio.photo.idata.LoadInfoForDB;
import com.elbelio.photo.idata.PicInfo;
import com.elbelio.photo.iservice.UploadService;
import com.elbelio.photo.iutil.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.SaveCallback;

/**
 * 相册
 */
@SuppressLint({"ShowToast", "NewApi"})
public class AlbumImageGridActivity extends BaseActivityForPrivacy {

    private TextView chooseFolderText, uploadText;
    private LinearLayout folderPanel;
    private GridView gridView;
    private PicGridAdapter adapter;
    // Shared with the adapter: the loaders clear and refill this same list, so it must exist
    // before initViews hands it to PicGridAdapter.
    private ArrayList<PicInfo> picInfos = new ArrayList<>();
    // True when opened to pick items for upload; false means single pick, where a tap ends the
    // screen with the file path as its result.
    private boolean isUpload;
    // Only read from the intent in upload mode; 0 loads images and 1 loads videos, and it also
    // selects which preference keys hold the target folder.
    private int type = 0;//照片或者视频，默认是照片
    // Number of items marked in the grid; the click handler keeps it in step, and it is reset to 0
    // whenever the list is reloaded.
    private int selectedCount;
    // Target folder id; 0 means none has been chosen yet, and the upload button then refuses to
    // start.
    private int folderId;
    private String folderName;
    // Set in onResume and cleared in onPause, so each registration is paired with one
    // unregistration.
    private BroadcastReceiver mediaReceiver=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_album_image);

        // In single-pick mode type stays 0, so only images are offered.
        isUpload = getIntent().getBooleanExtra("intent_is_upload", false);
        if (isUpload) {
            type = getIntent().getIntExtra("intent_type", 0);
        }

        if (type == 0) {
            loadImages();
        } else if (type == 1) {
            loadVideos();
        }

        // Sorting before initViews means the adapter's first draw already shows the newest files
        // at the top.
        Collections.sort(picInfos,new ModifiedTimeComparator());
        initViews();
        setListeners();

    }

    @Override
    protected void onResume(){

        super.onResume();

        // Storage mount, unmount, eject and scanner start or finish all mean the media store
        // contents may have changed. These broadcasts carry a file URI, so the data scheme must be
        // added or the filter would not match them.
        IntentFilter intentFilter=new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addDataScheme("file");
        mediaReceiver=new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent){

                try{
                    if (type == 0){
                        loadImages();
                    }else if (type == 1){
                        loadVideos();
                    }

                    Collections.sort(picInfos,new ModifiedTimeComparator());

                    // Hands the refilled, re-sorted list back to the adapter so the grid redraws;
                    // the rebuilt list has nothing selected.
                    adapter.setItems(picInfos);
                    selectedCount = 0;
                    updateUploadButton();
                }catch(Exception e){
                    e.printStackTrace();
                    DialogUtils.showToast(mContext,R.string.no_sdcard);
                }

            }
        };
        registerReceiver(mediaReceiver,intentFilter);

    }

    @Override
    protected void onPause(){

        super.onPause();

        // The null check keeps a second onPause without an onResume in between from unregistering
        // twice, which would throw.
        if(mediaReceiver!=null){
            unregisterReceiver(mediaReceiver);
            mediaReceiver=null;
        }

    }

    private void initViews() {

        // Must run after setContentView and after the list is loaded, because the adapter is built
        // on picInfos as it stands at this point.
        gridView =  findViewById(R.id.myGrid);
        adapter = new PicGridAdapter(this, picInfos, type);
        gridView.setAdapter(adapter);

        toolbar_iv_left.setVisibility(View.VISIBLE);
        folderPanel =  findViewById(R.id.ll_folder_panel);
        chooseFolderText =  findViewById(R.id.tv_choose_folder);
        uploadText =  findViewById(R.id.tv_upload);

        // The folder panel, which holds the target label and the upload button, only appears in
        // upload mode.
        if (isUpload) {
            folderPanel.setVisibility(View.VISIBLE);
            if (type == 0) {
                toolbar_title.setText(R.string.choose_pic);
            } else if (type == 1) {
                toolbar_title.setText(R.string.choose_video);
            }
        } else {
            folderPanel.setVisibility(View.GONE);
            toolbar_title.setText(R.string.album);
        }
        updateFolderLabel();
        updateUploadButton();
    }

    // The button shows the count and is enabled only with at least one selection; for example, 3
    // selected gives the upload_with_count text filled with 3.
    private void updateUploadButton() {

        if (selectedCount > 0) {
            uploadText.setText(getResources().getString(R.string.upload_with_count, selectedCount));
            uploadText.setEnabled(true);
        } else {
            uploadText.setText(R.string.upload);
            uploadText.setEnabled(false);
        }

    }

    // Reads the saved folder for the current type back into folderId and folderName, so after this
    // call both fields match what preferences hold.
    private void updateFolderLabel() {

        if (type == 0) {
            folderId = mPreferences.getInt("pic_folderid", 0);
            folderName = mPreferences.getString("pic_foldername", "");
        } else if (type == 1) {
            folderId = mPreferences.getInt("video_folderid", 0);
            folderName = mPreferences.getString("video_foldername", "");
        }

        // With no saved name the plain label is shown, prompting the user to choose a folder.
        if (!TextUtils.isEmpty(folderName)){
            chooseFolderText.setText(getResources().getString(R.string.upload_to_with_str, folderName));
        }else {
            chooseFolderText.setText(R.string.upload_to);
        }

    }

    private void setListeners() {

        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the toolbar back arrow through onKeyDown, where a back press with repeat
                // count 0 finishes the activity.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Reads from the adapter's list, which is the list that position indexes into.
                PicInfo picInfo = adapter.getItems().get(position);

                if (isUpload) {
                    // Toggles the selection and moves the counter by one: tapping an unmarked item
                    // with 2 already marked gives 3, and tapping it again returns to 2.
                    picInfo.setSelect(!picInfo.isSelect());
                    adapter.updateItem(position, picInfo);

                    if (picInfo.isSelect()) {
                        selectedCount++;
                    } else {
                        selectedCount--;
                    }
                    updateUploadButton();

                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("intent_image", picInfo.getLocalPath());
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }

            }
        });
        chooseFolderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //弹出文件夹列表选择
                Intent intent = new Intent(mContext, ChooseFolderActivity.class);
                intent.putExtra("intent_type", type);
                // Request code 104 is matched in onActivityResult to store the folder picked
                // there.
                startActivityForResult(intent, 104);
            }
        });
        uploadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uploading needs a chosen folder first, then a network. On a non-wifi network it
                // continues straight away only if the user has already accepted that once;
                // otherwise it asks.
                if (folderId == 0) {
                    DialogUtils.showToast(mContext, R.string.please_choose_folder);
                } else {
                    if (!DialogUtils.isNetworkAvailable(mContext)) {
                        DialogUtils.showNoNetwork(mContext);
                    } else if (!DialogUtils.isWifiConnected(mContext)) {
                        // uploadWithoutWifi is static, so one confirmation in the dialog lets
                        // later uploads skip the dialog.
                        if (AppConstants.uploadWithoutWifi) {
                            uploadSelected();
                        } else {
                            showNoWifiDialog();
                        }
                    } else {
                        uploadSelected();
                    }
                }
            }
        });

    }

    // Builds one LoadInfoForDB per selected item, carrying the chosen folder, media type, size,
    // duration, creation time and the stored upload tokens. It saves them all asynchronously, then
    // closes the screen with RESULT_OK; when no item is selected nothing happens.
    private void uploadSelected() {

        List<PicInfo> list = adapter.getItems();
        ArrayList<LoadInfoForDB> dbList = new ArrayList<LoadInfoForDB>();
        for (PicInfo info : list) {
            if (info.isSelect()) {
                LoadInfoForDB loadInfo = new LoadInfoForDB();
                loadInfo.setFileName(info.getFileName());
                loadInfo.setFolderID(folderId);
                loadInfo.setFilePath(info.getLocalPath());
                // Load type and status are written as the fixed value 1 for every record created
                // here.
                loadInfo.setLoadType(1);
                loadInfo.setPicType(type);
                loadInfo.setStatus(1);
                // A media store size of 0 falls back to the file's length on disk, which is itself
                // 0 when the file is missing.
                if (info.getSize() == 0) {
                    loadInfo.setSize(new File(info.getLocalPath()).length());
                } else {
                    loadInfo.setSize(info.getSize());
                }
                loadInfo.setDuration(info.getDuration());
                loadInfo.setCreateTime(new Date().getTime());
                loadInfo.setUpTokenPic(mPreferences.getString(AppConstants.KEY_UP_TOKEN_PIC, ""));
                loadInfo.setUpTokenVideo(mPreferences.getString(AppConstants.KEY_UP_TOKEN_VIDEO, ""));
                loadInfo.setUpTokenID(mPreferences.getString(AppConstants.KEY_UP_TOKEN_ID, ""));
                dbList.add(loadInfo);
            }
        }

        if (dbList.size() > 0) {

            // The save runs in the background. Only when it finishes is the upload service started
            // and other screens told through a local broadcast to refresh, and this happens
            // whatever the success flag says.
            DataSupport.saveAllAsync(dbList).listen(new SaveCallback() {
                @Override
                public void onFinish(boolean success) {
                    //查询上传 列表，开始上传
                    Intent intent = new Intent(mContext, UploadService.class);
                    startService(intent);

                    //通知刷新数据
                    Intent refreshIntent = new Intent("com.elbelio.photo .load");
                    refreshIntent.putExtra("intent_broadcast", 0);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(refreshIntent);
                }
            });

            // The result is set and the screen finishes right away, without waiting for the save
            // callback.
            setResult(RESULT_OK);
            finish();
        }

    }

    //没有wifi时，提示是否继续加载
    private void showNoWifiDialog() {
        // Continue sets the static uploadWithoutWifi flag before uploading, so the dialog is not
        // shown for later uploads; cancel just closes it.
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(mContext);
        builder.setMessage(R.string.dialog_upload_no_wifi)
                .setPositiveButton(R.string.continue_upload,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                AppConstants.uploadWithoutWifi = true;
                                uploadSelected();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        builder.create().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the shared list and notifying the adapter empties the grid before the
        // references are dropped; with an empty list this block is skipped.
        int size = picInfos.size();
        if (null != gridView && null != picInfos && size > 0) {
            picInfos.clear();
            adapter.notifyDataSetChanged();
            gridView = null;
            picInfos = null;
        }

    }

    //相册中图片数据
    private void loadImages() {
        // Clears first so that a reload from the receiver replaces the list instead of appending
        // to it. If the query fails, the list stays empty and a toast is shown.
        picInfos.clear();
        Cursor imageCursor = null;
        try {
            imageCursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
                    null);
            if (imageCursor == null) {
                DialogUtils.showToast(mContext, R.string.no_sdcard);
                return;
            }

        } catch (Exception e) {
            if (imageCursor != null) {
                imageCursor.close();
            }
            DialogUtils.showToast(mContext, R.string.no_sdcard);
            return;
        }

        // Walks every row, reading id, path and size by column name; the title is read but not
        // stored.
        if (imageCursor.moveToFirst()) {
            do {
                int id = imageCursor.getInt(imageCursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                String title = imageCursor.getString(imageCursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
                String localSrc = imageCursor
                        .getString(imageCursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

                long size = imageCursor
                        .getLong(imageCursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                // Rows whose path no longer exists or points to a directory are skipped. Inside a
                // do-while, continue still evaluates moveToNext, so the loop advances.
                if (!new File(localSrc).exists() || new File(localSrc).isDirectory()) { //如先图片不存在，或者图片是文件夹，直接进入循环
                    continue;
                }
                // Duration is 0 for images.
                PicInfo info = new PicInfo(id, localSrc, size, 0);
                picInfos.add(info);
            } while (imageCursor.moveToNext());

        }

        if (imageCursor != null) {
            imageCursor.close();
        }
    }

    //相册中视频数据
    private void loadVideos() {
        // Same flow as loadImages, but against the video table; it also reads the duration of each
        // row and adds each row as it is read.
        picInfos.clear();
        Cursor videoCursor = null;

        try {
            videoCursor = getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, null);
            if (videoCursor == null) {
                DialogUtils.showToast(mContext, R.string.no_sdcard);
                return;
            }

        } catch (Exception e) {
            if (videoCursor != null) {
                videoCursor.close();
            }
            DialogUtils.showToast(mContext, R.string.no_sdcard);
            return;
        }

        if (videoCursor.moveToFirst()) {
            do {
                int id = videoCursor.getInt(videoCursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                String title = videoCursor.getString(videoCursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                String localSrc = videoCursor.getString(videoCursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                int duration = videoCursor
                        .getInt(videoCursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                long size = videoCursor
                        .getLong(videoCursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                PicInfo info = new PicInfo(id, localSrc, size, duration);
                picInfos.add(info);
            } while (videoCursor.moveToNext());

        }

        if (videoCursor != null) {
            videoCursor.close();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed pick that returns data updates the folder; cancelling leaves the
        // previous choice in place.
        if (resultCode == RESULT_OK) {
            if (requestCode == 104) {
                if (data != null) {
                    folderId = data.getIntExtra("intent_folderid", 0);
                    folderName = data.getStringExtra("intent_foldername");
                    // The choice is saved under the key pair for the current type, so image and
                    // video uploads keep separate target folders. commit writes synchronously, so
                    // updateFolderLabel, which re-reads preferences, sees the new values.
                    SharedPreferences.Editor editor = mPreferences.edit();
                    if (type == 0) {
                        editor.putInt("pic_folderid", folderId);
                        editor.putString("pic_foldername", folderName);
                    } else if (type == 1) {
                        editor.putInt("video_folderid", folderId);
                        editor.putString("video_foldername", folderName);
                    }
                    editor.commit();

                    updateFolderLabel();
                }
            }
        }
    }

    /**
     * 根据修改时间从大到小排序
     */
    private class ModifiedTimeComparator implements Comparator {

        /**
         * Raw Comparator, so the casts assume every element is a PicInfo.
         */
        public int compare(Object o1, Object o2) {
            return compareModified((PicInfo) o1, (PicInfo) o2);
        }

        /**
         * Orders by file modification time, newest first: a file modified at 2000 compared with
         * one modified at 1000 gives -1, so it sorts ahead. A missing file reports 0 and so sorts
         * last.
         */
        public int compareModified(PicInfo item1, PicInfo item2) {
            if (new File(item1.getLocalPath()).lastModified() < new File(item2.getLocalPath()).lastModified()) {
                return 1;
            } else if (new File(item1.getLocalPath()).lastModified() == new File(item2.getLocalPath()).lastModified()) {
                return 0;
            } else {
                return -1;
            }
        }
    }

}
