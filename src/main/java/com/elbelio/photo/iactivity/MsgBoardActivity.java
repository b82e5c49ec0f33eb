/*
 * Shows a paged message board from the server, lets the user post a message from a reply dialog,
 * and lets users whose list reply granted permission delete a message after a confirm dialog.
 * Every request is a POST carrying the user id, a millisecond timestamp and a token built from
 * both. Every reply is read the same way: a positive "code" means success, "des" is optional text
 * to show, and "result" holds the payload. Refresh sets pageNum to 0 and replaces the list,
 * load-more increments it and appends, and a failed later page rolls it back.
 */
package com.elbelio.photo.iactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.elbelio.photo.R;
import com.elbelio.photo.adapter.MsgBoardAdapter;
import com.elbelio.photo.idata.MsgBoardInfo;
import com.elbelio.photo.iutil.DialogUtils;
import com.elbelio.photo.iutil.HttpUtils;
import com.elbelio.photo.iutil.KeyBuilder;
import com.elbelio.photo.iutil.TextCallback;
import com.elbelio.photo.openudid.DeviceIdProvider;
import com.elbelio.photo.view.popup.AddReplyDialog;
import com.elbelio.photo.view.xlist.XListViewByAutoLoad;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MsgBoardActivity extends BaseActivityForPrivacy implements
		XListViewByAutoLoad.XListViewListener {
	private XListViewByAutoLoad listView;
	private MsgBoardAdapter adapter;
	/**
	 * Holds only the most recently parsed page, not the whole list; the adapter owns the rows on
	 * screen.
	 */
	private List<MsgBoardInfo> msgList;

	/**
	 * Zero-based page index sent as "pagenum"; 0 makes the reply replace the adapter's items, and
	 * any higher value appends.
	 */
	private int pageNum = 0;
	// taken from the "ext" field of the first list response; 1 allows deleting
	private int permission = 0;
	/**
	 * Adapter index of the message chosen by a long click; deleteMessage reads it both when it
	 * builds the request and again when the reply arrives.
	 */
	private int selectedPos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msgboard);
		initViews();
		initListeners();
		// The first load runs with pageNum 0, so its reply fills the empty adapter.
		loadMessages();
	}

	private void initViews() {
		toolbar_title.setText(R.string.msg_board);
		toolbar_iv_right.setImageResource(R.drawable.ico_pen);
		toolbar_iv_right.setVisibility(View.VISIBLE);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		listView = (XListViewByAutoLoad) findViewById(R.id.lv_msgboard);
		listView.setXListViewListener(this);
		// Load-more stays off until a page loads successfully; the success branch of loadMessages
		// turns it on.
		listView.setPullLoadEnable(false);
		// msgList is still null here; rows arrive later through setItems or addList.
		adapter = new MsgBoardAdapter(mContext, msgList);
		listView.setAdapter(adapter);
	}

	private void initListeners() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends a synthetic back key-down through onKeyDown so the toolbar arrow acts like
				// the hardware back key.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
		toolbar_iv_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddReplyDialog reply = new AddReplyDialog();
				reply.configure(mContext, "", new AddReplyDialog.ReplyListener() {
					@Override
					public void onReply(String content) {
						addMessage(content);
					}
				});
				reply.showDialog(getSupportFragmentManager(), "reply");
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// position 0 is the list header
				if (permission == 1 && position > 0) {
					selectedPos = position - 1;
					showDeleteDialog();
				}
				// Returns true for every long click, so the event is consumed even when no dialog
				// is shown.
				return true;
			}
		});
	}

	@Override
	public void onRefresh() {
		// Load-more is disabled while page 0 reloads; a successful reply turns it back on.
		listView.setPullLoadEnable(false);
		pageNum = 0;
		loadMessages();
	}

	@Override
	public void onLoadMore() {
		pageNum++;
		loadMessages();
	}

	private void loadMessages() {
		long time = new Date().getTime();
		Map params = new HashMap<>();
		params.put("userid", mUserId);
		params.put("timestamp", "" + time);
		// The token and the "timestamp" field come from one clock reading, so both carry the same
		// millisecond value.
		params.put("token", KeyBuilder.buildToken(time + "", mUserId));
		params.put("pagenum", pageNum + "");
		HttpUtils.post(mContext, "XMGetMessageList.ashx", params,
				new TextCallback() {
					@Override
					public void onResult(String content) {
						// -999 survives only if the reply is not valid JSON, because optInt treats
						// a missing "code" as 1; it marks a connection error.
						int code = -999;
						String des = "";
						try {
							JSONObject json = new JSONObject(content);
							code = json.optInt("code", 1);
							des = json.optString("des");
							// "ext" is read only while permission is still 0, so a nonzero value
							// from an earlier reply is never replaced.
							if (permission == 0) {
								permission = json.optInt("ext");
							}
							if (code > 0) {
								String result = json.optString("result");
								msgList = JSON.parseArray(result, MsgBoardInfo.class);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A separate try keeps a failure while updating the list inside this
						// callback.
						try {
							if (code > 0) {
								if (pageNum == 0) {
									adapter.setItems(msgList);
									listView.stopRefresh();
								} else {
									adapter.addList(msgList);
									listView.stopLoadMore();
								}
								listView.setPullLoadEnable(true);
							} else {
								if (!TextUtils.isEmpty(des)) {
									DialogUtils.showMessage(mContext, des);
								}
								if (code == -999) {
									DialogUtils.showMessage(mContext,
											R.string.connct_error);
								}
								// On failure a later page rolls pageNum back by one, so the next
								// load-more asks for the same page again: a failing page 3 leaves
								// pageNum at 2, and load-more requests 3 again. On page 0 only
								// code 0 clears the list; negative codes keep the rows already
								// shown.
								listView.setPullLoadEnable(false);
								if (pageNum > 0) {
									pageNum--;
								} else if (code == 0) {
									adapter.setItems(null);
								}
								// Both spinners are stopped because either a refresh or a
								// load-more may have started this request.
								listView.stopRefresh();
								listView.stopLoadMore();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void addMessage(String content) {
		long time = new Date().getTime();
		Map params = new HashMap<>();
		params.put("userid", mUserId);
		params.put("timestamp", "" + time);
		params.put("token", KeyBuilder.buildToken(time + "", mUserId));
		params.put("content", content);
		params.put("clientid", "2");
		// Device model, manufacturer and a device id go along with each new message.
		params.put("clientModel", Build.MODEL);
		params.put("clientBrand", Build.MANUFACTURER);
		params.put("imei", DeviceIdProvider.getDeviceId());
		HttpUtils.post(mContext, "XMAddMessage.ashx", params,
				new TextCallback() {
					@Override
					public void onResult(String content) {
						int code = -999;
						String des = "";
						try {
							JSONObject json = new JSONObject(content);
							code = json.optInt("code", 1);
							des = json.optString("des");
							if (code > 0) {
								String result = json.optString("result");
								MsgBoardInfo info = JSON.parseObject(result, MsgBoardInfo.class);
								// The returned message is inserted at the top of the adapter
								// instead of reloading the list.
								adapter.addItem(0, info);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Errors are reported only when code is not positive; a "des" on success
						// is not shown here.
						if (code <= 0) {
							if (!TextUtils.isEmpty(des)) {
								DialogUtils.showMessage(mContext, des);
							}
							if (code == -999) {
								DialogUtils.showMessage(mContext, R.string.connct_error);
							}
						}
					}
				});
	}

	private void showDeleteDialog() {
		AlertDialog.Builder builder = DialogUtils.createDialogBuilder(mContext);
		builder.setMessage(R.string.dialog_delete).setPositiveButton(
				R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleteMessage();
					}
				}).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	private void deleteMessage() {
		long time = new Date().getTime();
		Map params = new HashMap<>();
		params.put("userid", mUserId);
		params.put("timestamp", "" + time);
		params.put("token", KeyBuilder.buildToken(time + "", mUserId));
		// The record id comes from the adapter row at selectedPos when the request is built.
		params.put("recid", adapter.getItems().get(selectedPos).getRecID() + "");
		HttpUtils.post(mContext, "XMDelMsgAdmin.ashx", params,
				new TextCallback() {
					@Override
					public void onResult(String content) {
						int code = -999;
						String des = "";
						try {
							JSONObject json = new JSONObject(content);
							code = json.optInt("code", 1);
							des = json.optString("des");
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (code > 0) {
							// Uses selectedPos as it stands when the reply arrives.
							adapter.removeItem(selectedPos);
						}
						// "des" is shown on success as well as on failure.
						if (!TextUtils.isEmpty(des)) {
							DialogUtils.showMessage(mContext, des);
						}
						if (code == -999) {
							DialogUtils.showMessage(mContext, R.string.connct_error);
						}
					}
				});
	}
}
