/*
 * Drives a single android.hardware.Camera through open, preview, one capture and release, keeping
 * the open camera in one field shared by every step. startPreview, takePicture and release
 * synchronize on the instance so the field is not swapped mid-call. Callers must run startPreview
 * before takePicture, since takePicture returns without doing anything while no camera is open.
 * After each picture or any error the camera is released, so another capture needs another
 * startPreview.
 */
package com.elbelio.photo.iutil;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

/**
 * 前置摄像头拍照（入侵抓拍）：在 SurfaceView 上预览，拍照后把 JPEG 数据交给回调并释放相机
 */
public class CameraHelper2 {

    private final SurfaceView surfaceView;
    private Camera camera;
    private CameraCallback cameraCallback;

    public interface CameraCallback {
        void onPictureTaken(byte[] data);
    }

    public CameraHelper2(SurfaceView surfaceView, Context context) {
        this.surfaceView = surfaceView;
    }

    public void setCameraCallback(CameraCallback cameraCallback) {
        this.cameraCallback = cameraCallback;
    }

    /**
     * 打开相机（如未打开）并开始预览；没有相机或无权限时什么也不做
     */
    public synchronized void startPreview() {
        try {
            if (camera == null) {
                // An already open camera is reused, so a repeated startPreview only re-attaches
                // the surface and restarts the preview.
                camera = Camera.open(findFrontCamera());
            }
            // Any exception from open, from attaching the surface or from starting the preview
            // lands in the catch, which releases the camera so the next call starts from a closed
            // state.
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            release();
        }
    }

    /**
     * 拍照，JPEG 回调后释放相机
     */
    public synchronized void takePicture() {
        if (camera == null) {
            return;
        }
        try {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera c) {
                    if (cameraCallback != null) {
                        cameraCallback.onPictureTaken(data);
                    }
                    release();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            release();
        }
    }

    /** 前置摄像头的编号，没有则用 0 号 */
    private int findFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Scans every camera index and returns the first front-facing one, e.g. on a device with
        // back camera 0 and front camera 1 this returns 1.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        // With no front camera, index 0 is used whichever way it faces.
        return 0;
    }

    private synchronized void release() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
                // 预览未开始
            }
            camera.release();
            // Clearing the field lets the next startPreview open a fresh camera instead of
            // touching a released one.
            camera = null;
        }
    }
}
