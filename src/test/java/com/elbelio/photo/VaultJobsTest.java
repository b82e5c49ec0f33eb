/*
 * Drives the vault's main screens end to end under Robolectric: the tab host and its upload menu,
 * the folder list, a server prompt, and setting a folder cover from album through crop. It also
 * covers a folder's file grid and viewer, the album's upload flow with folder choice and network
 * checks, and the transfer list. Each test registers a user through the keypad first, then seeds
 * LitePal rows, media-store entries or files. Activities don't launch by themselves here: each
 * test reads the recorded intent with started, starts the activity itself with start, and hands
 * results back by hand. Recorded services are drained before an action, so the next service read
 * is the one that action started.
 */
package com.elbelio.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ComponentCaller;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elbelio.photo.adapter.base.BaseListAdapter;
import com.elbelio.photo.iactivity.AccountActivity;
import com.elbelio.photo.iactivity.AlbumImageGridActivity;
import com.elbelio.photo.iactivity.ChooseFolderActivity;
import com.elbelio.photo.iactivity.CipherDiskActivity;
import com.elbelio.photo.iactivity.GestureImagePagerActivity;
import com.elbelio.photo.iactivity.ImageFilterCropActivity;
import com.elbelio.photo.iactivity.MainTabActivity;
import com.elbelio.photo.iactivity.PrivacyFolderActivity;
import com.elbelio.photo.iactivity.PrivacyPicDetailActivity;
import com.elbelio.photo.iactivity.RecordSoundActivity;
import com.elbelio.photo.iactivity.TransmitActivity;
import com.elbelio.photo.iactivity.VIPCenterFragmentActivty;
import com.elbelio.photo.iactivity.WebViewActivity;
import com.elbelio.photo.iapplication.AppConstants;
import com.elbelio.photo.idata.FileInfo;
import com.elbelio.photo.idata.FolderInfo;
import com.elbelio.photo.idata.LoadInfoForDB;
import com.elbelio.photo.iservice.DownloadService;
import com.elbelio.photo.iservice.UploadService;
import com.elbelio.photo.iutil.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7-10 and 13: main tabs, folders, a folder's files, the album and the transfer tab. */
public class VaultJobsTest extends AppTestBase {

    /** Registers a user on the stand-in the way the app does: the keypad, type 0, a password typed twice. */
    private void login() {
        // intent_type 0 opens the keypad in the mode that sets a new password.
        Activity keypad = start(CipherDiskActivity.class, new Intent().putExtra("intent_type", 0));
        for (int i = 0; i < 2; i++) {
            // The same four keys are pressed in both rounds, so the second entry matches the
            // first, and confirm is pressed after each round.
            for (int id : new int[]{R.id.ll_disk_one, R.id.ll_disk_three, R.id.ll_disk_five, R.id.ll_disk_seven}) {
                keypad.findViewById(id).performClick();
            }
            keypad.findViewById(R.id.ll_disk_confirm).performClick();
        }
        // Registration finishes asynchronously. A non-empty user id in preferences shows it has
        // completed.
        waitFor("registered", () -> !prefs().getString(AppConstants.KEY_USER_ID, "").isEmpty());
    }

    /** The next started activity of this class (others started meanwhile, e.g. the lock screen, are skipped). */
    private Intent started(Class<?> cls) {
        // Each getNextStartedActivity call removes that intent from Robolectric's record, so
        // intents skipped here are gone for good. Looking for the same class twice needs two
        // starts.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        // Reached when the record runs dry with no intent for cls.
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    /**
     * Empties Robolectric's record of started services, so the next getNextStartedService call
     * sees only services started after this point.
     */
    private void drainServices() {
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    /**
     * The popup must be showing, and the item is looked up in the latest popup's content view.
     * Each call re-reads the latest popup.
     */
    private View popupItem(int id) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(id);
    }

    /**
     * Returns whichever AlertDialog was shown last, so callers get a new one each time another
     * dialog opens.
     */
    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types a name into the view_custom_dlg dialog and confirms. */
    private void confirmName(String name) {
        ((EditText) dialog().findViewById(R.id.et)).setText(name);
        dialog().findViewById(R.id.tv_confirm).performClick();
    }

    /**
     * A ListView with header or footer views wraps its adapter in HeaderViewListAdapter.
     * Unwrapping it gives the app's own BaseListAdapter, whose getItems the tests read. In the
     * folder list, position 1 is item 0, so positions run one ahead of item indexes.
     */
    private static <T> BaseListAdapter<T> adapterOf(AdapterView<?> view) {
        Object a = view.getAdapter();
        @SuppressWarnings("unchecked")
        BaseListAdapter<T> adapter = (BaseListAdapter<T>) (a instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
        return adapter;
    }

    private File file(String name, int seed) throws Exception {
        // The file lives under external storage in "kept/". Its parent folder is created first, so
        // the stream can open.
        File f = new File(Environment.getExternalStorageDirectory(), "kept/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            jpeg(out, seed);
        }
        return f;
    }

    private static void jpeg(OutputStream out, int seed) {
        // The width is 40 + seed, so pictures made with different seeds differ in size. Each is 30
        // pixels tall and saved as JPEG at quality 90.
        Bitmap.createBitmap(40 + seed, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    /** Saves a picture (or a video) into the media store as a camera app would. */
    private Uri mediaRow(Uri table, String name, int seed) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The RELATIVE_PATH of "DCIM/" files the entry where camera pictures go. The bytes are
        // written as a JPEG even when the table is the video one.
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/");
        // The row is inserted first, and its content then goes through an output stream on the
        // returned uri.
        Uri uri = app.getContentResolver().insert(table, v);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            jpeg(out, seed);
        }
        return uri;
    }

    private File path(Uri media) {
        // moveToFirst is the one row for this uri. The DATA column holds the file's path on disk.
        try (Cursor c = app.getContentResolver().query(media, null, null, null, null)) {
            c.moveToFirst();
            return new File(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
        }
    }

    /** Hands a tab's child its result as the system does: through the host, with the child's embedded id. */
    private void result(MainTabActivity main, String tab, int requestCode, Intent data) {
        // Calls Activity's hidden dispatchActivityResult on the host by reflection. It passes the
        // tab id as the target, RESULT_OK, no caller and the reason "ACTIVITY_RESULT". The host
        // hands the result to the embedded child registered under that id.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchActivityResult",
                ClassParameter.from(String.class, tab), ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, data),
                ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "ACTIVITY_RESULT"));
    }

    /**
     * Every seeded row has size 2048, progress 500 and the same failure reason. The transfer-tab
     * test reads these back as formatSize(1024) of formatSize(2048) for the uploading row, and as
     * the reason text for the failed row.
     */
    private void row(String name, int loadType, int status, long time) {
        LoadInfoForDB r = new LoadInfoForDB();
        r.setFileName(name);
        r.setLoadType(loadType);
        r.setStatus(status);
        r.setSize(2048);
        r.setProgress(500);
        r.setFailedReason("网络错误");
        r.setCreateTime(time);
        r.save();
    }

    private void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection at all. Otherwise a connected, available
        // network of the given type is reported.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, true) : null);
    }

    /** The main tabs' picture folders, once synced from the stand-in (the default folder listed). */
    private PrivacyFolderActivity picFolders(MainTabActivity main) {
        // "pic" is the id under which the host registers one of its PrivacyFolderActivity
        // children.
        PrivacyFolderActivity folders = (PrivacyFolderActivity) main.getLocalActivityManager().getActivity("pic");
        ListView list = folders.findViewById(R.id.lv_folder);
        // Waits for the first sync to list exactly one folder, the default one.
        waitFor("folders synced", () -> adapterOf(list).getCount() == 1);
        return folders;
    }

    @After
    public void resetWifiChoice() {
        AppConstants.uploadWithoutWifi = false; // process-wide once chosen in the no-Wi-Fi dialog
    }

    @Test
    public void mainTabsSwitchOfferTheUploadMenuAndCountPendingTransfers() {
        login();
        // Statuses 1, 3 and 6 give a badge of 2. The transfer-tab test gets 6 from seven rows with
        // one in status 6. Both fit a count of every row not in status 6.
        row("a.jpg", 1, 1, 1);
        row("b.jpg", 1, 3, 2);
        row("c.jpg", 1, 6, 3);
        MainTabActivity main = start(MainTabActivity.class, new Intent());
        TextView badge = main.findViewById(R.id.view_item2).findViewById(R.id.tv_tip_red);
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        ViewGroup content = main.findViewById(android.R.id.tabcontent);
        // The tabs are clicked in the order 1, 2, 3, 0. Both view_item1 and view_item0 show a
        // PrivacyFolderActivity.
        int[] tabs = {R.id.view_item1, R.id.view_item2, R.id.view_item3, R.id.view_item0};
        Class<?>[] screens = {PrivacyFolderActivity.class, TransmitActivity.class, AccountActivity.class,
                PrivacyFolderActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            Activity child = main.getCurrentActivity();
            assertEquals(screens[i], child.getClass());
            assertTrue(main.findViewById(tabs[i]).isSelected());
            // Each child's window is attached inside the host's tabcontent, not shown as a
            // separate screen.
            assertEquals(content, child.getWindow().getDecorView().getParent());
        }
        // The child registered as "video" gets intent_type 1, so the two folder tabs differ only
        // in that extra.
        assertEquals(1, main.getLocalActivityManager().getActivity("video").getIntent().getIntExtra("intent_type", 0));

        View upload = main.findViewById(R.id.ll_upload);
        upload.performClick();
        // The shoot item stays hidden until "is_open_shoot" is set in preferences, as checked
        // again at the end of this test.
        assertEquals(View.GONE, popupItem(R.id.ll_phone_shoot).getVisibility());
        popupItem(R.id.ll_record_sound).performClick();
        started(RecordSoundActivity.class);
        int[] items = {R.id.ll_upload_pic, R.id.ll_upload_video};
        // The loop index is the intent_type sent to the album: 0 for the picture item and 1 for
        // the video item, both with intent_is_upload true.
        for (int type = 0; type < 2; type++) {
            upload.performClick();
            popupItem(items[type]).performClick();
            Intent album = started(AlbumImageGridActivity.class);
            assertTrue(album.getBooleanExtra("intent_is_upload", false));
            assertEquals(type, album.getIntExtra("intent_type", -1));
        }
        prefs().edit().putBoolean("is_open_shoot", true).commit();
        upload.performClick();
        assertEquals(View.VISIBLE, popupItem(R.id.ll_phone_shoot).getVisibility());
    }

    @Test
    public void foldersSyncAddRenameDeleteAndShowTheFirstStartTip() {
        login();
        MainTabActivity main = start(MainTabActivity.class, new Intent());
        PrivacyFolderActivity folders = picFolders(main);
        ListView list = folders.findViewById(R.id.lv_folder);
        BaseListAdapter<FolderInfo> adapter = adapterOf(list);
        // One picture folder (pictype 0) exists after sync, and it is marked as the default.
        assertEquals(1, adapter.getItems().get(0).getIsDefault());
        assertEquals(1, DataSupport.where("pictype = ?", "0").find(FolderInfo.class).size());

        // the first-start tip, once (the stand-in sends no prompt of its own unless told to)
        AlertDialog tip = dialog();
        assertEquals(app.getString(R.string.fist_start_tip_title),
                ((TextView) tip.findViewById(R.id.tv_title)).getText().toString());
        // The first-start flag is cleared as soon as the tip appears, so the tip shows only once.
        assertFalse(prefs().getBoolean(AppConstants.PREF_FIRST_START, true));
        tip.findViewById(R.id.tv_confirm1).performClick();
        assertFalse(tip.isShowing());

        // add: a blank name keeps confirm off
        folders.findViewById(R.id.toolbar_iv_right).performClick();
        ((EditText) dialog().findViewById(R.id.et)).setText("   ");
        assertFalse(dialog().findViewById(R.id.tv_confirm).isEnabled());
        confirmName("旅行");
        // Adding completes asynchronously, so the test waits for the list to grow to two.
        waitFor("folder added", () -> adapter.getCount() == 2);
        assertEquals(2, DataSupport.where("pictype = ?", "0").find(FolderInfo.class).size());

        // the default folder can't be renamed or deleted
        list.getOnItemLongClickListener().onItemLongClick(list, list, 1, 1);
        assertEquals(View.GONE, popupItem(R.id.ll_edit_foldername).getVisibility());
        assertEquals(View.GONE, popupItem(R.id.ll_folder_delete).getVisibility());
        assertEquals(View.VISIBLE, popupItem(R.id.ll_folder_pic).getVisibility());

        list.getOnItemLongClickListener().onItemLongClick(list, list, 2, 2);
        popupItem(R.id.ll_edit_foldername).performClick();
        // The rename dialog opens with the folder's current name filled in.
        assertEquals("旅行", ((EditText) dialog().findViewById(R.id.et)).getText().toString());
        confirmName("旅行二");
        waitFor("renamed", () -> "旅行二".equals(adapter.getItems().get(1).getFolderName()));

        list.getOnItemLongClickListener().onItemLongClick(list, list, 2, 2);
        // Delete asks for no confirmation. The list and the LitePal table both drop back to the
        // single default folder.
        popupItem(R.id.ll_folder_delete).performClick();
        waitFor("deleted", () -> adapter.getCount() == 1);
        assertEquals(1, DataSupport.where("pictype = ?", "0").find(FolderInfo.class).size());
    }

    @Test
    public void serverPromptShowsOnceAndAdModeTurnsFolderTapsIntoIt() {
        login();
        // Clearing the first-start flag keeps the first-start tip from opening, so the latest
        // dialog is the server's prompt.
        prefs().edit().putBoolean(AppConstants.PREF_FIRST_START, false).commit();
        // The prompt's last argument, 1, is what makes folder taps show the prompt, as checked
        // below.
        server.setPrompt("新活动", "通知", "去看看", "http://vault-app.example/news.html", 1);
        PrivacyFolderActivity folders = picFolders(start(MainTabActivity.class, new Intent()));
        AlertDialog prompt = dialog();
        assertEquals("新活动", ((TextView) prompt.findViewById(R.id.tv_content)).getText().toString());
        prompt.findViewById(R.id.tv_confirm1).performClick();
        // Confirming the prompt opens WebViewActivity with the prompt's url as intent_url.
        assertEquals("http://vault-app.example/news.html", started(WebViewActivity.class).getStringExtra("intent_url"));

        // ad mode: a folder tap shows the prompt (no url: the VIP center) instead of opening the folder
        ListView list = folders.findViewById(R.id.lv_folder);
        list.performItemClick(list, 1, 1);
        // Tapping a folder opens a second dialog, different from the first prompt, instead of
        // opening the folder.
        assertTrue(dialog().isShowing() && dialog() != prompt);
        dialog().findViewById(R.id.tv_confirm1).performClick();
        // This dialog's confirm opens the VIP center with intent_buy_type 2.
        assertEquals(2, started(VIPCenterFragmentActivty.class).getIntExtra("intent_buy_type", 0));
    }

    @Test
    public void folderCoverGoesAlbumCropUploadEdit() throws Exception {
        // External storage is reported as mounted, so the album can list the media store.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        login();
        File photo = path(mediaRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "cover.jpg", 1));
        MainTabActivity main = start(MainTabActivity.class, new Intent());
        PrivacyFolderActivity folders = picFolders(main);
        // The cover upload below starts only after the picture upload token is in preferences.
        waitFor("upload token", () -> !prefs().getString(AppConstants.KEY_UP_TOKEN_PIC, "").isEmpty());
        ListView list = folders.findViewById(R.id.lv_folder);
        BaseListAdapter<FolderInfo> adapter = adapterOf(list);

        list.getOnItemLongClickListener().onItemLongClick(list, list, 1, 1);
        popupItem(R.id.ll_folder_pic).performClick();
        Intent albumIntent = started(AlbumImageGridActivity.class);
        // Robolectric records the album intent without launching it, so the test starts the
        // activity from that intent.
        AlbumImageGridActivity album = start(AlbumImageGridActivity.class, albumIntent);
        AdapterView<?> grid = album.findViewById(R.id.myGrid);
        grid.performItemClick(null, 0, 0);
        // A single tap picks the picture and finishes the album. The result carries the picture's
        // path on disk as intent_image.
        assertTrue(album.isFinishing());
        Intent picked = shadowOf(album).getResultIntent();
        assertEquals(photo.getAbsolutePath(), picked.getStringExtra("intent_image"));

        // Request code 103 carries the album's pick to the "pic" child, which then starts the crop
        // screen.
        result(main, "pic", 103, picked);
        Intent cropIntent = started(ImageFilterCropActivity.class);
        ImageFilterCropActivity crop = start(ImageFilterCropActivity.class, cropIntent);
        // The right toolbar text confirms the crop. The crop screen writes the cropped file,
        // finishes, and returns its path as intent_path.
        crop.findViewById(R.id.toolbar_tv_right).performClick();
        waitFor("cropped", crop::isFinishing);
        Intent cropped = shadowOf(crop).getResultIntent();
        assertTrue(new File(cropped.getStringExtra("intent_path")).exists());

        // Request code 107 carries the cropped path back. The folder uploads it, then points the
        // default folder's picNew at the stored object.
        result(main, "pic", 107, cropped);
        waitFor("cover set", () -> adapter.getItems().get(0).getPicNew().contains("DD."));
        String picNew = adapter.getItems().get(0).getPicNew();
        // The server must hold an object named after picNew's last path segment. The local cropped
        // file must be deleted once it is uploaded.
        assertNotNull(server.object(picNew.substring(picNew.lastIndexOf('/') + 1)));
        assertFalse(new File(cropped.getStringExtra("intent_path")).exists());

        // a cropped picture that can't be decoded: the progress dialog still closes
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        result(main, "pic", 107, new Intent().putExtra("intent_path", app.getFilesDir() + "/none.jpg"));
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("progress closed", () -> !progress.isShowing());
    }

    @Test
    public void folderFilesListOpenInTheViewerAndQueueADownload() throws Exception {
        login();
        MainTabActivity main = start(MainTabActivity.class, new Intent());
        PrivacyFolderActivity folders = picFolders(main);
        ListView folderList = folders.findViewById(R.id.lv_folder);
        // Item 0 of the folder list is the default folder, and both file rows are saved into it.
        FolderInfo folder = (FolderInfo) adapterOf(folderList).getItems().get(0);
        File local = file("kept.jpg", 2);
        String[] saved = {local.getAbsolutePath(), "/gone/missing.jpg"}; // the second local copy is gone
        for (int i = 0; i < 2; i++) {
            FileInfo f = new FileInfo();
            f.setFileID(500 + i);
            f.setFolderID(folder.getFolderID());
            f.setLocalName((i + 1) + ".jpg");
            // FileNameNew is the server's url for the file, and FileSize is stored as 3.
            f.setFileNameNew(server.baseUrl() + "DD.file" + i + ".jpg");
            f.setFileSize(3);
            f.setSaveLocalName(saved[i]);
            f.save();
        }

        // Position 1 opens the first folder's detail screen, passing its id as intent_folderid.
        folderList.performItemClick(null, 1, 1);
        Intent open = started(PrivacyPicDetailActivity.class);
        assertEquals(folder.getFolderID(), open.getIntExtra("intent_folderid", 0));
        PrivacyPicDetailActivity detail = start(PrivacyPicDetailActivity.class, open);
        AdapterView<?> grid = detail.findViewById(R.id.gv_pic);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.GONE, detail.findViewById(R.id.tv_empty).getVisibility());

        // Position 1 is the second file. The viewer gets all images with intent_position 1, and
        // the pager opens on that page.
        grid.performItemClick(null, 1, 1);
        Intent viewer = started(GestureImagePagerActivity.class);
        assertEquals(1, viewer.getIntExtra("intent_position", 0));
        String[] images = viewer.getStringArrayExtra("intent_images");
        // A file whose local copy exists is shown from that path. The file whose copy is gone is
        // shown from its server url.
        assertEquals(local.getAbsolutePath(), images[0]);
        assertEquals(server.baseUrl() + "DD.file1.jpg", images[1]);
        ViewPager pager = start(GestureImagePagerActivity.class, viewer).findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // Drained so the service read at the end is the one the download started.
        drainServices();
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid, 1, 1);
        // Item 1 of the long-click dialog queues a download of the pressed file.
        shadowOf(dialog()).clickOnItem(1);
        List<LoadInfoForDB> queued = DataSupport.where("loadtype = ?", "2").find(LoadInfoForDB.class);
        assertEquals(1, queued.size());
        assertEquals(501, queued.get(0).getFileID());
        // The stored FileSize of 3 becomes 3 × 1024 = 3072 in the download row.
        assertEquals(3 * 1024, queued.get(0).getSize());
        assertTrue(queued.get(0).isOnlyAppCache());
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void albumSelectsChoosesAFolderAndQueuesTheUpload() throws Exception {
        login();
        // (Robolectric's media store fake lists every file under each table, so the video goes first, alone)
        Uri video = mediaRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v.mp4", 3);
        Intent videos = new Intent().putExtra("intent_is_upload", true).putExtra("intent_type", 1);
        assertEquals(1, ((AdapterView<?>) start(AlbumImageGridActivity.class, videos).findViewById(R.id.myGrid))
                .getAdapter().getCount());
        // The video is deleted before the pictures are added, so the picture grid lists only
        // pictures.
        app.getContentResolver().delete(video, null, null);
        for (int i = 0; i < 2; i++) {
            mediaRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "p" + i + ".jpg", i);
        }
        // The picture's file is removed from disk while its media-store row stays. The grid then
        // shows just the two pictures whose files exist.
        assertTrue(path(mediaRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "gone.jpg", 2)).delete()); // not listed
        int[] received = {0};
        // Counts local broadcasts with this exact action string, spaces included. One is expected
        // once the upload is queued.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0]++;
            }
        }, new IntentFilter("com.elbelio.photo .load"));

        Intent pics = new Intent().putExtra("intent_is_upload", true).putExtra("intent_type", 0);
        AlbumImageGridActivity album = start(AlbumImageGridActivity.class, pics);
        AdapterView<?> grid = album.findViewById(R.id.myGrid);
        assertEquals(2, grid.getAdapter().getCount());
        TextView upload = album.findViewById(R.id.tv_upload);
        // Upload is disabled until something is selected. After two taps, its label shows the
        // count 2.
        assertFalse(upload.isEnabled());
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        assertEquals(app.getString(R.string.upload_with_count, 2), upload.getText().toString());
        // a media scan rebuilds the grid with nothing selected
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        waitFor("rebuilt", () -> !upload.isEnabled());
        // After the rebuild, both pictures are selected again for the upload steps that follow.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);

        // Upload with no folder chosen only shows a toast asking for a folder.
        upload.performClick();
        assertEquals(app.getString(R.string.please_choose_folder), ShadowToast.getTextOfLatestToast());

        album.findViewById(R.id.tv_choose_folder).performClick();
        Intent chooseIntent = started(ChooseFolderActivity.class);
        ChooseFolderActivity choose = start(ChooseFolderActivity.class, chooseIntent);
        ListView folderList = choose.findViewById(R.id.lv_folder);
        // The folder chooser syncs the single default folder first. A folder is then added through
        // the same name dialog.
        waitFor("folders", () -> folderList.getAdapter().getCount() == 1);
        choose.findViewById(R.id.toolbar_iv_right).performClick();
        confirmName("相册二");
        waitFor("folder added", () -> folderList.getAdapter().getCount() == 2);
        folderList.performItemClick(null, 1, 1);
        Intent chosen = shadowOf(choose).getResultIntent();
        assertEquals("相册二", chosen.getStringExtra("intent_foldername"));
        // The chooser's result is handed to the album by hand. The album saves the folder id under
        // "pic_folderid" and shows the folder's name in its label.
        shadowOf(album).receiveResult(chooseIntent, Activity.RESULT_OK, chosen);
        int folderId = chosen.getIntExtra("intent_folderid", 0);
        assertEquals(folderId, prefs().getInt("pic_folderid", 0));
        assertEquals(app.getString(R.string.upload_to_with_str, "相册二"),
                ((TextView) album.findViewById(R.id.tv_choose_folder)).getText().toString());

        // With no active network, upload shows the no-network dialog and queues nothing.
        network(ConnectivityManager.TYPE_WIFI, false);
        upload.performClick();
        assertEquals(app.getString(R.string.no_network), shadowOf(dialog()).getMessage().toString());

        network(ConnectivityManager.TYPE_MOBILE, true);
        drainServices();
        upload.performClick();
        // On a mobile network, upload asks about uploading without Wi-Fi first. Accepting closes
        // the album, sends one broadcast and saves both rows in status 1 in the chosen folder.
        assertEquals(app.getString(R.string.dialog_upload_no_wifi), shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("album closed", album::isFinishing);
        waitFor("queued", () -> received[0] == 1);
        List<LoadInfoForDB> rows = DataSupport.where("folderid = ?", "" + folderId).find(LoadInfoForDB.class);
        assertEquals(2, rows.size());
        assertEquals(1, rows.get(0).getStatus());
        // The service started after the drain is UploadService.
        assertEquals(UploadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void transferTabShowsEveryStateAndPausesAndResumesARow() {
        login();
        // loadType 2 is given only to the status 8 row, the one shown with "↓". Create times 100,
        // 99, … 94 fall as i rises, so newest-first order gives list index i for state i.
        int[] states = {1, 2, 3, 4, 6, 7, 8};
        for (int i = 0; i < states.length; i++) {
            row("f" + states[i], states[i] == 8 ? 2 : 1, states[i], 100 - i);
        }
        MainTabActivity main = start(MainTabActivity.class, new Intent());
        main.findViewById(R.id.view_item2).performClick();
        TransmitActivity transmit = (TransmitActivity) main.getCurrentActivity();
        ListView list = transmit.findViewById(R.id.lv_transmit);
        BaseListAdapter<LoadInfoForDB> adapter = adapterOf(list);
        // The texts per state are: 1 waiting, 2 progress of 1024 of 2048 bytes, 3 paused, 4 the
        // failure reason, 6 size only, 7 encrypting, and 8 decrypting on a download.
        String[] texts = {"↑" + app.getString(R.string.load_waitting),
                "↑" + FileUtils.formatSize(1024) + " /" + FileUtils.formatSize(2048),
                "↑" + app.getString(R.string.load_pause), "↑网络错误", "↑" + FileUtils.formatSize(2048),
                "↑" + app.getString(R.string.load_encrypt), "↓" + app.getString(R.string.load_decrypt)};
        assertEquals(states.length, adapter.getCount());
        for (int i = 0; i < states.length; i++) {
            View item = adapter.getView(i, null, list);
            assertEquals(texts[i], ((TextView) item.findViewById(R.id.tv_size)).getText().toString());
            // Only the status 6 row hides the pause panel.
            assertEquals(states[i] == 6 ? View.GONE : View.VISIBLE, item.findViewById(R.id.fl_pause_panel).getVisibility());
        }
        assertEquals("6", ((TextView) main.findViewById(R.id.view_item2).findViewById(R.id.tv_tip_red)).getText().toString());

        drainServices();
        // Index 1 is the row "f2" in status 2. Tapping its panel pauses it to status 3 and starts
        // UploadService with intent_load_pause 1.
        adapter.getView(1, null, list).findViewById(R.id.fl_pause_panel).performClick();
        assertEquals(3, DataSupport.where("filename = ?", "f2").findFirst(LoadInfoForDB.class).getStatus());
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), pause.getComponent().getClassName());
        assertEquals(1, pause.getIntExtra("intent_load_pause", 0));

        // The view is built again so it reflects the paused row. A second tap resumes the row to
        // status 1 and sends intent_load_pause 0.
        adapter.getView(1, null, list).findViewById(R.id.fl_pause_panel).performClick();
        assertEquals(1, DataSupport.where("filename = ?", "f2").findFirst(LoadInfoForDB.class).getStatus());
        assertEquals(0, shadowOf(app).getNextStartedService().getIntExtra("intent_load_pause", 0));
    }
}
