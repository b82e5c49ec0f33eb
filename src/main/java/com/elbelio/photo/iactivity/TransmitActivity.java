/*
 * Lists every upload and download record from the database, newest first, and lets each one be
 * paused or resumed from its pause panel. A local broadcast on the shared load action triggers a
 * full reload, and so does each toggle. Each reload counts the records whose status is not 6 and
 * pushes that number to MainTabActivity's badge when that screen exists. A toggle rewrites the
 * status in the database and starts the upload or download service chosen by the record's load
 * type.
 */
package com.elbelio.photo.iactivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.elbelio.photo.R;
import com.elbelio.photo.adapter.LoadTaskAdapter;
import com.elbelio.photo.adapter.base.BaseListAdapter;
import com.elbelio.photo.idata.LoadInfoForDB;
import com.elbelio.photo.iservice.DownloadService;
import com.elbelio.photo.iservice.UploadService;
import com.elbelio.photo.iutil.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 传输列表（主界面第三个 tab）：上传和下载任务，可暂停/继续
 */
public class TransmitActivity extends BaseActivityForPrivacy {

    private ListView listView;
    private LoadTaskAdapter adapter;

    /**
     * Registered in onCreate and unregistered in onDestroy, so reloads also happen while the
     * screen is in the background.
     */
    private BroadcastReceiver loadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 任何 intent_broadcast 值都重新加载；空间不足时提示
            if (intent.getIntExtra("intent_space_type", 0) == 1) {
                DialogUtils.showToast(mContext, R.string.space_not_enough);
            }
            loadData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transmit);
        toolbar_title.setText(R.string.transmit_title);

        listView = (ListView) findViewById(R.id.lv_transmit);
        adapter = new LoadTaskAdapter(mContext, new ArrayList<LoadInfoForDB>());
        listView.setAdapter(adapter);

        adapter.setOnItemActionListener(R.id.fl_pause_panel, new BaseListAdapter.ItemActionListener() {
            @Override
            public void onItemAction(View actionView, View parentView, Integer position, Object data) {
                // The position indexes the adapter's current items, which each reload replaces.
                togglePause(adapter.getItems().get(position));
            }
        });

        LocalBroadcastManager.getInstance(mContext).registerReceiver(loadReceiver,
                new IntentFilter("com.elbelio.photo .load"));
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(loadReceiver);
    }

    /**
     * 新的在前，并更新主界面底部角标（未完成的任务数）
     */
    private void loadData() {
        // Reads all rows each time; an empty table gives an empty list and a badge of 0.
        List<LoadInfoForDB> list = DataSupport.order("createtime desc").find(LoadInfoForDB.class);
        adapter.setItems(list);

        if (MainTabActivity.getInstance() != null) {
            int count = 0;
            for (LoadInfoForDB info : list) {
                // Status 6 is not counted, so statuses 1, 3 and 6 give a badge of 2.
                if (info.getStatus() != 6) {
                    count++;
                }
            }
            MainTabActivity.getInstance().updateUploadBadge(count);
        }
    }

    /**
     * 等待(1)、传输中(2)、加密(7)、解密(8) -> 暂停(3)；暂停(3)、失败(4) -> 等待(1)
     */
    private void togglePause(LoadInfoForDB info) {
        int status = info.getStatus();
        // Load type 2 routes to DownloadService, and any other value routes to UploadService.
        Class<?> service = info.getLoadType() == 2 ? DownloadService.class : UploadService.class;
        if (status == 1 || status == 2 || status == 7 || status == 8) {
            info.setStatus(3);
            info.setUploadSpeed("");
            info.update(info.getId());
            // A waiting task has no transfer running, so the database change is enough; statuses
            // 2, 7 and 8 also send intent_load_pause to the service.
            if (status != 1) {
                // 正在传输的任务要通知服务暂停
                Intent intent = new Intent(mContext, service);
                intent.putExtra("intent_load_pause", 1);
                startService(intent);
            }
        } else if (status == 3 || status == 4) {
            info.setStatus(1);
            info.update(info.getId());
            // The service is started so it can pick up the task that is waiting again.
            startService(new Intent(mContext, service));
        }
        loadData();
    }
}
