/*
 * Hosts the app's four bottom tabs — picture folder, video folder, transfer list and account —
 * inside a TabHost, and is where new uploads start. onCreate lays out custom tab views, adds the
 * tab contents, builds the upload menu, then opens GuideActivity on top with an ad picture and
 * page from AdService; onResume starts UploadService each time. The upload bar opens a type popup
 * whose choices capture a photo, record video, record sound or pick from the album, with camera
 * and storage choices gated by Acp permission requests. onActivityResult saves captured items as
 * LoadInfoForDB rows, switches to the transfer tab and sends a local broadcast. Other screens
 * reach this activity through the static instance.
 */
package com.elbelio.photo.iactivity;

import android.Manifest;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.elbelio.photo.R;
import com.elbelio.photo.ad.AdService;
import com.elbelio.photo.iapplication.AppConstants;
import com.elbelio.photo.idata.LoadInfoForDB;
import com.elbelio.photo.iservice.UploadService;
import com.elbelio.photo.iutil.PermissionConstants;
import com.elbelio.photo.view.popup.PhoneShootPopup;
import com.elbelio.photo.view.popup.UploadTypePopup;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 主 TabActivity 界面
 */
public class MainTabActivity extends TabActivity implements View.OnClickListener {
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no
     * MainTabActivity is alive, and callers must check for that.
     */
    private static MainTabActivity instance;
    private TabHost tabHost;
    private View pictureTab;
    private View videoTab;
    private View transmitTab;
    private View accountTab;
    private LinearLayout uploadLayout;
    private Context context;
    /**
     * Index of the selected tab, 0 to 3, in the order addTabs adds them; it drives both the
     * TabHost and which custom tab view is highlighted.
     */
    private int currentTab = 0;
    /**
     * File created for the pending camera capture; set before the camera is launched and read back
     * in onActivityResult for request 111.
     */
    private String photoPath = "";
    /**
     * Filled from the recorder's result intent; when that intent is null, the previous value is
     * kept.
     */
    private String videoPath = "";

    protected SharedPreferences prefs;
    private UploadTypePopup uploadTypePopup;
    private PhoneShootPopup phoneShootPopup;

    public static MainTabActivity getInstance() {
        return instance;
    }

    @Override
   
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maintab);
        instance = this;
        context = this;
        // These prefs hold the lock type, the upload tokens, the is_open_shoot switch and the
        // counters used to name captured files.
        prefs = context.getSharedPreferences("pre_calc", Context.MODE_PRIVATE);

        initViews();
        // addTabs must come after initViews, because it uses the tabHost that initViews obtains
        // from getTabHost.
        addTabs();
        initUploadMenu();

        // 广告页盖在主界面上，关闭后回到主界面
        startActivity(new Intent(context, GuideActivity.class).putExtra("intent_adv_pic", AdService.picture(context))
                .putExtra("intent_url", AdService.page()));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 启动文件上传服务
        Intent intent = new Intent(context, UploadService.class);
        // Called on every resume, not just once; repeated startService calls go to the running
        // service's onStartCommand instead of creating a second instance.
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // The TabHost comes from TabActivity, while the four view_item views are separate custom
        // buttons that mirror its selection through updateTabSelection.
        tabHost = getTabHost();
        pictureTab = findViewById(R.id.view_item0);
        videoTab = findViewById(R.id.view_item1);
        transmitTab = findViewById(R.id.view_item2);
        accountTab = findViewById(R.id.view_item3);
        uploadLayout = (LinearLayout) findViewById(R.id.ll_upload);

        ((ImageView) pictureTab.findViewById(R.id.tab_item_icon)).setImageResource(R.drawable.tab_first_selector);
        ((TextView) pictureTab.findViewById(R.id.tab_item_name)).setText(R.string.tab_pic);
        ((ImageView) videoTab.findViewById(R.id.tab_item_icon)).setImageResource(R.drawable.tab_second_selector);
        ((TextView) videoTab.findViewById(R.id.tab_item_name)).setText(R.string.tab_video);
        ((ImageView) transmitTab.findViewById(R.id.tab_item_icon)).setImageResource(R.drawable.tab_third_selector);
        ((TextView) transmitTab.findViewById(R.id.tab_item_name)).setText(R.string.tab_transmission);
        ((ImageView) accountTab.findViewById(R.id.tab_item_icon)).setImageResource(R.drawable.tab_forth_selector);
        ((TextView) accountTab.findViewById(R.id.tab_item_name)).setText(R.string.tab_account);

        // All four tab views share this activity's onClick, which switches on the view id.
        pictureTab.setOnClickListener(this);
        videoTab.setOnClickListener(this);
        transmitTab.setOnClickListener(this);
        accountTab.setOnClickListener(this);

        //初始化tab状态
        updateTabSelection(currentTab);

        //初始化底部角标
        List<LoadInfoForDB> loadInfoForDBList = DataSupport
                .where("status"+ " <> ?", "6")
                .find(LoadInfoForDB.class);
        // The badge shows how many transfer rows have a status other than "6"; an empty result
        // gives 0, which hides the badge.
        int count = loadInfoForDBList.size();
        updateUploadBadge(count);
    }

    /**
     * 初始化上传菜单界面
     */
    private void initUploadMenu() {
        // 拍照录像弹出框
        phoneShootPopup = new PhoneShootPopup(context,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 隐藏手机拍摄弹出框
                        if(phoneShootPopup != null) {
                            // Dismissed first, whichever option was tapped.
                            phoneShootPopup.dismiss();
                        }
                        Intent intent = new Intent();
                        // Only the two ids below are handled; any other id does nothing beyond
                        // dismissing the popup.
                        switch (v.getId()) {

                            case R.id.ll_take_pic:
                                // 拍照
                                Acp.getInstance(context)
                                        .request(new AcpOptions.Builder()
                                                .setPermissions(new String[]{Manifest.permission.CAMERA})
                                                .setDeniedMessage(context.getString(R.string.denied_msg_camera))
                                                .setRationalMessage(context.getString(R.string.ration_msg_camera))
                                                .build(),
                                                new AcpListener() {
                                            @Override
                                            public void onGranted() {
                                                // Runs once camera permission is granted: the folder
                                                // is created if missing, then an empty file named
                                                // "pic_" plus the current milliseconds plus ".jpg"
                                                // is created for the camera to write into.
                                                File pathDir = new File(AppConstants.CAMERA_PATH);
                                                if (!pathDir.exists()) {
                                                    pathDir.mkdirs();
                                                }

                                                //文件名
                                                String fileName = "pic_" + System.currentTimeMillis() + ".jpg";
                                                // 照片的本地路径
                                                photoPath = AppConstants.CAMERA_PATH + fileName;
                                                // 新建文件用于存放拍照的图片
                                                File photoFile = new File(photoPath);

                                                try {
                                                    // A failure to create the file is swallowed; the
                                                    // exists check below then decides, so a failed
                                                    // create means the camera is simply not started.
                                                    photoFile.createNewFile();
                                                } catch (Exception e) {

                                                }

                                                if (photoFile.exists()) {
                                                    // From API 24 the output is a FileProvider content
                                                    // URI under the authority of the package name plus
                                                    // ".fileprovider"; older versions get a plain file
                                                    // URI.
                                                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                    // 兼容 7.0 及以上控制文件的读取行为
                                                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                                            FileProvider.getUriForFile(
                                                                    context,
                                                                    getPackageName() + ".fileprovider",
                                                                    photoFile) :
                                                            Uri.fromFile(photoFile));
                                                    startActivityForResult(captureIntent, 111);
                                                    // Sets the shared BaseActivity.mIsPausePrivate flag
                                                    // while the camera is in front; the branch for
                                                    // request 111 clears it 500 ms after the result
                                                    // arrives.
                                                    BaseActivity.mIsPausePrivate = true;
                                                }
                                            }

                                            // Nothing happens here on denial beyond what Acp
                                            // itself does with the configured messages.
                                            @Override
                                            public void onDenied(List<String> deniedPermissions) {
                                            }
                                        });
                                break;

                            case R.id.ll_take_video:
                                // 录像
                                Acp.getInstance(context)
                                        .request(new AcpOptions.Builder()
                                                .setPermissions(Manifest.permission.CAMERA,
                                                        Manifest.permission.RECORD_AUDIO)
                                                .setDeniedMessage(context.getString(R.string.denied_msg_camera_audio))
                                                .setRationalMessage(context.getString(R.string.ration_msg_camera_audio))
                                                .build(),
                                                new AcpListener() {
                                            @Override
                                            public void onGranted() {
                                                // Reuses the outer intent, which is effectively
                                                // final and so visible here; the recorder returns
                                                // its file path in intent_path under request 112.
                                                intent.setClass(context, RecorderVideoActivity.class);
                                                startActivityForResult(intent, 112);
                                            }

                                            @Override
                                            public void onDenied(List<String> deniedPermissions) {

                                            }
                                        });
                                break;
                        }
                    }
                });

        uploadLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 上传方式选框弹框{拍照录像；录音；上传照片；上传视频}
                        uploadTypePopup = new UploadTypePopup(context,
                                prefs.getBoolean("is_open_shoot", false),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(uploadTypePopup != null) {
                                            uploadTypePopup.dismiss();
                                        }

                                        Intent intent = new Intent();
                                        switch (v.getId()) {
                                            case R.id.ll_phone_shoot:
                                                // 手机拍摄
                                                phoneShootPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                                                break;
                                            case R.id.ll_record_sound:
                                                // 录音，启动录音界面
                                                intent.setClass(context, RecordSoundActivity.class);
                                                startActivity(intent);
                                                break;
                                            case R.id.ll_upload_pic:
                                                // 上传照片，启动相册选取界面
                                                Acp.getInstance(context)
                                                        .request(new AcpOptions.Builder()
                                                                        .setPermissions(PermissionConstants.STORAGE_PERMISSIONS)
                                                                        .setDeniedMessage(context.getString(R.string.denied_msg_storage))
                                                                        .setRationalMessage(context.getString(R.string.ration_msg_storage))
                                                                        .build(),
                                                                new AcpListener() {
                                                            @Override
                                                            public void onGranted() {
                                                                intent.setClass(context, AlbumImageGridActivity.class);
                                                                // 传入为上传操作的标志位
                                                                intent.putExtra("intent_is_upload", true);
                                                                // intent_type 0 here and 1 in the video case use the
                                                                // same values as the picture and video tab intents;
                                                                // both cases use request 103.
                                                                intent.putExtra("intent_type", 0);
                                                                startActivityForResult(intent, 103);
                                                            }

                                                            @Override
                                                            public void onDenied(List<String> deniedPermissions) {

                                                            }
                                                        });
                                                break;
                                            case R.id.ll_upload_video:
                                                // 上传视频，启动相册选取界面
                                                Acp.getInstance(context)
                                                        .request(new AcpOptions.Builder()
                                                                        .setPermissions(PermissionConstants.STORAGE_PERMISSIONS)
                                                                        .setDeniedMessage(context.getString(R.string.denied_msg_storage))
                                                                        .setRationalMessage(context.getString(R.string.ration_msg_storage))
                                                                        .build(),
                                                                new AcpListener() {
                                                            @Override
                                                            public void onGranted() {
                                                                intent.setClass(context, AlbumImageGridActivity.class);
                                                                // 传入为上传操作的标志位
                                                                intent.putExtra("intent_is_upload", true);
                                                                intent.putExtra("intent_type", 1);
                                                                startActivityForResult(intent, 103);
                                                            }

                                                            @Override
                                                            public void onDenied(List<String> deniedPermissions) {
                                                            }
                                                        });
                                                break;
                                        }
                                    }
                                });
                        // 显示上传类型选择界面
                        uploadTypePopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    }
                });
    }


    /**
     * 添加主界面的四个 TabActivity
     */
    private void addTabs() {
        Intent pictureTabIntent = new Intent(MainTabActivity.this, PrivacyFolderActivity.class);
        pictureTabIntent.putExtra("intent_type", 0);
        addTab("pic", R.string.tab_pic, pictureTabIntent, R.drawable.tab_first_selector);

        Intent videoTabIntent = new Intent(MainTabActivity.this, PrivacyFolderActivity.class);
        videoTabIntent.putExtra("intent_type", 1);
        addTab("video", R.string.tab_video, videoTabIntent, R.drawable.tab_second_selector);

        Intent transmitTabIntent = new Intent(MainTabActivity.this, TransmitActivity.class);
        addTab("upload", R.string.tab_transmission, transmitTabIntent, R.drawable.tab_third_selector);

        Intent accountTabIntent = new Intent(MainTabActivity.this, AccountActivity.class);
        addTab("account", R.string.tab_account, accountTabIntent, R.drawable.tab_forth_selector);

        // Selects currentTab, which is 0 on first creation, only after all four tabs have been
        // added.
        tabHost.setCurrentTab(currentTab);
    }


    /**
     * Resolves the string resource and delegates to the String overload.
     */
    private void addTab(String tabName, int resLabel, Intent intent, int resIcon) {
        addTab(tabName, getResources().getString(resLabel), intent, resIcon);
    }


    private void addTab(String tabName, String label, Intent intent, int resIcon) {
        // Each tab gets its own inflated indicator with icon and label; these are separate from
        // the four view_item views that onClick listens to.
        View view = LayoutInflater.from(this).inflate(R.layout.view_main_tab_item, null);
        ((ImageView) view.findViewById(R.id.tab_item_icon)).setImageResource(resIcon);
        ((TextView) view.findViewById(R.id.tab_item_name)).setText(label);

        // The content intent runs the child activity inside the tab, and tabName becomes the tab's
        // tag.
        TabHost.TabSpec spec = tabHost.newTabSpec(tabName).setIndicator(view).setContent(intent);
        tabHost.addTab(spec);
    }

    @Override
    public void onClick(View v) {

        // Each case returns early when its tab is already current, so tapping it again does
        // nothing; otherwise it updates currentTab, then the TabHost, then the highlight. Any
        // other id changes nothing.
        switch (v.getId()) {
            case R.id.view_item0:
                // 相片类型
                if(currentTab == 0) {
                    return;
                }
                currentTab = 0;
                tabHost.setCurrentTab(currentTab);
                updateTabSelection(currentTab);
                break;
            case R.id.view_item1:
                // 视频类型
                if(currentTab == 1) {
                    return;
                }
                currentTab = 1;
                tabHost.setCurrentTab(currentTab);
                updateTabSelection(currentTab);
                break;
            case R.id.view_item2:
                // 传输类型
                if(currentTab == 2) {
                    return;
                }
                currentTab = 2;
                tabHost.setCurrentTab(currentTab);
                updateTabSelection(currentTab);
                break;
            case R.id.view_item3:
                // 帐号类型
                if(currentTab == 3) {
                    return;
                }
                currentTab = 3;
                tabHost.setCurrentTab(currentTab);
                updateTabSelection(currentTab);
                break;
        }
    }

    /**
     * 当底部 TabActivity 切换时，也需设置 TabActivity 上层的 View 状态
     * @param tabIndex
     */
    private void updateTabSelection(int tabIndex) {
        // Exactly one of the four views is selected for indices 0 to 3; any other index leaves the
        // selection as it was.
        if(tabIndex == 0) {

            pictureTab.setSelected(true);
            videoTab.setSelected(false);
            transmitTab.setSelected(false);
            accountTab.setSelected(false);

        } else if(tabIndex == 1) {

            pictureTab.setSelected(false);
            videoTab.setSelected(true);
            transmitTab.setSelected(false);
            accountTab.setSelected(false);
        } else if(tabIndex == 2) {

            pictureTab.setSelected(false);
            videoTab.setSelected(false);
            transmitTab.setSelected(true);
            accountTab.setSelected(false);
        } else if(tabIndex == 3) {

            pictureTab.setSelected(false);
            videoTab.setSelected(false);
            transmitTab.setSelected(false);
            accountTab.setSelected(true);
        }
    }

    /**
     * 底部红点
     */
    public void updateUploadBadge(final int count) {

        // The badge lives in the transfer tab's item view; if that view has no tv_tip_red, the
        // update is skipped.
        final TextView badgeView = (TextView) transmitTab.findViewById(R.id.tv_tip_red);
        if (badgeView == null)
            return;
        // Posted with runOnUiThread so callers on background threads can update it: for example,
        // count 3 shows "3", while count 0 clears the text and hides the badge.
        runOnUiThread(new Runnable() {
            public void run() {
                if (count > 0) {
                    badgeView.setText(count + "");
                    badgeView.setVisibility(View.VISIBLE);
                } else {
                    badgeView.setText("");
                    badgeView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 刷新底部角标（首次启动提示后由 PrivacyFolderActivity 调用）
     */
    public void refreshData() {
        // 与 initViews 相同：统计所有状态不为 "6" 的传输记录
        List<LoadInfoForDB> loadInfoForDBList = DataSupport
                .where("status"+ " <> ?", "6")
                .find(LoadInfoForDB.class);
        int count = loadInfoForDBList.size();
        updateUploadBadge(count);
    }

    /**
     * 点击上传栏
     */
    public void performUploadClick() {
        // Fires the upload bar's own click listener, so the type popup opens exactly as if the bar
        // had been tapped.
        uploadLayout.performClick();
    }


    /**
     * 显示传输列表
     */
    public void showTransmitTab() {
        // Same steps as tapping the transfer tab but with no early return, so it works even when
        // that tab is already current.
        currentTab = 2;
        tabHost.setCurrentTab(currentTab);
        updateTabSelection(currentTab);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key-down is intercepted and consumed; the key-up and all other keys go to
        // the default dispatch, and this activity is not finished.
        if( event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN ) {
            Intent intent = new Intent();
            // Lock type 0, also the default when unset, opens CipherDiskActivity; any other value
            // opens CalcActivity.
            if( prefs.getInt(AppConstants.KEY_LOCK_TYPE, 0) == 0 ) {
                intent.setClass(context, CipherDiskActivity.class);
            } else {
                intent.setClass(context, CalcActivity.class);
            }

            startActivity(intent);
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * 拍照、录像等 Activity 返回
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 103:
                // Request 103 is the album picker; on RESULT_OK it shows the transfer tab and
                // sends intent_broadcast 1, whereas the capture branches below send 0.
                if (resultCode == RESULT_OK) {
                    // 相册选取完成，切换至传输界面
                    showTransmitTab();
                    // 发送广播，通知文件状态改变
                    Intent broadcastIntent = new Intent("com.elbelio.photo .load");
                    broadcastIntent.putExtra("intent_broadcast", 1);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                }
                break;

            case 111:
                // 延迟重置暂停标志位
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BaseActivity.mIsPausePrivate = false;
                    }
                }, 500L);

                if (resultCode == RESULT_OK) {
                    LoadInfoForDB bean = new LoadInfoForDB();
                    // Captured photos get sequential names from a prefs counter: with pic_name_num
                    // at 4, this row is named 5.jpg and 5 is stored back; commit writes
                    // synchronously, so the next capture reads the new value.
                    int picNameNum = prefs.getInt("pic_name_num", 0);
                    picNameNum++;
                    bean.setFileName(picNameNum + ".jpg");
                    prefs.edit().putInt("pic_name_num", picNameNum).commit();
                    bean.setFolderID(0);
                    bean.setFilePath(photoPath);
                    bean.setLoadType(1);
                    bean.setPicType(0);
                    bean.setStatus(1);
                    // The size is read from the file the camera wrote to photoPath; File.length
                    // returns 0 if the file is missing.
                    bean.setSize(new File(photoPath).length());
                    bean.setCreateTime(new Date().getTime());
                    // The row starts with status 1, folder 0 and load type 1, is flagged with
                    // setIsMustDelLocalPath(true), and copies the three upload tokens from prefs,
                    // which are empty strings when none are stored.
                    bean.setIsMustDelLocalPath(true);
                    bean.setUpTokenPic(prefs.getString(AppConstants.KEY_UP_TOKEN_PIC, ""));
                    bean.setUpTokenVideo(prefs.getString(AppConstants.KEY_UP_TOKEN_VIDEO, ""));
                    bean.setUpTokenID(prefs.getString(AppConstants.KEY_UP_TOKEN_ID, ""));
                    // The row is saved before the tab switch and broadcast, so receivers can
                    // already find it in the database.
                    bean.save();

                    // 切换至传输界面
                    showTransmitTab();
                    Intent broadcastIntent = new Intent("com.elbelio.photo .load");
                    broadcastIntent.putExtra("intent_broadcast", 0);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                }
                break;

            case 112:
                // 录像完成回调
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // With a null result intent, videoPath keeps its previous value, which is
                        // the empty string on the first recording.
                        videoPath = data.getStringExtra("intent_path");
                    }

                    LoadInfoForDB bean = new LoadInfoForDB();
                    // Same naming counter as for photos, under video_name_num: with the stored
                    // value at 2, this video is named 3.mp4.
                    int videoNameNum = prefs.getInt("video_name_num", 0);
                    videoNameNum++;
                    bean.setFileName(videoNameNum + ".mp4");
                    prefs.edit().putInt("video_name_num", videoNameNum).commit();
                    bean.setFolderID(0);
                    bean.setFilePath(videoPath);
                    bean.setLoadType(1);
                    // picType 1 here against 0 in the photo row is what distinguishes videos from
                    // photos in the stored rows.
                    bean.setPicType(1);
                    bean.setStatus(1);
                    bean.setSize(new File(videoPath).length());
                    bean.setCreateTime(new Date().getTime());
                    bean.setIsMustDelLocalPath(true);
                    bean.setUpTokenPic(prefs.getString(AppConstants.KEY_UP_TOKEN_PIC, ""));
                    bean.setUpTokenVideo(prefs.getString(AppConstants.KEY_UP_TOKEN_VIDEO, ""));
                    bean.setUpTokenID(prefs.getString(AppConstants.KEY_UP_TOKEN_ID, ""));

                    // The duration comes from preparing a MediaPlayer on the file; on IOException
                    // the row is saved without a duration, and release runs on either path.
                    MediaPlayer mediaPlayer =  new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(videoPath);
                        mediaPlayer.prepare();
                        int duration = mediaPlayer.getDuration();
                        bean.setDuration(duration);
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                    mediaPlayer.release();

                    bean.save();

                    showTransmitTab();

                    Intent broadcastIntent = new Intent("com.elbelio.photo .load");
                    broadcastIntent.putExtra("intent_broadcast", 0);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                }
                break;
        }
    }
}
