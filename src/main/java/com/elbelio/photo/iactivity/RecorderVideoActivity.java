/*
 * Records video with audio from the camera into an .mp4 file in the camera directory, shows a live
 * preview on a SurfaceView and returns the file path to the caller as the intent_path result. The
 * camera is opened in onResume and released in onPause. The preview starts only when both the
 * camera and the surface exist, from whichever of the two becomes ready last. During recording,
 * the camera is unlocked and handed to a MediaRecorder, and stopping or discarding locks it again.
 * A null recorder means idle; leaving the screen, pressing back, or a failed start or stop all
 * discard the partial file.
 */
package com.elbelio.photo.iactivity;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elbelio.photo.R;
import com.elbelio.photo.iapplication.AppConstants;
import com.elbelio.photo.iutil.DialogUtils;

import java.io.File;

/**
 * 录像，完成后把文件路径（intent_path）返回给主界面
 */
public class RecorderVideoActivity extends BaseActivityForPrivacy implements SurfaceHolder.Callback {

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Lets onResume and surfaceCreated each start the preview only when the other side is already
     * ready.
     */
    private boolean surfaceReady;
    private Button recordButton;
    private TextView timeText;
    private Camera camera;
    private MediaRecorder recorder;
    private String videoPath;
    private long startTime;
    private Handler handler = new Handler();

    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            timeText.setText(DialogUtils.formatDuration((SystemClock.elapsedRealtime() - startTime) / 1000));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder_video);
        toolbar_title.setText(R.string.video_title);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        surfaceView = (SurfaceView) findViewById(R.id.sv_video);
        recordButton = (Button) findViewById(R.id.btn_video_record);
        timeText = (TextView) findViewById(R.id.tv_video_time);
        timeText.setText(DialogUtils.formatDuration(0));

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null recorder means idle, so the same button starts or stops.
                if (recorder == null) {
                    startRecord();
                } else {
                    stopRecord();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips opening the camera when the screen is already closing.
        if (isFinishing()) {
            return;
        }
        try {
            // Camera.open() returns null when there is no back-facing camera; both that and an
            // exception lead to the toast-and-finish branch.
            camera = Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
            camera = null;
        }
        if (camera == null) {
            // 没有可用的相机
            DialogUtils.showToast(mContext, R.string.video_camera_failed);
            finish();
            return;
        }
        // If the surface was created before the camera opened, surfaceCreated ran with a null
        // camera, so the preview starts here instead.
        if (surfaceReady) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 离开界面时放弃正在录制的视频
        if (recorder != null) {
            // The camera is released right after this, and the recorder cannot keep using it, so
            // any recording in progress is dropped.
            discardRecord();
        }
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both releases are no-ops when onPause has already cleared the fields.
        handler.removeCallbacks(timeRunnable);
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        releaseCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The preview is stopped only when idle; during recording, the camera belongs to the
        // recorder.
        if (camera != null && recorder == null) {
            camera.stopPreview();
        }
    }

    /**
     * Failures are only logged, so the screen stays open with a blank surface.
     */
    private void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startRecord() {
        // Without a camera the press is ignored.
        if (camera == null) {
            return;
        }
        File dir = new File(AppConstants.CAMERA_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        videoPath = AppConstants.CAMERA_PATH + "video_" + System.currentTimeMillis() + ".mp4";
        try {
            // unlock must come before setCamera so the recorder can use the camera. The recorder
            // is created inside the try, so a failed unlock also reaches discardRecord.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            // Sources are set before the output format, and encoders after it, as MediaRecorder
            // requires.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(videoPath);
            // The recorder draws into the same surface that the preview uses.
            recorder.setPreviewDisplay(surfaceHolder.getSurface());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            discardRecord();
            DialogUtils.showToast(mContext, R.string.video_failed);
            return;
        }
        startTime = SystemClock.elapsedRealtime();
        recordButton.setText(R.string.video_stop);
        handler.post(timeRunnable);
    }

    /**
     * 停止录像并返回文件路径
     */
    private void stopRecord() {
        handler.removeCallbacks(timeRunnable);
        try {
            // stop throws a RuntimeException when no valid data was captured, for example when
            // stopping right after starting.
            recorder.stop();
        } catch (RuntimeException e) {
            // 录像时间太短等情况，文件无效
            e.printStackTrace();
            discardRecord();
            DialogUtils.showToast(mContext, R.string.video_failed);
            return;
        }
        // The recorder is released first, and only then is the camera locked back to this screen.
        recorder.release();
        recorder = null;
        camera.lock();

        // After finish, onPause releases the camera.
        setResult(RESULT_OK, new Intent().putExtra("intent_path", videoPath));
        finish();
    }

    /**
     * 放弃录像：释放录像机、删除文件，相机交还本界面
     */
    private void discardRecord() {
        handler.removeCallbacks(timeRunnable);
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            try {
                // lock is attempted even if unlock never happened, and a failure is only logged.
                camera.lock();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // videoPath is set before the try, so a failed start deletes the file that start named.
        if (videoPath != null) {
            new File(videoPath).delete();
        }
        recordButton.setText(R.string.video_start);
        timeText.setText(DialogUtils.formatDuration(0));
    }

    private void releaseCamera() {
        if (camera != null) {
            // The preview is stopped before the camera is released.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down discards, and only while recording; the default back handling
        // still closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && recorder != null) {
            discardRecord();
        }
        return super.onKeyDown(keyCode, event);
    }
}
