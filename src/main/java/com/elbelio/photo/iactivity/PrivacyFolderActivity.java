/*
 * Shows the user's private folders of one kind and keeps a server folder list in step with a local
 * LitePal table. The kind comes from the "intent_type" extra: 0 pairs with the picture upload
 * token, 1 with the video token. onCreate shows the locally stored rows first, then loadFolderList
 * posts a request with a KeyBuilder token, saves or updates each returned folder locally,
 * refreshes the adapter and records the selected folder in preferences. Add, rename and delete
 * post to the server and reload the list on success. A cover change runs album pick, crop, JPEG
 * compress and Base64 encode, then a storage upload with the cached token, then an edit request
 * carrying the uploaded key.
 */
package com.elbelio.photo.iactivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elbelio.photo.R;
import com.elbelio.photo.adapter.FolderAdapter;
import com.elbelio.photo.adapter.base.BaseListAdapter;
import com.elbelio.photo.idata.FolderInfo;
import com.elbelio.photo.iapplication.AppConstants;
import com.elbelio.photo.iutil.Base64Utils;
import com.elbelio.photo.iutil.BitmapUtils;
import com.elbelio.photo.iutil.DialogUtils;
import com.elbelio.photo.iutil.EncryptUtils;
import com.elbelio.photo.iutil.HttpUtils;
import com.elbelio.photo.iutil.KeyBuilder;
import com.elbelio.photo.iutil.PermissionConstants;
import com.elbelio.photo.iutil.TextCallback;
import com.elbelio.photo.view.popup.FolderOperationPopup;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Fields such as mPreferences, mUserId, mContext and the toolbar views are not declared here, so
 * they come from BaseActivityForPrivacy.
 */
public class PrivacyFolderActivity extends BaseActivityForPrivacy {

    private ListView folderListView;
    private FolderAdapter folderAdapter;
    private FolderOperationPopup folderMenuPopup;
    private View.OnClickListener menuClickListener;

    private UploadManager uploadManager;
    private View advHeaderView;
    private ImageView advImageView;

    /**
     * Server folder id of the folder picked by long press or by the row action button; the delete
     * and edit requests read it.
     */
    private int selectedFolderId;
    /**
     * Holds the dialog text. It is prefilled with the current name for a rename, replaced on
     * confirm, and encrypted before the add or edit request sends it.
     */
    private String editedFolderName;
    /**
     * Path returned by the crop screen; decoded for the cover upload and deleted after a
     * successful upload.
     */
    private String localPicPath;
    /**
     * Storage key returned by a successful upload; the "pic" edit request sends it as value1.
     */
    private String uploadedPicUrl;
    private FolderInfo selectedFolder;
    /**
     * Set after a successful add so that the next list reply scrolls to the last row, where the
     * new folder is expected to appear.
     */
    private boolean scrollToEndPending;
    private ProgressDialog uploadProgressDialog = null;
    /**
     * Empty until a token is stored in preferences; onCreate reads it and fetchUploadTokens
     * refreshes it.
     */
    private String uploadToken;
    /**
     * The three prompt strings are filled from the ext2, ext1 and ext fields of the folder list
     * reply and reused when ad mode blocks a folder tap.
     */
    private String promptButtonText;
    private String promptTitle;
    private String promptContent;
    /**
     * Re-read from preferences on each row tap; loadFolderList writes that preference from ext5,
     * and only for type 0.
     */
    private int adModeFlag;

    private AlertDialog editDialog;
    /**
     * Non-null while a prompt is showing; showPromptDialog returns early in that case, so at most
     * one prompt is visible.
     */
    private AlertDialog promptDialog;
    private List<FolderInfo> folderInfos;

    private int folderType = 0;
    /**
     * Lets the server prompt from a list reply open at most once for this activity instance, even
     * though the list reloads often.
     */
    private boolean firstPromptPending = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_folder);
        // A missing extra falls back to 0, the picture folders.
        folderType = getIntent().getIntExtra("intent_type", 0);

        initViews();
        bindListeners();

        // Locally cached rows for this type are shown at once, before the network reply replaces
        // them.
        folderInfos = DataSupport.where("pictype = ?", "" + folderType).find(FolderInfo.class);
        folderAdapter.setItems(folderInfos);

        loadFolderList();
        if (folderType == 0) {
            // Tokens are fetched only for type 0. One fetch stores both the picture and video
            // tokens, so type 1 uses whatever an earlier fetch left in preferences.
            fetchUploadTokens();
        }

        uploadManager = new UploadManager(HttpUtils.uploadConfigBuilder().build());
        if (folderType == 0) {
            // Initial token from preferences; it is an empty string until a fetch has stored one.
            uploadToken = mPreferences.getString(AppConstants.KEY_UP_TOKEN_PIC, "");
        } else if (folderType == 1) {
            uploadToken = mPreferences.getString(AppConstants.KEY_UP_TOKEN_VIDEO, "");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean refreshNeeded = false;
        // The flags are static so other screens can mark a type as changed. Clearing them here
        // means each change causes one reload.
        if (folderType == 0 && picFolderDirty) {
            refreshNeeded = true;
            picFolderDirty = false;
        } else if (folderType == 1 && videoFolderDirty) {
            refreshNeeded = true;
            videoFolderDirty = false;
        }

        if (refreshNeeded) {
            loadFolderList();
        }
    }

    private void initViews() {
        toolbar_iv_right.setImageResource(R.drawable.ico_folder);
        toolbar_iv_right.setVisibility(View.VISIBLE);
        folderListView = (ListView) findViewById(R.id.lv_folder);
        advHeaderView = LayoutInflater.from(mContext).inflate(R.layout.view_folder_adv, null);
        advImageView = (ImageView) advHeaderView.findViewById(R.id.iv_adv);
        // The header takes list position 0, so every adapter index is shifted by one; the click
        // listeners undo this.
        folderListView.addHeaderView(advHeaderView);
        folderAdapter = new FolderAdapter(mContext, folderInfos);
        folderListView.setAdapter(folderAdapter);
        if (folderType == 0) {
            toolbar_title.setText(R.string.tab_pic);
        } else if (folderType == 1) {
            toolbar_title.setText(R.string.tab_video);
        }
    }

    private void bindListeners() {
        toolbar_iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditFolderDialog(false);
            }
        });

        folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Turns the list position into an adapter index: tapping the first folder gives
                // position 1, so index 0, and a tap on the header gives -1 and is ignored.
                position--;
                if (position < 0) {
                    return;
                }

                adModeFlag = mPreferences.getInt(AppConstants.PREF_AD_MODE, 0);
                // In ad mode a tap shows the prompt saved from the last list reply instead of
                // opening the folder, with type 0 and an empty url.
                if (adModeFlag == 1) {//1开启，0关闭
                    showPromptDialog(promptTitle, promptContent, promptButtonText, "", 0);
                } else {
                    FolderInfo folderInfo = folderAdapter.getItems().get(position);
                    Intent folderIntent = new Intent();
                    folderIntent.setClass(mContext, PrivacyPicDetailActivity.class);
                    folderIntent.putExtra("intent_title", folderInfo.getFolderName());
                    folderIntent.putExtra("intent_folderid", folderInfo.getFolderID());
                    folderIntent.putExtra("intent_type", folderType);
                    // Request code 101 makes onActivityResult reload the list when the detail
                    // screen returns RESULT_OK.
                    startActivityForResult(folderIntent, 101);
                }
            }
        });

        folderListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                position--;
                if (position < 0) {
                    // Returning true also consumes a long press on the header, so it does not fall
                    // through to a plain click.
                    return true;
                }

                selectedFolder = folderAdapter.getItems().get(position);
                selectedFolderId = selectedFolder.getFolderID();
                // menuClickListener is read from the field at long-press time. The field is
                // assigned at the end of bindListeners, before any press can happen. The default
                // flag lets the popup vary its options for the default folder.
                folderMenuPopup = new FolderOperationPopup(MainTabActivity.getInstance(), selectedFolder.getIsDefault(), menuClickListener);
                folderMenuPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                return true;
            }
        });

        folderAdapter.setOnItemActionListener(R.id.ll_down, new BaseListAdapter.ItemActionListener() {
            @Override
            public void onItemAction(View actionView, View parentView, Integer position, Object data) {
                // The adapter passes an adapter index here, so no header adjustment is needed,
                // unlike in the list listeners.
                selectedFolder = folderAdapter.getItems().get(position);
                selectedFolderId = selectedFolder.getFolderID();
                folderMenuPopup = new FolderOperationPopup(MainTabActivity.getInstance(), selectedFolder.getIsDefault(), menuClickListener);
                folderMenuPopup.showAtLocation(parentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        menuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (folderMenuPopup != null) {
                    folderMenuPopup.dismiss();
                }

                switch (view.getId()) {
                    case R.id.ll_edit_foldername:
                        // Prefills the rename dialog with the current name.
                        editedFolderName = selectedFolder.getFolderName();
                        showEditFolderDialog(true);
                        break;
                    case R.id.ll_folder_delete:
                        // Deletion is sent at once, without a confirmation step.
                        deleteFolderOnServer();
                        break;
                    case R.id.ll_folder_pic:
                        // Asks for storage permission; only when it is granted does the album
                        // open, with request code 103. A denial does nothing.
                        Acp.getInstance(mContext)
                                .request(new AcpOptions.Builder()
                                        .setPermissions(PermissionConstants.STORAGE_PERMISSIONS)
                                        .setDeniedMessage(mContext.getString(R.string.denied_msg_storage))
                                        .setRationalMessage(mContext.getString(R.string.ration_msg_storage))
                                        .build(),
                                        new AcpListener() {
                                            @Override
                                            public void onGranted() {
                                                Intent imageAlbumIntent = new Intent(mContext, AlbumImageGridActivity.class);
                                                startActivityForResult(imageAlbumIntent, 103);
                                            }

                                            @Override
                                            public void onDenied(List<String> permissions) {
                                            }
                                        });
                        break;
                }
            }
        };
    }

    private void showEditFolderDialog(final boolean isEdit) {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(mContext);
        View formElementsView = LayoutInflater.from(mContext).inflate(R.layout.view_custom_dlg, null);
        builder.setView(formElementsView);
        builder.setCancelable(false);
        TextView tvTitle = (TextView) formElementsView.findViewById(R.id.tv_title);
        final EditText et = (EditText) formElementsView.findViewById(R.id.et);
        TextView tvCancel = (TextView) formElementsView.findViewById(R.id.tv_cancel);
        final TextView tvConfirm = (TextView) formElementsView.findViewById(R.id.tv_confirm);
        // Confirm starts disabled and gray; the watcher enables it only while the trimmed text is
        // non-empty.
        tvConfirm.setEnabled(false);
        tvConfirm.setTextColor(getResources().getColor(R.color.text_color_gray));
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    tvConfirm.setEnabled(false);
                    tvConfirm.setTextColor(getResources().getColor(R.color.text_color_gray));
                } else {
                    tvConfirm.setEnabled(true);
                    tvConfirm.setTextColor(getResources().getColor(R.color.main_text_color));
                }
            }
        });
        if (isEdit) {
            // The watcher is attached before this setText, so it fires and enables confirm right
            // away for a non-empty current name. The cursor is placed at the end.
            et.setText(editedFolderName);
            et.setSelection(et.length());
            tvTitle.setText(R.string.update_folder);
            et.setHint(R.string.add_folder_hint);
        } else {
            tvTitle.setText(R.string.add_folder);
            et.setHint(R.string.add_folder_hint);
        }
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDialog.dismiss();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The untrimmed text is stored. Whitespace-only input cannot get here because the
                // watcher keeps confirm disabled, so the empty check mainly covers a direct call.
                editedFolderName = et.getText().toString();
                if (TextUtils.isEmpty(editedFolderName)) {
                    DialogUtils.showToast(mContext, R.string.please_input_folder_name);
                } else {
                    editDialog.dismiss();
                    if (isEdit) {
                        editFolderOnServer("foldername");
                    } else {
                        addFolderOnServer();
                    }
                }
            }
        });
        // The click listeners dismiss through the editDialog field, which is set here before the
        // dialog can receive input.
        editDialog = builder.create();
        editDialog.show();
        DialogUtils.showSoftInput(et);
    }

    private void loadFolderList() {
        // The millisecond timestamp is sent as "timestamp" and also fed with the user id to
        // KeyBuilder.buildToken to make "token"; both must come from the same value.
        long time = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", time + "");
        params.put("userid", mUserId);
        params.put("type", "" + folderType);
        String sign = KeyBuilder.buildToken(time + "", mUserId);
        params.put("token", sign);
        params.put("versionid", DialogUtils.getVersionId(mContext));
        // Success needs a code above 0. A missing code counts as 1 and so as success. Unparsable
        // content leaves the code at -999, and nothing changes.
        HttpUtils.post(mContext, "DDAXMGetFolderList.ashx", params, new TextCallback() {
            @Override
            public void onResult(String content) {
                String des = "";
                int code = -999;
                String tipTitle = "";
                String tipContent = "";
                String url = "";
                try {
                    try {
                        JSONObject json = new JSONObject(content);
                        code = json.optInt("code", 1);
                        des = json.optString("des");
                        promptContent = json.optString("ext");
                        promptTitle = json.optString("ext1");
                        promptButtonText = json.optString("ext2");
                        tipTitle = json.optString("ext3");
                        tipContent = json.optString("ext4");
                        if (folderType == 0) {
                            // The ad-mode switch is saved only for type 0; the click listener
                            // reads it for both types.
                            mPreferences.edit().putInt(AppConstants.PREF_AD_MODE, json.optInt("ext5")).commit();//1开启，0关闭
                        }
                        url = json.optString("ext6");
                        String folderList = json.optString("result");
                        // The "result" field is parsed by fastjson into FolderInfo objects and
                        // becomes the new folder list.
                        folderInfos = JSON.parseArray(folderList, FolderInfo.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (code > 0) {
                        // The first-start tip is shown once per install, since the flag is written
                        // false right after. Empty ext3 or ext4 values fall back to string
                        // resources, and type 1 makes its confirm button refresh the main tab.
                        boolean isFirstStart = mPreferences.getBoolean(AppConstants.PREF_FIRST_START, true);
                        if (isFirstStart) {
                            tipTitle = TextUtils.isEmpty(tipTitle) ? mContext.getString(R.string.fist_start_tip_title) : tipTitle;
                            tipContent = TextUtils.isEmpty(tipContent) ? mContext.getString(R.string.fist_start_tip_content) : tipContent;
                            String tipButtonText = mContext.getString(R.string.fist_start_tip_buttontext);
                            showPromptDialog(tipTitle, tipContent, tipButtonText, "", 1);
                            mPreferences.edit().putBoolean(AppConstants.PREF_FIRST_START, false).commit();
                        }

                        // When the first-start tip has just opened, promptDialog is set, so this
                        // call returns without showing anything. firstPromptPending is still
                        // cleared, so this server prompt does not appear later in this instance.
                        if (!TextUtils.isEmpty(promptContent) && folderType == 0 && firstPromptPending) {
                            firstPromptPending = false;
                            showPromptDialog(PrivacyFolderActivity.this.promptTitle, PrivacyFolderActivity.this.promptContent, PrivacyFolderActivity.this.promptButtonText, url, 0);
                        }
                        // Upsert by server folder id: a new folder gets this screen's type and is
                        // inserted; a known one takes the local row id and is updated in place.
                        // Folders missing from the reply are not removed here.
                        for (FolderInfo folderInfo : folderInfos) {
                            FolderInfo existingFolder = DataSupport.where("folderid = ?", "" + folderInfo.getFolderID()).findFirst(FolderInfo.class);
                            if (existingFolder == null) {
                                folderInfo.setPicType(folderType);
                                folderInfo.save();
                            } else {
                                folderInfo.setID(existingFolder.getID());
                                folderInfo.update(existingFolder.getID());
                            }
                        }
                        folderAdapter.setItems(folderInfos);
                        // Only the reply to a successful add sets this flag, so ordinary reloads
                        // keep the scroll position.
                        if (scrollToEndPending) {
                            scrollToEndPending = false;
                            folderListView.setSelection(folderAdapter.getCount() - 1);//跳转到最后一个
                        }

                        // Runs after setItems because it reads the folder list back from the
                        // adapter.
                        saveSelectedFolderPref();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Creates a folder from editedFolderName; on success the list reloads and scrolls to its end.
     */
    private void addFolderOnServer() {
        long time = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", time + "");
        params.put("userid", mUserId);
        params.put("type", "" + folderType);
        // Sends the token id saved by fetchUploadTokens, or an empty string if no fetch has stored
        // one.
        params.put("uptokenid", mPreferences.getString(AppConstants.KEY_UP_TOKEN_ID, ""));
        params.put("foldername", EncryptUtils.encrypt(editedFolderName));
        String sign = KeyBuilder.buildToken(time + "", mUserId);
        params.put("token", sign);
        HttpUtils.post(mContext, "XMAddFolder.ashx", params, new TextCallback() {
            @Override
            public void onResult(String content) {
                String des = "";
                int code = -999;
                try {
                    try {
                        JSONObject json = new JSONObject(content);
                        code = json.optInt("code", 1);
                        des = json.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Success reloads the list. -999 means the reply could not be parsed and shows
                    // the connection error. Any non-empty "des" is also toasted, whatever the
                    // code.
                    if (code > 0) {
                        scrollToEndPending = true;
                        loadFolderList();
                    } else if (code == -999) {
                        DialogUtils.showToast(mContext, R.string.connct_error);
                    }
                    if (!TextUtils.isEmpty(des)) {
                        DialogUtils.showToast(mContext, des);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void deleteFolderOnServer() {
        long time = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", time + "");
        params.put("userid", mUserId);
        params.put("type", "" + folderType);
        params.put("folderid", "" + selectedFolderId);
        String sign = KeyBuilder.buildToken(time + "", mUserId);
        params.put("token", sign);
        HttpUtils.post(mContext, "XMDelFolder.ashx", params, new TextCallback() {
            @Override
            public void onResult(String content) {
                String des = "";
                int code = -999;
                try {
                    try {
                        JSONObject json = new JSONObject(content);
                        code = json.optInt("code", 1);
                        des = json.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (code > 0) {
                        // The local row is removed by its local id before the reload, because
                        // loadFolderList only inserts or updates and would leave the deleted row
                        // behind.
                        DataSupport.delete(FolderInfo.class, selectedFolder.getID());
                        loadFolderList();
                    } else if (code == -999) {
                        DialogUtils.showToast(mContext, R.string.connct_error);
                    } else if (!TextUtils.isEmpty(des)) {
                        showMessageDialog(des);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a message with one confirm button that only closes the dialog.
     */
    private void showMessageDialog(String msg) {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(mContext);
        builder.setMessage(msg)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Type 1 is the first-start tip, whose confirm refreshes the main tab. Any other type opens
     * the url in WebViewActivity, or the VIP center with buy type 2 when the url is empty.
     */
    private void showPromptDialog(String promptTitle, String promptContent, String promptButtonText, final String url, final int type) {
        if (promptDialog != null) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.dialog_translucent);
        View formElementsView = LayoutInflater.from(mContext).inflate(R.layout.view_prompt_dlg, null);
        builder.setView(formElementsView);
        builder.setCancelable(false);
        // promptDialog is set before show, and each button clears it, so the guard above lets a
        // new prompt through only after this one closes.
        promptDialog = builder.create();
        TextView tvTitle = (TextView) formElementsView.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) formElementsView.findViewById(R.id.tv_content);
        TextView tvConfirm = (TextView) formElementsView.findViewById(R.id.tv_confirm1);
        ImageView ivClose = (ImageView) formElementsView.findViewById(R.id.iv_close);

        LinearLayout llPanel = (LinearLayout) formElementsView.findViewById(R.id.ll_prompt_panel);
        ViewGroup.LayoutParams params = llPanel.getLayoutParams();
        // The panel is sized to two thirds of the screen height and three quarters of the width: a
        // 1080 by 1920 screen gives a panel 810 wide and 1280 high.
        params.height = DialogUtils.getScreenHeight(mContext) * 2 / 3;
        params.width = DialogUtils.getScreenWidth(mContext) * 3 / 4;

        tvTitle.setText(promptTitle);
        tvContent.setText(promptContent);
        tvConfirm.setText(promptButtonText);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDialog.dismiss();
                promptDialog = null;
                if (type == 1) {
                    if (MainTabActivity.getInstance() != null) {
                        MainTabActivity.getInstance().refreshData();
                    }
                } else {
                    Intent intent;
                    if (!TextUtils.isEmpty(url)) {
                        intent = new Intent(mContext, WebViewActivity.class);
                        intent.putExtra("intent_url", url);
                    } else {
                        intent = new Intent(mContext, VIPCenterFragmentActivty.class);
                        intent.putExtra("intent_buy_type", 2);
                    }
                    startActivity(intent);
                }
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDialog.dismiss();
                promptDialog = null;
            }
        });

        promptDialog.show();
    }

    /**
     * Edits one folder property named by key; "foldername" sends the encrypted new name and "pic"
     * sends the uploaded cover key, both as value1.
     */
    private void editFolderOnServer(String key) {
        long time = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", time + "");
        params.put("userid", mUserId);
        params.put("type", "" + folderType);
        params.put("folderid", "" + selectedFolderId);
        params.put("key", key);
        if (key == "foldername") {
            params.put("value1", EncryptUtils.encrypt(editedFolderName));
        } else if (key == "pic") {
            params.put("value1", uploadedPicUrl);
        }
        String sign = KeyBuilder.buildToken(time + "", mUserId);
        params.put("token", sign);

        HttpUtils.post(mContext, "XMEditFolder.ashx", params, new TextCallback() {
            @Override
            public void onResult(String content) {
                String des = "";
                int code = -999;
                try {
                    try {
                        JSONObject json = new JSONObject(content);
                        code = json.optInt("code", 1);
                        des = json.optString("des");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Success reloads the list. Any non-empty "des" is toasted after it, as in
                    // addFolderOnServer.
                    if (code > 0) {
                        loadFolderList();
                    } else if (code == -999) {
                        DialogUtils.showToast(mContext, R.string.connct_error);
                    }
                    if (!TextUtils.isEmpty(des)) {
                        DialogUtils.showToast(mContext, des);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the picture and video upload tokens and their id, stores them in preferences, and
     * updates uploadToken for this screen's type.
     */
    private void fetchUploadTokens() {
        long time = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", mUserId);
        params.put("timestamp", "" + time);
        String sign = KeyBuilder.buildToken(time + "", mUserId);
        params.put("token", sign);
        HttpUtils.post(mContext, "DDXMGetToken.ashx", params, new TextCallback() {
            @Override
            public void onResult(String content) {
                try {
                    JSONObject json = new JSONObject(content);
                    int code = json.optInt("code", 1);
                    if (code > 0) {
                        // getJSONObject throws when "result" is missing; the outer catch then
                        // stores nothing, and the old tokens stay.
                        JSONObject rsJson = json.getJSONObject("result");
                        String upToken = rsJson.optString("UpTokenPic");
                        String upTokenVideo = rsJson.optString("UpTokenVideo");
                        String upTokenId = rsJson.optString("UpTokenID");
                        SharedPreferences.Editor editor = mPreferences.edit();
                        // Both tokens pass through KeyBuilder.removeSegment before they are
                        // stored; the token id is stored unchanged.
                        editor.putString(AppConstants.KEY_UP_TOKEN_PIC, KeyBuilder.removeSegment(upToken));
                        editor.putString(AppConstants.KEY_UP_TOKEN_VIDEO, KeyBuilder.removeSegment(upTokenVideo));
                        editor.putString(AppConstants.KEY_UP_TOKEN_ID, upTokenId);
                        editor.commit();
                        // Replaces the value read in onCreate, so uploads started after this reply
                        // use the fresh token.
                        if (folderType == 0) {
                            uploadToken = mPreferences.getString(AppConstants.KEY_UP_TOKEN_PIC, "");
                        } else if (folderType == 1) {
                            uploadToken = mPreferences.getString(AppConstants.KEY_UP_TOKEN_VIDEO, "");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the upload progress dialog, then does the decode and compress on a new thread so the
     * main thread is not blocked.
     */
    private void uploadFolderCover() {
        uploadProgressDialog = DialogUtils.showProgressDialog(mContext, getResources().getString(R.string.upload_folder_pic), false);
        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The decode runs on a worker thread; if it fails, the thread closes the progress
                // dialog and returns.
                Bitmap bitmap = BitmapUtils.decodeSampledBitmap(localPicPath);
                ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
                if (bitmap == null) {
                    DialogUtils.dismissProgressDialog(uploadProgressDialog);
                    return;
                }
                // JPEG quality 60 keeps the upload small. The compressed bytes are Base64 encoded,
                // and that encoded form is what gets uploaded, not the raw JPEG.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, jpegStream);
                byte[] imgBytes = Base64Utils.encode(jpegStream.toByteArray());
                uploadImageBytes(imgBytes);
            }
        });
        newThread.start();
    }

    /**
     * Uploads the bytes to storage and, on success, chains into the "pic" edit request.
     */
    private void uploadImageBytes(byte[] fileContent) {
        String ext = ".jpg";
        String timeStr = DialogUtils.getTimeStamp();
        String photoPrefix = "DD";
        // The object key is a fixed prefix, a dot, the time stamp from DialogUtils and ".jpg".
        final String targetPic = photoPrefix + "." + timeStr + ext;
        uploadManager.put(fileContent, targetPic, uploadToken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        DialogUtils.dismissProgressDialog(uploadProgressDialog);
                        // Only a successful upload records the key, sends the edit and deletes the
                        // cropped temp file. A failure just closes the progress dialog and keeps
                        // the file.
                        if (info.isOK()) {
                            uploadedPicUrl = key;
                            editFolderOnServer("pic");
                            File tempFile = new File(localPicPath);
                            tempFile.delete();
                        }
                    }
                }, null);
    }

    /**
     * Keeps the stored selected folder if it is still in the adapter's list, and otherwise falls
     * back to the default folder.
     */
    private void saveSelectedFolderPref() {
        int id = 0;
        int currentId = 0;
        String name = "";
        String defaultName = "";
        if (folderType == 0) {
            currentId = mPreferences.getInt("pic_folderid", 0);
        } else if (folderType == 1) {
            currentId = mPreferences.getInt("video_folderid", 0);
        }
        boolean hasId = false;
        List<FolderInfo> folders = folderAdapter.getItems();
        // Tracing stored id 7 with folders [3 default, 7]: the default is noted at 3, the match at
        // 7 breaks the loop, and 7 is kept. With stored id 9 instead, folder 3 is saved. With no
        // match and no default, id 0 and an empty name are saved.
        for (FolderInfo folderInfo : folders) {
            if (folderInfo.getFolderID() == currentId) {
                name = folderInfo.getFolderName();
                hasId = true;
                break;
            } else if (folderInfo.getIsDefault() == 1) {
                id = folderInfo.getFolderID();
                defaultName = folderInfo.getFolderName();
            }
        }
        if (!hasId) {
            name = defaultName;
        } else {
            id = currentId;
        }
        SharedPreferences.Editor editor = mPreferences.edit();
        // Preference keys are kept per type, so picture and video selections do not overwrite each
        // other.
        if (folderType == 0) {
            editor.putInt("pic_folderid", id);
            editor.putString("pic_foldername", name);
        } else if (folderType == 1) {
            editor.putInt("video_folderid", id);
            editor.putString("video_foldername", name);
        }
        editor.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Results arrive as a chain: 103 from the album starts the crop screen with 107, and
            // 107 starts the cover upload. Any result other than RESULT_OK, or missing extras,
            // stops the chain.
            switch (requestCode) {
                case 101:
                    loadFolderList();
                    break;
                case 103:
                    if (data != null && data.getExtras() != null) {
                        String selectedImage = data.getExtras().getString("intent_image");
                        Intent intent = new Intent(mContext, ImageFilterCropActivity.class);
                        intent.putExtra("intent_path", selectedImage);
                        startActivityForResult(intent, 107);
                    }
                    break;
                case 107:
                    if (data != null && data.getExtras() != null) {
                        localPicPath = data.getExtras().getString("intent_path");
                        uploadFolderCover();
                    }
                    break;
            }
        }
    }

    /**
     * Set by other screens to ask for a reload; onResume clears the flag for this screen's type
     * once it reloads.
     */
    public static boolean picFolderDirty = false;
    public static boolean videoFolderDirty = false;

}
