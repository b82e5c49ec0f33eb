/*
 * Robolectric tests of the account screen, run against the local server. They check that each row
 * opens its screen with the expected extras and that each check box writes its preference, which a
 * new account screen reads back. They also check that binding a phone goes through sending a code,
 * a countdown and a server check, and that this phone can later sign in on an empty device. The
 * tests use LockJobsTest helpers to register and type on the keypad. AppTestBase starts
 * activities, follows the intents they start, and pumps the main looper until server replies have
 * arrived.
 */
package com.elbelio.photo;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elbelio.photo.iactivity.AccountActivity;
import com.elbelio.photo.iactivity.CaptureRecordActivity;
import com.elbelio.photo.iactivity.ChangeAppnameActivity;
import com.elbelio.photo.iactivity.CipherDiskActivity;
import com.elbelio.photo.iactivity.HelpAndFeedbackActivity;
import com.elbelio.photo.iactivity.MainTabActivity;
import com.elbelio.photo.iactivity.MsgBoardActivity;
import com.elbelio.photo.iactivity.NotepadActivity;
import com.elbelio.photo.iactivity.PhoneNumActivity;
import com.elbelio.photo.iactivity.StartForDiskActivity;
import com.elbelio.photo.iactivity.VIPCenterFragmentActivty;
import com.elbelio.photo.iapplication.AppConstants;
import com.elbelio.photo.iutil.CountdownTimer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.elbelio.photo.LockJobsTest.answerDialog;
import static com.elbelio.photo.LockJobsTest.register;
import static com.elbelio.photo.LockJobsTest.started;
import static com.elbelio.photo.LockJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends AppTestBase {

    @Test
    public void accountRowsOpenTheirScreensAndSwitchesSetTheSettings() throws Exception {
        // Registering first leaves a user id and password in preferences for the account screen to
        // work with.
        register(this, "2580");
        AccountActivity account = start(AccountActivity.class, new Intent());
        // rows and screens are parallel arrays: the i-th row must open the i-th class. Both
        // password rows open the keypad screen and differ only by intent_type.
        int[] rows = {R.id.ll_account_vip, R.id.ll_account_phone, R.id.ll_account_change_pwd, R.id.ll_account_fake_pwd,
                R.id.ll_account_capture, R.id.ll_account_appname, R.id.ll_account_notepad, R.id.ll_account_msgboard,
                R.id.ll_account_help};
        Class<?>[] screens = {VIPCenterFragmentActivty.class, PhoneNumActivity.class, CipherDiskActivity.class,
                CipherDiskActivity.class, CaptureRecordActivity.class, ChangeAppnameActivity.class, NotepadActivity.class,
                MsgBoardActivity.class, HelpAndFeedbackActivity.class};
        Activity[] opened = new Activity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            account.findViewById(rows[i]).performClick();
            // follow takes the next started intent, so each click's screen is checked before the
            // next click.
            opened[i] = follow(account);
            assertEquals(screens[i], opened[i].getClass());
        }
        // VIP opens with buy type 1, change password uses keypad mode 3, decoy password uses mode
        // 2, and help gets a non-empty url.
        assertEquals(1, opened[0].getIntent().getIntExtra("intent_buy_type", 0));
        assertEquals(3, opened[2].getIntent().getIntExtra("intent_type", 0));
        assertEquals(2, opened[3].getIntent().getIntExtra("intent_type", 0));
        assertFalse(opened[8].getIntent().getStringExtra("intent_url").isEmpty());

        int[] switches = {R.id.cb_account_open_shoot, R.id.cb_account_del_pic, R.id.cb_account_shake, R.id.cb_account_capture};
        String[] keys = {"is_open_shoot", "is_del_pic", "shake_to_calc", "intent_is_capture"};
        // Each box starts out false, so a single click must store true under its key.
        for (int i = 0; i < switches.length; i++) {
            account.findViewById(switches[i]).performClick();
            assertTrue(keys[i], prefs().getBoolean(keys[i], false));
        }
        // The calculator box stores lock type 1 instead of a boolean. A second click on the delete
        // box sets its value back to false.
        account.findViewById(R.id.cb_account_calc).performClick();
        assertEquals(1, prefs().getInt(AppConstants.KEY_LOCK_TYPE, 0));
        account.findViewById(R.id.cb_account_del_pic).performClick();
        assertFalse(prefs().getBoolean("is_del_pic", true));
        // a new account screen shows what is set
        AccountActivity again = start(AccountActivity.class, new Intent());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_account_calc)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.cb_account_del_pic)).isChecked());
    }

    /**
     * Appends one digit at a time rather than setting the whole text, like typing. The bind test
     * shows the field then regroups the digits with spaces.
     */
    private static void typePhone(Activity screen, String number) {
        EditText edit = (EditText) screen.findViewById(R.id.et_phonenum);
        for (char c : number.toCharArray()) {
            edit.append("" + c);
        }
    }

    /**
     * Requires the button to be enabled after typing, clicks it, and waits until its label starts
     * with the send-again text, which means the countdown has begun. After that, both the button
     * and the shared CountdownTimer refuse another send. Returns the code the server recorded for
     * that number.
     */
    private String sendCode(Activity screen, String number) {
        typePhone(screen, number);
        Button getCode = (Button) screen.findViewById(R.id.btn_get_code);
        assertTrue(getCode.isEnabled());
        getCode.performClick();
        waitFor("countdown", () -> getCode.getText().toString().startsWith(app.getString(R.string.send_again)));
        assertFalse(getCode.isEnabled());
        assertFalse(CountdownTimer.getInstance().canSend());
        return server.lastCode(number);
    }

    private void submitCode(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.et_code)).setText(code);
        screen.findViewById(R.id.btn_change_phonenum).performClick();
    }

    @Test
    public void bindsPhoneWithCountdownThenSignsInByCodeOnANewDevice() throws Exception {
        String userId = register(this, "2580");
        AccountActivity account = start(AccountActivity.class, new Intent());
        account.findViewById(R.id.ll_account_phone).performClick();
        Activity bind = follow(account);
        String code = sendCode(bind, "13800138000");
        assertEquals("138 0013 8000", ((EditText) bind.findViewById(R.id.et_phonenum)).getText().toString());
        // Picks a value that always differs from the real code, so the wrong-code dialog comes
        // first.
        submitCode(bind, code.equals("000000") ? "111111" : "000000");
        waitFor("wrong code dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("验证码错误", answerDialog());
        submitCode(bind, code);
        waitFor("bound", bind::isFinishing);
        assertEquals("13800138000", server.user(userId).get("Phone"));
        // The bind screen's result is handed back through receiveResult, so the account screen
        // handles it as a returned result and shows the number.
        shadowOf(account).receiveResult(bind.getIntent(), Activity.RESULT_OK, shadowOf(bind).getResultIntent());
        assertEquals("13800138000", ((TextView) account.findViewById(R.id.tv_account_phone)).getText().toString());

        // reopened while the countdown runs: changing the phone, no new code yet
        account.findViewById(R.id.ll_account_phone).performClick();
        Activity change = follow(account);
        assertEquals(app.getString(R.string.change_phonenum), ((TextView) change.findViewById(R.id.toolbar_title)).getText().toString());
        typePhone(change, "13900139000");
        // The CountdownTimer singleton from the bind is still running, so get-code stays disabled
        // even for a different number.
        assertFalse(change.findViewById(R.id.btn_get_code).isEnabled());

        // a new device (new process, nothing stored) signs in by that phone
        prefs().edit().clear().commit();
        freshProcess();
        StartForDiskActivity start = start(StartForDiskActivity.class, new Intent());
        start.findViewById(R.id.btn_start_phone_login).performClick();
        Activity login = follow(start);
        code = sendCode(login, "13800138000");
        submitCode(login, code);
        waitFor("code accepted", () -> login.isFinishing());
        Activity keypad = follow(login);
        // After the code is accepted, the keypad opens in mode 1. The old password must be typed
        // there to reach the main tabs under the original user id.
        assertEquals(1, keypad.getIntent().getIntExtra("intent_type", 0));
        type(keypad, "2580");
        waitFor("main tabs", () -> started(keypad, MainTabActivity.class));
        assertEquals(userId, prefs().getString(AppConstants.KEY_USER_ID, ""));
        assertTrue(start.isFinishing() && login.isFinishing());
    }

    @Test
    public void testAccountSignsInFromThePhoneScreen() throws Exception {
        StartForDiskActivity start = start(StartForDiskActivity.class, new Intent());
        start.findViewById(R.id.btn_start_phone_login).performClick();
        Activity login = follow(start);
        typePhone(login, "13700137000");
        login.findViewById(R.id.btn_get_code).performClick();
        waitFor("not bound dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("该手机号未绑定账号", answerDialog());
        ((EditText) login.findViewById(R.id.et_phonenum)).setText("");
        typePhone(login, "13012341234");
        submitCode(login, "1");
        waitFor("main tabs", () -> started(login, MainTabActivity.class));
        String userId = prefs().getString(AppConstants.KEY_USER_ID, "");
        assertEquals("13012341234", server.user(userId).get("Phone"));
        assertEquals(LockJobsTest.hash("123"), prefs().getString(AppConstants.KEY_PASSWORD, ""));
        assertTrue(login.isFinishing() && start.isFinishing());
    }
}
