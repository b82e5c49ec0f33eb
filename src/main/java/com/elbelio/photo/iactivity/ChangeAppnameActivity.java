/*
 * Lets the user pick which launcher entry, each with its own label and icon, represents the app,
 * and applies that choice. loadLaunchers fills appInfos with fourteen fixed entries and checks the
 * one whose class name was saved under launcher_classname. Tapping a row moves the check, and Save
 * is enabled only when the checked row differs from the saved one. Save disables
 * StartForDiskActivity and every listed entry, then enables the chosen one. It also stores the
 * chosen class name and a theme value, then shows a confirm dialog that closes the screen.
 */
package com.elbelio.photo.iactivity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elbelio.photo.R;
import com.elbelio.photo.adapter.AppNameAdapter;
import com.elbelio.photo.idata.ChangeAppInfo;
import com.elbelio.photo.iapplication.AppConstants;
import com.elbelio.photo.iutil.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 更改 AppName Activity
 */

public class ChangeAppnameActivity extends BaseActivityForPrivacy {

    private ListView listView;

    private AppNameAdapter adapter;

    /**
     * Order matters: savedIndex, selectedIndex and the theme threshold in the save handler all
     * refer to positions in this list.
     */
    private List<ChangeAppInfo> appInfos = new ArrayList<>();

    /**
     * 暂存保存的 item 索引
     */
    private int savedIndex = -1;

    /**
     * 暂存选择的 item 索引
     */
    private int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_appname);
        initViews();
        bindListeners();

        // Runs after initViews because it calls setCheckedPosition on the adapter created there.
        loadLaunchers();

        // Records, with a synchronous commit, that this screen has been opened.
        mPreferences.edit().putBoolean("change_app_click", true).commit();
    }

    private void initViews() {
        toolbar_title.setText(R.string.change_appname);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_tv_right.setText(R.string.save);
        // Save starts disabled, and only an item click can enable it. So when Save runs,
        // selectedIndex always holds a real row, even if no saved entry was found.
        toolbar_tv_right.setEnabled(false);
        toolbar_tv_right.setVisibility(View.VISIBLE);

        listView = (ListView) findViewById(R.id.lv_change_appname);
        adapter = new AppNameAdapter(mContext, appInfos);
        listView.setAdapter(adapter);
    }

    private void loadLaunchers() {
        //与Manifest.xml对应
        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity",
                getResources().getString(R.string.app_name1), R.mipmap.ic_launcher));

        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity2",
                getResources().getString(R.string.app_name2), R.mipmap.ic_launcher2));

        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity3",
                getResources().getString(R.string.app_name3), R.mipmap.ic_launcher3));

        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity4",
                getResources().getString(R.string.app_name4), R.mipmap.ic_launcher4));

        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity5",
                getResources().getString(R.string.app_name5), R.mipmap.ic_launcher5));

        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity6",
                getResources().getString(R.string.app_name6), R.mipmap.ic_launcher6));

        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity7",
                getResources().getString(R.string.app_name7), R.mipmap.ic_launcher7));

        // From LuncherActivity7 onward, every entry reuses the app_name7 label and differs only by
        // its icon.
        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity8",
                getResources().getString(R.string.app_name7), R.mipmap.ic_launcher8));

        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity9",
                getResources().getString(R.string.app_name7), R.mipmap.ic_launcher9));

        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity10",
                getResources().getString(R.string.app_name7), R.mipmap.ic_launcher10));

        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity11",
                getResources().getString(R.string.app_name7), R.mipmap.ic_launcher11));

        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity12",
                getResources().getString(R.string.app_name7), R.mipmap.ic_launcher12));

        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity13",
                getResources().getString(R.string.app_name7), R.mipmap.ic_launcher13));

        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity14",
                getResources().getString(R.string.app_name7), R.mipmap.ic_launcher14));

        // The stored class name is compared with each entry's name. If nothing matches, including
        // the empty default, savedIndex stays -1 and no row is checked. For example, a stored
        // LuncherActivity3 name gives savedIndex 2.
        String className = mPreferences.getString("launcher_classname", "");
        for (int i=0;i<appInfos.size();i++){
            if (appInfos.get(i).getActivityClassName().equals(className)){
                savedIndex = i;
                break;
            }
        }

        // The selection starts equal to the saved entry, so Save stays disabled until the user
        // picks a different row.
        selectedIndex = savedIndex;
        adapter.setCheckedPosition(selectedIndex);

    }

    private void bindListeners() {

        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // StartForDiskActivity and every candidate entry are disabled before the chosen
                // one is enabled. Because of this order, the loop cannot switch off the selection
                // after it is turned on.
                DialogUtils.disableComponent(mContext,new ComponentName(mContext,"com.elbelio.photo.iactivity.StartForDiskActivity"));

                for (ChangeAppInfo info:appInfos){
                    DialogUtils.disableComponent(mContext,new ComponentName(mContext,info.getActivityClassName()));
                }

                // The class name is stored so the next visit can find and check this entry as the
                // saved one.
                mPreferences.edit().putString("launcher_classname", appInfos.get(selectedIndex).getActivityClassName()).commit();
                DialogUtils.enableComponent(mContext,
                        new ComponentName(mContext,appInfos.get(selectedIndex).getActivityClassName()));

                // Indices 0 to 5 write theme value 0, and indices 6 to 13 write 1. For example,
                // choosing LuncherActivity7 at index 6 writes 1.
                if (selectedIndex>=6){
                    mPreferences.edit().putInt(AppConstants.NIGHT_MODE_THEME, 1).commit();
                }else {
                    mPreferences.edit().putInt(AppConstants.NIGHT_MODE_THEME, 0).commit();
                }
                // The dialog is shown only after all component and preference changes have been
                // made.
                showConfirmDialog();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                adapter.setCheckedPosition(selectedIndex);
                // Example: with saved index 2, tapping row 4 enables Save, and tapping row 2 again
                // disables it.
                if (selectedIndex != savedIndex) {
                    toolbar_tv_right.setEnabled(true);
                } else {
                    toolbar_tv_right.setEnabled(false);
                }

            }
        });
    }

    private void showConfirmDialog() {
        // The dialog is not cancelable and its only button finishes the activity, so confirming is
        // the only way to leave it.
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(mContext);
        builder.setMessage(R.string.dialog_change_appname)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setCancelable(false);
        builder.create().show();
    }

}
