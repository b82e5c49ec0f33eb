/*
 * Picks a BitmapFactory inSampleSize from a bounds-only decode. computeSampleRatio derives a raw
 * ratio from outWidth and outHeight and the two limits, where -1 means no limit.
 * calculateInSampleSize then rounds that ratio up to a power of two for ratios up to 8, or to a
 * multiple of 8 above that, so options must already hold the image size.
 */
package com.elbelio.photo.iutil;

import android.graphics.BitmapFactory;

/**
 * 解析图片时依据inSampleSize计算缩放比例
 */
public class BitmapSampler {
    /**
     * 计算inSampleSize（不超过8时取2的幂，否则取8的倍数）
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeSampleRatio(options, minSideLength, maxNumOfPixels);

        int roundedSize;
        // Doubles from 1 until it reaches the ratio; for example 5 goes 1, 2, 4, 8 and gives 8,
        // and a ratio of 1 or less stays 1.
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            // Rounds up to the next multiple of 8, for example 13 becomes (13 + 7) / 8 * 8 = 16.
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    private static int computeSampleRatio(BitmapFactory.Options options,
                                          int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        // Smallest ratio that keeps the pixel count within maxNumOfPixels; for a 4000x3000 image
        // and 2,073,600 pixels, sqrt(12,000,000 / 2,073,600) is about 2.41, which rounds up to 3.
        int lowerBound = (maxNumOfPixels == -1) ? 1 :
                (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        // Largest ratio that keeps the shorter side at least minSideLength; it is 128 when there
        // is no side limit.
        int upperBound = (minSideLength == -1) ? 128 :
                (int) Math.min(Math.floor(w / minSideLength),
                        Math.floor(h / minSideLength));

        // When the bounds conflict, the pixel cap wins over the side limit.
        if (upperBound < lowerBound) {
            return lowerBound;
        } else if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }
}
