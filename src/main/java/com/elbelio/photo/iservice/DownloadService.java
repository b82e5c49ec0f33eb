/*
 * Works through queued downloads one at a time, reading tasks from the LoadInfoForDB table, saving
 * each status change back to it and sending a local broadcast so receivers can refresh. onCreate
 * restores OkDownload's stored tasks, loads the queue and starts its first entry; each finish,
 * failure or pause reloads the queue from the database and starts whatever is first, and the
 * service stops itself once the queue is empty or storage permission is denied. A task whose path
 * names an existing file is copied; any other path is downloaded, then possibly decoded and copied
 * privately, with slow steps on threads that end through onMain.
 */
package com.elbelio.photo.iservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elbelio.photo.R;
import com.elbelio.photo.iapplication.AppConstants;
import com.elbelio.photo.idata.FileInfo;
import com.elbelio.photo.idata.LoadInfoForDB;
import com.elbelio.photo.iutil.Base64Utils;
import com.elbelio.photo.iutil.FileUtils;
import com.elbelio.photo.iutil.HashUtil;
import com.elbelio.photo.iutil.LogUtils;
import com.elbelio.photo.iutil.PermissionConstants;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;
import com.elbelio.photo.iservice.DownloadListener;
import com.lzy.okserver.download.DownloadTask;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 下载后台服务
 */

public class DownloadService extends Service {

    /**
     * Rebuilt from the database by loadTasks; startNextTask always takes index 0.
     */
    private List<LoadInfoForDB> pendingTasks;
    /**
     * Task being worked on; the download listener, the worker threads and the pause handling all
     * read and update this one row.
     */
    private LoadInfoForDB currentTask;
    /**
     * OkDownload task of the latest download; null until a download first starts, and never
     * cleared afterwards.
     */
    private DownloadTask currentDownload;
    /**
     * Last command read from a start intent: 1 and 2 act, and 0 is read when the extra is absent.
     */
    private int pauseAction;
    /** True while a copy or decode thread runs; that thread starts the next task itself. */
    private boolean working;

    @Override
    public void onCreate() {
        super.onCreate();
        // Puts the task records kept by OkDownload's DownloadManager back into OkDownload before
        // any task starts.
        OkDownload.restore(DownloadManager.getInstance().getAll());
        loadTasks();
        startNextTask();
    }

    private void loadTasks() {
        pendingTasks = new ArrayList<>();
        // Tasks with status 2 come first, then status 1, both of load type 2. startDownload sets 2
        // on the task it starts, so a task cut off while running is taken up again ahead of
        // waiting ones; statuses 3, 4 and 6 set elsewhere in this class are left out, which is how
        // a paused, failed or finished task drops from the queue.
        pendingTasks.addAll(DataSupport.where(" loadtype = ? and status = ?", "2", "2").find(LoadInfoForDB.class));
        pendingTasks.addAll(DataSupport.where("loadtype = ? and status = ?", "2", "1").find(LoadInfoForDB.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the service, and it carries no command; 1
        // pauses and continues with the next task, 2 pauses and stops the service, anything else is
        // ignored.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        pauseAction = intent.getIntExtra("intent_load_pause", 0);
        if (pauseAction == 1) {
            // 暂停
            if (currentDownload != null) {
                if (currentTask != null) {
                    // Status 3 keeps this task out of loadTasks, so the reload below moves on to
                    // another task; the speed text is cleared since no transfer runs.
                    currentTask.setStatus(3);
                    currentTask.setUploadSpeed("");
                    currentTask.update(currentTask.getId());
                }
                // Uses the same tag given to TaskDownloadListener in startDownload, so the
                // listener stops updating the paused task.
                currentDownload.unRegister("DesListener");
                currentDownload.pause();
            }
            // The short delay gives the pause time to settle before the next task is started. A copy
            // or decode under way can't be paused; it finishes its task and starts the next one.
            if (!working) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadTasks();
                        startNextTask();
                    }
                }, 100);
            }
        } else if (pauseAction == 2) {
            // 停止
            if (currentDownload != null) {
                if (currentTask != null) {
                    currentTask.setStatus(3);
                    currentTask.setUploadSpeed("");
                    currentTask.update(currentTask.getId());
                }
                currentDownload.unRegister("DesListener");
                currentDownload.pause();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (currentDownload != null) {
            // Detaches the listener so the OkDownload task no longer calls back into this service
            // after it is destroyed.
            currentDownload.unRegister("DesListener");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding returns no interface.
        return null;
    }

    private void startNextTask() {
        // The first task becomes current before permission is asked, because the grant callback
        // goes straight to startDownload, which reads it.
        if (pendingTasks.size() > 0) {
            currentTask = pendingTasks.get(0);
            Acp.getInstance(DownloadService.this)
                    .request(new AcpOptions.Builder().setPermissions(PermissionConstants.STORAGE_PERMISSIONS)
                                    .setDeniedMessage(getResources().getString(R.string.denied_msg_storage))
                                    .setRationalMessage(getResources().getString(R.string.ration_msg_storage))
                                    .build(),
                            new AcpListener() {
                                @Override
                                public void onGranted() {
                                    startDownload();
                                }

                                @Override
                                public void onDenied(List<String> deniedPermissions) {
                                    // Denial stops the service and leaves the task's stored status
                                    // unchanged.
                                    stopSelf();
                                }
                            });
        } else {
            stopSelf();
        }
    }

    private void startDownload() {
        // Status 2 is saved before any work so a restart of the service picks this task up first,
        // and broadcast value 1 tells receivers to refresh.
        currentTask.setStatus(2);
        currentTask.update(currentTask.getId());
        Intent intent = new Intent("com.elbelio.photo .load");
        intent.putExtra("intent_broadcast", 1);
        LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
        // The stored path doubles as the source: if it names an existing local file the task is a
        // copy, otherwise it is used as the URL to download.
        if (currentTask.getFilePath() != null && new File(currentTask.getFilePath()).exists()) {  // 文件已存在
            // An app-cache task whose file is already present needs no work and is marked done at
            // once with status 6 and broadcast value 2.
            if (currentTask.isOnlyAppCache()) {   // 仅保存在应用缓存中
                currentTask.setStatus(6);
                currentTask.update(currentTask.getId());
                Intent doneIntent = new Intent("com.elbelio.photo .load");
                doneIntent.putExtra("intent_broadcast", 2);
                LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(doneIntent);
                loadTasks();
                startNextTask();
            } else {  // 保存到公共目录
                final File downloadDir = new File(AppConstants.downloadDir);
                if (!downloadDir.exists()) { // 判断文件目录是否存在
                    downloadDir.mkdirs();
                }
                // File ID 12 and name a.jpg give 12_a.jpg; the name is appended to downloadDir
                // directly, so that path has to end with a separator.
                final String fileName = currentTask.getFileID() + "_" + currentTask.getFileName();
                final String targetPath = AppConstants.downloadDir + fileName;
                // The copy runs off the main thread; once it ends, the task is finished and the next
                // one started on the main thread.
                working = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean copied = FileUtils.copyFile(currentTask.getFilePath(), targetPath);
                        onMain(new Runnable() {
                            @Override
                            public void run() {
                                // The path is moved to the public copy only when the copy succeeded;
                                // a failed copy fails the task.
                                if (copied) {
                                    currentTask.setFilePath(targetPath);
                                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + targetPath)));
                                    currentTask.setStatus(6);
                                } else {
                                    currentTask.setStatus(4);
                                    currentTask.setFailedReason(getResources().getString(R.string.load_down_failed));
                                }
                                currentTask.update(currentTask.getId());
                                Intent intent = new Intent("com.elbelio.photo .load");
                                // Value 2 reports a finished task, value 1 only a state change,
                                // here the failure.
                                intent.putExtra("intent_broadcast", copied ? 2 : 1);
                                LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
                                loadTasks();
                                startNextTask();
                            }
                        });
                    }
                }).start();
            }
        } else {  // 文件不存在
            String fileName;
            String dirPath;
            // App-cache downloads get a hashed name inside a folder under getFilesDir, named by
            // the string stored under AppConstants.dirKey in the pre_calc preferences; public ones
            // keep the fileID_name form in downloadDir.
            if (currentTask.isOnlyAppCache()) {  // 仅保存在应用缓存中
                fileName = HashUtil.hash(currentTask.getFileID() + "_" + currentTask.getFileName());
                SharedPreferences shp_calc = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
                String key_dir_cipher = shp_calc.getString(AppConstants.dirKey, "");
                dirPath = getFilesDir() + "/" + key_dir_cipher + "/";
            } else {
                fileName = currentTask.getFileID() + "_" + currentTask.getFileName();
                dirPath = AppConstants.downloadDir;
            }
            // The URL serves as both the request and the OkDownload tag, which is how onError
            // finds this task again; save() stores the task so the restore in onCreate can bring
            // it back.
            currentDownload = OkDownload.request(currentTask.getFilePath(),
                    OkGo.get(currentTask.getFilePath()))
                    .fileName(fileName)
                    .folder(dirPath)
                    .save()
                    .register(new TaskDownloadListener("DesListener"));

            // The choice rests only on whether the target file is present, not on any progress
            // OkDownload has stored.
            if (!new File(dirPath, fileName).exists()) {
                currentDownload.restart();  // 重新建立链接下载文件
            } else {
                currentDownload.start();  // 继续断点下载文件
            }
        }
    }

    /** Ends a copy or decode thread: runs the rest of its task on the main thread. */
    private void onMain(final Runnable rest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Cleared before rest runs, because rest may start the next task and set the flag
                // again for a new thread.
                working = false;
                rest.run();
            }
        });
    }

    /** 将文件标记为已完成并广播更新 */
    private void markCompleted(File file) {
        // Saves status 6 with the final absolute path, asks the media scanner to index the file
        // and sends broadcast value 2; reached from onFinish directly or through onMain, and ends
        // by reloading the queue and starting the next task.
        currentTask.setStatus(6);
        currentTask.setFilePath(file.getAbsolutePath());
        currentTask.update(currentTask.getId());
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + file.getAbsolutePath())));
        Intent intent = new Intent("com.elbelio.photo .load");
        intent.putExtra("intent_broadcast", 2);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        loadTasks();
        startNextTask();
    }

    /**
     * Keeps a private copy of a public download under the hashed name in the preference-named
     * folder; only when the copy succeeds are the FileInfo rows with this file ID pointed at both
     * the private copy and the public file, and a failed copy changes nothing.
     */
    private void saveToPrivateDir(File file) {
        SharedPreferences shp_calc = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        String key_dir_cipher = shp_calc.getString(AppConstants.dirKey, "");
        File filedir = new File(getFilesDir() + "/" + key_dir_cipher);
        if (!filedir.exists()) {
            filedir.mkdirs();
        }
        String path_file = filedir.toString() + "/"
                + HashUtil.hash(currentTask.getFileID() + "_" + currentTask.getFileName());
        if (FileUtils.copyFile(file.getAbsolutePath(), path_file)) {
            FileInfo item = new FileInfo();
            item.setSaveLocalName(path_file);
            item.setDownloadPath(file.getAbsolutePath());
            item.updateAll("fileid= ?", "" + currentTask.getFileID());
        }
    }

    /** 下载监听器 */
    private class TaskDownloadListener extends DownloadListener {

        public TaskDownloadListener(Object tag) {
            super(tag);
        }

        @Override
        public void onStart(Progress element) {

        }

        @Override
        public void onProgress(Progress progress) {
            // Progress is stored in thousandths: a fraction of 0.4567 gives 456.7, which the int
            // cast truncates to 456.
            currentTask.setProgress((int) (progress.fraction * 1000.0F));
            currentTask.setCurrentSize(progress.currentSize);
            currentTask.setSize(progress.totalSize);
            currentTask.setUploadSpeed(FileUtils.formatSize(progress.speed) + "/s");
            currentTask.update(currentTask.getId());
            Intent intent = new Intent("com.elbelio.photo .load");
            intent.putExtra("intent_broadcast", 1);
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
        }

        @Override
        public void onError(Progress progress) {
            // Finds the task by the same URL tag used in startDownload and pauses it; status 4
            // then keeps it out of the reloaded queue, so the next task starts.
            OkDownload.getInstance().getTask(currentTask.getFilePath()).pause();
            currentTask.setStatus(4);
            currentTask.setFailedReason(getResources().getString(R.string.load_down_failed));
            currentTask.update(currentTask.getId());

            Intent intent = new Intent("com.elbelio.photo .load");
            intent.putExtra("intent_broadcast", 1);
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);

            loadTasks();
            startNextTask();
        }

        @Override
        public void onFinish(final File file, Progress element) {
            LogUtils.log("dev-------------------file==" + file.getAbsolutePath() + "   length==" + file.length());
            if (currentTask.isOnlyAppCache()) {  // 仅保存在应用缓存中
                // Paths containing DD. are decoded in place on a worker thread, with status 8 and
                // broadcast value 1 sent first; any other file completes at once.
                if (currentTask.getFilePath().contains("DD.")) { // 为加密文件
                    currentTask.setStatus(8);
                    currentTask.update(currentTask.getId());

                    Intent intent = new Intent("com.elbelio.photo .load");
                    intent.putExtra("intent_broadcast", 1);
                    LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);

                    working = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Base64Utils.decodeFile(file);

                            FileInfo item = new FileInfo();
                            item.setSaveLocalName(file.getAbsolutePath());
                            // The FileInfo row is updated on the worker thread, before the task
                            // itself is marked done on the main thread.
                            item.updateAll("fileid= ?", "" + currentTask.getFileID());

                            onMain(new Runnable() {
                                @Override
                                public void run() {
                                    markCompleted(file);
                                }
                            });
                        }
                    }).start();
                } else {   // 非加密文件
                    // App-cache downloads already sit in the private folder, so FileInfo only
                    // records the downloaded path.
                    FileInfo item = new FileInfo();
                    item.setSaveLocalName(file.getAbsolutePath());
                    item.updateAll("fileid= ?", "" + currentTask.getFileID());

                    markCompleted(file);
                }
            } else {  // 保存到公共目录
                // Public downloads also get a private copy through saveToPrivateDir, made after
                // decoding when the path contains DD..
                if (currentTask.getFilePath().contains("DD.")) { // 为加密文件
                    currentTask.setStatus(8);
                    currentTask.update(currentTask.getId());

                    Intent intent = new Intent("com.elbelio.photo .load");
                    intent.putExtra("intent_broadcast", 1);
                    LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);

                    working = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Base64Utils.decodeFile(file);

                            // Runs after decodeFile, so the private copy holds the decoded
                            // content.
                            saveToPrivateDir(file);

                            onMain(new Runnable() {
                                @Override
                                public void run() {
                                    markCompleted(file);
                                }
                            });
                        }
                    }).start();
                } else {   // 非加密文件
                    saveToPrivateDir(file);

                    markCompleted(file);
                }
            }
        }

        @Override
        public void onRemove(Progress element) {

        }

    }
}
