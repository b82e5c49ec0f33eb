/*
 * Hosts a VIP purchase fragment and passes it the buy type and tier from the launching intent.
 * Tapping the toolbar's right text opens this same class again with intent_type 1, so two
 * instances can be stacked. The static instance points at the most recently created one; when that
 * one is destroyed, it becomes null even if an older one remains. setIsSvip reveals the right
 * text, but only on the tier-0 screen.
 */
package com.elbelio.photo.iactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.elbelio.photo.R;

/**
 * VIP中心界面，承载 VipCenterFragment
 */
public class VIPCenterFragmentActivty extends BaseActivityForPrivacy {

    private static VIPCenterFragmentActivty instance;

    private int buyType; /* 购买类型 1 开通 2 续费 */
    private int intentType; /* 0 普通VIP 1 SVIP */

    public static VIPCenterFragmentActivty getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_center);
        instance = this;
        // When the extras are missing, the buy type defaults to 1 and the tier to 0.
        buyType = getIntent().getIntExtra("intent_buy_type", 1);
        intentType = getIntent().getIntExtra("intent_type", 0);
        initViews();
        setListeners();

        // 重建时 fragment 已由 FragmentManager 恢复
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putInt("intent_buy_type", buyType);
            args.putInt("intent_type", intentType);
            VipCenterFragment fragment = new VipCenterFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_vip_container, fragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // SVIP 界面关闭时不清掉下面的 VIP 界面
        if (instance == this) {
            instance = null;
        }
    }

    private void initViews() {
        toolbar_iv_left.setVisibility(View.VISIBLE);
        if (intentType == 1) {
            toolbar_title.setText(R.string.vipcenter_svip);
        } else {
            toolbar_title.setText(R.string.vipcenter_title);
        }
    }

    private void setListeners() {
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
                // 打开SVIP列表
                Intent intent = new Intent(mContext, VIPCenterFragmentActivty.class);
                intent.putExtra("intent_type", 1);
                // The buy type is passed on unchanged to the tier-1 screen.
                intent.putExtra("intent_buy_type", buyType);
                startActivity(intent);
            }
        });
    }

    /**
     * 普通VIP列表加载后由 VipCenterFragment 调用，1 表示可开通SVIP
     */
    public void setIsSvip(int isSvip) {
        // On the tier-1 screen, or with any isSvip value other than 1, this does nothing and
        // leaves the text as it was.
        if (isSvip == 1 && intentType == 0) {
            toolbar_tv_right.setText(R.string.vipcenter_svip);
            toolbar_tv_right.setVisibility(View.VISIBLE);
        }
    }
}
