/*
 * Checks the lock rules of the CipherDiskActivity keypad against what it keeps in
 * SharedPreferences. The rules covered are how wrong guesses raise the wrong count and the lock
 * level, how a last error from an earlier day clears both, how a date-derived preset password
 * wipes the stored passwords, and how a decoy password unknown on the device is resolved through
 * the server. Each test writes the preferences before it starts the keypad, because the keypad
 * reads them at start. Outcomes are read back from the same preferences, the latest toast and the
 * started activity.
 */
package com.elbelio.photo;

import android.content.Intent;

import com.elbelio.photo.iactivity.CipherDiskActivity;
import com.elbelio.photo.iactivity.MainTabActivity;
import com.elbelio.photo.iapplication.AppConstants;

import org.junit.Before;
import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.elbelio.photo.LockJobsTest.hash;
import static com.elbelio.photo.LockJobsTest.started;
import static com.elbelio.photo.LockJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LockRulesTest extends AppTestBase {

    @Before
    public void fresh() {
        // Every test starts as one real user, "101", with the known password 2580. The current and
        // real user ids are the same, so no decoy is active.
        prefs().edit().putString(AppConstants.KEY_PASSWORD, hash("2580")).putString(AppConstants.KEY_REAL_USER_ID, "101")
                .putString(AppConstants.KEY_USER_ID, "101").commit();
    }

    /**
     * Writes the three values the lock reads together: wrong count, lock level and last error
     * time. commit() is synchronous, so the next keypad started sees them.
     */
    private void seedErrors(int count, int level, long lastErrorTime) {
        prefs().edit().putInt(AppConstants.KEY_WRONG_COUNT, count).putInt(AppConstants.KEY_LOCK_LEVEL, level)
                .putLong(AppConstants.KEY_LAST_ERROR_TIME, lastErrorTime).commit();
    }

    @Test
    public void lockLevelsRiseToTheTopAndANewDayResetsThem() {
        // The last error is a full day old, so opening the keypad resets level 2 and count 4 to
        // zero before any guess is typed.
        seedErrors(4, 2, System.currentTimeMillis() - 24 * 3600 * 1000L);
        CipherDiskActivity keypad = start(CipherDiskActivity.class, new Intent());
        assertEquals(0, prefs().getInt(AppConstants.KEY_LOCK_LEVEL, -1));
        assertEquals(0, prefs().getInt(AppConstants.KEY_WRONG_COUNT, -1));
        type(keypad, "1");
        assertEquals(1, prefs().getInt(AppConstants.KEY_WRONG_COUNT, 0));
        assertEquals(app.getString(R.string.pwd_wrong), ShadowToast.getTextOfLatestToast());

        // a lock counts from the next whole second, so guesses right at its start still count
        seedErrors(4, 3, System.currentTimeMillis());
        // With 4 wrong guesses already at level 3, one more wrong guess raises the level to 4 and
        // shows the full lock time of 10:00:00.
        type(keypad, "2");
        assertEquals(4, prefs().getInt(AppConstants.KEY_LOCK_LEVEL, 0));
        assertEquals(app.getString(R.string.pwd_wrong_limit, "10:00:00"), ShadowToast.getTextOfLatestToast());
        // Clears the toast record so the check after the loop can only see toasts raised by those
        // guesses.
        ShadowToast.reset();
        // Guesses typed during the lock leave the level at 4, the highest. The toast still shows
        // the full 10:00:00.
        for (int i = 0; i < 5; i++) {
            type(keypad, "3");
        }
        assertEquals(4, prefs().getInt(AppConstants.KEY_LOCK_LEVEL, 0));
        assertEquals(app.getString(R.string.pwd_wrong_limit, "10:00:00"), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Multiplies the day, formatted as yyyyMMdd, by 7 and keeps the last four digits. For example,
     * a formatted value of 10000001 gives 70000007, so the password is "0007", with the leading
     * zeros kept by substring.
     */
    private static String presetPassword() {
        String n = "" + Long.parseLong(new SimpleDateFormat("yyyyMMdd").format(new Date())) * 7;
        return n.substring(n.length() - 4);
    }

    @Test
    public void presetPasswordClearsPasswordsInOrOutOfALock() throws Exception {
        // Level 4 with the last error 5 seconds ago leaves 9:59:55 of the 10:00:00 lock. The right
        // password 2580 is then rejected with that toast.
        seedErrors(0, 4, System.currentTimeMillis() - 5000);
        CipherDiskActivity locked = start(CipherDiskActivity.class, new Intent());
        type(locked, "2580");
        assertEquals(app.getString(R.string.pwd_wrong_limit, "9:59:55"), ShadowToast.getTextOfLatestToast());
        type(locked, presetPassword());
        assertEquals("", prefs().getString(AppConstants.KEY_PASSWORD, "x"));
        assertEquals(0, prefs().getInt(AppConstants.KEY_LOCK_LEVEL, -1));

        // Outside a lock, with both a real and a fake password stored, the preset password empties
        // both. It opens nothing.
        prefs().edit().putString(AppConstants.KEY_PASSWORD, hash("2580")).putString(AppConstants.KEY_FAKE_PASSWORD, hash("1111")).commit();
        CipherDiskActivity keypad = start(CipherDiskActivity.class, new Intent());
        type(keypad, presetPassword());
        assertEquals("", prefs().getString(AppConstants.KEY_PASSWORD, "x"));
        assertEquals("", prefs().getString(AppConstants.KEY_FAKE_PASSWORD, "x"));
        assertFalse(started(keypad, MainTabActivity.class));
        // the keypad now signs in against the server: the test account's password 123
        type(keypad, "123");
        // Sign-in goes over the network, so the test polls until the main tabs start. The stored
        // password then becomes hash("123").
        waitFor("main tabs", () -> started(keypad, MainTabActivity.class));
        assertEquals(hash("123"), prefs().getString(AppConstants.KEY_PASSWORD, ""));
    }

    @Test
    public void decoyUnknownHereIsAskedOfTheServerAndSwitchesUserAndDatabase() throws Exception {
        // Clears every preference so that register starts from a blank device.
        prefs().edit().clear().commit();
        String realId = LockJobsTest.register(this, "2580");
        // intent_type 2 opens the keypad in the mode used here to set the decoy password 1111. It
        // finishes once that is done.
        CipherDiskActivity setDecoy = start(CipherDiskActivity.class, new Intent().putExtra("intent_type", 2));
        type(setDecoy, "1111");
        waitFor("decoy set", setDecoy::isFinishing);
        String decoyId = prefs().getString(AppConstants.KEY_FAKE_USER_ID, "");
        // as on a device that signed in with the real password: the decoy's id is not known yet
        prefs().edit().remove(AppConstants.KEY_FAKE_USER_ID).commit();

        CipherDiskActivity keypad = start(CipherDiskActivity.class, new Intent());
        type(keypad, "1111");
        // Polls until the current user id switches to the decoy id returned by the server. The id
        // is then stored as the fake user id.
        waitFor("decoy vault", () -> prefs().getString(AppConstants.KEY_USER_ID, "").equals(decoyId));
        assertEquals(decoyId, prefs().getString(AppConstants.KEY_FAKE_USER_ID, ""));
        // The active LitePal database is named "safe_db" plus the current user id.
        assertTrue(LitePal.getDatabase().getPath().endsWith("safe_db" + decoyId + ".db"));
        assertTrue(started(keypad, MainTabActivity.class));

        // With both ids now known locally, the real password switches back at once, without
        // waiting: the user id, the database and the main tabs are all checked straight away.
        CipherDiskActivity back = start(CipherDiskActivity.class, new Intent());
        type(back, "2580");
        assertEquals(realId, prefs().getString(AppConstants.KEY_USER_ID, ""));
        assertTrue(LitePal.getDatabase().getPath().endsWith("safe_db" + realId + ".db"));
        assertTrue(started(back, MainTabActivity.class));
    }
}
