/*
 * Shows the list of VIP plans the current user can buy, lets them pick a plan and a payment
 * channel, then places an order and hands it to the Alipay or WeChat Pay wrapper. Fragment
 * arguments read in onCreate choose the open or renew button label and whether the regular or SVIP
 * item endpoint is queried. onActivityCreated builds the list with its header and footer, wires
 * the listeners, then fetches the items. The fetch fills shared fields (buyExtInfo, wxPaySupport,
 * selectedPosition) that the pay button and createOrder read later. After a payment succeeds,
 * queryVipStatus asynchronously stores the new available value in the local user record, but only
 * if its token matches, while the activity finishes with RESULT_OK.
 */
package com.elbelio.photo.iactivity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elbelio.photo.R;
import com.elbelio.photo.adapter.VipCenterAdapter;
import com.elbelio.photo.iapplication.AppConstants;
import com.elbelio.photo.pay.alipay.AliPay;
import com.elbelio.photo.pay.wxpay.WXPay;
import com.elbelio.photo.idata.PayInfo;
import com.elbelio.photo.idata.UserInfo;
import com.elbelio.photo.idata.VipBuyExtInfo;
import com.elbelio.photo.idata.VipBuyInfo;
import com.elbelio.photo.iutil.DialogUtils;
import com.elbelio.photo.iutil.HttpUtils;
import com.elbelio.photo.iutil.KeyBuilder;
import com.elbelio.photo.iutil.TextCallback;
import com.elbelio.photo.view.popup.PayTypePopup;
import com.bumptech.glide.Glide;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 类描述：VIP中心
 */
public class VipCenterFragment extends Fragment {

    /* View */
    private ListView vipListView;
    private VipCenterAdapter vipCenterAdapter;
    /* activity */
    private Activity activity;
    /* 数据 */
    private List<VipBuyInfo> vipItems;
    /**
     * A value of 1 shows the open label and 2 shows the renew label; any other value leaves the
     * button text as inflated from the layout.
     */
    private int buyType; /* 购买类型 1 开通 2 续费 */
    /**
     * A value of 1 selects the SVIP item endpoint and any other value the regular one; only 0
     * pushes the SVIP flag to the host activity.
     */
    private int intentType; /* intent类型 0 普通VIP 1 SVIP */
    /**
     * Sent to the server as paytype, and it decides which payment wrapper createOrder starts; the
     * popup sets it just before each order.
     */
    private int payType = 1;  /* 支付方式 1 支付宝 2 微信 */
    /**
     * Passed to each new PayTypePopup; it stays 0 until a successful item load copies the WXPay
     * field from the ext info.
     */
    private int wxPaySupport = 0;  /* 微信支付支持状态 */

    /**
     * Parsed from the "ext" part of the item response; it supplies the default selection, the
     * optional footer texts and the header image address.
     */
    private VipBuyExtInfo buyExtInfo; /* VIP购买附加项 */
    /**
     * Empty when no id is stored; every request sends it as userid and uses it as token input.
     */
    private String userId = ""; /* 用户ID */
    private PayTypePopup payPopupWindow;
    private SharedPreferences preferences; /* 偏好设置 */
    private View headerView; /* listview头部 */
    private View footerView; /* listview 尾部 */
    /* header/footer view */
    private TextView payTextView;
    private TextView footerDesc;
    private TextView footerDesc1;
    private ImageView vipPictureView;
    /**
     * An index into the adapter's items, not into list rows, because the rows include the header;
     * it is set by taps and by the server default after loading.
     */
    private int selectedPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required here; without a bundle, arg.getInt would throw.
        Bundle arg = getArguments();
        buyType = arg.getInt("intent_buy_type", 1);
        intentType = arg.getInt("intent_type", 0);
        // The activity field is already set because onAttach runs before onCreate in the fragment
        // lifecycle.
        preferences = activity.getSharedPreferences("pre_calc", Activity.MODE_PRIVATE);
        userId = preferences.getString(AppConstants.KEY_USER_ID, "");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the context that the views, the requests and the payment callbacks use later.
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragmemt_vip_center, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order matters: views first, because setListeners dereferences them, and loading
        // last, so the response callback finds the adapter and the text views ready.
        super.onActivityCreated(savedInstanceState);
        /* 初始化UI */
        initViews(getView());
        /* 设置监听 */
        setListeners();
        /* 加载VIP数据 */
        loadVipItems();
    }

    private void initViews(View view) {
        vipListView = (ListView) view.findViewById(R.id.lv_vipcenter);
        /* header */
        headerView = LayoutInflater.from(activity).inflate(R.layout.view_vipcenter_header, null);
        vipPictureView = (ImageView) headerView.findViewById(R.id.iv_vip_pic);
        /* 调整ImageView的高度 */
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vipPictureView.getLayoutParams();
        // Multiplying before dividing keeps integer precision, since 3 / 5 alone would be 0; for
        // example, a 1920 px screen gives 1920 * 3 / 5 = 1152 px.
        params.height = DialogUtils.getScreenHeight(activity) * 3 / 5;
        vipPictureView.setLayoutParams(params);

        /* footer */
        footerView = LayoutInflater.from(activity).inflate(R.layout.view_vipcenter_footer, null);
        payTextView = (TextView) footerView.findViewById(R.id.tv_pay);
        footerDesc = (TextView) footerView.findViewById(R.id.tv_footer_des);
        footerDesc1 = (TextView) footerView.findViewById(R.id.tv_footer_des1);
        /* adapter */
        vipCenterAdapter = new VipCenterAdapter(activity, vipItems);
        // The header and footer are not selectable, and adding the header shifts each item's list
        // position by one, which onItemClick undoes.
        vipListView.addHeaderView(headerView, null, false);
        vipListView.addFooterView(footerView, null, false);
        vipListView.setAdapter(vipCenterAdapter);
        if (buyType == 1) {
            payTextView.setText(R.string.fast_open);
        } else if (buyType == 2) {
            payTextView.setText(R.string.fast_renew);
        }
    }

    private void setListeners() {
        vipPictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("intent_url", "http://vault-app.example/safes.html");
                startActivity(intent);
            }
        });

        vipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This converts the list position to an adapter index: row 1, the first item,
                // becomes index 0.
                selectedPosition = position - 1;
                // The header row (position 0 gives -1) never changes the selection.
                if (selectedPosition < 0) return;
                vipCenterAdapter.setSelectedPosition(selectedPosition);
            }
        });

        payTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on every tap, so it reflects the current wxPaySupport; its
                // listener dismisses the popup before acting.
                payPopupWindow = new PayTypePopup(activity, wxPaySupport, new View.OnClickListener() {
                    @Override
                    public void onClick(View buttonView) {
                        if (payPopupWindow != null) {
                            payPopupWindow.dismiss();
                        }
                        // Only the Alipay and WeChat rows start an order; any other clicked view
                        // just closes the popup.
                        switch (buttonView.getId()) {
                            case R.id.ll_alipay:
                                payType = 1;
                                createOrder();
                                break;
                            case R.id.ll_wxpay:
                                payType = 2;
                                createOrder();
                                break;
                            default:
                                break;
                        }
                    }
                });
                payPopupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
    }

    /**
     * 加载VIP列表数据
     */
    private void loadVipItems() {
        // The same millisecond value is sent as timestamp and used to build the token, so both
        // describe one moment.
        long timestamp = new Date().getTime();
        Map<String, String> param = new HashMap<>();
        param.put("timestamp", timestamp + "");
        param.put("userid", userId);
        param.put("token", KeyBuilder.buildToken("" + timestamp, userId));

        String method = "";
        if (intentType == 1) {
            method = "AXMGetSVipItem.ashx";
        } else {
            method = "AXMGetVipItem.ashx";
        }
        HttpUtils.post(activity, method, param, new TextCallback() {
            @Override
            public void onResult(String result) {
                try {
                    // -999 marks an unparsable response: if JSONObject throws, code keeps this
                    // value and the connection-error toast follows, while a response without a
                    // "code" key defaults to 1 and counts as success.
                    int code = -999;
                    String desc = "";
                    JSONObject jobj = null;
                    try {
                        jobj = new JSONObject(result);
                        code = jobj.optInt("code", 1);
                        desc = jobj.optString("des");
                        buyExtInfo = JSON.parseObject(jobj.optString("ext"), VipBuyExtInfo.class);
                        vipItems = JSON.parseArray(jobj.optString("result"), VipBuyInfo.class);
                        wxPaySupport = buyExtInfo.getWXPay();
                        // The SVIP flag is forwarded only for the regular VIP list and only when
                        // the host activity instance exists.
                        if (intentType == 0 && VIPCenterFragmentActivty.getInstance() != null) {
                            VIPCenterFragmentActivty.getInstance().setIsSvip(buyExtInfo.getIsSVIP());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Any positive code is a success, and only then is the pay button made
                    // visible.
                    if (code > 0) {
                        payTextView.setVisibility(View.VISIBLE);
                        /* 设置适配器 */
                        vipCenterAdapter.setItems(vipItems);
                        // The server's default ID is used directly as the adapter index for the
                        // initial selection.
                        selectedPosition = buyExtInfo.getDefaultID();
                        vipCenterAdapter.setSelectedPosition(selectedPosition);
                        // Each optional ext text is shown only when it is non-empty; otherwise its
                        // view is removed from the layout with GONE.
                        if(!TextUtils.isEmpty(buyExtInfo.getDes2())) {
                            footerDesc.setText(buyExtInfo.getDes2());
                            footerDesc.setVisibility(View.VISIBLE);
                        } else {
                            footerDesc.setVisibility(View.GONE);
                        }

                        /* 图片 */
                        if(!TextUtils.isEmpty(buyExtInfo.getDes3())) {
                            vipPictureView.setVisibility(View.VISIBLE);
                            // des3 is loaded as an image address into the header, as a bitmap,
                            // fit-centered and without animation.
                            Glide.with(activity).load(buyExtInfo.getDes3())
                                    .asBitmap().fitCenter().dontAnimate().into(vipPictureView);
                        } else {
                            vipPictureView.setVisibility(View.GONE);
                        }

                        if(!TextUtils.isEmpty(buyExtInfo.getDes4())) {
                            footerDesc1.setText(buyExtInfo.getDes4());
                            footerDesc1.setVisibility(View.VISIBLE);
                        } else {
                            footerDesc1.setVisibility(View.GONE);
                        }
                    } else {
                        // -999 gives a generic connection toast; other non-positive codes show the
                        // server's des only when it is non-empty, and otherwise nothing is shown.
                        if (code == -999) {
                            DialogUtils.showToast(activity, R.string.connct_error);
                        } else {
                            if (!TextUtils.isEmpty(desc)) {
                                DialogUtils.showToast(activity, desc);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any runtime exception while handling the response is logged and dropped,
                    // leaving the views as they were.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 创建订单
     */
    private void createOrder() {
        // The plan comes from the adapter's current items at selectedPosition; its VipID is sent
        // as itemid and its title goes to the payment wrapper.
        final VipBuyInfo buyItem = (VipBuyInfo) vipCenterAdapter.getItems().get(selectedPosition);
        // final, because both the request token and the later price-token check in the callback
        // must use this same time.
        final long time = new Date().getTime();
        Map<String, String> param = new HashMap<>();
        param.put("timestamp", time + "");
        param.put("userid", userId);
        param.put("itemid", buyItem.getVipID());
        param.put("paytype", payType + "");
        param.put("token", KeyBuilder.buildToken("" + time, userId));

        HttpUtils.post(activity, "AXMAddVipOrder.ashx", param, new TextCallback() {
            @Override
            public void onResult(String result) {
                try {
                    String desc = "";
                    int code = -999;
                    PayInfo pay = null;
                    JSONObject jobj = null;
                    try {
                        jobj = new JSONObject(result);
                        code = jobj.optInt("code", 1);
                        desc = jobj.optString("des");
                        pay = JSON.parseObject(jobj.optString("result"), PayInfo.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    /* 验证价格Token */
                    String priceToken = KeyBuilder.buildToken(time + "", pay.getPrice());
                    if (!priceToken.equals(pay.getMoneyToken()))
                        code = -999;
                    if (code > 0) {
                        final String orderId = pay.getOrderID();
                        String rsaPrivate = pay.getPrivateKey();
                        String partner = pay.getPartner();
                        String seller = pay.getSeller();
                        String wxPartner = pay.getWXPartner();
                        String wxKey = pay.getWXKey();
                        // The WeChat id is stored before either payment starts, whatever payType
                        // was chosen.
                        preferences.edit().putString(AppConstants.WX_ID, pay.getWXID()).commit();
                        if (payType == 1) { //支付宝
                            // The Alipay wrapper gets the server's key, partner, seller and price,
                            // with the plan title as the product name and the order id.
                            AliPay aliPay = new AliPay(activity, rsaPrivate, partner, seller, buyItem.getVipTitle(), orderId, pay.getPrice());
                            aliPay.pay();
                            aliPay.setCallback(new AliPay.PayCallback() {
                                @Override
                                public void onPaySuccess() {
                                    // On success, the stored VIP status is refreshed, the free-day
                                    // and feedback counters are reset to 0, and the host activity
                                    // finishes with RESULT_OK.
                                    queryVipStatus();
                                    preferences.edit().putInt(AppConstants.FREE_DAY, 0).commit();
                                    preferences.edit().putInt(AppConstants.FEEDBACK_TIMES, 0).commit();
                                    DialogUtils.showToast(activity, R.string.pay_success);
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                }
                            });
                        } else if (payType == 2) { //微信
                            // WeChat takes the amount in fen: a price of "12.5" becomes 1250.0
                            // before formatFen, and an unparsable price leaves 0.
                            double price = 0d;
                            try {
                                price = Double.parseDouble(pay.getPrice());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            WXPay wxPay = new WXPay(activity, wxPartner, wxKey, buyItem.getVipTitle(), orderId, DialogUtils.formatFen(price * 100), true);
                            // The callback is registered on the WXPay class, not on the wxPay
                            // instance, and before start is called.
                            WXPay.setCallback(new WXPay.PayCallback() {
                                @Override
                                public void onPaySuccess() {
                                    queryVipStatus();
                                    preferences.edit().putInt(AppConstants.FREE_DAY, 0).commit();
                                    preferences.edit().putInt(AppConstants.FEEDBACK_TIMES, 0).commit();
                                    DialogUtils.showToast(activity, getResources().getString(R.string.wx_pay_success));
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                }
                            });
                            wxPay.start();
                        }
                    } else {
                        if (code == -999) {
                            DialogUtils.showToast(activity, R.string.connct_error);
                        } else {
                            if (!TextUtils.isEmpty(desc)) {
                                DialogUtils.showToast(activity, desc);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 查询VIP状态
     */
    private void queryVipStatus() {
        // Uses the same timestamp, userid and token scheme as the other requests.
        long time = new Date().getTime();
        Map<String, String> param = new HashMap<>();
        param.put("timestamp", time + "");
        param.put("userid", userId);
        param.put("token", KeyBuilder.buildToken("" + time, userId));

        HttpUtils.post(activity, "XMGetVipStat.ashx", param, new TextCallback() {
            @Override
            public void onResult(String result) {
                try {
                    int code = -999;
                    JSONObject jobj = null;
                    long available = 0;
                    String availableToken = ""; /* 验证Token */
                    try {
                        jobj = new JSONObject(result);
                        code = jobj.optInt("code", 1);
                        jobj.optString("des");
                        // Available and AvailableToken are read from the nested "result" object.
                        available = jobj.optJSONObject("result").optLong("Available");
                        availableToken = jobj.optJSONObject("result").optString("AvailableToken");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A non-positive code, including -999 after a parse failure, ends the update
                    // silently.
                    if (code <= 0)
                        return;
                    /* 验证Available */
                    String availableTokenDe = KeyBuilder.buildToken(userId, available + "");
                    if (!availableTokenDe.equals(availableToken))
                        return;
                    // Only the first stored UserInfo row is updated, by its own ID, through
                    // LitePal.
                    UserInfo userInfo = DataSupport.findFirst(UserInfo.class);
                    userInfo.setAvailable(available);
                    userInfo.update(userInfo.getID());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
