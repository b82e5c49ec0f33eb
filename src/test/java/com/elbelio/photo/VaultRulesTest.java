/*
 * Pins down two helpers under Robolectric. The first is BitmapSampler.calculateInSampleSize, fed
 * only a width and height through sample. The second is FileUtils.formatSize, with its unit steps
 * and two-decimal rounding.
 */
package com.elbelio.photo;

import android.graphics.BitmapFactory;

import com.elbelio.photo.iutil.BitmapSampler;
import com.elbelio.photo.iutil.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The rules the album, the crop and the transfer list rest on. */
@RunWith(RobolectricTestRunner.class)
public class VaultRulesTest {

    /**
     * Only outWidth and outHeight are set on the options. A limit of -1 switches that limit off,
     * as the no-limit case returning 1 shows.
     */
    private static int sample(int width, int height, int minSide, int maxPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return BitmapSampler.calculateInSampleSize(options, minSide, maxPixels);
    }

    @Test
    public void sampleSizeIsAPowerOfTwoUpToEightThenAMultipleOfEight() {
        // the side ratio (pixel limit off) rounded up
        int[][] ratioToSample = {{1, 1}, {3, 4}, {5, 8}, {8, 8}, {9, 16}, {16, 16}, {17, 24}};
        for (int[] c : ratioToSample) {
            // The width is ratio × 10 and minSide is 10, so the side ratio equals c[0]. For
            // example, 5 rounds up to 8, 9 up to 16, and 17 up to 24, the next multiple of 8.
            assertEquals("ratio " + c[0], c[1], sample(c[0] * 10, c[0] * 20, 10, -1));
        }
        // no limits: full size; the pixel limit wins when it asks for more: ceil(sqrt(4000*3000/1e6)) = 4
        assertEquals(1, sample(4000, 3000, -1, -1));
        assertEquals(4, sample(4000, 3000, -1, 1000000));
        // The side ratio is 100 / 50 = 2. The pixel limit gives sqrt(10000 / 100) = 10, which is
        // above 8 and so rounds up to 16.
        assertEquals(16, sample(100, 100, 50, 100));
    }

    @Test
    public void formatSizeSwitchesUnitAtEachPowerOf1024() {
        // Below 1024 the size shows as whole bytes. From 1024 up it shows two decimals, and
        // gigabytes use "G" with no "B".
        assertEquals("0B", FileUtils.formatSize(0));
        assertEquals("1023B", FileUtils.formatSize(1023));
        assertEquals("1.00KB", FileUtils.formatSize(1024));
        assertEquals("1.50KB", FileUtils.formatSize(1536));
        assertEquals("1.00MB", FileUtils.formatSize(1024 * 1024));
        assertEquals("1.00G", FileUtils.formatSize(1024L * 1024 * 1024));
        // 5637144576 = 5.25 × 1024³, so the value shows as 5.25G.
        assertEquals("5.25G", FileUtils.formatSize(5637144576L));
    }
}
