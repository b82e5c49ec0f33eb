/*
 * Runs a queue of local media files one at a time: encrypts each, uploads it through the Qiniu
 * UploadManager, then reports the stored key to the app server. Records come from the LitePal
 * table LoadInfoForDB. Control runs from onCreate or a pause through startNextUpload,
 * checkSpaceAndUpload and uploadToQiniu to reportUploadResult, and every end state reloads the
 * list and calls startNextUpload again until the list is empty and the service stops itself. The
 * fields currentInfo and cancelled are shared with the upload callbacks and the encryption thread,
 * which compare their captured record with currentInfo before acting. Each state change is
 * broadcast locally so screens can refresh.
 */
package com.elbelio.photo.iservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.elbelio.photo.R;
import com.elbelio.photo.iactivity.PrivacyFolderActivity;
import com.elbelio.photo.iapplication.MyApplication;
import com.elbelio.photo.iapplication.AppConstants;
import com.elbelio.photo.idata.FileInfo;
import com.elbelio.photo.idata.LoadInfoForDB;
import com.elbelio.photo.idata.UserInfo;
import com.elbelio.photo.iutil.DialogUtils;
import com.elbelio.photo.iutil.FileUtils;
import com.elbelio.photo.iutil.BitmapUtils;
import com.elbelio.photo.iutil.HashUtil;
import com.elbelio.photo.iutil.TextCallback;
import com.elbelio.photo.iutil.HttpUtils;
import com.elbelio.photo.iutil.PermissionConstants;
import com.elbelio.photo.iutil.KeyBuilder;
import com.elbelio.photo.iutil.Base64Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.persistent.FileRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Started service with no binding; it holds the record being uploaded in currentInfo and writes
 * status, progress, speed and failure reason back to its database row as they change.
 */
public class UploadService extends Service {
    private  SharedPreferences prefs;
    private File cacheDir;
    /**
     * Tokens chosen in checkSpaceAndUpload for the current record; upTokenPic is also used for
     * image thumbnails and upTokenVideo for video thumbnails.
     */
    private String upTokenPic,upTokenVideo,upTokenId;
    private UploadManager uploadManager;
    /**
     * Wall-clock time in ms of the previous progress callback, used as the start of each speed
     * interval.
     */
    private long lastProgressTime;
    /**
     * The record now in work; callbacks from older transfers compare against it and return when it
     * no longer matches.
     */
    private LoadInfoForDB currentInfo;
    /**
     * Keys filled in by the upload callbacks and sent to the server in reportUploadResult.
     */
    private String uploadedKey,uploadedVideoKey;
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while the service is alive.
     */
    private static UploadService instance;
    /**
     * Queue rebuilt from the database before each next record is chosen; its head becomes
     * currentInfo.
     */
    private List<LoadInfoForDB> pendingList;
    /**
     * Read by the upload's cancellation signal; set on pause, stop or lack of space, and cleared
     * when a new transfer starts.
     */
    private boolean cancelled;
    /**
     * Last command from onStartCommand: 1 pauses, 2 stops, any other value does nothing.
     */
    private int pauseState;
    private String userId;
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The user id stored here selects the per-user cache directory and is sent with each
        // report.
        prefs = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        userId = prefs.getString(AppConstants.KEY_USER_ID,"");
        // Per-user private directory under the app's files dir; the encrypted copy and the kept
        // cached original are placed by joining strings to this path.
        cacheDir = new File(getFilesDir() + "/" + userId + "/");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // The upload manager has to exist before the first startNextUpload, which may start a
        // transfer at once.
        initUploadManager();
        loadPendingList();
        startNextUpload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only talk to this service through start intents.
        return null;
    }

    private void loadPendingList(){
        pendingList = new ArrayList<>();
        // Records with status 2 (the value set when a transfer starts) come first, so an
        // interrupted transfer is resumed before waiting ones with status 1.
        pendingList.addAll(DataSupport.where("loadtype = ? and status = ?", "1", "2").find(LoadInfoForDB.class));
        // Only records with loadtype 1 are queued; paused (3), failed (4) and finished (6) rows
        // stay out of the list.
        pendingList.addAll(DataSupport.where("loadtype = ? and status = ?", "1", "1").find(LoadInfoForDB.class));
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a system restart; the queue started in onCreate simply carries
        // on.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        pauseState = intent.getIntExtra("intent_load_pause", 0);
        if (pauseState == 1) {
            //暂停:1
            if(currentInfo!=null)
            {
                // Status 3 takes the record out of the next loadPendingList, and the speed text is
                // cleared so a stale rate is not shown.
                currentInfo.setStatus(3);
                currentInfo.setUploadSpeed("");
                currentInfo.update(currentInfo.getId());
            }
            // The flag makes the Qiniu cancellation signal stop the running transfer, and the
            // failure callback then returns early instead of marking the record failed.
            cancelled = true;
            // The 100 ms delay lets the cancelled transfer wind down before the queue moves on to
            // the next waiting record.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadPendingList();
                    startNextUpload();
                }
            }, 100);
        } else if (pauseState == 2) {
            //停止:2
            if(currentInfo!=null)
            {
                currentInfo.setStatus(3);
                currentInfo.setUploadSpeed("");
                currentInfo.update(currentInfo.getId());
            }
            cancelled = true;
            // Stop leaves the rest of the queue in the database untouched; it is picked up again
            // the next time the service is created.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    private void startNextUpload(){
        // An empty queue ends the service, so every path that finishes a record can just call this
        // method again.
        if(pendingList.size()>0){
            currentInfo = pendingList.get(0);
            // Storage permission is requested on each record, because both the original file and
            // the encrypted copy are read from storage.
            Acp.getInstance(UploadService.this)
                    .request(new AcpOptions.Builder()
                            .setPermissions(PermissionConstants.STORAGE_PERMISSIONS)
                            .setDeniedMessage(getResources().getString(R.string.denied_msg_storage))
                            .setRationalMessage(getResources().getString(R.string.ration_msg_storage))
                            .build(), new AcpListener() {
                        @Override
                        public void onGranted() {
                            checkSpaceAndUpload();
                        }
                        @Override
                        public void onDenied(List<String> deniedPermissions) {
                            // On denial the service stops and the current record keeps its status,
                            // so it is queued again on the next start.
                            stopSelf();
                        }
                    });
        }
        else{
            stopSelf();
        }
    }

    private void checkSpaceAndUpload(){
        long availableSpace = 0;
        // Available space comes from the first stored UserInfo; with none it stays 0, so any file
        // larger than 0 bytes fails the space check.
        UserInfo userInfo = DataSupport.findFirst(UserInfo.class);
        if(userInfo!= null){
            availableSpace = userInfo.getAvailable();
        }
        // The stored value is in KB while the record size is in bytes; for example 500 KB becomes
        // 512,000 bytes, and a 600,000-byte file then fails the check.
        availableSpace *= 1024;
        //第一步：查询空间是否够用，不够提示空间不足并退出队列
        if(availableSpace < currentInfo.getSize()){
            //空间不足，队列全部标记失败并提示
            LoadInfoForDB failedValues = new LoadInfoForDB();//更新队列中所有文件的状态
            // An empty record used as a template: updateAll writes status 4 and the reason into
            // every queued row (status 1 or 2) in one statement.
            failedValues.setStatus(4);
            failedValues.setFailedReason(getResources().getString(R.string.space_not_enough));
            failedValues.updateAll("loadtype = ? and (status = ? or status = ?)","1","2","1");
            // Cancelling here keeps any transfer still running from reporting after the queue has
            // been failed.
            cancelled = true;
            stopSelf();
            Intent intent = new Intent("com.elbelio.photo .load");
            intent.putExtra("intent_broadcast", 1);
            intent.putExtra("intent_space_type", 1);
            // Space type 1 is both broadcast and saved in preferences, so a screen opened later
            // still sees the shortage.
            prefs.edit().putInt(AppConstants.SPACE_TYPE_KEY, 1).commit();
            LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
            return;
        }
        //第二步：查询文件的七牛key值，如果没有生成一个
        if (TextUtils.isEmpty(currentInfo.getQiuNiuKey())) {
            // The key keeps the file's extension with its dot, so "a.jpg" gives "DD.<id>.jpg" and
            // a name without a dot gives "DD.<id>".
            String ext = "";
            int idx = currentInfo.getFileName().lastIndexOf(".");
            if(idx >=0){
                ext = currentInfo.getFileName().substring(idx);
            }
            String key = "DD."  + DialogUtils.randomId() +ext;
            currentInfo.setQiuNiuKey(key);
            // Saving the key at once means a paused or restarted upload reuses the same key, which
            // lets the resume records match.
            currentInfo.update(currentInfo.getId());
        }
        //第三步：获取上传token
        if(!TextUtils.isEmpty(currentInfo.getUpTokenPic())){
            // A token stored on the record wins; the token in preferences is only the fallback.
            upTokenPic = currentInfo.getUpTokenPic();
        }
        else{
            upTokenPic = prefs.getString(AppConstants.KEY_UP_TOKEN_PIC,"");
        }
        if(!TextUtils.isEmpty(currentInfo.getUpTokenVideo())){
            upTokenVideo = currentInfo.getUpTokenVideo();
        }
        else{
            upTokenVideo = prefs.getString(AppConstants.KEY_UP_TOKEN_VIDEO,"");
        }
        upTokenId = currentInfo.getUpTokenID();
        // Image token by default; picType 0 is image, 1 video and 2 audio, and audio gets no
        // thumbnail.
        String cur_upToken = upTokenPic;
        if(currentInfo.getPicType() ==0 ){
            cur_upToken = upTokenPic;//图片
            // The thumbnail is uploaded as its own request and does not hold up the main upload
            // below.
            makeImageThumbnail();
        }
        else if(currentInfo.getPicType() == 1){
            cur_upToken = upTokenVideo;//视频
            makeVideoThumbnail();
        }
        else if(currentInfo.getPicType() ==2){
            cur_upToken = upTokenVideo;//音频
        }
        final String upToken = cur_upToken;
        final String encryptPath = cacheDir.getAbsolutePath() + currentInfo.getQiuNiuKey();
        //第四步：查询加密文件是否存在，如果存在上传，不存在加密再上传失败处理
        File encryptedFile = new File(currentInfo.getFileEncryptPath());
        // An encrypted copy left by an earlier attempt is uploaded directly, so encryption is not
        // repeated on resume.
        if(encryptedFile.exists()){
            uploadToQiniu(upToken);
        }
        else {
            File localFile = new File(currentInfo.getFilePath());
            // With neither the encrypted copy nor the original present, the record is failed and
            // the queue moves on.
            if(!localFile.exists()){
                //加密文件和本地文件都不存在，判定上传失败。
                currentInfo.setStatus(4);
                currentInfo.setFailedReason(getResources().getString(R.string.local_file_no_exist));
                currentInfo.update(currentInfo.getId());

                Intent intent = new Intent("com.elbelio.photo .load");
                intent.putExtra("intent_broadcast", 1);
                LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                loadPendingList();
                startNextUpload();
            }
            else{
                // Status 7 is the encrypting state that runIfEncrypting checks; a pause or stop
                // changes it to 3, and the result of the encryption is then dropped.
                currentInfo.setStatus(7);//提示加密中
                currentInfo.update(currentInfo.getId());

                Intent intent = new Intent("com.elbelio.photo .load");
                intent.putExtra("intent_broadcast", 1);
                intent.putExtra("intent_space_type", 0);
                prefs.edit().putInt(AppConstants.SPACE_TYPE_KEY, 0).commit();
                LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                // Encryption runs on a worker thread. What follows it runs on the main thread, and
                // only while this record is still being encrypted (not paused or stopped meanwhile).
                final LoadInfoForDB record = currentInfo;
                // The record is captured before the thread starts, so the worker encrypts the file
                // of this record even if currentInfo changes meanwhile.
                new Thread(new Runnable() {//使用子线程加密上传，不阻塞主UI
                    @Override
                    public void run() {
                        try {
                            // The encrypted copy is written to encryptPath; any exception from the
                            // encryption leads to the failure branch below.
                            Base64Utils.encryptFile(new File(record.getFilePath()), new File(encryptPath));
                            runIfEncrypting(record, new Runnable() {
                                @Override
                                public void run() {
                                    // The new path is set only in memory here; uploadToQiniu saves
                                    // it with the status change, since it calls update on the
                                    // record.
                                    currentInfo.setFileEncryptPath(encryptPath);
                                    uploadToQiniu(upToken);
                                }
                            });
                        } catch (Exception e) {
                            runIfEncrypting(record, new Runnable() {
                                @Override
                                public void run() {
                                    currentInfo.setStatus(4);
                                    currentInfo.setFailedReason(getResources().getString(R.string.load_encrypt_failed));
                                    currentInfo.update(currentInfo.getId());
                                    Intent intent = new Intent("com.elbelio.photo .load");
                                    intent.putExtra("intent_broadcast", 1);
                                    LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                                    loadPendingList();
                                    startNextUpload();
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }

    /** Runs step on the main thread if record is still the current one and still encrypting (7). */
    private void runIfEncrypting(final LoadInfoForDB record, final Runnable step) {
        // Posting to the main looper keeps every read and write of currentInfo on one thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Both checks are needed: the record may have been replaced by the next one, or
                // paused while staying current.
                if (record == currentInfo && record.getStatus() == 7) {
                    step.run();
                }
            }
        });
    }

    private void uploadToQiniu(String upToken){
        // The first speed interval is counted from the start of the transfer.
        lastProgressTime = new Date().getTime();
        // Status 2 puts the record first in the queue if the service is restarted mid-transfer.
        currentInfo.setStatus(2);
        currentInfo.update(currentInfo.getId());

        Intent intent = new Intent("com.elbelio.photo .load");
        intent.putExtra("intent_broadcast", 1);
        intent.putExtra("intent_space_type", 0);
        prefs.edit().putInt(AppConstants.SPACE_TYPE_KEY, 0).commit();
        LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);

        // The flag is cleared here so that a pause from an earlier file does not cancel this one.
        // A transfer whose record is no longer the current one (paused, and the queue moved on) is
        // cancelled too, and its callbacks change nothing.
        cancelled = false;
        final LoadInfoForDB record = currentInfo;

        // Files above the 2 MB threshold set in initUploadManager go up in 2 MB chunks, and the
        // recorder lets an interrupted chunked upload continue.
        uploadManager.put(currentInfo.getFileEncryptPath(), currentInfo.getQiuNiuKey(), upToken, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                //res包含hash、key等信息，具体字段取决于上传策略的设置
                Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + res);
                // A callback of a replaced transfer has no effect, because currentInfo already
                // belongs to another record.
                if(record != currentInfo){
                    return;
                }
                // A successful upload does not finish the record; status 6 is only set once the
                // server accepts the report.
                if(info.isOK()){
                    //上传成功，上报服务器
                    uploadedKey = key;
                    reportUploadResult();
                }
                else{
                    // A transfer stopped by pause or stop ends here as a failure; returning keeps
                    // the status 3 written by onStartCommand.
                    if(cancelled){
                        return;
                    }
                    currentInfo.setStatus(4);
                    currentInfo.setFailedReason(info.error);
                    currentInfo.update(currentInfo.getId());
                    Intent intent = new Intent("com.elbelio.photo .load");
                    intent.putExtra("intent_broadcast", 1);
                    LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                    loadPendingList();
                    startNextUpload();
                }
            }
        }, new UploadOptions(null, null, false, new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                Log.i("qiniu", key + ": " + percent);
                if(record != currentInfo){
                    return;
                }
                // Progress is stored in thousandths: percent 0.25 becomes 250, a full upload 1000.
                int per = (int)(percent * 1000);
                // Both times are taken on each callback, so period is the gap since the previous
                // callback, whether or not speed was updated.
                long period = new Date().getTime()-lastProgressTime;//每次进来的时间间隔
                lastProgressTime = new Date().getTime();
                // Speed is recalculated only after at least 200 ms and only when progress grew.
                // Size times the gain in thousandths, divided by the gap in ms, gives bytes per
                // second: 10,000,000 bytes × 20 / 400 ms = 500,000, then formatted with "/s".
                if(period>=200&&per>currentInfo.getProgress()){
                    //计算平均每ms长度，再乘以上传百分比，平均每次进来的时间间隔即速度
                    String speed = FileUtils.formatSize(currentInfo.getSize()*(per - currentInfo.getProgress()) / period )+"/s";
                    currentInfo.setUploadSpeed(speed);
                }
                // Progress is saved on every callback, so the row always shows the last reported
                // value.
                currentInfo.setProgress(per);
                currentInfo.update(currentInfo.getId());

                Intent intent = new Intent("com.elbelio.photo .load");
                intent.putExtra("intent_broadcast", 1);
                LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
            }
        }, new UpCancellationSignal() {
            @Override
            public boolean isCancelled() {
                // The signal is polled by the upload manager; it stops the transfer after a pause
                // or stop, or once the queue has moved on to another record.
                return cancelled || record != currentInfo;
            }
        }));
    }

    private void makeImageThumbnail(){
        // The flag lives on the record, so a resumed upload skips a thumbnail that was already
        // sent.
        if(currentInfo.isThumb_Success()){//缩略图生成成功，不需要重复生成
            return;
        }
        // The image thumbnail key is the file key with "DD." replaced by "DD.320", e.g.
        // "DD.<id>.jpg" becomes "DD.320<id>.jpg".
        final String thumbKey = currentInfo.getQiuNiuKey().replace("DD.","DD.320");
        final LoadInfoForDB record = currentInfo;
        // The original, not the encrypted copy, is decoded and scaled to 320 before compressing.
        Bitmap sourceBitmap = BitmapUtils.decodeSampledBitmap(currentInfo.getFilePath());//得到原始Bitmap
        Bitmap bitmap = BitmapUtils.scaleBitmap(sourceBitmap, 320);
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (bitmap == null) {
            return;
        }
        // JPEG at quality 60, then encoded with Base64Utils before upload, so the thumbnail is
        // stored encoded as the main file is.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);

        uploadManager.put(Base64Utils.encode(bos.toByteArray()), thumbKey, upTokenPic, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                if(info.isOK()) {
                    // The flag is set on the captured record, not on currentInfo, so it lands on
                    // the right file even if the queue has moved on.
                    record.setThumb_Success(true);
                }
            }
        },null);

    }
    private void makeVideoThumbnail(){
        // The video thumbnail key swaps the last extension for ".jpg"; a key with no dot after the
        // first character is used as it stands.
        int idx = currentInfo.getQiuNiuKey().lastIndexOf(".");
        String finalKey = currentInfo.getQiuNiuKey();
        if(idx>0){
            finalKey = currentInfo.getQiuNiuKey().substring(0,idx)+".jpg";
        }

        final String thumbKey = finalKey;
        // The key reported for this file: the thumbnail's once it has uploaded, none until then.
        uploadedVideoKey = currentInfo.isThumb_Success() ? thumbKey : null;
        if(currentInfo.isThumb_Success()){//缩略图生成成功，不需要重复生成
            return;
        }
        final LoadInfoForDB record = currentInfo;
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // MINI_KIND asks the platform for a small frame from the video; a null bitmap ends here
        // with no thumbnail and no key.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(currentInfo.getFilePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            return;
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);
        uploadManager.put(Base64Utils.encode(bos.toByteArray()), thumbKey, upTokenVideo, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                //res包含hash、key等信息， 一般用info.statusCode == 200 作为成功条件
                Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + res);
                // The key is kept only for the record still current, as reportUploadResult reads
                // this field for the current video.
                if(info.isOK() && record == currentInfo) {
                    // The thumbnail key is reported to the server as "key" for videos.
                    uploadedVideoKey = key;
                    currentInfo.setThumb_Success(true);
                }
            }
        },null);
    }

    private void initUploadManager(){
        // 断点记录文件保存在临时目录
        FileRecorder fileRecorder = null ;
        try {
            // Resume records are kept in the temp directory. If this fails, the recorder stays null
            // and uploads do not resume.
            String path = System.getProperty("java.io.tmpdir");
            // The temp directory is created if missing, since the recorder writes its resume files
            // there.
            if(!new File(path).exists()){
                new File(path).mkdirs();
            }
            fileRecorder = new FileRecorder(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Builds a record name from the key, "_._" and the file's absolute path reversed.
        KeyGenerator keyGen = new KeyGenerator(){
            @Override
            public String gen(String key, File file){
                return key + "_._" + new StringBuffer(file.getAbsolutePath()).reverse();
            }
        };

        // 重用uploadManager。一般地，只需要创建一个uploadManager对象
        Configuration config = HttpUtils.uploadConfigBuilder()
                .recorder(fileRecorder, null)    // 断点记录，未指定key生成方式
                .chunkSize(2 * 1024 * 1024)        // 分块上传时，每块的大小
                .putThreshhold(2 * 1024 * 1024) // 启用分块上传的阈值
                .build();

        // One manager is created per service instance and shared by the main uploads and the
        // thumbnail uploads.
        uploadManager = new UploadManager(config);
    }

    private void reportUploadResult(){
        // The same timestamp goes into the request and into the signed token, so both carry the
        // same value.
        final long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("timestamp",""+timestamp);
        params.put("userid",userId);

        params.put("key1",currentInfo.getFileName());
        params.put("folderid",currentInfo.getFolderID()+"");
        params.put("uptokenid",upTokenId);
        // The token is built from the timestamp and the user id; the server response is checked
        // below with the same builder, but with the arguments in the opposite order.
        params.put("token", KeyBuilder.buildToken(timestamp+"",userId));
        final LoadInfoForDB record = currentInfo;
        String url ="";
        // Each media type posts to its own handler with its own key and size fields; another
        // picType leaves the url empty.
        if(currentInfo.getPicType()==0){
            //图片上传
            url = "DDAXMAddPic.ashx";
            params.put("key",uploadedKey);
            params.put("picsize",currentInfo.getSize()/1024+"");//kb
        }
        else if(currentInfo.getPicType()==1){
            //视频上传
            url = "DDAXMAddVideo.ashx";
            params.put("key",uploadedVideoKey);
            params.put("key2",uploadedKey);
            params.put("videosize",currentInfo.getSize()/1024+"");//kb
            // Seconds are whole and at least 1: 800 ms gives 0, raised to 1, and 2,500 ms gives 2.
            int sec = currentInfo.getDuration()/1000;
            if(sec==0){
                sec=1;
            }
            params.put("videosec", sec+"");
        }
        else if(currentInfo.getPicType()==2){
            //音频上传
            url = "DDAXMAddAudio.ashx";
            params.put("key3",uploadedKey);
            params.put("audiosize",currentInfo.getSize()/1024+"");//kb
            int sec = currentInfo.getDuration()/1000;
            if(sec==0){
                sec=1;
            }
            params.put("audiosec", sec+"");
        }

        // The reply comes back through TextCallback, where it is parsed and the record is finished
        // or failed.
        HttpUtils.post(UploadService.this, url, params,
                new TextCallback() {

                    @Override
                    public void onResult(String res) {
                        // A record paused while it was reported is left paused; the queue has
                        // moved on to another record.
                        if(record != currentInfo){
                            return;
                        }
                        int code;
                        String des = "";
                        long availableSpace=0;
                        String token = "";
                        int fileId = 0,folderId = 0;
                        String filename = "";
                        String pic = "";
                        try {
                            JSONObject obj = new JSONObject(res);
                            // A missing code counts as 1 (success); a reply that cannot be parsed
                            // sets -999, so it is handled as a failed upload.
                            code = obj.optInt("code",1);
                            des = obj.optString("des");
                            JSONObject rs = obj.optJSONObject("result");
                            if (rs == null) {
                                //无返回结果
                            } else {
                                availableSpace=rs.optLong("Available");
                                token = rs.optString("AvailableToken");
                                fileId = rs.optInt("FileID");
                                folderId = rs.optInt("FolderID");
                                filename=rs.optString("FileName");
                                pic=rs.optString("Pic");
                            }
                        } catch (Exception e) {
                            //解析失败按上传失败处理
                            e.printStackTrace();
                            code = -999;
                        }
                        try {
                            // Any positive code counts as accepted by the server.
                            if (code > 0) {
                                //标记文件夹需要刷新
                                if(currentInfo.getPicType() ==0){
                                    PrivacyFolderActivity.picFolderDirty = true;
                                }
                                else if(currentInfo.getPicType() ==1||currentInfo.getPicType() ==2){
                                    PrivacyFolderActivity.videoFolderDirty = true;
                                }
                                // The encrypted copy is only needed for the transfer and is
                                // removed once the server has the file.
                                File temp = new File(currentInfo.getFileEncryptPath());
                                if(temp.exists()){
                                    temp.delete();
                                }
                                // The original is kept in the per-user cache under a hash of its
                                // file name, and the record is pointed there only if the copy
                                // succeeds.
                                String cachePath = cacheDir.toString()+ HashUtil.hash(currentInfo.getFileName());
                                if(FileUtils.copyFile(currentInfo.getFilePath(),cachePath)){
                                    // The original is deleted when the user preference asks for it
                                    // or the record requires it; the media scanner broadcast lets
                                    // the gallery drop the removed file.
                                    if (prefs.getBoolean("is_del_pic", false)||currentInfo.isMustDelLocalPath()) {
                                        File del = new File(currentInfo.getFilePath());
                                        if(del.delete()){
                                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + currentInfo.getFilePath())));
                                        }
                                    }
                                    currentInfo.setFilePath(cachePath);//更新到缓存后的地址
                                }
                                //更新空间
                                String stringForSign = availableSpace + "";
                                // The new available space is stored only when the server's
                                // AvailableToken matches the token built from the user id and that
                                // amount.
                                if(KeyBuilder.buildToken(userId, stringForSign).equals(token)){
                                    UserInfo userInfo = DataSupport.findFirst(UserInfo.class);
                                    userInfo.setAvailable(availableSpace);
                                    userInfo.update(userInfo.getID());
                                }
                                //更新数据库
                                currentInfo.setStatus(6);
                                currentInfo.update(currentInfo.getId());

                                // A FileInfo row is saved from the server's reply so the folder
                                // screens can list the new file at once.
                                FileInfo fileInfo = new FileInfo();
                                fileInfo.setFileID(fileId);
                                fileInfo.setFileNameNew(filename);
                                fileInfo.setPicNew(pic);
                                fileInfo.setFolderID(folderId);
                                fileInfo.setFileSize(currentInfo.getSize()/1024);
                                fileInfo.setLocalName(currentInfo.getFileName());
                                fileInfo.setSaveLocalName(currentInfo.getFilePath());

                                fileInfo.save();
                                //预先缓存url
                                String preUrl = "";
                                if(currentInfo.getPicType() ==0){
                                    preUrl = fileInfo.getFileNameNew();
                                }
                                else if(currentInfo.getPicType() ==1){
                                    preUrl = fileInfo.getPicNew();
                                }
                                else if(currentInfo.getPicType() ==2){
                                    preUrl = "";
                                }
                                // The file's image URL is loaded once so Glide has it cached; the
                                // target ignores the bitmap.
                                Glide.with(MyApplication.getInstance()).load(preUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> animation) {

                                    }
                                });
                                //缓存结束

                                Intent intent = new Intent("com.elbelio.photo .load");
                                // Broadcast value 2 tells listeners a file finished, where 1
                                // signals a state or progress change.
                                intent.putExtra("intent_broadcast", 2);
                                LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);

                                loadPendingList();
                                startNextUpload();
                            }
                            else {
                                // A rejected report fails the record with the server's text, or a
                                // stock message when the server sent none.
                                currentInfo.setStatus(4);
                                if(!TextUtils.isEmpty(des)){
                                    currentInfo.setFailedReason(des);
                                }
                                else{
                                    currentInfo.setFailedReason(getResources().getString(R.string.load_upload_failed2));
                                }
                                currentInfo.update(currentInfo.getId());
                                Intent intent = new Intent("com.elbelio.photo .load");
                                intent.putExtra("intent_broadcast", 1);
                                LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                                loadPendingList();
                                startNextUpload();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
