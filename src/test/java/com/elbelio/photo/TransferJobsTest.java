/*
 * Drives the app's transfer paths from end to end against the test server. Helpers log in through
 * the keypad, write image or seeded random files, and save LoadInfoForDB rows the way the screens
 * do. Other helpers store Base64-encoded objects through a qiniu form upload. Most upload and
 * download tests run the whole queue through the service controller and then re-read rows,
 * FileInfo records, stored bytes and remaining space. The pause tests instead build the service
 * with created() and step the main looper by hand, so the queue cannot run past the moment the
 * pause command is sent. The remaining tests drive the camera, video and sound screens and Glide,
 * checking the rows queued or the image decoded.
 */
package com.elbelio.photo;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.elbelio.photo.iactivity.CipherDiskActivity;
import com.elbelio.photo.iactivity.MainTabActivity;
import com.elbelio.photo.iactivity.PrivacyFolderActivity;
import com.elbelio.photo.iactivity.RecordSoundActivity;
import com.elbelio.photo.iactivity.RecorderVideoActivity;
import com.elbelio.photo.iactivity.StartForDiskActivity;
import com.elbelio.photo.iapplication.AppConstants;
import com.elbelio.photo.idata.FileInfo;
import com.elbelio.photo.idata.LoadInfoForDB;
import com.elbelio.photo.idata.UserInfo;
import com.elbelio.photo.iservice.DownloadService;
import com.elbelio.photo.iservice.UploadService;
import com.elbelio.photo.iutil.Base64Utils;
import com.elbelio.photo.iutil.HttpUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UploadManager;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11, 12, 14, 15, 29: the transfer queues, recordings and encoded server images. */
public class TransferJobsTest extends AppTestBase {

    // ---- helpers ----

    /** Sets a password on the keypad (the server registers the user; the keypad then starts the main
     *  tabs) and fetches the upload tokens as the picture folders do. Returns the keypad. */
    static Activity login(AppTestBase t) throws Exception {
        StartForDiskActivity start = t.start(StartForDiskActivity.class, new Intent());
        // Setting a password opens the keypad, which follow() returns as the next started
        // activity.
        start.findViewById(R.id.btn_start_set_pwd).performClick();
        Activity keypad = t.follow(start);
        // The same four keys are entered and confirmed twice.
        int[] ids = {R.id.ll_disk_two, R.id.ll_disk_five, R.id.ll_disk_eight, R.id.ll_disk_zero};
        for (int i = 0; i < 2; i++) {
            for (int id : ids) {
                keypad.findViewById(id).performClick();
            }
            keypad.findViewById(R.id.ll_disk_confirm).performClick();
        }
        assertTrue(keypad instanceof CipherDiskActivity);
        // Only checks that some activity was started. Callers that need it, as the camera test
        // does, follow the keypad to get it.
        t.waitFor("main tabs", () -> shadowOf(keypad).peekNextStartedActivity() != null);
        // The folder screen is started only for its effect of storing the upload tokens. The wait
        // polls the picture token in prefs.
        t.start(PrivacyFolderActivity.class, new Intent(t.app, PrivacyFolderActivity.class).putExtra("intent_type", 0));
        t.waitFor("upload tokens", () -> !t.prefs().getString(AppConstants.KEY_UP_TOKEN_PIC, "").isEmpty());
        return keypad;
    }

    /**
     * Draws one diagonal line on a black image so the encoded file is a real, non-blank picture.
     * Row x*h/w always stays below h: for 640×480 and x=639 it is 479.
     */
    static byte[] image(String format, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            img.setRGB(x, x * h / w, 0xff8800);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    static byte[] random(int size) {
        byte[] data = new byte[size];
        // The generator is seeded with the size, so one size always gives the same bytes.
        new Random(size).nextBytes(data);
        return data;
    }

    private String write(String name, byte[] data) throws Exception {
        // Files go where camera output goes. After an upload the test checks that they have left
        // this folder.
        File dir = new File(AppConstants.CAMERA_PATH);
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file.getAbsolutePath();
    }

    /** A queued upload row as the app's screens save it. */
    static LoadInfoForDB queue(AppTestBase t, String name, String path, int picType, int status) {
        LoadInfoForDB row = new LoadInfoForDB();
        row.setFileName(name);
        row.setFilePath(path);
        // Load type 1 marks an upload (queueDownload uses 2). picType follows the recording tests:
        // 0 for a photo, 1 for video, 2 for sound.
        row.setLoadType(1);
        row.setPicType(picType);
        row.setStatus(status);
        // File.length() gives 0 for a path with no file, as for the gone.jpg row.
        row.setSize(new File(path).length());
        row.setIsMustDelLocalPath(true);
        // Tokens come from prefs as login stored them. Before login they are empty strings.
        row.setUpTokenPic(t.prefs().getString(AppConstants.KEY_UP_TOKEN_PIC, ""));
        row.setUpTokenVideo(t.prefs().getString(AppConstants.KEY_UP_TOKEN_VIDEO, ""));
        row.setUpTokenID(t.prefs().getString(AppConstants.KEY_UP_TOKEN_ID, ""));
        row.save();
        return row;
    }

    static LoadInfoForDB reload(LoadInfoForDB row) {
        // The service updates its own copy of the row in the database, so the test's object is
        // stale and must be read again by id.
        return DataSupport.where("id = ?", "" + row.getId()).findFirst(LoadInfoForDB.class);
    }

    /** Waits without running the main looper (a qiniu upload, and the upload after an encoding,
     *  moves on only when it runs), then gives the work a moment more. */
    private static void await(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Fails with the label once 15 seconds have passed.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The extra 200 ms lets work that follows the condition settle before the caller acts.
        Thread.sleep(200);
    }

    /** Stores data encoded, as the app stores files, through a qiniu form upload. */
    private void storeEncoded(String key, byte[] data) {
        // A one-element array lets the completion lambda hand back its ResponseInfo.
        ResponseInfo[] done = new ResponseInfo[1];
        // Puts the Base64 of data under the key with the picture token. The final null means no
        // upload options.
        new UploadManager(HttpUtils.uploadConfigBuilder().build()).put(Base64Utils.encode(data), key,
                prefs().getString(AppConstants.KEY_UP_TOKEN_PIC, ""), (k, info, res) -> done[0] = info, null);
        waitFor("stored " + key, () -> done[0] != null);
        // The ResponseInfo text is the message, so a failed store shows the server's answer.
        assertTrue(done[0].toString(), done[0].isOK());
    }

    /** The service as the system creates it, without running the main looper (the controller's create()
     *  runs it, letting the queue run ahead of the test). */
    static <T extends Service> T created(AppTestBase t, Class<T> cls) {
        T service = Robolectric.buildService(cls, new Intent(t.app, cls)).get();
        // Only onCreate runs. Any onStartCommand is issued by the test itself with the start id it
        // chooses.
        service.onCreate();
        return service;
    }

    private Intent pause(Class<?> service, int action) {
        // In these tests action 1 leaves the current row at status 3 and lets the queue move on,
        // while action 2 makes the service stop itself.
        return new Intent(app, service).putExtra("intent_load_pause", action);
    }

    // ---- upload queue ----

    @Test
    public void uploadQueueEncodesUploadsReportsAndFailsAMissingFile() throws Exception {
        login(this);
        // The user id names the private folder that uploaded originals move into.
        String userId = prefs().getString(AppConstants.KEY_USER_ID, "");
        byte[] pic = image("jpg", 640, 480);
        byte[] sound = random(3 * 1024 * 1024);  // encoded above 2 MB: the resumable upload
        LoadInfoForDB picRow = queue(this, "1.jpg", write("a.jpg", pic), 0, 1);
        LoadInfoForDB soundRow = queue(this, "1.m4a", write("a.m4a", sound), 2, 1);
        LoadInfoForDB videoRow = queue(this, "1.mp4", write("a.mp4", random(6000)), 1, 1);
        videoRow.setQiuNiuKey("DD.v1.mp4");  // a retry: its thumbnail uploaded on the first try
        videoRow.setThumb_Success(true);
        videoRow.update(videoRow.getId());
        // No file is ever written at this path, so this row must end failed with the missing-file
        // reason.
        LoadInfoForDB gone = queue(this, "2.jpg", AppConstants.CAMERA_PATH + "gone.jpg", 0, 1);

        // The controller's create() and startCommand run the whole queue while the test waits for
        // stopSelf.
        UploadService service = Robolectric.buildService(UploadService.class, new Intent(app, UploadService.class))
                .create().startCommand(0, 1).get();
        waitFor("queue done", () -> shadowOf(service).isStoppedBySelf());

        picRow = reload(picRow);
        soundRow = reload(soundRow);
        // Each of the three rows with a real file ends at status 6.
        assertEquals(6, picRow.getStatus());
        assertEquals(6, soundRow.getStatus());
        assertEquals(6, reload(videoRow).getStatus());
        assertTrue(picRow.getProgress() > 0 && soundRow.getProgress() > 0);
        String picKey = picRow.getQiuNiuKey();
        // Keys carry the DD. prefix and keep the file's extension.
        assertTrue(picKey.startsWith("DD.") && picKey.endsWith(".jpg"));
        // The server holds the Base64 encoding, not the raw bytes.
        assertArrayEquals(Base64Utils.encode(pic), server.object(picKey));
        assertArrayEquals(Base64Utils.encode(sound), server.object(soundRow.getQiuNiuKey()));
        // The thumbnail key inserts 320 after the prefix, e.g. DD.x.jpg becomes DD.320x.jpg.
        assertNotNull("thumbnail", server.object(picKey.replace("DD.", "DD.320")));
        // the original moved into the private cache
        assertArrayEquals(pic, Files.readAllBytes(new File(picRow.getFilePath()).toPath()));
        // setIsMustDelLocalPath(true) made the move. The file now sits under the files dir in a
        // folder named after the user id, and the camera copy is gone.
        assertTrue(picRow.getFilePath().startsWith(app.getFilesDir() + "/" + userId));
        assertFalse(new File(AppConstants.CAMERA_PATH, "a.jpg").exists());

        // Three records with a positive file id, one per upload that succeeded and none for the
        // missing file.
        assertEquals(3, DataSupport.where("fileid > ?", "0").find(FileInfo.class).size());
        FileInfo picFile = DataSupport.where("localname = ?", "1.jpg").findFirst(FileInfo.class);
        assertEquals(server.baseUrl() + picKey, picFile.getFileNameNew());
        assertEquals(picRow.getFilePath(), picFile.getSaveLocalName());
        // The video's picture URL uses the retry key with a .jpg extension.
        assertEquals(server.baseUrl() + "DD.v1.jpg",
                DataSupport.where("localname = ?", "1.mp4").findFirst(FileInfo.class).getPicNew());
        long available = ((Number) server.user(userId).get("Available")).longValue();
        assertEquals(available, DataSupport.findFirst(UserInfo.class).getAvailable());
        // Sizes are counted in whole KB by integer division. The sound is 3145728/1024 = 3072 and
        // the video 6000/1024 = 5, so the figure drops from 1048576 by pic.length/1024 + 3072 + 5.
        assertEquals(1048576 - pic.length / 1024 - sound.length / 1024 - 6000 / 1024, available);

        gone = reload(gone);
        // The missing file fails the row with status 4 and the missing-file reason, without
        // stopping the other rows.
        assertEquals(4, gone.getStatus());
        assertEquals(app.getString(R.string.local_file_no_exist), gone.getFailedReason());
    }

    @Test
    public void uploadWithoutEnoughSpaceFailsTheQueue() throws Exception {
        login(this);
        UserInfo user = DataSupport.findFirst(UserInfo.class);
        user.setAvailable(4);  // KB
        user.update(user.getID());
        // The 10 KB file is more than the 4 KB left, while the 1 KB file alone would fit. Both
        // rows still end failed, so the check fails the whole queue instead of skipping one row.
        LoadInfoForDB big = queue(this, "1.jpg", write("big.jpg", random(10 * 1024)), 0, 1);
        LoadInfoForDB small = queue(this, "2.jpg", write("small.jpg", random(1024)), 0, 1);
        // A one-element array lets the receiver hand back the broadcast intent.
        Intent[] got = new Intent[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent;
            }
        }, new IntentFilter("com.elbelio.photo .load"));

        UploadService service = Robolectric.buildService(UploadService.class, new Intent(app, UploadService.class))
                .create().startCommand(0, 1).get();
        // Waits for the broadcast, which arrives once the space check fails.
        waitFor("broadcast", () -> got[0] != null);

        assertTrue(shadowOf(service).isStoppedBySelf());
        // Both the broadcast extra and the prefs entry record the space type as 1.
        assertEquals(1, got[0].getIntExtra("intent_space_type", 0));
        assertEquals(1, prefs().getInt(AppConstants.SPACE_TYPE_KEY, 0));
        for (LoadInfoForDB row : new LoadInfoForDB[]{reload(big), reload(small)}) {
            assertEquals(4, row.getStatus());
            assertEquals(app.getString(R.string.space_not_enough), row.getFailedReason());
        }
    }

    @Test
    public void uploadPauseMovesOnAndStopEndsTheService() throws Exception {
        login(this);
        LoadInfoForDB first = queue(this, "1.m4a", write("1.m4a", random(3 * 1024 * 1024)), 2, 1);
        // One byte more than the first, so the seeded data differ. Both files are big enough to
        // take the resumable path, while the third is small.
        LoadInfoForDB second = queue(this, "2.m4a", write("2.m4a", random(3 * 1024 * 1024 + 1)), 2, 1);
        LoadInfoForDB third = queue(this, "3.m4a", write("3.m4a", random(1024)), 2, 1);
        UploadService service = created(this, UploadService.class);
        // Status 2 shows the first row's upload has begun.
        waitFor("first uploading", () -> reload(first).getStatus() == 2);
        Thread.sleep(200);  // the upload gets under way

        service.onStartCommand(pause(UploadService.class, 1), 0, 2);
        // The pause marks the current row 3 at once, before the looper runs.
        assertEquals(3, reload(first).getStatus());
        Thread.sleep(300);  // the block in flight answers; its handler sees the pause
        // Idling the looper for 100 ms lets the handler move the queue to the second row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor("second uploading", () -> reload(second).getStatus() == 2);
        Thread.sleep(200);

        service.onStartCommand(pause(UploadService.class, 2), 0, 3);
        // Command 2 stops the service straight away, without running the looper.
        assertTrue(shadowOf(service).isStoppedBySelf());
        Thread.sleep(300);  // the block in flight answers; the stop holds
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, reload(first).getStatus());
        assertEquals(3, reload(second).getStatus());
        // The third row never started and keeps its queued status 1.
        assertEquals(1, reload(third).getStatus());
    }

    @Test
    public void uploadPausedWhileEncodingStaysPausedAndTheNextUploads() throws Exception {
        login(this);
        String userId = prefs().getString(AppConstants.KEY_USER_ID, "");
        byte[] big = random(3 * 1024 * 1024);
        byte[] small = random(1024);
        LoadInfoForDB first = queue(this, "1.m4a", write("1.m4a", big), 2, 1);
        LoadInfoForDB second = queue(this, "2.m4a", write("2.m4a", small), 2, 1);
        UploadService service = created(this, UploadService.class);
        // Right after onCreate the first row is at status 7, which it holds while its Base64 copy
        // is written.
        assertEquals(7, reload(first).getStatus());

        service.onStartCommand(pause(UploadService.class, 1), 0, 2);
        // The encoded copy's path is the files dir, then the user id, then the row's qiniu key,
        // joined with no separator.
        File encoded = new File(app.getFilesDir() + "/" + userId + reload(first).getQiuNiuKey());
        int size = Base64Utils.encode(big).length;
        // Encoding counts as done only when the copy reaches the exact Base64 length of the data.
        await("first encoded", () -> encoded.length() == size);
        // A short idle lets the encoding's completion see the pause and start the second row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor("queue done", () -> shadowOf(service).isStoppedBySelf());

        // The paused row stays paused after its encoding ends, and is not uploaded.
        assertEquals(3, reload(first).getStatus());
        second = reload(second);
        assertEquals(6, second.getStatus());
        assertArrayEquals(Base64Utils.encode(small), server.object(second.getQiuNiuKey()));
    }

    // ---- download queue ----

    private LoadInfoForDB queueDownload(int fileId, String name, String key, boolean onlyAppCache) {
        // Saves the FileInfo record that the download fills in, plus a load-type 2 row pointing at
        // the server URL. onlyAppCache picks the private files dir over the public download dir.
        FileInfo file = new FileInfo();
        file.setFileID(fileId);
        file.setLocalName(name);
        file.setFileNameNew(server.baseUrl() + key);
        file.save();
        LoadInfoForDB row = new LoadInfoForDB();
        row.setLoadType(2);
        row.setStatus(1);
        row.setFileName(name);
        row.setFileID(fileId);
        row.setFilePath(server.baseUrl() + key);
        row.setOnlyAppCache(onlyAppCache);
        row.save();
        return row;
    }

    private static String savedName(int fileId) {
        // The FileInfo save name is where the download wrote the decoded file.
        return DataSupport.where("fileid = ?", "" + fileId).findFirst(FileInfo.class).getSaveLocalName();
    }

    @Test
    public void downloadDecodesAndKeepsPrivatelyOrPubliclyAndFailsOnMissingFile() throws Exception {
        login(this);
        byte[] pic = image("jpg", 64, 48);
        byte[] sound = random(300 * 1024);
        storeEncoded("DD.p1.jpg", pic);
        storeEncoded("DD.s2.m4a", sound);
        LoadInfoForDB inApp = queueDownload(1, "1.jpg", "DD.p1.jpg", true);
        LoadInfoForDB toPhone = queueDownload(2, "2.m4a", "DD.s2.m4a", false);
        LoadInfoForDB missing = queueDownload(3, "3.jpg", "DD.none.jpg", true);
        LoadInfoForDB kept = queueDownload(4, "4.jpg", "DD.p4.jpg", false);
        String local = app.getFilesDir() + "/4.jpg";  // already on the device: copied, not downloaded
        Files.write(new File(local).toPath(), pic);
        kept.setFilePath(local);
        kept.update(kept.getId());
        // Public copies are named after the file id and the local name: 4 and 4.jpg give 4_4.jpg,
        // so this directory sits exactly where the copy would go.
        new File(AppConstants.downloadDir + "4_4.jpg").mkdirs();  // the copy can't be written

        // The controller runs the whole queue, and the test waits for stopSelf.
        DownloadService service = Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class))
                .create().startCommand(0, 1).get();
        waitFor("queue done", () -> shadowOf(service).isStoppedBySelf());

        inApp = reload(inApp);
        assertEquals(6, inApp.getStatus());
        // An app-only copy lands under the files dir, the FileInfo save name points at it, and its
        // bytes are decoded back to the original.
        assertTrue(inApp.getFilePath().startsWith(app.getFilesDir().getPath()));
        assertEquals(inApp.getFilePath(), savedName(1));
        assertArrayEquals(pic, Files.readAllBytes(new File(savedName(1)).toPath()));

        toPhone = reload(toPhone);
        assertEquals(6, toPhone.getStatus());
        // A public copy is named 2_2.m4a in the download dir. The row and the FileInfo save name
        // both hold the decoded bytes.
        assertEquals(AppConstants.downloadDir + "2_2.m4a", toPhone.getFilePath());
        assertArrayEquals(sound, Files.readAllBytes(new File(toPhone.getFilePath()).toPath()));
        assertArrayEquals(sound, Files.readAllBytes(new File(savedName(2)).toPath()));

        missing = reload(missing);
        // A key the server does not hold fails the row with the download-failed reason.
        assertEquals(4, missing.getStatus());
        assertEquals(app.getString(R.string.load_down_failed), missing.getFailedReason());
        kept = reload(kept);
        assertEquals(4, kept.getStatus());
        // The failed copy leaves the row failed but keeps its original local path.
        assertEquals(local, kept.getFilePath());
    }

    /** Two encoded files on the server, queued for download into the app. */
    private LoadInfoForDB[] loginAndQueueTwoEncoded() throws Exception {
        login(this);
        storeEncoded("DD.a.m4a", random(1024));
        storeEncoded("DD.b.m4a", random(2048));
        return new LoadInfoForDB[]{queueDownload(1, "a.m4a", "DD.a.m4a", true),
                queueDownload(2, "b.m4a", "DD.b.m4a", true)};
    }

    @Test
    public void downloadPauseMovesOnAndStopEndsTheService() throws Exception {
        LoadInfoForDB[] queued = loginAndQueueTwoEncoded();
        LoadInfoForDB first = queued[0];
        LoadInfoForDB second = queued[1];
        DownloadService service = created(this, DownloadService.class);
        // Created alone, the service has already put the first row at status 2.
        assertEquals(2, reload(first).getStatus());
        service.onStartCommand(null, 0, 1);  // a restart by the system carries no command

        service.onStartCommand(pause(DownloadService.class, 1), 0, 1);
        // Pause 1 marks the first row 3, and the idle lets the queue start the second row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, reload(first).getStatus());
        assertEquals(2, reload(second).getStatus());

        service.onStartCommand(pause(DownloadService.class, 2), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Gives any in-flight answer time to reach the looper, then runs it, to show the stop
        // still holds.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, reload(first).getStatus());
        assertEquals(3, reload(second).getStatus());
    }

    @Test
    public void downloadPausedWhileDecodingFinishesThatTaskAndMovesOn() throws Exception {
        LoadInfoForDB[] queued = loginAndQueueTwoEncoded();
        LoadInfoForDB first = queued[0];
        LoadInfoForDB second = queued[1];
        DownloadService service = created(this, DownloadService.class);
        // The test keeps a 15 s deadline of its own because the looper is stepped by hand.
        long end = System.currentTimeMillis() + 15000;
        while (reload(first).getStatus() < 6) {  // one task at a time: stops once the decode begins
            assertTrue("timed out waiting for decoding", System.currentTimeMillis() < end);
            // runOneTask advances the main looper by a single task per turn. The test regains
            // control at the very step that sets status 6, before the queue reaches the next row.
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
        Thread.sleep(300);  // the decode ends

        // This pause arrives while the first file is decoding. Its task still finishes at 6, and
        // the queue runs the second row to the end.
        service.onStartCommand(pause(DownloadService.class, 1), 0, 1);
        waitFor("queue done", () -> shadowOf(service).isStoppedBySelf());
        assertEquals(6, reload(first).getStatus());
        assertEquals(6, reload(second).getStatus());
    }

    // ---- camera photo and video recording ----

    private ShadowActivity.IntentForResult shoot(MainTabActivity main, int item) {
        // Opens the upload menu, then the phone-shoot popup, then taps the given item. It returns
        // the activity that was started for a result.
        main.findViewById(R.id.ll_upload).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.ll_phone_shoot).performClick();
        PopupWindow shoot = shadowOf(app).getLatestPopupWindow();
        shoot.getContentView().findViewById(item).performClick();
        return shadowOf((Activity) main).getNextStartedActivityForResult();
    }

    @Test
    public void cameraPhotoAndVideoRecordingQueueUploads() throws Exception {
        MainTabActivity main = (MainTabActivity) follow(login(this));
        prefs().edit().putBoolean("is_open_shoot", true).commit();

        ShadowActivity.IntentForResult capture = shoot(main, R.id.ll_take_pic);
        // A cancelled capture queues nothing.
        shadowOf((Activity) main).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, DataSupport.where("loadtype = ?", "1").find(LoadInfoForDB.class).size());
        capture = shoot(main, R.id.ll_take_pic);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The photo capture uses request code 111; the video capture below uses 112.
        assertEquals(111, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] photo = image("jpg", 320, 240);
        Files.write(new File(output.getPath()).toPath(), photo);  // the camera app writes the photo
        shadowOf((Activity) main).receiveResult(capture.intent, Activity.RESULT_OK, null);

        // The row is named 1.jpg, not after the camera file. Its path is the EXTRA_OUTPUT file and
        // its size the bytes written there.
        LoadInfoForDB row = DataSupport.where("filename = ?", "1.jpg").findFirst(LoadInfoForDB.class);
        assertEquals(output.getPath(), row.getFilePath());
        assertEquals(photo.length, row.getSize());
        assertEquals(0, row.getPicType());
        assertEquals(1, row.getStatus());
        assertEquals(1, row.getLoadType());
        assertEquals(prefs().getString(AppConstants.KEY_UP_TOKEN_PIC, ""), row.getUpTokenPic());

        // Registers camera 0 with the shadow so a camera exists when the recorder screen starts.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowActivity.IntentForResult record = shoot(main, R.id.ll_take_video);
        assertEquals(112, record.requestCode);
        RecorderVideoActivity recorder = start(RecorderVideoActivity.class, record.intent);
        recorder.findViewById(R.id.btn_video_record).performClick();
        // The recorder field is private and read by reflection to get the output path the recorder
        // was given.
        MediaRecorder media = ReflectionHelpers.getField(recorder, "recorder");
        String path = shadowOf(media).getOutputPath();
        byte[] video = random(5000);
        Files.write(new File(path).toPath(), video);  // what the recorder writes
        // Gives that file a 4000 ms duration for MediaPlayer. The create listener captures the
        // player's shadow for the release check.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        // The second tap stops recording and finishes the screen with a result.
        recorder.findViewById(R.id.btn_video_record).performClick();
        assertTrue(recorder.isFinishing());
        // Hands the recorder's result code and intent to the main tab, which saves the video row.
        shadowOf((Activity) main).receiveResult(record.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());

        row = DataSupport.where("filename = ?", "1.mp4").findFirst(LoadInfoForDB.class);
        assertEquals(path, row.getFilePath());
        assertEquals(video.length, row.getSize());
        assertEquals(1, row.getPicType());
        // The 4000 ms comes from the media info registered above.
        assertEquals(4000, row.getDuration());
        assertEquals(1, row.getStatus());
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());  // the duration's player is released
    }

    // ---- sound recording ----

    @Test
    public void soundRecordingQueuesAnUpload() throws Exception {
        login(this);
        RecordSoundActivity sound = start(RecordSoundActivity.class, new Intent());
        sound.findViewById(R.id.btn_record).performClick();
        MediaRecorder media = ReflectionHelpers.getField(sound, "recorder");
        String path = shadowOf(media).getOutputPath();
        byte[] data = random(4000);
        Files.write(new File(path).toPath(), data);  // what the recorder writes
        // Advances 3.5 s of looper time. The label shows whole seconds (00:03), while the stored
        // duration keeps 3500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("00:03", ((TextView) sound.findViewById(R.id.tv_record_time)).getText().toString());
        sound.findViewById(R.id.btn_record).performClick();

        LoadInfoForDB row = DataSupport.where("filename = ?", "1.m4a").findFirst(LoadInfoForDB.class);
        assertEquals(path, row.getFilePath());
        assertEquals(2, row.getPicType());
        assertEquals(1, row.getStatus());
        assertEquals(data.length, row.getSize());
        assertEquals(3500, row.getDuration());
        // Stopping also starts UploadService and finishes the screen.
        assertEquals(UploadService.class.getName(), shadowOf(sound).getNextStartedService().getComponent().getClassName());
        assertTrue(sound.isFinishing());
    }

    // ---- encoded server images ----

    @Test
    public void glideShowsAnEncodedServerImage() throws Exception {
        login(this);
        // Stored Base64-encoded, as the app stores files.
        storeEncoded("DD.cover.png", image("png", 120, 80));
        Bitmap[] got = new Bitmap[1];
        // A bitmap of 120×80 shows that the Base64 body was decoded back into the original PNG.
        Glide.with(app).load(server.baseUrl() + "DD.cover.png").asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                got[0] = resource;
            }
        });
        waitFor("bitmap", () -> got[0] != null);
        assertEquals(120, got[0].getWidth());
        assertEquals(80, got[0].getHeight());
    }
}
