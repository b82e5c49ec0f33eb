/*
 * Records microphone audio to an .m4a file in the camera directory, then saves it as a queued
 * upload record, starts the upload service and closes the screen. One button toggles between the
 * two states. With no recorder, it asks for the record-audio permission and starts recording once
 * that is granted; with a live recorder, it stops. The recorder field is the shared state that
 * marks a recording in progress, and a one-second handler loop repaints the elapsed time while it
 * runs. A failed start or stop, the back key during recording and destruction all release the
 * recorder, and the first three also delete the partial file.
 */
package com.elbelio.photo.iactivity;

import android.Manifest;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elbelio.photo.R;
import com.elbelio.photo.iapplication.AppConstants;
import com.elbelio.photo.idata.LoadInfoForDB;
import com.elbelio.photo.iservice.UploadService;
import com.elbelio.photo.iutil.DialogUtils;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * 录音，停止后加入上传队列（录音放在视频的文件夹中）
 */
public class RecordSoundActivity extends BaseActivityForPrivacy {

    private Button recordButton;
    private TextView timeText;
    private MediaRecorder recorder;
    private String soundPath;
    private long startTime;
    /**
     * Created during construction on the main thread, so timeRunnable runs there and may update
     * the views.
     */
    private Handler handler = new Handler();

    /**
     * Reposts itself every second until removeCallbacks is called, which happens on every stop,
     * discard and destroy path.
     */
    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            // Integer division truncates to whole seconds, so 2,999 ms elapsed shows as 2.
            timeText.setText(DialogUtils.formatDuration((SystemClock.elapsedRealtime() - startTime) / 1000));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_sound);
        toolbar_title.setText(R.string.sound_title);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        recordButton = (Button) findViewById(R.id.btn_record);
        timeText = (TextView) findViewById(R.id.tv_record_time);
        timeText.setText(DialogUtils.formatDuration(0));

        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar icon sends a synthetic back press with repeat count 0 through
                // onKeyDown, so it gets the same discard-before-leaving handling as the hardware
                // key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null recorder means recording is in progress, so this press stops it;
                // permission is only requested on the way to starting.
                if (recorder != null) {
                    stopRecord();
                    return;
                }
                Acp.getInstance(mContext)
                        .request(new AcpOptions.Builder()
                                        .setPermissions(Manifest.permission.RECORD_AUDIO)
                                        .setDeniedMessage(getString(R.string.sound_denied_msg))
                                        .setRationalMessage(getString(R.string.sound_ration_msg))
                                        .build(),
                                new AcpListener() {
                                    @Override
                                    public void onGranted() {
                                        startRecord();
                                    }

                                    // Denial does nothing here, so the button keeps its start
                                    // text.
                                    @Override
                                    public void onDenied(List<String> deniedPermissions) {
                                    }
                                });
            }
        });
    }

    private void startRecord() {
        // Guards against creating a second recorder while one already exists.
        if (recorder != null) {
            return;
        }
        File dir = new File(AppConstants.CAMERA_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The current millisecond timestamp keeps file names from colliding between recordings.
        soundPath = AppConstants.CAMERA_PATH + "sound_" + System.currentTimeMillis() + ".m4a";
        recorder = new MediaRecorder();
        try {
            // MediaRecorder requires this order: source, format, encoder, output file, then
            // prepare and start; calling them out of order throws, and the catch below turns that
            // into a discard.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(soundPath);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Releases the half-configured recorder, deletes any file it created and restores the
            // idle button and time text.
            discardRecord();
            DialogUtils.showToast(mContext, R.string.sound_failed);
            return;
        }
        // Set only after start succeeds, so the displayed time excludes setup.
        startTime = SystemClock.elapsedRealtime();
        recordButton.setText(R.string.sound_stop);
        handler.post(timeRunnable);
    }

    /**
     * 停止录音并加入上传队列
     */
    private void stopRecord() {
        handler.removeCallbacks(timeRunnable);
        // Measured in milliseconds before stopping, e.g. 65,400 for a recording of just over a
        // minute; the int holds up to about 24.8 days.
        int duration = (int) (SystemClock.elapsedRealtime() - startTime);
        try {
            // stop throws a RuntimeException when no valid data was captured, for example when
            // stopping right after starting.
            recorder.stop();
        } catch (RuntimeException e) {
            // 录音时间太短等情况，文件无效
            e.printStackTrace();
            discardRecord();
            DialogUtils.showToast(mContext, R.string.sound_failed);
            return;
        }
        recorder.release();
        recorder = null;

        LoadInfoForDB bean = new LoadInfoForDB();
        // Names come from a persisted counter: if the stored value is 4, this file is named 5.m4a
        // and 5 is written back. commit writes synchronously, so the next recording reads the new
        // value.
        int soundNum = mPreferences.getInt("sound_name_num", 0);
        soundNum++;
        bean.setFileName(soundNum + ".m4a");
        mPreferences.edit().putInt("sound_name_num", soundNum).commit();
        bean.setFolderID(mPreferences.getInt("video_folderid", 0));
        bean.setFilePath(soundPath);
        // Load type 1 routes to UploadService in TransmitActivity, and status 1 is the waiting
        // state that TransmitActivity can pause.
        bean.setLoadType(1);
        bean.setPicType(2);
        bean.setStatus(1);
        bean.setSize(new File(soundPath).length());
        bean.setDuration(duration);
        bean.setCreateTime(new Date().getTime());
        bean.setIsMustDelLocalPath(true);
        // Missing tokens are stored as empty strings.
        bean.setUpTokenPic(mPreferences.getString(AppConstants.KEY_UP_TOKEN_PIC, ""));
        bean.setUpTokenVideo(mPreferences.getString(AppConstants.KEY_UP_TOKEN_VIDEO, ""));
        bean.setUpTokenID(mPreferences.getString(AppConstants.KEY_UP_TOKEN_ID, ""));
        // Saved before the broadcast, so the list reload it triggers already includes this row.
        bean.save();

        startService(new Intent(mContext, UploadService.class));

        // This is the action TransmitActivity registers for, and its receiver reloads for any
        // intent_broadcast value.
        Intent intent = new Intent("com.elbelio.photo .load");
        intent.putExtra("intent_broadcast", 0);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        finish();
    }

    /**
     * 放弃录音：释放录音机并删除文件
     */
    private void discardRecord() {
        handler.removeCallbacks(timeRunnable);
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (soundPath != null) {
            new File(soundPath).delete();
        }
        recordButton.setText(R.string.sound_start);
        timeText.setText(DialogUtils.formatDuration(0));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press discards, and only while recording; the default
        // handling still runs afterwards and closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && recorder != null) {
            discardRecord();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(timeRunnable);
        // Releases the recorder without deleting the file or resetting the views.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
