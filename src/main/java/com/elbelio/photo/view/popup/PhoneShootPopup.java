/*
 * Bottom menu with photo and video capture items, both always shown; clicks go to the listener,
 * and the cancel entry closes the menu.
 */
package com.elbelio.photo.view.popup;

import android.content.Context;
import android.view.View;

import com.elbelio.photo.R;

/**
 * 手机拍摄弹框：拍照、录像
 */
public class PhoneShootPopup extends MenuPopup {

    public PhoneShootPopup(Context context, View.OnClickListener listener) {
        super(context, R.layout.popup_phone_shoot, listener);
        bindItem(R.id.ll_take_pic, true);
        bindItem(R.id.ll_take_video, true);
    }
}
