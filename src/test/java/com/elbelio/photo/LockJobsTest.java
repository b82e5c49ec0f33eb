/*
 * Robolectric tests of the lock flows. They cover setting a first password; unlocking the real or
 * decoy vault from the keypad, with an intruder photo and a lockout after repeated failures;
 * server dialogs when signing in on a new device; setting and changing the decoy and real
 * passwords; the calculator disguise; shake and back key opening the disguise; and signature
 * checks. The static helpers at the top type on the keypad, answer dialogs, detect started
 * activities and register a user. Tests seed the pre_calc preferences, click views, and wait on
 * the main looper for server replies.
 */
package com.elbelio.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.elbelio.photo.iactivity.AccountActivity;
import com.elbelio.photo.iactivity.CalcActivity;
import com.elbelio.photo.iactivity.CipherDiskActivity;
import com.elbelio.photo.iactivity.MainTabActivity;
import com.elbelio.photo.iactivity.StartForDiskActivity;
import com.elbelio.photo.iapplication.AppConstants;
import com.elbelio.photo.idata.CaptureInfoDB;
import com.elbelio.photo.iservice.UploadService;
import com.elbelio.photo.iutil.HashUtil;
import com.elbelio.photo.iutil.SignatureVerifier;

import org.junit.Test;
import org.litepal.LitePal;
import org.litepal.crud.DataSupport;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LockJobsTest extends AppTestBase {

    // ---- helpers shared with LockRulesTest and AccountJobsTest ----

    /** Statics a running app keeps (and Robolectric between tests) as in a fresh process past its first check. */
    static String hash(String pwd) {
        // Stored and server-side passwords are the hash of the hash of the typed digits, so
        // assertions compare against this.
        return HashUtil.hash(HashUtil.hash(pwd));
    }

    /**
     * Each digit picks its key by index (c - '0'), so only the characters 0 to 9 are valid. Every
     * call ends with confirm, so one call is one complete entry.
     */
    static void type(Activity keypad, String digits) {
        int[] ids = {R.id.ll_disk_zero, R.id.ll_disk_one, R.id.ll_disk_two, R.id.ll_disk_three, R.id.ll_disk_four,
                R.id.ll_disk_five, R.id.ll_disk_six, R.id.ll_disk_seven, R.id.ll_disk_eight, R.id.ll_disk_nine};
        for (char c : digits.toCharArray()) {
            keypad.findViewById(ids[c - '0']).performClick();
        }
        keypad.findViewById(R.id.ll_disk_confirm).performClick();
    }

    /** Whether an activity of this class was started since the last look (the started list is app-wide). */
    static boolean started(Activity from, Class<?> cls) {
        boolean found = false;
        // Drains every pending started intent and leaves the list empty, so a second call returns
        // false until something new starts.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            // Implicit intents have no component and are skipped.
            found |= next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName());
        }
        return found;
    }

    static String hint(Activity keypad) {
        return ((TextView) keypad.findViewById(R.id.tv_pwd_tip)).getText().toString();
    }

    /** Clicks the latest dialog's button and returns its message. */
    static String answerDialog() {
        // Fails unless a dialog is showing. The message is read before the click, and idling the
        // main looper afterwards runs whatever the button posted.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no dialog", dialog != null && dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** The first start's way: a new user with this password, signed in on the main tabs; returns its id. */
    static String register(AppTestBase t, String pwd) throws Exception {
        // The first-start path: the set-password button, then the keypad, with the password typed
        // twice to confirm it, then a wait for the main tabs.
        StartForDiskActivity start = t.start(StartForDiskActivity.class, new Intent());
        start.findViewById(R.id.btn_start_set_pwd).performClick();
        Activity keypad = t.follow(start);
        type(keypad, pwd);
        type(keypad, pwd);
        t.waitFor("main tabs", () -> started(keypad, MainTabActivity.class));
        // The id is read from preferences, where it sits once registration has reached the main
        // tabs.
        return t.prefs().getString(AppConstants.KEY_USER_ID, "");
    }

    // ---- tests ----

    @Test
    public void firstRunSetsPasswordAndOpensMainTabs() throws Exception {
        StartForDiskActivity start = start(StartForDiskActivity.class, new Intent());
        start.findViewById(R.id.btn_start_set_pwd).performClick();
        Activity keypad = follow(start);
        assertTrue(keypad instanceof CipherDiskActivity);
        type(keypad, "2580");
        // A mismatched second entry shows an error dialog and puts the keypad back to the
        // first-entry hint, so the next two matching entries succeed.
        type(keypad, "2581");
        assertEquals(app.getString(R.string.set_pwd_error_by_c), answerDialog());
        assertEquals(app.getString(R.string.set_pwd_by_c), hint(keypad));
        type(keypad, "2580");
        type(keypad, "2580");
        waitFor("main tabs", () -> started(keypad, MainTabActivity.class));
        String userId = prefs().getString(AppConstants.KEY_USER_ID, "");
        // The server keeps the hash under Word1 for that user, and the same hash is stored
        // locally.
        assertEquals(hash("2580"), server.user(userId).get("Word1"));
        assertEquals(hash("2580"), prefs().getString(AppConstants.KEY_PASSWORD, ""));
        assertTrue(keypad.isFinishing() && start.isFinishing());
    }

    @Test
    public void keypadUnlocksRealAndDecoyVaultsAndLocksOutWrongGuesses() throws Exception {
        // Both cameras are registered, with the facing value as the camera id, so the intruder
        // capture can open the front one (id 1).
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // A real password for user 101 and a decoy for user 102, with 101 as the current user.
        prefs().edit().putString(AppConstants.KEY_PASSWORD, hash("2580")).putString(AppConstants.KEY_FAKE_PASSWORD, hash("1111"))
                .putString(AppConstants.KEY_REAL_USER_ID, "101").putString(AppConstants.KEY_FAKE_USER_ID, "102")
                .putString(AppConstants.KEY_USER_ID, "101").commit();

        CipherDiskActivity keypad = start(CipherDiskActivity.class, new Intent());
        type(keypad, "2580");
        assertTrue(started(keypad, MainTabActivity.class) && keypad.isFinishing());
        // The database file is named after the active user id, so its path shows which vault
        // opened.
        assertTrue(LitePal.getDatabase().getPath().endsWith("safe_db101.db"));

        CipherDiskActivity decoy = start(CipherDiskActivity.class, new Intent());
        type(decoy, "1111");
        // The decoy opens the main tabs with CLEAR_TOP, starts UploadService with pause value 2,
        // and switches the current user and database to 102.
        assertTrue((shadowOf(decoy).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Intent upload = shadowOf(decoy).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        assertEquals(2, upload.getIntExtra("intent_load_pause", 0));
        assertEquals("102", prefs().getString(AppConstants.KEY_USER_ID, ""));
        assertTrue(LitePal.getDatabase().getPath().endsWith("safe_db102.db"));

        // wrong guesses, intruder capture on: the front camera's picture (Robolectric's jpeg data is empty, its
        // decoder still makes a bitmap of it) is kept under the guess
        prefs().edit().putBoolean("intent_is_capture", true).commit();
        // Resetting the last opened id to -1 means the wait below only passes on a camera opened
        // for this guess.
        ReflectionHelpers.setStaticField(ShadowCamera.class, "lastOpenedCameraId", -1);
        CipherDiskActivity guard = start(CipherDiskActivity.class, new Intent());
        type(guard, "2581");
        assertEquals(app.getString(R.string.pwd_wrong), ShadowToast.getTextOfLatestToast());
        waitFor("front camera opened", () -> ShadowCamera.getLastOpenedCameraId() == 1);
        waitFor("intruder photo saved", () -> DataSupport.findFirst(CaptureInfoDB.class) != null);
        CaptureInfoDB capture = DataSupport.findFirst(CaptureInfoDB.class);
        // The capture is saved under the wrong guess as its name, with a non-empty file.
        assertEquals("2581", capture.getName());
        assertTrue(new File(capture.getPath()).length() > 0);
        // These four wrong guesses follow the first, making five in a row. The fifth shows a 01:00
        // lockout and sets lock level 1.
        for (int i = 0; i < 4; i++) {
            type(guard, "" + (3000 + i));
        }
        assertEquals(app.getString(R.string.pwd_wrong_limit, "01:00"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs().getInt(AppConstants.KEY_LOCK_LEVEL, 0));
        // five seconds into the lock even the right password is refused
        prefs().edit().putLong(AppConstants.KEY_LAST_ERROR_TIME, prefs().getLong(AppConstants.KEY_LAST_ERROR_TIME, 0) - 5000).commit();
        type(guard, "2580");
        assertEquals(app.getString(R.string.pwd_wrong_limit, "00:55"), ShadowToast.getTextOfLatestToast());
        assertFalse(started(guard, MainTabActivity.class));
    }

    @Test
    public void signsInOnNewDeviceAfterServerDialogs() throws Exception {
        StartForDiskActivity start = start(StartForDiskActivity.class, new Intent());
        start.findViewById(R.id.btn_start_pwd_login).performClick();
        Activity keypad = follow(start);
        // An unknown password on the sign-in keypad gets a server dialog offering to set it, and
        // the keypad switches to set mode.
        type(keypad, "9999");
        waitFor("-3 dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("该密码尚未设置，是否设为新密码？", answerDialog());
        assertEquals(app.getString(R.string.set_pwd_by_c), hint(keypad));
        // Clearing the latest dialog lets the next wait see only a newly shown one.
        ShadowAlertDialog.reset();
        // The server's test account already holds 123, so setting it brings the other dialog and
        // returns the keypad to entry mode. Entering 123 then signs into that account, as the
        // phone check shows.
        type(keypad, "123");
        type(keypad, "123");
        waitFor("-4 dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("该密码已设置过，请直接输入密码进入", answerDialog());
        assertEquals(app.getString(R.string.input_pwd_by_c), hint(keypad));
        type(keypad, "123");
        waitFor("main tabs", () -> started(keypad, MainTabActivity.class));
        String userId = prefs().getString(AppConstants.KEY_USER_ID, "");
        assertEquals("13012341234", server.user(userId).get("Phone"));
        assertEquals(hash("123"), prefs().getString(AppConstants.KEY_PASSWORD, ""));
        assertTrue(start.isFinishing());
    }

    @Test
    public void setsDecoyPasswordThenChangesBothPasswords() throws Exception {
        String realId = register(this, "2580");
        AccountActivity account = start(AccountActivity.class, new Intent());

        account.findViewById(R.id.ll_account_fake_pwd).performClick();
        Activity setDecoy = follow(account);
        // The decoy must differ from the real password, so typing 2580 only shows a toast and the
        // screen stays open.
        type(setDecoy, "2580");
        assertEquals(app.getString(R.string.not_same_pwd), ShadowToast.getTextOfLatestToast());
        type(setDecoy, "1111");
        waitFor("decoy set", () -> setDecoy.isFinishing());
        String decoyId = prefs().getString(AppConstants.KEY_FAKE_USER_ID, "");
        // The server marks the decoy user with IsReal 0, while the current user and database stay
        // on the real account.
        assertEquals(0, server.user(decoyId).get("IsReal"));
        assertEquals(hash("1111"), prefs().getString(AppConstants.KEY_FAKE_PASSWORD, ""));
        assertEquals(realId, prefs().getString(AppConstants.KEY_USER_ID, ""));
        assertTrue(LitePal.getDatabase().getPath().endsWith("safe_db" + realId + ".db"));

        account.findViewById(R.id.ll_account_fake_pwd).performClick();
        // Once a decoy exists, the same row changes it with a single entry and no confirmation.
        // The new hash is saved as Word2 of the decoy user.
        Activity changeDecoy = follow(account);
        type(changeDecoy, "2222");
        waitFor("decoy changed", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("密码修改成功", answerDialog());
        assertTrue(changeDecoy.isFinishing() && hash("2222").equals(server.user(decoyId).get("Word2")));
        assertEquals(hash("2222"), prefs().getString(AppConstants.KEY_FAKE_PASSWORD, ""));
        ShadowAlertDialog.reset();

        account.findViewById(R.id.ll_account_change_pwd).performClick();
        Activity change = follow(account);
        // Changing the real password first asks for the old one; a wrong one brings a dialog and
        // keeps the screen open.
        type(change, "1234");
        assertEquals(app.getString(R.string.old_pwd_wrong), answerDialog());
        ShadowAlertDialog.reset();
        // The right old password moves on to the new password, typed twice.
        type(change, "2580");
        // the test account holds 123: refused, then a second new password on the same screen goes through
        type(change, "123");
        type(change, "123");
        waitFor("refused", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("该密码已被使用，请换一个", answerDialog());
        assertEquals(app.getString(R.string.set_new_pwd_by_c), hint(change));
        ShadowAlertDialog.reset();
        type(change, "1357");
        type(change, "1357");
        waitFor("password changed", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("密码修改成功", answerDialog());
        assertTrue(change.isFinishing());
        // The new hash replaces Word1 of the real user both on the server and locally.
        assertEquals(hash("1357"), server.user(realId).get("Word1"));
        assertEquals(hash("1357"), prefs().getString(AppConstants.KEY_PASSWORD, ""));
    }

    @Test
    public void calculatorCalculatesKeepsHistoryAndUnlocks() throws Exception {
        // Lock type 1 makes the start screen open the calculator instead of the keypad.
        prefs().edit().putString(AppConstants.KEY_PASSWORD, hash("2580")).putString(AppConstants.KEY_REAL_USER_ID, "101")
                .putString(AppConstants.KEY_USER_ID, "101").putInt(AppConstants.KEY_LOCK_TYPE, 1).commit();
        StartForDiskActivity start = start(StartForDiskActivity.class, new Intent());
        Activity calc = follow(start);
        assertTrue(calc instanceof CalcActivity);
        // A result of 14 shows multiplication is done first: 2 + (3 * 4).
        press(calc, "2+3*4=");
        assertEquals("14", ((TextView) calc.findViewById(R.id.tv_calc_input)).getText().toString());
        // Keys typed after a result continue from it, and precedence applies again: 14 - 1/4 =
        // 13.75.
        press(calc, "-1/4=");
        // Division by zero puts the error text into the history row instead of a number.
        press(calc, "7/0=");
        press(calc, "1234=");
        ListView history = (ListView) calc.findViewById(R.id.lv_history);
        // History rows show ×, − and ÷ rather than the ASCII keys that were pressed.
        String[] rows = {"2+3×4=14", "14−1÷4=13.75", "7÷0=" + app.getString(R.string.calc_error), "1234=1234"};
        assertEquals(rows.length, history.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            TextView row = (TextView) history.getAdapter().getView(i, null, history).findViewById(R.id.tv_history);
            assertEquals(rows[i], row.getText().toString());
        }
        // Ordinary sums never unlock; only the password followed by = starts the main tabs and
        // finishes the calculator.
        assertFalse(started(calc, MainTabActivity.class));
        press(calc, "2580=");
        assertTrue(started(calc, MainTabActivity.class) && calc.isFinishing());
    }

    private static void press(Activity calc, String keys) {
        // chars and ids are parallel, so a character's index in chars picks its button. Any other
        // character gives -1 and fails.
        String chars = "0123456789.+-*/=";
        int[] ids = {R.id.btn_calc_0, R.id.btn_calc_1, R.id.btn_calc_2, R.id.btn_calc_3, R.id.btn_calc_4, R.id.btn_calc_5,
                R.id.btn_calc_6, R.id.btn_calc_7, R.id.btn_calc_8, R.id.btn_calc_9, R.id.btn_calc_point, R.id.btn_calc_add,
                R.id.btn_calc_sub, R.id.btn_calc_mul, R.id.btn_calc_div, R.id.btn_calc_equal};
        for (char c : keys.toCharArray()) {
            calc.findViewById(ids[chars.indexOf(c)]).performClick();
        }
    }

    @Test
    public void foregroundShakeAndBackOpenTheDisguise() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Added to the shadow sensor manager so screens have an accelerometer to listen to.
        shadowOf(sensors).addSensor(accelerometer);
        prefs().edit().putString(AppConstants.KEY_USER_ID, "101").putInt(AppConstants.KEY_LOCK_TYPE, 1)
                .putBoolean("shake_to_calc", true).commit();

        AppConstants.privacyChecked = false; // back from the background
        // With the check pending and lock type 1, starting the account screen sends the user to
        // the calculator.
        AccountActivity account = start(AccountActivity.class, new Intent());
        assertTrue(started(account, CalcActivity.class));

        // With lock type 0, a shake opens the keypad instead.
        prefs().edit().putInt(AppConstants.KEY_LOCK_TYPE, 0).commit();
        // The first two readings are almost still and the third is a large jump, so only the third
        // must start the keypad. The 120 ms sleeps space the readings apart in wall-clock time.
        float[][] moves = {{0, 0, 9.8f}, {0.1f, 0, 9.8f}, {15, 10, 0}};
        for (float[] move : moves) {
            Thread.sleep(120);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(move).build());
            assertEquals(move == moves[2], started(account, CipherDiskActivity.class));
        }

        Activity tabs = start(MainTabActivity.class, new Intent());
        // Drops intents started while the tabs opened, so only the back key's start is seen. With
        // lock type 1, back opens the calculator.
        shadowOf(tabs).clearNextStartedActivities();
        prefs().edit().putInt(AppConstants.KEY_LOCK_TYPE, 1).commit();
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(started(tabs, CalcActivity.class));
    }

    @Test
    public void foreignSignatureAndOtherPackageFail() {
        String foreignCert = "MIIBeDCCAR2gAwIBAgIUcnLmWwGNm0nwduKxEfacTjS6OuQwCgYIKoZIzj0EAwIwEDEOMAwGA1UEAwwFb3RoZXIwIBcNMjYx"
                + "MjEyMDUyMzMxWhgPMjEyNjExMTgwNTIzMzFaMBAxDjAMBgNVBAMMBW90aGVyMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAETkiDoYaX"
                + "7xDf4gNn7NuKymp2p4MjPE+f6UDbu5IkpfttNlxnbUv7aEjwVcvjO9bAd7Ar7EyyBx+qyPp3HhFNBKNTMFEwHQYDVR0OBBYEFJ8/+Lem"
                + "wHmVp7V7GoBGsj0jtBniMB8GA1UdIwQYMBaAFJ8/+LemwHmVp7V7GoBGsj0jtBniMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwID"
                + "SQAwRgIhAP6iBK4BB7zNlGIfSVGFUFgCD5gDuuXbj1wm28bO0WzgAiEAzUwns53h+rMu931bPo4kxnQ7kKU3mdDxZCxSRi0CSZE=";
        // The decoded certificate becomes the app's own only signature, so verifying the app's own
        // package must fail.
        Signature foreign = new Signature(Base64.decode(foreignCert, Base64.DEFAULT));
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        own.signatures = new Signature[]{foreign};
        assertFalse(SignatureVerifier.verifySignature(app, app.getPackageName()));
        // A separately installed package with the same foreign signature fails verification too.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.vault";
        other.signatures = new Signature[]{foreign};
        shadowOf(app.getPackageManager()).installPackage(other);
        assertFalse(SignatureVerifier.verifySignature(app, "com.other.vault"));
    }
}
