/*
 * Drives a digit-only keypad that sets, enters, changes and checks a real password and a decoy
 * password, then opens the matching user's data. Each confirm press hashes the typed buffer and,
 * depending on mode, either compares it with the hashes kept in shared preferences or sends it to
 * the server through checkPwdOnServer or changePwdOnServer. The asynchronous server replies store
 * the returned user, its password hashes and ids, and switch the LitePal database to that user.
 * Mode -1 is the everyday unlock screen; it keeps a per-day wrong-attempt counter and lock timer
 * in preferences, and can photograph wrong entries through CameraHelper2.
 */
package com.elbelio.photo.iactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elbelio.photo.R;
import com.elbelio.photo.iapplication.AppConstants;
import com.elbelio.photo.iapplication.MyApplication;
import com.elbelio.photo.idata.CaptureInfoDB;
import com.elbelio.photo.idata.UserInfo;
import com.elbelio.photo.iservice.UploadService;
import com.elbelio.photo.iutil.CameraHelper2;
import com.elbelio.photo.iutil.DialogUtils;
import com.elbelio.photo.iutil.HashUtil;
import com.elbelio.photo.iutil.HttpUtils;
import com.elbelio.photo.iutil.KeyBuilder;
import com.elbelio.photo.iutil.TextCallback;
import com.elbelio.photo.openudid.DeviceIdProvider;
import com.githang.statusbar.StatusBarCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.LitePal;
import org.litepal.LitePalDB;
import org.litepal.crud.DataSupport;

/**
 * 密码键盘界面：设置密码、输入密码、设置诱骗密码、修改密码及诱骗密码
 */

public class CipherDiskActivity extends BaseActivityForPrivacy {

    /**
     * The EditText only displays inputBuffer; inputBuffer holds the typed digits, and every
     * confirm press clears both.
     */
    private EditText calcInput;
    private String inputBuffer = "";
    private TextView hintText;
    private int mode;// 0 设置密码 1输入密码 2设置诱骗密码 -1双码键盘 3修改密码 4修改诱骗密码
    /**
     * True between the first and second entry of a new password in modes 0 and 3; the second entry
     * clears it whether or not the two entries match.
     */
    private boolean awaitingConfirm;
    /**
     * Hash of the real password, reloaded from preferences in onResume; in modes 0 and 1 it is
     * overwritten with the hash of the typed entry before the server call, and mode 2 stores it
     * unchanged next to the new decoy hash.
     */
    private String savedPassword;
    /**
     * Hash of the new password in modes 3 and 4; it is sent as newpwd and copied into the stored
     * hash only after the server accepts it.
     */
    private String newPassword;
    /**
     * Set only by showOldPwdMode; while true, mode 3 entries are checked against savedPassword
     * before a new password may be typed.
     */
    private boolean verifyingOldPwd;
    private LinearLayout confirmTipLayout;
    /**
     * Read from preferences rather than the intent; together with mode -1 it starts the camera in
     * onCreate, and wrong entries then take a photo.
     */
    private boolean fromCapture;//判断是否要拍照

    /**
     * Wrong entries since the last lock step; the fifth one raises lockLevel and sets this back to
     * 0.
     */
    private int wrongCount = 0;
    /**
     * Indexed by lockLevel, so level 0 has a delay of 0 and never locks; level 1 locks for 60
     * seconds and level 4 for 36000.
     */
    private int[] lockDelays = new int[]{0, 60, 600, 3600, 36000};// 各锁定级别的秒数
    /**
     * Ranges from 0 to lockDelays.length - 1 and is persisted under KEY_LOCK_LEVEL after every
     * change.
     */
    private int lockLevel = 0;
    /**
     * Also marks the day: when its calendar day differs from today the counters are reset, so any
     * lock ends at the next day change.
     */
    private long lastErrorTime;//最后一次错误时间

    /**
     * Computed once in onCreate from the current date; it is accepted while locked and clears both
     * stored hashes.
     */
    private String defaultPwd;//预设密码
    /**
     * Ids of the users owning the real and decoy passwords; an empty id makes a matching entry go
     * to the server instead of opening local data.
     */
    private String realUserId;
    private String fakeUserId;
    /**
     * Hash of the decoy password, reloaded from preferences in onResume.
     */
    private String savedFakePassword;
    private UserInfo userInfo;
    private CameraHelper2 cameraHelper;
    /**
     * The last wrong entry in capture mode; the photo callback stores it as the capture record's
     * name.
     */
    private String pendingPassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView.
        mIsStatusBar = false;
        setContentView(R.layout.activity_cipher_disk);

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.app_dark_bg));
        // Evaluated once, so an activity kept open past midnight still accepts the previous day's
        // code.
        defaultPwd = generateDefaultPwd();

        // Both ids may be empty on first use; doClick then falls back to the server check.
        realUserId = mPreferences.getString(AppConstants.KEY_REAL_USER_ID, "");
        fakeUserId = mPreferences.getString(AppConstants.KEY_FAKE_USER_ID, "");

        // Without the intent_type extra the screen opens as the unlock keypad (-1).
        mode = getIntent().getIntExtra("intent_type", -1);
        fromCapture = mPreferences.getBoolean("intent_is_capture", false);
        initViews();
        setupBackButton();

        // Restores the typed digits after recreation; onRestoreInstanceState repeats the same step
        // later in the lifecycle.
        if (savedInstanceState != null) {
            inputBuffer = savedInstanceState.getString("intent_calc_data");
            calcInput.setText(inputBuffer);
        }

        // Keeps the system keyboard from appearing so only the on-screen digit keys can edit the
        // field.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            calcInput.setInputType(0);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            try {
                // setShowSoftInputOnFocus is called reflectively so the field keeps focus and a
                // cursor without raising the keyboard; if the call fails, the exception is only
                // printed and the hidden-keyboard window mode still applies.
                Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                method.setAccessible(true);
                method.invoke(calcInput, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Points LitePal at the per-user database named "safe_db" plus the user id, so later reads
        // such as CaptureInfoDB saves go to that user's store.
        if (!TextUtils.isEmpty(mUserId)) {
            LitePal.use(LitePalDB.fromDefault("safe_db" + mUserId));
        }

        // The camera is prepared only on the unlock keypad, so photos are taken only for wrong
        // entries in mode -1.
        if(fromCapture && mode == -1){
            startCamera();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume so the comparisons in doClick use the hashes currently in
        // preferences.
        savedPassword = mPreferences.getString(AppConstants.KEY_PASSWORD, "");
        savedFakePassword = mPreferences.getString(AppConstants.KEY_FAKE_PASSWORD, "");
        // Only the two modes that count wrong attempts check the day; a stored time from an
        // earlier day resets the counters and, through resetAttemptState, stamps today.
        if (mode == 1||mode ==-1) {
            lastErrorTime = mPreferences.getLong(AppConstants.KEY_LAST_ERROR_TIME, 0);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String day = sdf.format(new Date(lastErrorTime));
            if (!day.equals(sdf.format(new Date()))) {
                resetAttemptState();
            }
        }
    }

    @Override
    public void forPrivacy() {
        // Only the set-decoy, change-password and change-decoy screens react, by running the base
        // handling and closing; the unlock and login keypads stay open.
        if(mode==2||mode==4||mode==3){
            super.forPrivacy();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        inputBuffer = savedInstanceState.getString("intent_calc_data");
        calcInput.setText(inputBuffer);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the typed digits so a rotation or process restore does not drop a half-typed
        // entry.
        outState.putString("intent_calc_data", inputBuffer);
        super.onSaveInstanceState(outState);
    }


    private void initViews() {
        toolbar_tv_left = ((TextView) this.findViewById(R.id.toolbar_tv_left));
        calcInput = ((EditText) this.findViewById(R.id.et_show));
        calcInput.requestFocus();
        hintText = ((TextView) this.findViewById(R.id.tv_pwd_tip));
        confirmTipLayout = (LinearLayout) findViewById(R.id.ll_confirm_tip);
        // The unlock keypad hides the confirm tip and the back button; the other modes show both
        // through their show*Mode helpers.
        if(mode==-1){
            hintText.setVisibility(View.VISIBLE);
            confirmTipLayout.setVisibility(View.GONE);
            toolbar_tv_left.setVisibility(View.GONE);
            hintText.setText(R.string.input_pwd_by_c);
        }else if (mode == 0) {
            showSetPwdMode();
        } else if (mode == 2) {
            showSetFakePwdMode();
        } else if (mode == 1) {
            showInputPwdMode();
        } else if (mode == 3) {
            showOldPwdMode();
        } else if(mode == 4){
            showNewFakePwdMode();
        }

    }

    /**
     * Builds a four-digit fallback code from today's date: year, zero-padded month and zero-padded
     * day form one number, which is multiplied by 7.
     */
    private String generateDefaultPwd() {
        Calendar calendar = Calendar.getInstance();

        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String month = "";
        // Calendar.MONTH counts from 0, so 1 is added; a month of 3 then becomes "03" and a day of
        // 9 becomes "09", keeping the number at eight digits.
        int monthOfYear = calendar.get(Calendar.MONTH) + 1;
        if (monthOfYear >= 10) {
            month = monthOfYear + "";
        } else {
            month = "0" + monthOfYear;
        }
        String day = "";
        int dayOfMonth = calendar.get(Calendar.DATE);
        if (dayOfMonth >= 10) {
            day = dayOfMonth + "";
        } else {
            day = "0" + dayOfMonth;
        }
        // The eight-digit number is at least 10000000, so its product with 7 always has more than
        // four digits and the substring below cannot fail.
        String num = "" + Long.parseLong(year + month + day) * 7;

        // Keeps the last four characters of the decimal string, so a product ending in ...0707
        // yields "0707" with its leading zero.
        return num.substring(num.length() - 4);
    }

    // 1. 设置密码模式
    private void showSetPwdMode() {
        hintText.setVisibility(View.VISIBLE);
        confirmTipLayout.setVisibility(View.VISIBLE);
        hintText.setText(R.string.set_pwd_by_c);
        toolbar_tv_left.setVisibility(View.VISIBLE);
    }

    // 2. 设置诱骗密码模式
    private void showSetFakePwdMode() {
        hintText.setVisibility(View.VISIBLE);
        confirmTipLayout.setVisibility(View.VISIBLE);
        hintText.setText(R.string.set_fake_pwd_by_c);
        toolbar_tv_left.setVisibility(View.VISIBLE);
    }

    // 3. 输入密码
    private void showInputPwdMode() {
        hintText.setVisibility(View.VISIBLE);
        confirmTipLayout.setVisibility(View.VISIBLE);
        hintText.setText(R.string.input_pwd_by_c);
        toolbar_tv_left.setVisibility(View.VISIBLE);
    }

    // 4. 输入老密码模式
    private void showOldPwdMode() {
        hintText.setVisibility(View.VISIBLE);
        confirmTipLayout.setVisibility(View.VISIBLE);
        hintText.setText(R.string.input_old_pwd_by_c);
        toolbar_tv_left.setVisibility(View.VISIBLE);
        // Starts mode 3 in the old-password step; doClick clears this flag once the old password
        // matches.
        verifyingOldPwd = true;
    }

    private void showNewFakePwdMode(){
        hintText.setVisibility(View.VISIBLE);
        confirmTipLayout.setVisibility(View.VISIBLE);
        hintText.setText(R.string.set_fake_pwd_by_c);
        toolbar_tv_left.setVisibility(View.VISIBLE);
    }

    private void setupBackButton() {
        // The toolbar back text sends a synthetic back key press so it follows the same mode rules
        // as the hardware back key in onKeyDown.
        toolbar_tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent backEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, backEvent);
            }
        });
    }

    private void onDigitPressed() {
    }


    /**
     * Handles every keypad button: digit keys append to inputBuffer, the delete key drops the last
     * digit, and the confirm key runs the mode's password step and then clears the buffer.
     */
    public void doClick(View view) {
        switch (view.getId()) {
            case R.id.ll_disk_confirm: {
                // An empty entry is ignored without counting as a wrong attempt.
                if (TextUtils.isEmpty(inputBuffer)) return;

                // Lock check for the modes that count attempts: a stored error time from another
                // day resets the counters, otherwise the persisted level and count are loaded and
                // the lock window is tested.
                if (mode == 1||mode ==-1) {
                    lastErrorTime = mPreferences.getLong(AppConstants.KEY_LAST_ERROR_TIME, 0);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String day = sdf.format(new Date(lastErrorTime));
                    if (!day.equals(sdf.format(new Date()))) {
                        resetAttemptState();
                    } else {

                        long now = System.currentTimeMillis();
                        lockLevel = mPreferences.getInt(AppConstants.KEY_LOCK_LEVEL, 0);
                        wrongCount = mPreferences.getInt(AppConstants.KEY_WRONG_COUNT, 0);
                        // Seconds since the last lock step; at level 1 an entry 20 seconds after
                        // it gives 20, which is below 60, so the entry is refused and the toast
                        // shows the remaining 40 seconds.
                        int elapsedSeconds = (int) ((now - lastErrorTime) / 1000L);
                        if (elapsedSeconds > 0 && elapsedSeconds < lockDelays[lockLevel]) {
                            // 锁定期间只接受预设密码
                            if (inputBuffer.equals(defaultPwd)){
                                // The date code resets the counters and erases both stored hashes,
                                // and mode 1 makes the next confirm a server login that rebuilds
                                // them.
                                resetAttemptState();
                                SharedPreferences.Editor editor = mPreferences.edit();
                                editor.putString(AppConstants.KEY_PASSWORD, "");
                                editor.putString(AppConstants.KEY_FAKE_PASSWORD, "");
                                editor.commit();
                                mode = 1;
                            }else{
                                DialogUtils.showToast(mContext, mContext.getResources().getString(R.string.pwd_wrong_limit, DialogUtils.formatDuration(lockDelays[lockLevel] - elapsedSeconds)));
                            }
                            // A refused entry is cleared here and returns early, so it is never
                            // compared with the stored hashes and does not add to wrongCount.
                            inputBuffer = "";
                            calcInput.setText(inputBuffer);
                            return;
                        }
                    }
                }

                if (mode == -1) {
                    // Matches the typed entry against both the real and decoy hashes; which one
                    // matched decides whose data is opened.
                    if (hashPwd(inputBuffer).equals(savedPassword) || hashPwd(inputBuffer).equals(savedFakePassword)) {
                        resetAttemptState();
                        String userId = "";
                        if (hashPwd(inputBuffer).equals(savedPassword)) {
                            userId = realUserId;
                        } else if (hashPwd(inputBuffer).equals(savedFakePassword)) {
                            userId = fakeUserId;
                        }
                        // No local user id for the matched password, so the server resolves the
                        // user and checkPwdOnServer opens it.
                        if (TextUtils.isEmpty(userId)) {
                            checkPwdOnServer(hashPwd(inputBuffer));
                        } else {
                            // Switching users rewrites KEY_USER_ID before LitePal moves to that
                            // user's database, so the user id and the open database name the same
                            // user.
                            boolean sameUser = mUserId.equals(userId);
                            if (!sameUser) {
                                mPreferences.edit().putString(AppConstants.KEY_USER_ID, userId).commit();
                            }
                            LitePal.use(LitePalDB.fromDefault("safe_db" + userId));

                            // A different user restarts the main screen with CLEAR_TOP and starts
                            // UploadService with intent_load_pause 2; for the same user the main
                            // screen is started only if no instance exists.
                            if (!sameUser) {
                                Intent intent = new Intent(mContext, MainTabActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                Intent intentUpload = new Intent(mContext,UploadService.class);
                                intentUpload.putExtra("intent_load_pause",2);
                                startService(intentUpload);

                            } else if (MainTabActivity.getInstance() == null) {
                                startActivity(new Intent(mContext, MainTabActivity.class));
                            }
                            finish();
                        }
                    } else if(inputBuffer.equals(defaultPwd)){
                        resetAttemptState();
                        SharedPreferences.Editor editor = mPreferences.edit();
                        editor.putString(AppConstants.KEY_PASSWORD, "");
                        editor.putString(AppConstants.KEY_FAKE_PASSWORD, "");
                        editor.commit();
                        mode = 1;
                    } else {
                        // In capture mode the wrong entry is kept for the photo record, and
                        // preview and capture run on a worker thread; the photo is saved in
                        // CameraHelper2's callback set up in startCamera.
                        if(fromCapture){
                            pendingPassword = inputBuffer;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    cameraHelper.startPreview();
                                    cameraHelper.takePicture();
                                }
                            }).start();
                        }
                        SharedPreferences.Editor editor = mPreferences.edit();
                        // Each wrong entry adds one; the fifth raises the level by one, capped at
                        // 4, stamps the error time that starts the lock, and shows the lock
                        // length; for example, level 0 goes to level 1 with a 60-second lock.
                        wrongCount++;
                        if (wrongCount == 5) {
                            if (lockLevel == lockDelays.length - 1) {
                                lockLevel = lockDelays.length - 1;
                            } else {
                                lockLevel++;
                            }
                            editor.putLong(AppConstants.KEY_LAST_ERROR_TIME, System.currentTimeMillis());
                            DialogUtils.showToast(mContext, mContext.getResources().getString(R.string.pwd_wrong_limit, DialogUtils.formatDuration(lockDelays[lockLevel])));
                            wrongCount = 0;
                        } else {
                            DialogUtils.showToast(mContext, R.string.pwd_wrong);
                        }
                        editor.putInt(AppConstants.KEY_WRONG_COUNT, wrongCount);
                        editor.putInt(AppConstants.KEY_LOCK_LEVEL, lockLevel);
                        editor.commit();
                    }
                } else if (mode == 1) {
                    // The login keypad always asks the server; the typed hash becomes
                    // savedPassword, and on success mode 2 stores it as the real password hash.
                    savedPassword = hashPwd(inputBuffer);
                    checkPwdOnServer(savedPassword);
                } else if (mode == 0) {
                    // Second entry of a new real password: a match goes to the server, which
                    // registers it, and a mismatch opens the dialog that clears the first entry.
                    if (awaitingConfirm) {//进入校验
                        if (mode == 0 && hashPwd(inputBuffer).equals(savedPassword)) {
                            checkPwdOnServer(hashPwd(inputBuffer));
                        } else if (mode == 2 && hashPwd(inputBuffer).equals(savedFakePassword)) {
                            if (hashPwd(inputBuffer).equals(savedPassword)) {
                                DialogUtils.showToast(mContext, R.string.not_same_pwd);
                                hintText.setText(R.string.set_fake_pwd_by_c);
                            } else {
                                checkPwdOnServer(hashPwd(inputBuffer));
                            }
                        } else {
                            showPwdMismatchDialog();
                        }
                        awaitingConfirm = false;
                    } else {
                        // First entry of a new real password: its hash is held in savedPassword
                        // and the hint asks for the same digits again.
                        savedPassword = hashPwd(inputBuffer);
                        hintText.setText(R.string.confirm_pwd_by_c);
                        awaitingConfirm = true;
                    }
                } else if (mode == 2||mode==4) {
                    // A decoy password equal to the real one is refused with a toast, and the
                    // screen stays in the same mode for another try.
                    if (hashPwd(inputBuffer).equals(savedPassword)) {
                        DialogUtils.showToast(mContext, R.string.not_same_pwd);
                        hintText.setText(R.string.set_fake_pwd_by_c);
                    } else {
                        if (mode == 2) {
                            checkPwdOnServer(hashPwd(inputBuffer));
                        } else if (mode == 4) {
                            // Mode 4 takes the decoy in one entry without a confirm step; the
                            // stored decoy hash is used as oldpwd in changePwdOnServer.
                            newPassword = hashPwd(inputBuffer);
                            changePwdOnServer();
                        }
                    }
                } else if (mode == 3) {
                    // Mode 3 runs in three steps: old password, new password, confirmation of the
                    // new one; only the last step contacts the server.
                    if (verifyingOldPwd) {
                        if (hashPwd(inputBuffer).equals(savedPassword)) {
                            verifyingOldPwd = false;
                            hintText.setText(R.string.set_new_pwd_by_c);
                        } else {
                            showMessageDialog(mContext.getResources().getString(R.string.old_pwd_wrong));
                        }
                    } else {
                        if (awaitingConfirm) {
                            if (hashPwd(inputBuffer).equals(newPassword)) {
                                // The confirmed new real password must differ from the stored
                                // decoy hash, otherwise the user is sent back to typing a new
                                // password.
                                if(hashPwd(inputBuffer).equals(savedFakePassword)){
                                    showMessageDialog(mContext.getResources().getString(R.string.not_same_pwd));
                                    hintText.setText(R.string.set_new_pwd_by_c);
                                }else{
                                    changePwdOnServer();
                                }
                            } else {
                                showPwdMismatchDialog();
                            }
                            // Cleared after both a match and a mismatch, so the next entry is
                            // treated as a first entry of a new password.
                            awaitingConfirm = false;
                        } else {
                            hintText.setText(R.string.confirm_pwd_by_c);
                            newPassword = hashPwd(inputBuffer);
                            awaitingConfirm = true;
                        }
                    }
                }
                // Every confirm press leaves the buffer empty, whatever the mode and outcome.
                inputBuffer = "";
                calcInput.setText(inputBuffer);
            }
            break;
            case R.id.ll_disk_del: {
                // Delete on an empty buffer does nothing.
                if (inputBuffer.length() > 0) {
                    inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);
                    calcInput.setText(inputBuffer);
                }
            }
            break;
            case R.id.ll_disk_zero: {
                inputBuffer = inputBuffer + "0";
                calcInput.setText(inputBuffer);
                onDigitPressed();
            }
            break;
            case R.id.ll_disk_one: {
                inputBuffer = inputBuffer + "1";
                calcInput.setText(inputBuffer);
                onDigitPressed();
            }
            break;
            case R.id.ll_disk_two: {
                inputBuffer = inputBuffer + "2";
                calcInput.setText(inputBuffer);
                onDigitPressed();
            }
            break;
            case R.id.ll_disk_three: {
                inputBuffer = inputBuffer + "3";
                calcInput.setText(inputBuffer);
                onDigitPressed();
            }
            break;
            case R.id.ll_disk_four: {
                inputBuffer = inputBuffer + "4";
                calcInput.setText(inputBuffer);
                onDigitPressed();
            }
            break;
            case R.id.ll_disk_five: {
                inputBuffer = inputBuffer + "5";
                calcInput.setText(inputBuffer);
                onDigitPressed();
            }
            break;
            case R.id.ll_disk_six: {
                inputBuffer = inputBuffer + "6";
                calcInput.setText(inputBuffer);
                onDigitPressed();
            }
            break;
            case R.id.ll_disk_seven: {
                inputBuffer = inputBuffer + "7";
                calcInput.setText(inputBuffer);
                onDigitPressed();
            }
            break;
            case R.id.ll_disk_eight: {
                inputBuffer = inputBuffer + "8";
                calcInput.setText(inputBuffer);
                onDigitPressed();
            }
            break;
            case R.id.ll_disk_nine: {
                inputBuffer = inputBuffer + "9";
                calcInput.setText(inputBuffer);
                onDigitPressed();
            }
            break;
            default:
                break;
        }
        // Keeps the cursor after the last digit after every key press.
        calcInput.setSelection(calcInput.length());
    }

    /**
     * Shown when a new password and its confirmation differ; the message depends on whether a real
     * or a decoy password was being set.
     */
    private void showPwdMismatchDialog() {

        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(mContext);
        String str = "";
        if (mode == 0 || mode == 3) {
            str = getResources().getString(R.string.set_pwd_error_by_c);
        } else if (mode == 2 || mode == 4) {
            str = getResources().getString(R.string.set_fake_pwd_error_by_c);
        }
        builder.setMessage(str).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Confirming returns the mode to its first-entry prompt and clears the hash held
                // for that mode, so the next entry starts over.
                if (mode == 0) {
                    hintText.setText(R.string.set_pwd_by_c);
                    savedPassword = "";
                } else if (mode == 2) {
                    hintText.setText(R.string.set_fake_pwd_by_c);
                    savedFakePassword = "";
                } else if (mode == 3) {
                    hintText.setText(R.string.set_new_pwd_by_c);
                    newPassword = "";
                }else if (mode == 4){
                    hintText.setText(R.string.set_new_fake_pwd_by_c);
                    newPassword = "";
                }
            }
        }).setCancelable(false);
        builder.create().show();

    }

    /**
     * Modal message with one confirm button that only dismisses it; used for server messages and
     * password-step errors.
     */
    private void showMessageDialog(String str) {

        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(mContext);
        builder.setMessage(str).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false);
        builder.create().show();

    }


    /**
     * Sends a password hash with device and client details to the server and, from the
     * asynchronous reply, stores the returned user and opens its data or shows an error; the mode
     * at reply time decides which branch runs.
     */
    private void checkPwdOnServer(String pwd) {
        long timestamp = new Date().getTime();

        Map<String, String> params = new HashMap<>();
        params.put("timestamp", timestamp + "");
        params.put("pwd", pwd);
        // The device id is hashed before it is sent as imei, and the same hashed value enters the
        // token below.
        String imei = HashUtil.hash(DeviceIdProvider.getDeviceId());
        params.put("imei", imei);
        params.put("userid", mUserId);

        // The token is derived from the timestamp, hashed device id and password hash, which are
        // also sent as separate fields.
        String token = KeyBuilder.buildToken(timestamp + "", imei, pwd);
        params.put("token", token);
        params.put("clientid", "2");
        params.put("clientbrand", Build.BRAND);
        params.put("clientmodel", Build.MODEL);
        params.put("os", Build.VERSION.SDK_INT + "");
        params.put("versionid", DialogUtils.getVersionName(mContext));
        // The unlock keypad reports itself as type 1 like the login keypad; other modes send their
        // own number.
        params.put("type", "" + (mode == -1 ? 1 : mode));
        HttpUtils.post(mContext, "XMVailUser.ashx", params, new TextCallback() {
            @Override
            public void onResult(String result) {
                // Stays -999 only when the reply is not valid JSON; a JSON reply without a code
                // field yields 1 from optInt and is treated as success.
                int code = -999;
                String des = "";
                try {
                    JSONObject json = new JSONObject(result);
                    code = json.optInt("code", 1);
                    des = json.optString("des");
                    userInfo = JSON.parseObject(json.optString("result"), UserInfo.class);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // A positive code is success: attempt counters reset and LitePal switches to
                    // the returned user's database before that user's record is saved.
                    if (code > 0) {
                        resetAttemptState();
                        LitePal.use(LitePalDB.fromDefault("safe_db" + userInfo.getUserID()));
                        // Recomputes a token from the user id and the available value; if it
                        // differs from the returned availableToken, the value from the locally
                        // saved user, or a new UserInfo when none is saved, is kept instead.
                        String available = KeyBuilder.buildToken(userInfo.getUserID(), userInfo.getAvailable() + "");
                        if (!available.equals(userInfo.getAvailableToken())) {
                            UserInfo savaUinfo = DataSupport.findFirst(UserInfo.class);
                            if (savaUinfo == null) savaUinfo = new UserInfo();
                            userInfo.setAvailable(savaUinfo.getAvailable());
                        }
                        // LitePal's update by id returns the number of changed rows; 0 means no
                        // row with id 1 exists yet, so the record is inserted instead.
                        if (userInfo.update(1) == 0) {
                            userInfo.save();
                        }
                        // Setting a decoy keeps the current real hash and stores the server's
                        // decoy hash and decoy user id, then returns RESULT_OK to the caller
                        // without switching users.
                        if (mode == 2) {
                            savedFakePassword = userInfo.getWord2();
                            mPreferences.edit().putString(AppConstants.KEY_PASSWORD, savedPassword).commit();
                            mPreferences.edit().putString(AppConstants.KEY_FAKE_PASSWORD, savedFakePassword).commit();
                            mPreferences.edit().putString(AppConstants.KEY_FAKE_USER_ID, userInfo.getUserID()).commit();
                            LitePal.use(LitePalDB.fromDefault("safe_db" + mUserId));// 诱骗用户信息已存入其库，切回当前用户的库
                            setResult(RESULT_OK);
                            finish();
                            return;
                        } else {
                            // For logins and unlocks, the returned user becomes current, and
                            // isReal decides whether its id is stored as the real or the decoy
                            // user.
                            boolean sameUser = mUserId.equals(userInfo.getUserID());
                            mPreferences.edit().putString(AppConstants.KEY_USER_ID, userInfo.getUserID()).commit();
                            if (userInfo.getIsReal() == 1) {
                                realUserId = userInfo.getUserID();
                                mPreferences.edit().putString(AppConstants.KEY_REAL_USER_ID, realUserId).commit();
                            } else {
                                fakeUserId = userInfo.getUserID();
                                mPreferences.edit().putString(AppConstants.KEY_FAKE_USER_ID, fakeUserId).commit();
                            }
                            // Word1 and Word2 from the server replace both stored hashes, so later
                            // unlocks in mode -1 can be checked locally.
                            savedPassword = userInfo.getWord1();
                            savedFakePassword = userInfo.getWord2();
                            mPreferences.edit().putString(AppConstants.KEY_PASSWORD, savedPassword).commit();
                            mPreferences.edit().putString(AppConstants.KEY_FAKE_PASSWORD, savedFakePassword).commit();
                            // The VIP value is copied only when the current one is 0, so an
                            // existing nonzero value is not overwritten by the server.
                            if (mUserVip == 0) {
                                mUserVip = userInfo.getUserVip();
                                mPreferences.edit().putInt(AppConstants.KEY_USER_VIP, mUserVip).commit();
                            }
                            // The unlock keypad opens the main screen the same way as the local
                            // match in doClick.
                            if (mode == -1) {

                                if (!sameUser) {
                                    Intent intent = new Intent(mContext, MainTabActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    Intent intentUpload = new Intent(mContext,UploadService.class);
                                    intentUpload.putExtra("intent_load_pause",2);
                                    startService(intentUpload);
                                } else if (MainTabActivity.getInstance() == null) {
                                    Intent intent = new Intent(mContext, MainTabActivity.class);
                                    startActivity(intent);
                                }
                                finish();
                            } else if (mode == 1 || mode == 0) {
                                finish();
                                Intent intent = new Intent(mContext, MainTabActivity.class);
                                startActivity(intent);
                                hintText.setVisibility(View.GONE);
                                toolbar_tv_left.setVisibility(View.GONE);
                                if(StartForDiskActivity.getInstance()!=null){
                                    StartForDiskActivity.getInstance().finish();
                                }
                                if(PhoneNumActivity.getInstance()!=null){
                                    PhoneNumActivity.getInstance().finish();
                                }
                            }
                        }
                        // After any success the keypad falls back to unlock mode, so a later
                        // confirm on this instance checks locally.
                        mode = -1;
                    } else {
                        // On failure the unlock keypad shows nothing; the other modes handle the
                        // codes below.
                        if(mode==-1){

                        }else if (code == -3) {
                            showSetPwdDialog(des);
                        } else if (code == -4) {
                            showResetInputDialog(des);
                        } else {
                            if (code == -999) {
                                DialogUtils.showToast(mContext, R.string.connct_error);
                            } else if (!TextUtils.isEmpty(des)) {
                                // In login mode a server rejection with a message counts as a
                                // wrong attempt, with the same five-entry step-up as the local
                                // unlock check; below the fifth entry the server's message is
                                // shown.
                                if (mode == 1) {
                                    SharedPreferences.Editor editor = mPreferences.edit();
                                    wrongCount++;
                                    if (wrongCount == 5) {
                                        if (lockLevel == lockDelays.length - 1) {
                                            lockLevel = lockDelays.length - 1;
                                        } else {
                                            lockLevel++;
                                        }
                                        editor.putLong(AppConstants.KEY_LAST_ERROR_TIME, System.currentTimeMillis());
                                        DialogUtils.showToast(mContext, mContext.getResources().getString(R.string.pwd_wrong_limit, DialogUtils.formatDuration(lockDelays[lockLevel])));
                                        wrongCount = 0;
                                    } else {
                                        DialogUtils.showToast(mContext, des);
                                    }
                                    editor.putInt(AppConstants.KEY_WRONG_COUNT, wrongCount);
                                    editor.putInt(AppConstants.KEY_LOCK_LEVEL, lockLevel);
                                    editor.commit();
                                } else {
                                    showMessageDialog(des);
                                }
                            }
                            // A failed setup clears the held hash so the next entry starts the
                            // two-step or decoy entry from the beginning.
                            if (mode == 0) {
                                hintText.setText(R.string.set_pwd_by_c);
                                savedPassword = "";
                            } else if (mode == 2) {
                                hintText.setText(R.string.set_fake_pwd_by_c);
                                savedFakePassword = "";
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
     * Sends the old and new hash of either the real password (mode 3, type 0) or the decoy
     * password (mode 4, type 1) and stores the new hash only when the server accepts.
     */
    private void changePwdOnServer() {
        long timestamp = new Date().getTime();

        String oldPwd = "";
        int pwdType = 0;
        if (mode == 3) {
            oldPwd = savedPassword;
            pwdType = 0;
        } else if (mode == 4) {
            oldPwd = savedFakePassword;
            pwdType = 1;
        }

        Map<String, String> params = new HashMap<>();
        params.put("timestamp", timestamp + "");
        params.put("oldpwd", oldPwd);
        params.put("newpwd", newPassword);
        params.put("userid", mUserId);
        params.put("type", pwdType + "");
        // The token covers only the timestamp and user id, not the passwords.
        String token = KeyBuilder.buildToken(timestamp + "", mUserId);
        params.put("token", token);

        HttpUtils.post(mContext, "XMUserPwdMod.ashx", params, new TextCallback() {
            @Override
            public void onResult(String result) {
                int code = -999;
                String des = "";
                try {
                    JSONObject json = new JSONObject(result);
                    code = json.optInt("code", 1);
                    des = json.optString("des");
                    userInfo = JSON.parseObject(json.optString("result"), UserInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Success with a message opens showFinishDialog, which closes the screen when
                    // confirmed; success without a message stores the new hash but leaves the
                    // screen open.
                    if (code > 0) {
                        if (mode == 3) {
                            savedPassword = newPassword;
                            mPreferences.edit().putString(AppConstants.KEY_PASSWORD, savedPassword).commit();
                        } else if (mode == 4) {
                            savedFakePassword = newPassword;
                            mPreferences.edit().putString(AppConstants.KEY_FAKE_PASSWORD, savedFakePassword).commit();
                        }

                        if (!TextUtils.isEmpty(des)) {
                            showFinishDialog(des);
                        }
                    } else {
                        if (code == -999) {
                            DialogUtils.showToast(mContext, R.string.connct_error);
                        } else if (!TextUtils.isEmpty(des)) {
                            showMessageDialog(des);
                        }
                        // A failed real-password change goes back to the new-password prompt; the
                        // old-password step is not repeated because verifyingOldPwd is already
                        // false.
                        if (mode == 3) {
                            hintText.setText(R.string.set_new_pwd_by_c);
                            newPassword = "";
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Non-cancelable message whose confirm button also closes the activity.
     */
    private void showFinishDialog(String str) {

        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(mContext);
        builder.setMessage(str).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        }).setCancelable(false);
        builder.create().show();
    }

    /**
     * Moves a server-rejected screen into password-entry mode once the user confirms.
     */
    private void showResetInputDialog(String str) {

        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(mContext);
        builder.setMessage(str).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mode = 1;
                showInputPwdMode();
            }
        }).setCancelable(false);
        builder.create().show();
    }

    /**
     * Moves the screen into password-setup mode once the user confirms, so the next entries follow
     * the two-step setup.
     */
    private void showSetPwdDialog(String str) {

        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(mContext);
        builder.setMessage(str).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mode = 0;
                showSetPwdMode();
            }
        }).setCancelable(false);
        builder.create().show();
    }

    /**
     * Applies HashUtil.hash twice; every stored hash and every hash sent to the server goes
     * through this method, so the comparisons only match values made the same way.
     */
    private String hashPwd(String buffer) {
        return HashUtil.hash(HashUtil.hash(buffer));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled; repeated key events from holding the key pass to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // The unlock keypad sends the user to the home screen instead of closing, so the data
            // stays behind it.
            if(mode==-1){
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(i);
            }else if(mode==1){
                if(StartForDiskActivity.getInstance()!=null){
                    finish();
                }else{
                    MyApplication.getInstance().onTerminate();
                }
            }else{
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Binds CameraHelper2 to the layout's surface and registers a callback that saves each taken
     * picture; photos are triggered only by wrong entries in doClick.
     */
    private void startCamera() {
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.camera_surfaceview);
        cameraHelper = new CameraHelper2(surfaceView, mContext);
        cameraHelper.setCameraCallback(new CameraHelper2.CameraCallback() {
            @Override
            public void onPictureTaken(final byte[] data) {
                // Reads pendingPassword when the callback runs, before the worker thread starts,
                // so the thread uses that value even if a later entry changes the field.
                final String imgName = pendingPassword;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        InputStream inputStream = null;
                        try {
                            inputStream = new ByteArrayInputStream(data);
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            Matrix matrix = new Matrix();
                            // Rotates the decoded image 270 degrees before saving it as a JPEG at
                            // quality 100.
                            matrix.preRotate(270);
                            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            long time = new Date().getTime();
                            // The file name is the hash of the current time plus ".jpg", and the
                            // directory is created if missing.
                            File file = new File(ensureDir(AppConstants.CAPTURE_DIR), HashUtil.hash(time + ".jpg"));
                            FileOutputStream outputStream = new FileOutputStream(file);
                            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            outputStream.close();
                            // The capture record holds the file path, capture time and the wrong
                            // entry; it is saved in the LitePal database selected at that moment.
                            CaptureInfoDB captureInfoDB = new CaptureInfoDB();
                            captureInfoDB.setPath(file.getAbsolutePath());
                            captureInfoDB.setTime(time);
                            captureInfoDB.setName(imgName);
                            captureInfoDB.save();
                            newBitmap.recycle();

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (inputStream != null) inputStream.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }).start();
            }
        });

    }

    /**
     * Returns the directory File whether or not it already existed; the result of mkdirs is not
     * checked.
     */
    private File ensureDir(String dir) {
        File file = new File(dir);
        if (file.exists()) {
            return file;
        } else {
            file.mkdirs();
            return file;
        }
    }

    /**
     * Zeroes the attempt counter and lock level and stamps the current time as the last error
     * time, all persisted together; with level 0 the lock test in doClick never blocks, and
     * today's stamp keeps the day-change reset from running again until tomorrow.
     */
    private void resetAttemptState() {
        wrongCount = 0;
        lockLevel = 0;
        lastErrorTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(AppConstants.KEY_LAST_ERROR_TIME, lastErrorTime);
        editor.putInt(AppConstants.KEY_WRONG_COUNT, wrongCount);
        editor.putInt(AppConstants.KEY_LOCK_LEVEL, lockLevel);
        editor.commit();
    }

}
