/*
 * Lists the user's own feedback entries from the server in a plain list with no paging, and opens
 * the advice screen from the pen button. The advice screen is started for a result with request
 * code 114. When it returns RESULT_OK the whole list is fetched again, and any other result leaves
 * the list unchanged. Replies use the code/des/result format: a positive code replaces the list,
 * code 0 empties it, and -999 shows the connection-error message.
 */
package com.elbelio.photo.iactivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.elbelio.photo.R;
import com.elbelio.photo.adapter.MsgBoardAdapter;
import com.elbelio.photo.idata.MsgBoardInfo;
import com.elbelio.photo.iutil.DialogUtils;
import com.elbelio.photo.iutil.HttpUtils;
import com.elbelio.photo.iutil.KeyBuilder;
import com.elbelio.photo.iutil.TextCallback;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyFeedBackActivity extends BaseActivityForPrivacy {
	private ListView listView;
	private MsgBoardAdapter adapter;
	private List<MsgBoardInfo> feedbackList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_feedback);
		initViews();
		initListeners();
		loadFeedbacks();
	}

	private void initViews() {
		toolbar_title.setText(R.string.my_feedback);
		toolbar_iv_right.setImageResource(R.drawable.ico_pen);
		toolbar_iv_right.setVisibility(View.VISIBLE);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		listView = (ListView) findViewById(R.id.lv_my_feedback);
		// feedbackList is null here; entries arrive later through setItems.
		adapter = new MsgBoardAdapter(mContext, feedbackList);
		listView.setAdapter(adapter);
	}

	private void initListeners() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
		toolbar_iv_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AdviceActivity.class);
				// 114 must match the request code checked in onActivityResult.
				startActivityForResult(intent, 114);
			}
		});
	}

	private void loadFeedbacks() {
		long time = new Date().getTime();
		Map params = new HashMap<>();
		params.put("userid", mUserId);
		params.put("timestamp", "" + time);
		params.put("token", KeyBuilder.buildToken(time + "", mUserId));
		HttpUtils
				.post(mContext, "XMGetMyAdvice.ashx", params, new TextCallback() {
					@Override
					public void onResult(String content) {
						// Stays -999 only when the reply is not valid JSON, because a missing
						// "code" defaults to 1.
						int code = -999;
						String des = "";
						try {
							JSONObject json = new JSONObject(content);
							code = json.optInt("code", 1);
							des = json.optString("des");
							if (code > 0) {
								String result = json.optString("result");
								feedbackList = JSON.parseArray(result,
										MsgBoardInfo.class);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							if (code > 0) {
								// Replaces every row, since the whole feedback list arrives in one
								// reply.
								adapter.setItems(feedbackList);
							} else {
								if (!TextUtils.isEmpty(des)) {
									DialogUtils.showMessage(mContext, des);
								}
								if (code == -999) {
									DialogUtils.showMessage(mContext,
											R.string.connct_error);
								}
								// Code 0 empties the list; negative codes keep the current rows.
								if (code == 0) {
									adapter.setItems(null);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 114) {
			switch (resultCode) {
			case RESULT_OK:
				loadFeedbacks();
				break;
			default:
				break;
			}
		}
	}
}
