/*
 * Lets the user crop an image whose file path arrives in the intent_path extra, and returns the
 * cropped file's path to the caller. onCreate sets up the toolbar, binds listeners, then decodes a
 * sampled bitmap; a null result or any exception shows a not-found toast and finishes with
 * RESULT_CANCELED. Confirming shows a progress dialog and saves the crop on a worker thread. That
 * thread then messages cropHandler on the main thread, which dismisses the dialog, returns
 * RESULT_OK with the new path and recycles the source bitmap. Both the hardware back key and the
 * toolbar arrow ask for confirmation before cancelling.
 */
package com.elbelio.photo.iactivity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.elbelio.photo.R;
import com.elbelio.photo.iutil.BitmapUtils;
import com.elbelio.photo.iutil.DialogUtils;
import com.elbelio.photo.view.cropper.CropImageView;

/**
 * 图片裁剪界面
 */
@SuppressLint({"NewApi", "HandlerLeak"})
public class ImageFilterCropActivity extends BaseActivityForPrivacy {

    private CropImageView cropImageView;
    private String imagePath;
    private Bitmap bitmap;
    // Replaced on every confirm with "crop" plus the current milliseconds plus ".jpg", so
    // successive saves never reuse this initial name.
    private String fileName = "pic.jpg";
    // 保存裁剪图片时的进度条
    private ProgressDialog progressDialog = null;

    @Override
   
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_filter_crop);

        initViews();
        bindListeners();
        loadImage();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // 设置标题
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_tv_right.setVisibility(View.VISIBLE);
        toolbar_title.setText(getResources().getString(R.string.edit));
        toolbar_tv_right.setText(getResources().getString(R.string.confirm));
        cropImageView = (CropImageView) findViewById(R.id.imagefilter_crop_display);
    }

    private void bindListeners() {
        // 标题栏返回按钮触发
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 先出提示框，是否真的返回
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                // Feeds a synthetic back key-down through onKeyDown, so the arrow and the hardware
                // back key share one confirm dialog; the new event has repeat count 0 and passes
                // the check there.
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });

        // 标题栏“确认”按钮触发
        toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = DialogUtils.showProgressDialog(mContext,
                        mContext.getResources().getString(R.string.being_save), false);

                // 开线程处理图片
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the main thread: imagePath is overwritten with whatever
                        // saveBitmap returns for the crop at quality 60, and the handler reads it
                        // only after this message is sent.
                        fileName = "crop" + System.currentTimeMillis() + ".jpg";
                        imagePath = BitmapUtils.saveBitmap(cropImageView.getCropImage(),
                                60,
                                fileName);

                        // The message's what value is never inspected; any message to cropHandler
                        // means the save step has finished.
                        cropHandler.sendEmptyMessage(0);
                    }
                }).start();
            }
        });
    }

    /**
     * 加载图片
     */
    private void loadImage() {
        imagePath = getIntent().getStringExtra("intent_path");

        try {
            // A null bitmap and a thrown exception end the same way: a toast, RESULT_CANCELED and
            // finish.
            bitmap = BitmapUtils.decodeSampledBitmap(imagePath);
            if (bitmap == null) {
                DialogUtils.showToast(this,
                        getResources().getString(R.string.image_not_found));
                setResult(RESULT_CANCELED);
                finish();
            } else {
                showImage(bitmap);
            }
        } catch (Exception e) {
            DialogUtils.showToast(this,
                    getResources().getString(R.string.image_not_found));
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * 显示图片
     */
    private void showImage(Bitmap bitmap) {
        cropImageView.setDrawable(new BitmapDrawable(bitmap), 320, 320);
    }

    /**
     * 弹出提示框
     */
    private void showCancelDialog() {

        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(mContext);

        builder.setTitle(getResources().getString(R.string.tip));
        builder.setMessage(getResources().getString(R.string.dialog_edit_cancel));
        builder.setPositiveButton(getResources().getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setResult(RESULT_CANCELED);
                        // Confirming the dialog discards the crop and returns RESULT_CANCELED,
                        // while the negative button below only closes the dialog and keeps the
                        // crop screen open.
                        finish();
                    }
                });

        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }

    /**
     * 处理返回按钮
     */

    @Override
   
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press opens the dialog; repeats while the key is held,
        // and every other key, go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // 点击后退按钮，弹出提示框
            showCancelDialog();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    // 裁剪图片完成后的回调方法
    private Handler cropHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, where the Handler was created; progressDialog is assigned
            // only by the confirm handler, which is the only sender of this message.
            progressDialog.dismiss();
            Intent intent = new Intent();
            // 裁剪后保存的图片路径
            intent.putExtra("intent_path", imagePath);
            setResult(RESULT_OK, intent);
            finish();

            if (bitmap != null) {
                // The source bitmap is recycled only after finish is requested, because
                // cropImageView was given a drawable wrapping it and must not draw it again
                // afterwards.
                bitmap.recycle();
            }
        }
    };
}
