/*
 * Drives single screens of the app under Robolectric: launcher alias choice, intrusion capture
 * records, the image pager, cropping, the message board, the notepad, help and feedback, the VIP
 * center, the guide ad and the web page. Tests that need the server first call login, which
 * registers a user through XMVailUser, switches LitePal to that user's database and writes the
 * preferences the keypad would write. call and signed let a test seed or query server data
 * directly, with a token from KeyBuilder. Network results are awaited with waitFor, and posted UI
 * work and dialogs are flushed with idle.
 */
package com.elbelio.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elbelio.photo.iactivity.AdviceActivity;
import com.elbelio.photo.iactivity.CaptureRecordActivity;
import com.elbelio.photo.iactivity.ChangeAppnameActivity;
import com.elbelio.photo.iactivity.CipherDiskActivity;
import com.elbelio.photo.iactivity.GestureImagePagerActivity;
import com.elbelio.photo.iactivity.GuideActivity;
import com.elbelio.photo.iactivity.HelpAndFeedbackActivity;
import com.elbelio.photo.iactivity.ImageFilterCropActivity;
import com.elbelio.photo.iactivity.MainTabActivity;
import com.elbelio.photo.iactivity.MsgBoardActivity;
import com.elbelio.photo.iactivity.MyFeedBackActivity;
import com.elbelio.photo.iactivity.NotepadActivity;
import com.elbelio.photo.iactivity.StartForDiskActivity;
import com.elbelio.photo.iactivity.VIPCenterFragmentActivty;
import com.elbelio.photo.iactivity.WebViewActivity;
import com.elbelio.photo.iapplication.AppConstants;
import com.elbelio.photo.idata.CaptureInfoDB;
import com.elbelio.photo.idata.MsgBoardInfo;
import com.elbelio.photo.idata.NoteInfo;
import com.elbelio.photo.idata.UserInfo;
import com.elbelio.photo.iutil.EncryptUtils;
import com.elbelio.photo.iutil.HashUtil;
import com.elbelio.photo.iutil.HttpUtils;
import com.elbelio.photo.iutil.KeyBuilder;
import com.elbelio.photo.iutil.TextCallback;
import com.elbelio.photo.openudid.DeviceIdProvider;
import com.elbelio.photo.pay.wxpay.WXPay;
import com.elbelio.photo.view.photoview.PhotoView;
import com.elbelio.photo.view.viewpagerindicator.CirclePageIndicator;
import com.elbelio.photo.view.viewpagerindicator.HackyViewPager;

import org.junit.Test;
import org.litepal.LitePal;
import org.litepal.LitePalDB;
import org.litepal.crud.DataSupport;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreenJobsTest extends AppTestBase {

    /** Posts to the stand-in through the app's HttpUtils and waits for the JSON answer. */
    static JSONObject call(AppTestBase test, String name, Map<String, String> params) {
        // A one-element array, because the anonymous callback cannot assign a local variable. It
        // stays null until the reply arrives, and waitFor polls for that.
        String[] reply = new String[1];
        // The endpoint is the name plus ".ashx", for example "XMAddMessage" becomes
        // "XMAddMessage.ashx".
        HttpUtils.post(test.app, name + ".ashx", params, new TextCallback() {
            @Override
            public void onResult(String result) {
                reply[0] = result;
            }
        });
        test.waitFor(name, () -> reply[0] != null);
        return JSON.parseObject(reply[0]);
    }

    static Map<String, String> signed(String userId) {
        // Each call takes a new timestamp, and the token is built from that timestamp and the user
        // id. Callers add further keys such as content or pagenum before passing the map to call.
        String time = "" + System.currentTimeMillis();
        Map<String, String> p = new HashMap<>();
        p.put("userid", userId);
        p.put("timestamp", time);
        p.put("token", KeyBuilder.buildToken(time, userId));
        return p;
    }

    /** Registers a user as the keypad does (XMVailUser type 0) and stores what CipherDiskActivity stores. */
    static String login(AppTestBase test) {
        // The password is hashed twice, and the device id is hashed once as the imei. The token
        // covers the time, the imei and the password in that order.
        String pwd = HashUtil.hash(HashUtil.hash("2580"));
        String imei = HashUtil.hash(DeviceIdProvider.getDeviceId());
        String time = "" + System.currentTimeMillis();
        Map<String, String> p = new HashMap<>();
        p.put("timestamp", time);
        p.put("pwd", pwd);
        p.put("imei", imei);
        p.put("type", "0");
        p.put("token", KeyBuilder.buildToken(time, imei, pwd));
        // The reply's "result" field is itself a JSON string, which is parsed into UserInfo.
        UserInfo user = JSON.parseObject(call(test, "XMVailUser", p).getString("result"), UserInfo.class);
        // Switches to the database named "safe_db" plus the new id before save(), so the user row
        // lands in that user's own database.
        LitePal.use(LitePalDB.fromDefault("safe_db" + user.getUserID()));
        user.save();
        // Stores the id as both the current and the real user. The user's word1 and word2 become
        // the password and the fake password.
        test.prefs().edit().putString(AppConstants.KEY_USER_ID, user.getUserID())
                .putString(AppConstants.KEY_REAL_USER_ID, user.getUserID())
                .putString(AppConstants.KEY_PASSWORD, user.getWord1())
                .putString(AppConstants.KEY_FAKE_PASSWORD, user.getWord2()).commit();
        AppConstants.privacyChecked = true; // unlocked already: no lock screen over the tested one
        return user.getUserID();
    }

    private String image(String name, int w, int h) throws Exception {
        // Writes a blank w×h PNG under the app's files directory and returns its path, for screens
        // that load images from disk.
        File file = new File(app.getFilesDir(), name);
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    private void idle() {
        // Runs every task already due on the main looper, so work posted by clicks, dialogs and
        // fragments takes effect before the test reads state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets 16 ms of the clock run (frames, with the choreographer paused); for use in waitFor. */
    private boolean frame() {
        // Always returns true so it can lead a waitFor condition with &&. Each poll then advances
        // the paused clock by one 16 ms frame before testing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return true;
    }

    private void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the newest AlertDialog is not showing. Otherwise it clicks the given button and
        // lets the result settle.
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        idle();
    }

    /** Types into the app's DialogFragment (AddReplyDialog/AddNoteDialog) and presses a button. */
    private void dialogInput(FragmentActivity a, String tag, String text, int button) {
        // The DialogFragment is only attached after the main looper runs. Without this idle,
        // findFragmentByTag and getView would find nothing.
        idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.et_dialog_content)).setText(text);
        view.findViewById(button).performClick();
        idle();
    }

    private void longPress(ListView list, int position) {
        // Calls the long-click listener directly with no row view, passing the position as the id
        // as well.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
    }

    private int rows(ListView list) {
        // Counts data rows only. For example, a count of 12 with one header and one footer gives
        // 10.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void appNameChoiceEnablesOnlyTheChosenAlias() {
        ChangeAppnameActivity screen = start(ChangeAppnameActivity.class, new Intent());
        ListView list = screen.findViewById(R.id.lv_change_appname);
        TextView save = screen.findViewById(R.id.toolbar_tv_right);
        // The list offers 14 launcher entries, and save stays disabled until a different entry is
        // chosen.
        assertEquals(14, list.getCount());
        assertFalse(save.isEnabled());
        // Only the last of the two clicks counts. Position 7 is the chosen entry.
        list.performItemClick(null, 2, 2);
        list.performItemClick(null, 7, 7);
        save.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());

        PackageManager pm = app.getPackageManager();
        String alias = app.getPackageName() + ".activity.LuncherActivity";
        for (int i = 1; i <= 14; i++) {
            // Position p maps to alias number p + 1. Alias 1 has no suffix, and the others add
            // their number, so position 7 enables ".activity.LuncherActivity8" and disables every
            // other alias as well as StartForDiskActivity.
            assertEquals(i == 8 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    pm.getComponentEnabledSetting(new ComponentName(app, alias + (i == 1 ? "" : i))));
        }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, StartForDiskActivity.class)));
        // The chosen alias class name is kept under "launcher_classname". This pick stores
        // NIGHT_MODE_THEME as 1.
        assertEquals(alias + "8", prefs().getString("launcher_classname", ""));
        assertEquals(1, prefs().getInt(AppConstants.NIGHT_MODE_THEME, -1));

        // again: picking the saved entry leaves save off; the first entry sets the day theme
        screen = start(ChangeAppnameActivity.class, new Intent());
        list = screen.findViewById(R.id.lv_change_appname);
        save = screen.findViewById(R.id.toolbar_tv_right);
        // Moving off the saved entry and back to it disables save again, since nothing would
        // change.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 7, 7);
        assertFalse(save.isEnabled());
        list.performItemClick(null, 0, 0);
        save.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Position 0 enables the alias without a suffix and stores NIGHT_MODE_THEME as 0.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(app, alias)));
        assertEquals(0, prefs().getInt(AppConstants.NIGHT_MODE_THEME, -1));
    }

    @Test
    public void captureRecordsListOpenDeleteAndClear() throws Exception {
        List<String> paths = new ArrayList<>();
        // Each capture row points at a real image file, so deletes can be checked on disk. The
        // toolbar title shows the row count.
        for (int i = 0; i < 3; i++) {
            paths.add(image("cap" + i + ".png", 40, 60));
            CaptureInfoDB row = new CaptureInfoDB();
            row.setPath(paths.get(i));
            row.setName("1234");
            row.setTime(System.currentTimeMillis());
            row.save();
        }
        CaptureRecordActivity screen = start(CaptureRecordActivity.class, new Intent());
        ListView list = screen.findViewById(R.id.lv_capture_record);
        TextView title = screen.findViewById(R.id.toolbar_title);
        assertEquals("入侵抓拍(3)", title.getText().toString());

        // The list shows the newest row first, so position 0 is cap2. It opens the pager with that
        // path first and position 0.
        list.performItemClick(null, 0, 0);
        Intent view = shadowOf(screen).peekNextStartedActivity();
        assertEquals(GestureImagePagerActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(paths.get(2), view.getStringArrayExtra("intent_images")[0]);
        assertEquals(0, view.getIntExtra("intent_position", -1));
        assertTrue(follow(screen) instanceof GestureImagePagerActivity);

        // Builds row 1's view from the adapter and clicks its delete icon. Confirming removes both
        // the file cap1 and its row, and the title count drops to 2.
        list.getAdapter().getView(1, null, list).findViewById(R.id.iv_del).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(paths.get(1)).exists());
        assertEquals(2, DataSupport.order("id desc").find(CaptureInfoDB.class).size());
        assertEquals("入侵抓拍(2)", title.getText().toString());

        // a photo already gone doesn't keep its row from being cleared
        new File(paths.get(0)).delete();
        screen.findViewById(R.id.toolbar_tv_right).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(DataSupport.order("id desc").find(CaptureInfoDB.class).isEmpty());
        assertFalse(new File(paths.get(2)).exists());
        assertEquals(0, list.getCount());
        // With no rows left, the clear button in the toolbar is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.toolbar_tv_right).getVisibility());
    }

    @Test
    public void viewerPagesZoomsALongPictureAndExitsOnTap() throws Exception {
        // Only the middle picture, 100×3000, is long, since its height exceeds twice its width.
        String[] paths = {image("a.png", 300, 200), image("long.png", 100, 3000), image("c.png", 200, 200)};
        GestureImagePagerActivity viewer = start(GestureImagePagerActivity.class,
                new Intent().putExtra("intent_images", paths).putExtra("intent_position", 0));
        HackyViewPager pager = viewer.findViewById(R.id.pager);
        CirclePageIndicator indicator = viewer.findViewById(R.id.indicator);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        idle();
        // The indicator's currentPage follows the pager's selected item.
        assertEquals(1, (int) ReflectionHelpers.getField(indicator, "currentPage"));
        // Waits until all three pages are built and every page's loading view is gone, meaning
        // each bitmap is set.
        waitFor("pages loaded", () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).findViewById(R.id.loading).getVisibility() != View.GONE) {
                    return false;
                }
            }
            return pager.getChildCount() == 3;
        });
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        PhotoView first = null;
        for (int i = 0; i < 3; i++) {
            PhotoView photo = pager.getChildAt(i).findViewById(R.id.image);
            Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
            float min = ReflectionHelpers.getField(photo, "minScale");
            float max = ReflectionHelpers.getField(photo, "maxScale");
            if (bitmap.getHeight() > bitmap.getWidth() * 2) {
                // a long picture: limits from the screen ratio; it opens as wide as the screen, at the top
                float scale = (float) (width * bitmap.getHeight()) / (float) (bitmap.getWidth() * height);
                assertTrue(scale > 1);
                assertEquals(scale, min, 0.0001);
                assertEquals(1.75f * scale, ReflectionHelpers.<Float>getField(photo, "midScale"), 0.0001);
                assertEquals(3f * scale, max, 0.0001);
                RectF shown = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                photo.getImageMatrix().mapRect(shown);
                // The mapped picture starts at (0,0) and spans the screen width, so it opens
                // fitted to width and aligned to the top.
                assertEquals(new RectF(0, 0, width, shown.bottom), shown);
            } else {
                // Other pictures only need max to be three times min. first keeps the 300×200
                // landscape photo, not the square one, for the tap below.
                assertEquals(3f, max / min, 0);
                first = bitmap.getWidth() > bitmap.getHeight() ? photo : first;
            }
        }
        pager.setCurrentItem(0);
        idle();
        assertEquals(0, (int) ReflectionHelpers.getField(indicator, "currentPage"));
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a single tap. The clock then runs
        // 500 ms so any delayed tap handling completes before the finish check.
        first.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void cropSavesTheCropAsksBeforeLeavingAndClosesWithoutAnImage() throws Exception {
        // External storage is reported as mounted so that the crop can be written under
        // AppConstants.imagePath.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String source = image("source.png", 400, 300);
        ImageFilterCropActivity crop = start(ImageFilterCropActivity.class, new Intent().putExtra("intent_path", source));
        // The left toolbar icon asks before leaving. Answering no keeps the screen open.
        crop.findViewById(R.id.toolbar_iv_left).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(crop.isFinishing());

        // Saving runs asynchronously. The screen finishes with RESULT_OK and the saved path, and
        // that image is square.
        crop.findViewById(R.id.toolbar_tv_right).performClick();
        waitFor("crop saved", crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        String saved = shadowOf(crop).getResultIntent().getStringExtra("intent_path");
        assertTrue(saved.startsWith(AppConstants.imagePath));
        Bitmap out = BitmapFactory.decodeFile(saved);
        assertEquals(out.getWidth(), out.getHeight());

        crop = start(ImageFilterCropActivity.class, new Intent().putExtra("intent_path", source));
        // The back key asks the same question. Answering yes closes the screen with
        // RESULT_CANCELED.
        crop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());

        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no file, no bitmap
        // A path with no file gives no bitmap, so the screen closes at once with RESULT_CANCELED.
        crop = start(ImageFilterCropActivity.class, new Intent().putExtra("intent_path", source + ".gone"));
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
    }

    @Test
    public void messageBoardPagesAddsAndOnlyAnAdminDeletes() {
        String userId = login(this);
        // Eleven messages are seeded on the server. The board loads 10 per page, so onLoadMore
        // brings in the eleventh.
        for (int i = 0; i < 11; i++) {
            Map<String, String> p = signed(userId);
            p.put("content", "留言" + i);
            call(this, "XMAddMessage", p);
        }
        MsgBoardActivity board = start(MsgBoardActivity.class, new Intent());
        ListView list = board.findViewById(R.id.lv_msgboard);
        waitFor("first page", () -> rows(list) == 10);
        board.onLoadMore();
        waitFor("second page", () -> rows(list) == 11);

        board.findViewById(R.id.toolbar_iv_right).performClick();
        dialogInput(board, "reply", "  ", R.id.btn_dialog_submit); // blank: stays open, nothing sent
        assertNotNull(ShadowToast.getLatestToast());
        dialogInput(board, "reply", "新留言", R.id.btn_dialog_submit);
        waitFor("message added", () -> rows(list) == 12);
        // The message just added is read back at list position 1.
        assertEquals("新留言", ((MsgBoardInfo) list.getItemAtPosition(1)).getContent());

        longPress(list, 1); // not an admin: no dialog
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // After the server marks the user as an admin, a newly started board lets a long press
        // open the delete dialog.
        server.setAdmin(userId);
        board = start(MsgBoardActivity.class, new Intent());
        ListView adminList = board.findViewById(R.id.lv_msgboard);
        waitFor("admin list", () -> rows(adminList) == 10);
        longPress(adminList, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("message deleted", () -> rows(adminList) == 9);
        // The server lists newest first, so "留言10" leading page 0 shows that the deleted row was
        // the message added above.
        Map<String, String> p = signed(userId);
        p.put("pagenum", "0");
        assertEquals("留言10", call(this, "XMGetMessageList", p).getJSONArray("result").getJSONObject(0).getString("Content"));
    }

    @Test
    public void notepadPagesAddsEditsAndDeletes() {
        String userId = login(this);
        for (int i = 0; i < 11; i++) {
            Map<String, String> p = signed(userId);
            // Notes are sent encrypted with EncryptUtils.encrypt. The list shows their plain text.
            p.put("content", EncryptUtils.encrypt("记事" + i));
            call(this, "DDXMAddNote", p);
        }
        NotepadActivity notes = start(NotepadActivity.class, new Intent());
        ListView list = notes.findViewById(R.id.lv_note);
        waitFor("first page", () -> rows(list) == 10);
        notes.onLoadMore();
        waitFor("second page", () -> rows(list) == 11);

        notes.findViewById(R.id.toolbar_iv_right).performClick();
        dialogInput(notes, "note", "", R.id.btn_dialog_submit); // empty: not sent
        dialogInput(notes, "note", "新记事", R.id.btn_dialog_submit);
        waitFor("note added", () -> rows(list) == 12);

        // Tapping a row reopens the "note" dialog to edit that note, and the edited text replaces
        // it in place.
        list.performItemClick(null, 1, 1);
        dialogInput(notes, "note", "改过的记事", R.id.btn_dialog_submit);
        waitFor("note edited", () -> "改过的记事".equals(((NoteInfo) list.getItemAtPosition(1)).getContent()));

        // Long-pressing row 2 and confirming deletes that note, leaving 11.
        longPress(list, 2);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("note deleted", () -> rows(list) == 11);

        Map<String, String> p = signed(userId);
        // Page 1 holds what is left after the first 10. Of 11 notes, that is 1.
        p.put("pagenum", "1");
        assertEquals(1, call(this, "DDXMGetNoteList", p).getJSONArray("result").size()); // 11 on the server, none empty
    }

    @Test
    public void helpPageListsMyFeedbackAndAddsOne() throws Exception {
        login(this);
        String url = server.baseUrl() + "help.html";
        HelpAndFeedbackActivity help = start(HelpAndFeedbackActivity.class, new Intent().putExtra("intent_url", url));
        // The help page loads the given URL and shows the add-feedback entry, which starts
        // AdviceActivity.
        assertEquals(url, shadowOf((WebView) help.findViewById(R.id.wv_content)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, help.findViewById(R.id.ll_add_feedback).getVisibility());
        help.findViewById(R.id.ll_add_feedback).performClick();
        assertEquals(AdviceActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());

        // The right toolbar item opens the user's own feedback list.
        help.findViewById(R.id.toolbar_tv_right).performClick();
        MyFeedBackActivity mine = (MyFeedBackActivity) follow(help);
        ListView list = mine.findViewById(R.id.lv_my_feedback);
        mine.findViewById(R.id.toolbar_iv_right).performClick();
        // Keeps the intent that was started for a result, so the result can be delivered back to
        // MyFeedBackActivity later.
        Intent adviceIntent = shadowOf(mine).peekNextStartedActivityForResult().intent;
        AdviceActivity advice = (AdviceActivity) follow(mine);
        advice.findViewById(R.id.toolbar_tv_right).performClick(); // empty: a toast, nothing sent
        assertFalse(advice.isFinishing());
        ((EditText) advice.findViewById(R.id.et_advice)).setText("希望增加相册排序");
        advice.findViewById(R.id.toolbar_tv_right).performClick();
        waitFor("feedback sent", advice::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(advice).getResultCode());

        // Delivering RESULT_OK makes the list reload from the server and show the new feedback.
        shadowOf(mine).receiveResult(adviceIntent, Activity.RESULT_OK, null);
        waitFor("list reloaded", () -> list.getCount() == 1);
        assertEquals("希望增加相册排序", ((MsgBoardInfo) list.getItemAtPosition(0)).getContent());
    }

    @Test
    public void vipCenterListsChoosesPaysAndQueriesTheStatus() throws Exception {
        String userId = login(this);
        // intent_buy_type 1 opens the VIP list, which shows three items once the server answers.
        VIPCenterFragmentActivty vip = start(VIPCenterFragmentActivty.class, new Intent().putExtra("intent_buy_type", 1));
        ListView list = vip.findViewById(R.id.lv_vipcenter);
        waitFor("VIP items", () -> rows(list) == 3);
        TextView svip = vip.findViewById(R.id.toolbar_tv_right);
        assertEquals(View.GONE, svip.getVisibility()); // the server offers no SVIP to a free user
        // After setIsSvip(1), the SVIP item opens a second VIP center with two items.
        vip.setIsSvip(1);
        svip.performClick();
        ListView svipList = follow(vip).findViewById(R.id.lv_vipcenter);
        waitFor("SVIP items", () -> rows(svipList) == 2);

        list.performItemClick(null, 3, 3); // the 12-month VIP
        // The server's value is set ahead of paying, while the local UserInfo row still holds
        // 1048576.
        server.setAvailable(userId, 10485760);
        // Clearing the callback lets waitFor notice the new one, which is set once the WeChat
        // order is placed.
        WXPay.setCallback(null);
        vip.findViewById(R.id.tv_pay).performClick();
        PopupWindow pay = shadowOf(app).getLatestPopupWindow();
        pay.getContentView().findViewById(R.id.ll_wxpay).performClick();
        waitFor("order placed", () -> WXPay.getCallback() != null);
        assertFalse(vip.isFinishing()); // unpaid
        assertEquals(1048576, DataSupport.findFirst(UserInfo.class).getAvailable());

        // Reporting payment success closes the screen and queries the status, which copies the
        // server's 10485760 into the local row.
        WXPay.getCallback().onPaySuccess();
        assertTrue(vip.isFinishing());
        waitFor("status", () -> DataSupport.findFirst(UserInfo.class).getAvailable() == 10485760);
    }

    @Test
    public void guideOverTheMainTabsShowsTheAdFadesInAndCloses() throws Exception {
        login(this);
        CipherDiskActivity keypad = start(CipherDiskActivity.class, new Intent());
        // Typing the real password opens the main tabs. These start GuideActivity with the ad
        // picture and a URL equal to the server's base address.
        LockJobsTest.type(keypad, "2580");
        Activity main = follow(keypad);
        assertTrue(main instanceof MainTabActivity);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
        String picture = intent.getStringExtra("intent_adv_pic");
        String url = intent.getStringExtra("intent_url");
        assertEquals(server.baseUrl(), url);
        // left alone, it shows the picture, fades it in and closes when the fade-in ends
        GuideActivity faded = start(GuideActivity.class, intent);
        waitFor("the fade-in ends and closes it", faded::isFinishing);
        // The guide picture is sized to the screen height.
        assertEquals(app.getResources().getDisplayMetrics().heightPixels,
                ((ImageView) faded.findViewById(R.id.iv_guide)).getDrawable().getIntrinsicHeight());

        ShadowChoreographer.setPaused(true); // now frames only as the test lets the clock run (frame())
        GuideActivity guide = start(GuideActivity.class, intent);
        ImageView image = guide.findViewById(R.id.iv_guide);
        // Each poll advances one frame until the picture's animation is set. Its fromAlpha of 0
        // means it fades in from transparent.
        waitFor("picture", () -> frame() && image.getAnimation() != null);
        assertEquals(0f, ReflectionHelpers.<Float>getField(image.getAnimation(), "mFromAlpha"), 0);
        // Tapping the picture closes the guide and opens WebViewActivity at the ad URL.
        image.performClick();
        assertTrue(guide.isFinishing());
        Intent web = shadowOf(guide).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra("intent_url"));

        GuideActivity skipped = start(GuideActivity.class, intent);
        waitFor("picture", () -> frame() && skipped.findViewById(R.id.iv_guide).getAnimation() != null);
        // The skip control closes the guide straight away.
        skipped.findViewById(R.id.ll_skip_adv).performClick();
        assertTrue(skipped.isFinishing());

        // A picture path with no file still closes the guide once it fails to load.
        GuideActivity failed = start(GuideActivity.class, new Intent().putExtra("intent_adv_pic", picture + ".gone"));
        waitFor("failed picture closes", () -> frame() && failed.isFinishing());
    }

    @Test
    public void webPageLoadsTheUrlAndTakesItsTitle() {
        String url = server.baseUrl() + "safes.html";
        WebViewActivity page = start(WebViewActivity.class, new Intent().putExtra("intent_url", url));
        WebView web = page.findViewById(R.id.wv_content);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Feeds a page title to the WebChromeClient. The toolbar title takes that text, and the
        // left icon closes the page.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "安全说明");
        assertEquals("安全说明", ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
        page.findViewById(R.id.toolbar_iv_left).performClick();
        assertTrue(page.isFinishing());
    }
}
