/*
 * Bottom menu of upload choices: the phone shooting item shows only when showPhoneShoot is true,
 * while the sound, photo and video items always show; all item clicks go to the listener.
 */
package com.elbelio.photo.view.popup;

import android.content.Context;
import android.view.View;

import com.elbelio.photo.R;

/**
 * 上传方式弹框：手机拍摄（开启时）、录音、上传照片、上传视频
 */
public class UploadTypePopup extends MenuPopup {

    public UploadTypePopup(Context context, boolean showPhoneShoot, View.OnClickListener listener) {
        super(context, R.layout.popup_upload_type, listener);
        bindItem(R.id.ll_phone_shoot, showPhoneShoot);
        bindItem(R.id.ll_record_sound, true);
        bindItem(R.id.ll_upload_pic, true);
        bindItem(R.id.ll_upload_video, true);
    }
}
