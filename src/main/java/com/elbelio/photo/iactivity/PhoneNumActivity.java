/*
 * Runs one screen in two modes chosen by the intent_type extra: with 2 it signs a user in by phone
 * number and SMS code, otherwise it binds or changes the account's phone number. Text watchers
 * group the number as it is typed and enable the get-code and submit buttons only when the input
 * is complete, while a shared CountdownTimer throttles code requests and drives the get-code
 * label. Each request posts a timestamped, token-signed parameter map through HttpUtils and reads
 * a JSON reply whose code field selects success, an error dialog or a connection-error toast. A
 * successful sign-in stores the user record and preferences before opening the main tabs.
 */
package com.elbelio.photo.iactivity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elbelio.photo.R;
import com.elbelio.photo.idata.UserInfo;
import com.elbelio.photo.iapplication.AppConstants;
import com.elbelio.photo.iutil.CountdownTimer;
import com.elbelio.photo.iutil.DialogUtils;
import com.elbelio.photo.iutil.HashUtil;
import com.elbelio.photo.iutil.HttpUtils;
import com.elbelio.photo.iutil.KeyBuilder;
import com.elbelio.photo.iutil.TextCallback;
import com.elbelio.photo.openudid.DeviceIdProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;
import org.litepal.LitePalDB;

@SuppressLint("NewApi")
public class PhoneNumActivity extends BaseActivityForPrivacy
{

	private EditText phoneEdit, codeEdit;

	private Button submitButton, getCodeButton;
	private TextView deviceLoginText;
	/**
	 * Read from the intent_type extra; 2 selects sign-in mode, any other value (0 when absent)
	 * selects bind/change mode.
	 */
	private int loginType;
	/**
	 * Sent as otype when requesting a code: 1 in sign-in mode, 0 in bind/change mode, as set in
	 * initViews.
	 */
	private int codeType;
	private CountdownTimer codeTimer;
	/**
	 * Seconds passed to codeTimer.start after a code request succeeds; the get-code button stays
	 * disabled until the countdown finishes.
	 */
	private static long codeSendInterval = 30;
	/**
	 * phoneNum holds the number with spaces removed and verifyCode the code text, both captured
	 * when a button is clicked so the request methods and their callbacks read the same values.
	 */
	private String phoneNum = "", verifyCode = "", intentPhoneNum = "";
	private ProgressDialog progressDialog = null;

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null once the screen is
	 * gone.
	 */
	private static PhoneNumActivity instance;

	public static PhoneNumActivity getInstance()
	{
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_phonenum);
		instance = this;
		loginType = getIntent().getIntExtra("intent_type", 0);
		// A non-empty number here means an existing number is being changed rather than a first
		// one bound; it only affects the title.
		intentPhoneNum = getIntent().getStringExtra("intent_phonenum");
		initViews();
		initListeners();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		instance = null;
	}

	@Override
	public void forPrivacy()
	{
		// The sign-in screen skips the privacy handling of the base class; the other mode keeps
		// it.
		if (loginType == 2)
			return;
		super.forPrivacy();
	}

	private void initViews()
	{
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_tv_right.setText(R.string.forget_pwd);
		// The timer comes from a shared getInstance, so a countdown started earlier can still
		// block sending when this screen opens; afterTextChanged checks canSend for that reason.
		codeTimer = CountdownTimer.getInstance();
		phoneEdit = (EditText) findViewById(R.id.et_phonenum);
		codeEdit = (EditText) findViewById(R.id.et_code);
		submitButton = (Button) findViewById(R.id.btn_change_phonenum);
		getCodeButton = (Button) findViewById(R.id.btn_get_code);
		deviceLoginText = (TextView) findViewById(R.id.tv_device_login);
		// Both buttons start disabled and are enabled only by the text watchers below.
		getCodeButton.setEnabled(false);
		submitButton.setEnabled(false);
		if (loginType == 2)
		{
			toolbar_title.setText(R.string.login);
			submitButton.setText(R.string.login);
			toolbar_tv_right.setVisibility(View.VISIBLE);
			deviceLoginText.setVisibility(View.VISIBLE);
			codeType = 1;
		}
		else
		{
			DialogUtils.showSoftInput(phoneEdit);
			codeType = 0;
			if (!TextUtils.isEmpty(intentPhoneNum))
			{
				toolbar_title.setText(R.string.change_phonenum);
			}
			else
			{
				toolbar_title.setText(R.string.bind_phonenum);
			}

			submitButton.setText(R.string.confirm);
			toolbar_tv_right.setVisibility(View.GONE);
			deviceLoginText.setVisibility(View.GONE);
		}

	}

	private void initListeners()
	{
		codeEdit.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Enables submit when both fields have text; unlike the phone watcher, this one
				// does not require 11 digits.
				if (!TextUtils.isEmpty(s.toString())
						&& !TextUtils.isEmpty(phoneEdit.getText().toString()))
				{
					submitButton.setEnabled(true);

				}
				else
				{
					submitButton.setEnabled(false);
				}
			}
		});
		phoneEdit.addTextChangedListener(new TextWatcher()
		{

			// Groups the number as "xxx xxxx xxxx" while typing and removes the separators on delete
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				// count == 1 is a single typed character. At length 4, "1234" becomes "123 4" with
				// the caret at 5; at length 9, "123 45678" becomes "123 4567 8" with the caret at
				// 10.
				if (count == 1)
				{
					if (s.length() == 4)
					{
						phoneEdit.setText(s.subSequence(0, 3) + " "
								+ s.charAt(3));
						phoneEdit.setSelection(5);
					}
					if (s.length() == 9)
					{
						phoneEdit.setText(s.subSequence(0, 8) + " "
								+ s.charAt(8));
						phoneEdit.setSelection(10);
					}
				}
				else if(count == 0)
				{
					if (s.length() == 4)
					{
						phoneEdit.setText(s.subSequence(0, s.length() - 1));
						phoneEdit.setSelection(3);
					}
					if (s.length() == 9)
					{
						phoneEdit.setText(s.subSequence(0, s.length() - 1));
						phoneEdit.setSelection(8);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Strips the separators so the length check counts digits only: "123 4567 8901"
				// gives 11.
				String number = s.toString().replace(" ", "").trim();
				if (!TextUtils.isEmpty(number) && number.length() == 11)
				{
					if (codeTimer.canSend())
					{
						getCodeButton.setEnabled(true);
					}
					else
					{
						getCodeButton.setEnabled(false);
					}
				}
				else
				{
					getCodeButton.setEnabled(false);
				}
				if (!TextUtils.isEmpty(number) && number.length() == 11
						&& !TextUtils.isEmpty(codeEdit.getText().toString()))
				{
					submitButton.setEnabled(true);
				}
				else
				{
					submitButton.setEnabled(false);
				}
			}
		});
		toolbar_iv_left.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Sends a synthetic back press with repeat count 0 so the toolbar arrow takes the
				// same confirm-or-finish path as the hardware back key in onKeyDown.
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
			}
		});
		getCodeButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// The number is re-read at click time, so sendPhoneCode always uses what is
				// currently shown, without spaces.
				phoneNum = phoneEdit.getText().toString().replace(" ", "");
				if (TextUtils.isEmpty(phoneNum.trim()))
				{
					DialogUtils.showToast(mContext, R.string.input_phonenum);
					return;
				}
				sendPhoneCode();
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				phoneNum = phoneEdit.getText().toString().replace(" ", "");
				if (TextUtils.isEmpty(phoneNum.trim()))
				{
					DialogUtils.showToast(mContext, R.string.input_phonenum);
					return;
				}
				verifyCode = codeEdit.getText().toString();
				if (TextUtils.isEmpty(verifyCode.trim()))
				{
					DialogUtils.showToast(mContext, R.string.input_code);
					return;
				}
				if (loginType == 2)
				{

					// A fixed test account signs in with a preset password instead of the code
					if (phoneNum.equals("13012341234"))
					{
						// The password is hashed twice before login, which feeds it both as the
						// pwd parameter and into the token.
						login(HashUtil.hash(HashUtil.hash("123")));
					}
					else
					{
						loginByCode();
					}
				}
				else
				{
					bindPhone();
				}
			}
		});
		deviceLoginText.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(mContext, CipherDiskActivity.class);
				intent.putExtra("intent_type", 1);
				startActivity(intent);
			}
		});

		toolbar_tv_right.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The help page address carries the hashed device id, the current time in
				// milliseconds and a token built from both, passed to WebViewActivity as
				// intent_url.
				long timestamp = new Date().getTime();
				String imeiCode = HashUtil.hash(DeviceIdProvider.getDeviceId());
				String url = "http://webhelp.example/safe.html?IMEI=" + imeiCode
						+ "&timestamp=" + timestamp + "&token="
						+ KeyBuilder.buildToken(timestamp + "", imeiCode);
				Intent intent = new Intent(mContext, WebViewActivity.class);
				intent.putExtra("intent_url", url);
				startActivity(intent);
			}
		});
		codeTimer.setListener(new CountdownTimer.CountdownListener()
		{

			@Override
			public void onTick(final long secondsLeft)
			{
				// Each label update is posted to the UI thread, so the button can be changed
				// whatever thread the timer calls back on.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Shows the send-again text followed by the seconds left and a double
						// quote, e.g. 30" then 29", keeping the button disabled.
						getCodeButton.setText(getResources()
								.getString(R.string.send_again)
								+ secondsLeft + "\"");
						getCodeButton.setEnabled(false);
					}
				});
			}

			@Override
			public void onFinish()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						getCodeButton.setText(getResources().getString(
								R.string.get_code));
						getCodeButton.setEnabled(true);
					}
				});
			}
		});

	}

	private void sendPhoneCode()
	{
		// The token is built from the timestamp and the phone number; the same timestamp string is
		// sent so both can be matched.
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("imei", HashUtil.hash(DeviceIdProvider.getDeviceId()));
		params.put("userid", mUserId);
		params.put("timestamp", timestamp + "");
		params.put("phone", phoneNum);
		params.put("otype", codeType + "");
		params.put("token", KeyBuilder.buildToken(timestamp + "", phoneNum));

		HttpUtils.post(mContext, "XMSetMobileCode.ashx", params,
				new TextCallback()
				{

					@Override
					public void onResult(String resultStr)
					{
						try
						{
							// -999 marks "no parsable reply": it survives only if the JSONObject
							// constructor throws, which leads to the connection-error toast.
							int code = -999;
							String des = "";
							try
							{
								JSONObject json = new JSONObject(resultStr);
								// A reply that parses but lacks a code field defaults to 1 and is
								// treated as success.
								code = json.optInt("code", 1);
								des = json.optString("des");
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
							if (code > 0)
							{
								// Disabling at once and starting the countdown stops a second
								// request until onFinish re-enables the button.
								getCodeButton.setEnabled(false);
								codeTimer.start(codeSendInterval);
							}
							else if (code == -999)
							{
								DialogUtils.showToast(mContext,
										R.string.connct_error);
							}
							else
							{
								if (!TextUtils.isEmpty(des))
								{
									showMessage(des);
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
	}

	private void bindPhone()
	{
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", timestamp + "");
		params.put("userid", mUserId);
		params.put("phone", phoneNum);
		params.put("code", verifyCode);
		// Unlike the code request, this token is built from the user id rather than the phone
		// number.
		params.put("token", KeyBuilder.buildToken(timestamp + "", mUserId));
		HttpUtils.post(mContext, "XMBindMobile.ashx", params,
				new TextCallback()
				{

					@Override
					public void onResult(String resultStr)
					{
						try
						{
							int code = -999;
							String des = "";
							try
							{
								JSONObject json = new JSONObject(resultStr);
								code = json.optInt("code", 1);
								des = json.optString("des");
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
							if (code > 0)
							{
								Intent intent = new Intent();
								// Hands the bound number back to the starting activity through the
								// result intent under the same intent_phonenum key it reads on
								// start.
								intent.putExtra("intent_phonenum", phoneNum);
								setResult(RESULT_OK, intent);
								finish();
							}
							else if (code == -999)
							{
								DialogUtils.showToast(mContext,
										R.string.connct_error);
							}
							else
							{
								if (!TextUtils.isEmpty(des))
								{
									showMessage(des);
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
	}

	private void loginByCode()
	{

		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", timestamp + "");
		params.put("phone", phoneNum);
		params.put("code", verifyCode);
		String imei = HashUtil.hash(DeviceIdProvider.getDeviceId());
		params.put("imei", imei);
		params.put("userid", mUserId);
		// The token here combines the timestamp, phone number and hashed device id, in that order.
		params.put("token", KeyBuilder.buildToken(timestamp + "", phoneNum, imei));
		params.put("clientid", "2");
		params.put("clientbrand", android.os.Build.BRAND);
		params.put("clientmodel", android.os.Build.MODEL);
		params.put("os", Build.VERSION.SDK_INT + "");
		params.put("versionid", DialogUtils.getVersionName(mContext));
		HttpUtils.post(mContext, "XMVailCode.ashx", params, new TextCallback()
		{

			@Override
			public void onResult(String resultStr)
			{
				int code = -999;
				String des = "";
				try
				{
					JSONObject json;
					try
					{
						json = new JSONObject(resultStr);
						code = json.optInt("code", 1);
						des = json.optString("des");
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					if (code > 0)
					{
						Intent intent = new Intent(mContext,
								CipherDiskActivity.class);
						// A successful code sign-in continues to CipherDiskActivity with
						// intent_type 1, the same screen the device-login link opens.
						intent.putExtra("intent_type", 1);
						startActivity(intent);
						finish();
					}
					else if (code == -999)
					{
						DialogUtils
								.showToast(mContext, R.string.connct_error);
					}
					else
					{
						if (!TextUtils.isEmpty(des))
						{
							showMessage(des);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	private void login(String pwdHash)
	{
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", timestamp + "");
		params.put("pwd", pwdHash);
		String imei = HashUtil
				.hash(DeviceIdProvider.getDeviceId());
		params.put("imei", imei);
		params.put("phone", phoneNum);
		params.put("token",
				KeyBuilder.buildToken(timestamp + "", imei, pwdHash));
		params.put("clientid", "2");
		params.put("clientbrand", android.os.Build.BRAND);
		params.put("clientmodel", android.os.Build.MODEL);
		params.put("os", Build.VERSION.SDK_INT + "");
		params.put("versionid", DialogUtils.getVersionName(mContext));
		params.put("type", "1");
		HttpUtils.post(mContext, "XMVailUser.ashx", params, new TextCallback()
		{

			@Override
			public void onResult(String resultStr)
			{
				int code = -999;
				String des = "";
				// Starts as an empty record so later calls on userInfo have an object even if
				// parsing of the result field fails.
				UserInfo userInfo = new UserInfo();
				try
				{
					try
					{
						JSONObject json = new JSONObject(resultStr);
						code = json.optInt("code", 1);
						des = json.optString("des");
						userInfo = JSON
								.parseObject(
										json.optString("result"),
										UserInfo.class);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					if (code > 0)
					{
						// Switches LitePal to a per-user database named safe_db followed by the
						// user id before saving, so each account's records stay in their own
						// store.
						LitePalDB db = LitePalDB.fromDefault("safe_db" + userInfo.getUserID());
						LitePal.use(db);
						// Tries to overwrite the row with id 1; if no row was updated (count 0)
						// the record is inserted instead, keeping one user row per database.
						int count = userInfo.update(1L);
						if (count == 0)
						{
							userInfo.save();
						}
						mPreferences.edit()
								.putString(AppConstants.KEY_USER_ID, userInfo.getUserID())
								.commit();
						// The user id is also stored under the real or fake key depending on
						// getIsReal, with 1 meaning real.
						if (userInfo.getIsReal() == 1)
							mPreferences
									.edit()
									.putString(AppConstants.KEY_REAL_USER_ID,
											userInfo.getUserID()).commit();
						else
							mPreferences
									.edit()
									.putString(AppConstants.KEY_FAKE_USER_ID,
											userInfo.getUserID()).commit();
						mPreferences.edit()
								.putString(AppConstants.KEY_PASSWORD, userInfo.getWord1())
								.commit();
						mPreferences.edit()
								.putString(AppConstants.KEY_FAKE_PASSWORD, userInfo.getWord2())
								.commit();

						// A VIP level already held in mUserVip is kept; only a zero value is
						// replaced by the level from the server.
						if (mUserVip == 0)
						{
							mUserVip = userInfo.getUserVip();
							mPreferences
									.edit()
									.putInt(AppConstants.KEY_USER_VIP, mUserVip)
									.commit();
						}
						Intent intent = new Intent(mContext,
								MainTabActivity.class);
						startActivity(intent);
						finish();
						// Also closes StartForDiskActivity if it is still alive, so the main tabs
						// are not left with it behind them.
						if(StartForDiskActivity.getInstance() != null){
							StartForDiskActivity.getInstance().finish();
						}
					}
					else if (code == -999)
					{
						DialogUtils
								.showToast(mContext, R.string.connct_error);
					}
					else
					{
						if (!TextUtils.isEmpty(des))
						{
							showMessage(des);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Handles only the first back press; repeats from a held key fall through to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
		{
			// Both fields empty (ignoring whitespace) means nothing would be lost, so the screen
			// closes at once; otherwise the user must confirm.
			if (phoneEdit.getText().toString().trim().equals("")
					&& codeEdit.getText().toString().trim().equals(""))
			{
				finish();
			}
			else
			{
				showCancelDialog();
			}
			DialogUtils.hideKeyboard(this);
			// Returning true consumes the key so the default back action does not also finish the
			// activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showMessage(String des)
	{
		AlertDialog.Builder builder = DialogUtils
				.createDialogBuilder(mContext);
		// Shows the server's des text with a single confirm button that only dismisses the dialog.
		builder.setMessage(des)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								dialog.dismiss();
							}
						});
		builder.create().show();
	}

	private void showCancelDialog()
	{
		AlertDialog.Builder builder = DialogUtils
				.createDialogBuilder(mContext);
		// Confirm closes the screen and discards the input; cancel only dismisses the dialog and
		// keeps the user here.
		builder.setMessage(R.string.dialog_register_cancel)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								dialog.dismiss();
								finish();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								dialog.dismiss();
							}
						});
		builder.create().show();
	}

}
