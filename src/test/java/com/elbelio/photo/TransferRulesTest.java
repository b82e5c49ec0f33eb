/*
 * Checks two transfer rules against the app's own classes: the order in which UploadService works
 * through queued rows, and how Base64Utils encodes and decodes whole files. The queue test logs in
 * through TransferJobsTest's helpers and writes four audio files, each with a row in a different
 * status. It then starts the service and waits until the service stops itself. The encoding test
 * round-trips random data of several sizes and feeds in one file that isn't Base64.
 */
package com.elbelio.photo;


import com.elbelio.photo.iapplication.AppConstants;
import com.elbelio.photo.idata.LoadInfoForDB;
import com.elbelio.photo.iservice.UploadService;
import com.elbelio.photo.iutil.Base64Utils;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import static com.elbelio.photo.TransferJobsTest.queue;
import static com.elbelio.photo.TransferJobsTest.random;
import static com.elbelio.photo.TransferJobsTest.reload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the transfers rest on: the upload queue's order and states, the vault's file encoding. */
public class TransferRulesTest extends AppTestBase {

    @Test
    public void uploadQueueTakesUploadingRowsFirstAndLeavesPausedAndFailedOnes() throws Exception {
        TransferJobsTest.login(this);
        File dir = new File(AppConstants.CAMERA_PATH);
        dir.mkdirs();
        LoadInfoForDB[] rows = new LoadInfoForDB[4];
        // statuses[i] goes to rows[i], so rows[1] is the row already uploading. Each file is one
        // byte longer than the last (1000 + i), so no two are alike.
        int[] statuses = {1, 2, 3, 4};  // waiting, uploading, paused, failed
        for (int i = 0; i < rows.length; i++) {
            File file = new File(dir, i + ".m4a");
            Files.write(file.toPath(), random(1000 + i));
            rows[i] = queue(this, i + ".m4a", file.getPath(), 2, statuses[i]);
        }

        UploadService service = TransferJobsTest.created(this, UploadService.class);
        // the head of the queue gets its key at once; the others wait for it to finish
        assertNotNull(reload(rows[1]).getQiuNiuKey());
        // Right after start, only the uploading row has a key and the waiting row has none yet.
        // This shows the uploading row is taken before the waiting one.
        assertNull(reload(rows[0]).getQiuNiuKey());
        // isStoppedBySelf is Robolectric's record that the service called stopSelf. Waiting for it
        // means the whole queue has been worked through.
        waitFor("queue done", () -> shadowOf(service).isStoppedBySelf());

        // Both the waiting row and the uploading row end in status 6. The paused row (3) and the
        // failed row (4) keep their statuses, and neither gets a key.
        assertEquals(6, reload(rows[0]).getStatus());
        assertEquals(6, reload(rows[1]).getStatus());
        assertEquals(3, reload(rows[2]).getStatus());
        assertEquals(4, reload(rows[3]).getStatus());
        assertNull(reload(rows[2]).getQiuNiuKey());
        assertNull(reload(rows[3]).getQiuNiuKey());
    }

    @Test
    public void encodingRoundTripsAnySizeAndBadInputIsLeftAlone() throws Exception {
        File dir = app.getCacheDir();
        // Sizes 0 to 3 cover every remainder modulo 3, and so every Base64 padding case. 8191 and
        // 8193 sit on either side of 8192, and 100000 spans many multiples of it.
        for (int size : new int[]{0, 1, 2, 3, 8191, 8193, 100000}) {
            byte[] data = random(size);
            File src = new File(dir, "src" + size);
            File dst = new File(dir, "dst" + size);
            Files.write(src.toPath(), data);
            Base64Utils.encryptFile(src, dst);
            // The encoded file must match java.util.Base64's basic encoder byte for byte, with
            // padding and no line breaks.
            assertArrayEquals("size " + size, Base64.getEncoder().encode(data), Files.readAllBytes(dst.toPath()));
            // decodeFile returns true and rewrites the same file in place with the decoded bytes.
            assertTrue(Base64Utils.decodeFile(dst));
            assertArrayEquals("size " + size, data, Files.readAllBytes(dst.toPath()));
        }
        File bad = new File(dir, "bad");
        Files.write(bad.toPath(), "not*base64!".getBytes("UTF-8"));
        // '*' and '!' are outside the Base64 alphabet, so decoding fails and returns false. The
        // file must keep its original bytes, and no "bad.tmp" may be left next to it.
        assertFalse(Base64Utils.decodeFile(bad));
        assertArrayEquals("not*base64!".getBytes("UTF-8"), Files.readAllBytes(bad.toPath()));
        assertFalse(new File(dir, "bad.tmp").exists());
    }
}
