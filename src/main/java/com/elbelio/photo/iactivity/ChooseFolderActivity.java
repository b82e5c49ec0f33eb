/*
 * Shows the user's folders fetched from a server and returns the tapped one to the caller as an
 * activity result. onCreate reads a folder type from the intent, which is sent with every request,
 * then loads the list from DDAXMGetFolderList.ashx. The folder icon opens a custom dialog whose
 * confirm button posts the new name to XMAddFolder.ashx. On success, the whole list is reloaded.
 * Both requests build the same timestamp, user ID, type and token parameters and interpret code
 * and des in the same way.
 */
package com.elbelio.photo.iactivity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elbelio.photo.R;
import com.elbelio.photo.adapter.FolderAdapter;
import com.elbelio.photo.idata.FolderInfo;
import com.elbelio.photo.iutil.DialogUtils;
import com.elbelio.photo.iutil.EncryptUtils;
import com.elbelio.photo.iutil.HttpUtils;
import com.elbelio.photo.iutil.KeyBuilder;
import com.elbelio.photo.iutil.TextCallback;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择文件夹 Activity
 */

public class ChooseFolderActivity extends BaseActivityForPrivacy {

    private ListView listView;

    /**
     * Replaced by each parsed list response. It is also handed to the adapter before any load,
     * while it is still null.
     */
    private List<FolderInfo> folders;

    private FolderAdapter folderAdapter;

    /**
     * Kept as a field so the custom cancel and confirm views, which are not dialog buttons, can
     * dismiss it.
     */
    private AlertDialog dialog;

    /**
     * Set from the edit text on confirm and read by addFolder immediately after.
     */
    private String newFolderName;

    /**
     * Folder type taken from the intent_type extra, default 0, and sent as the type parameter of
     * both requests.
     */
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_folder);

        type = getIntent().getIntExtra("intent_type", 0);
        initViews();
        bindListeners();
        loadFolders();
    }

    private void initViews() {
        toolbar_tv_left.setVisibility(View.VISIBLE);
        toolbar_iv_right.setImageResource(R.drawable.ico_folder);
        toolbar_iv_right.setVisibility(View.VISIBLE);

        listView = (ListView) findViewById(R.id.lv_folder);
        folderAdapter = new FolderAdapter(mContext,folders);
        listView.setAdapter(folderAdapter);
        toolbar_title.setText(R.string.choose_folder);
    }

    private void bindListeners() {

        toolbar_tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        toolbar_iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddFolderDialog();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FolderInfo info = folderAdapter.getItems().get(position);
                Intent intent = new Intent();
                // Hands the folder ID and name back through setResult with RESULT_OK, then
                // finishes so the caller's result handler receives them.
                intent.putExtra("intent_folderid",info.getFolderID());
                intent.putExtra("intent_foldername",info.getFolderName());
                setResult(RESULT_OK,intent);
                finish();
            }
        });

    }

    private void showAddFolderDialog() {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_custom_dlg,null);
        builder.setView(view);
        builder.setCancelable(false);

        TextView tv_title = (TextView)view.findViewById(R.id.tv_title);
        final EditText et = (EditText)view.findViewById(R.id.et);
        TextView tv_cancel = (TextView)view.findViewById(R.id.tv_cancel);
        final TextView tv_confirm = (TextView)view.findViewById(R.id.tv_confirm);
        // Confirm starts disabled and grey because the field starts empty.
        tv_confirm.setEnabled(false);
        tv_confirm.setTextColor(getResources().getColor(R.color.text_color_gray));

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input counts as empty, so three spaces keep confirm disabled.
                if (TextUtils.isEmpty(s.toString().trim())){
                    tv_confirm.setEnabled(false);
                    tv_confirm.setTextColor(getResources().getColor(R.color.text_color_gray));
                }else{
                    tv_confirm.setEnabled(true);
                    tv_confirm.setTextColor(getResources().getColor(R.color.main_text_color));
                }
            }
        });

        tv_title.setText(R.string.add_folder);
        et.setHint(R.string.add_folder_hint);

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is read untrimmed, so surrounding spaces in text such as " trip " are
                // kept and sent.
                newFolderName = et.getText().toString();
                addFolder();
                dialog.dismiss();
            }
        });
        // The listeners above refer to dialog, which is assigned here before show, so no click can
        // reach them while it is unset.
        dialog = builder.create();
        dialog.show();

        //firstly we should show the soft-keyboard for user
        DialogUtils.showSoftInput(et);
    }

    private void loadFolders(){
        // One timestamp string is used both as the timestamp parameter and as input to buildToken
        // with the user ID, so the two always match.
        long timeStamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", timeStamp + "");
        params.put("userid", mUserId);
        params.put("type", type + "");
        params.put("token", KeyBuilder.buildToken(timeStamp + "", mUserId));
        HttpUtils.post(mContext, "DDAXMGetFolderList.ashx", params, new TextCallback() {
            @Override
            public void onResult(String result) {
                try {
                    // The value -999 survives only if parsing throws. That marks a response that
                    // was not valid JSON, and it leads to the connection error message.
                    int code = -999;
                    String message = "";
                    try {
                        JSONObject rootObject = new JSONObject(result);
                        // A response without a code field defaults to 1 and is treated as success.
                        code = rootObject.optInt("code", 1);
                        message = rootObject.optString("des");
                        folders = JSON.parseArray(rootObject.optString("result"), FolderInfo.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Positive codes succeed. Zero and negatives other than -999 show the server's
                    // des text, or nothing at all if it is empty.
                    if (code > 0) {
                        folderAdapter.setItems(folders);
                    } else if (code == -999) {
                        DialogUtils.showMessage(mContext, R.string.connct_error);
                    } else {
                        if (!TextUtils.isEmpty(message)) {
                            DialogUtils.showMessage(mContext, message);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void addFolder(){
        long timeStamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", timeStamp + "");
        params.put("userid", mUserId);
        params.put("type", type + "");
        // The folder name goes through EncryptUtils before it is put into the request.
        params.put("foldername", EncryptUtils.encrypt(newFolderName));

        params.put("token", KeyBuilder.buildToken(timeStamp + "", mUserId));
        HttpUtils.post(mContext, "XMAddFolder.ashx", params, new TextCallback() {
            @Override
            public void onResult(String result) {
                try {
                    int code = -999;
                    String message = "";
                    try {
                        JSONObject rootObject = new JSONObject(result);
                        code = rootObject.optInt("code", 1);
                        message = rootObject.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (code > 0) {
                        // On success the list is fetched again rather than the new folder being
                        // added locally, so the adapter shows whatever the server returns.
                        loadFolders();
                    } else if (code == -999) {
                        DialogUtils.showMessage(mContext, R.string.connct_error);
                    } else {
                        if (!TextUtils.isEmpty(message)) {
                            DialogUtils.showMessage(mContext, message);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
