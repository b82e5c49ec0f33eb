/*
 * Bottom menu for folder actions. When isDefault is 1 the rename and delete items are hidden, the
 * cover item always shows, and clicks on items go to the listener.
 */
package com.elbelio.photo.view.popup;

import android.content.Context;
import android.view.View;

import com.elbelio.photo.R;

/**
 * 相册操作弹框：重命名、删除、设置封面；默认相册(isDefault == 1)不能重命名和删除
 */
public class FolderOperationPopup extends MenuPopup {

    public FolderOperationPopup(Context context, int isDefault, View.OnClickListener listener) {
        super(context, R.layout.popup_folder_operation, listener);
        bindItem(R.id.ll_edit_foldername, isDefault != 1);
        bindItem(R.id.ll_folder_delete, isDefault != 1);
        bindItem(R.id.ll_folder_pic, true);
    }
}
