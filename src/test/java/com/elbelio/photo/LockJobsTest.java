package com.elbelio.photo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elbelio.photo.iactivity.CipherDiskActivity;
import com.elbelio.photo.iactivity.MainTabActivity;
import com.elbelio.photo.iactivity.StartForDiskActivity;
import com.elbelio.photo.iapplication.AppConstants;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LockJobsTest extends AppTestBase {

    private void type(Activity keypad, String digits) {
        int[] ids = {R.id.ll_disk_zero, R.id.ll_disk_one, R.id.ll_disk_two, R.id.ll_disk_three, R.id.ll_disk_four,
                R.id.ll_disk_five, R.id.ll_disk_six, R.id.ll_disk_seven, R.id.ll_disk_eight, R.id.ll_disk_nine};
        for (char c : digits.toCharArray()) {
            keypad.findViewById(ids[c - '0']).performClick();
        }
        keypad.findViewById(R.id.ll_disk_confirm).performClick();
    }

    @Test
    public void firstRunSetsPasswordAndOpensMainTabs() throws Exception {
        StartForDiskActivity start = start(StartForDiskActivity.class, new Intent());
        start.findViewById(R.id.btn_start_set_pwd).performClick();
        Activity keypad = follow(start);
        assertTrue(keypad instanceof CipherDiskActivity);
        type(keypad, "2580");
        type(keypad, "2580");
        waitFor("main tabs", () -> {
            Intent next = shadowOf(keypad).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MainTabActivity.class.getName());
        });
        String userId = prefs().getString(AppConstants.KEY_USER_ID, "");
        assertFalse(userId.isEmpty());
        assertEquals(prefs().getString(AppConstants.KEY_PASSWORD, ""), server.user(userId).get("Word1"));
        assertTrue(keypad.isFinishing());
        assertTrue(start.isFinishing());
    }
}
