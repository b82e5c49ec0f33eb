/*
 * Lists intrusion capture records stored with LitePal, newest first, and lets the user open,
 * delete or clear them. onCreate builds the list and wires the listeners. onResume reloads
 * captureInfos from the database each time the screen returns, then refreshes the title count and
 * whether the clear action is shown. Tapping a row opens its photo in GestureImagePagerActivity.
 * The delete icon and the clear action each confirm through a dialog, then remove the photo file
 * and the database row before updating the adapter and toolbar.
 */
package com.elbelio.photo.iactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elbelio.photo.R;
import com.elbelio.photo.adapter.CaptureRecordAdapter;
import com.elbelio.photo.adapter.base.BaseListAdapter;
import com.elbelio.photo.idata.CaptureInfoDB;
import com.elbelio.photo.iutil.DialogUtils;

import java.io.File;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 入侵者记录 Activity
 */

public class CaptureRecordActivity extends BaseActivityForPrivacy {

    private ListView listView;

    /**
     * Filled only in onResume, so it is still null when initViews hands it to the adapter;
     * onResume then pushes the loaded list through setItems.
     */
    private List<CaptureInfoDB> captureInfos;

    private CaptureRecordAdapter adapter;

    /**
     * Row chosen by the delete icon, kept here because the dialog's confirm callback runs later
     * and reads it.
     */
    private int selectedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_record);
        initViews();
        bindListeners();
    }

    private void initViews() {
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_tv_right.setText(R.string.clear_message);

        listView = (ListView) findViewById(R.id.lv_capture_record);
        adapter = new CaptureRecordAdapter(mContext,captureInfos);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ordering by id descending puts the most recently inserted record first, e.g. ids 7, 5,
        // 2. Reloading here makes records added while the screen was away appear on return.
        captureInfos = DataSupport.order("id desc").find(CaptureInfoDB.class);
        // With records, the title gets the count (e.g. 3 records fill the format string with 3)
        // and the clear action is shown. With none, the action is hidden so there is nothing to
        // clear.
        if (captureInfos.size()>0) {
            toolbar_title.setText(getResources().getString(R.string.intrusion_capture_record_with_count, captureInfos.size()));
            toolbar_tv_right.setVisibility(View.VISIBLE);
        } else {
            toolbar_title.setText(R.string.intrusion_capture_record);
            toolbar_tv_right.setVisibility(View.GONE);
        }
        adapter.setItems(captureInfos);
    }

    private void bindListeners() {

        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a back key-down event and feeds it to onKeyDown, so the toolbar button
                // goes through the activity's own back-key handling.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearDialog();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The record comes from the adapter's current items, so the position matches the
                // row on screen.
                CaptureInfoDB captureInfoDB = adapter.getItems().get(position);

                Intent intent = new Intent(mContext, GestureImagePagerActivity.class);
                Bundle bundle = new Bundle();
                // Only one path is passed, so the pager opens with a single page at position 0.
                bundle.putStringArray("intent_images", new String[] {captureInfoDB.getPath()});
                bundle.putInt("intent_position",0);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        adapter.setOnItemActionListener(R.id.iv_del, new BaseListAdapter.ItemActionListener() {
            @Override
            public void onItemAction(View parenView, View view, Integer position, Object value) {
                // The position is stored before the dialog opens because showing the dialog
                // returns immediately and the deletion happens later in its confirm callback.
                selectedPosition = position;
                showDeleteDialog();
            }
        });

    }

    private void showClearDialog() {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(mContext);
        builder.setMessage(R.string.dialog_clear_capture)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //delete photo file
                        for (CaptureInfoDB info:captureInfos){
                            new File(info.getPath()).delete();
                        }
                        //delete db
                        DataSupport.deleteAll(CaptureInfoDB.class);

                        // Resets the list and toolbar to the no-record state directly instead of
                        // reloading from the database.
                        adapter.setItems(null);
                        toolbar_title.setText(R.string.intrusion_capture_record);
                        toolbar_tv_right.setVisibility(View.GONE);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(mContext);
        builder.setMessage(R.string.dialog_delete)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Looks the record up by selectedPosition at confirm time, then deletes
                        // its file first and its row by ID second.
                        CaptureInfoDB info = adapter.getItems().get(selectedPosition);
                        //delete photo file
                        new File(info.getPath()).delete();
                        //delete db
                        DataSupport.delete(CaptureInfoDB.class,info.getID());

                        adapter.removeItem(selectedPosition);
                        // The title and clear action are recomputed from captureInfos after the
                        // adapter drops the row.
                        if (captureInfos.size()>0) {
                            toolbar_title.setText(getResources().getString(R.string.intrusion_capture_record_with_count,
                                    captureInfos.size()));
                            toolbar_tv_right.setVisibility(View.VISIBLE);
                        } else {
                            toolbar_title.setText(R.string.intrusion_capture_record);
                            toolbar_tv_right.setVisibility(View.GONE);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

}
