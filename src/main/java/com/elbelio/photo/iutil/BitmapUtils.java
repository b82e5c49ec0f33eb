/*
 * Bitmap helpers for saving, downscaling and memory-bounded decoding. saveBitmap writes a JPEG
 * into AppConstants.imagePath and replaces any file of the same name. scaleBitmap shrinks a bitmap
 * to a target width and keeps its aspect ratio. decodeSampledBitmap reads the bounds first, then
 * decodes with a BitmapSampler sample size so the result holds no more pixels than the screen.
 */
package com.elbelio.photo.iutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.text.TextUtils;

import com.elbelio.photo.iapplication.AppConstants;
import com.elbelio.photo.iapplication.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具类
 */
public class BitmapUtils {
    /**
     * 将bitmap以JPEG格式保存到图片目录
     *
     * @return 文件路径，失败返回null，bitmap为空返回""
     */
    public static String saveBitmap(Bitmap bm, int quality, String name) {
        if (bm==null) {
            return "";
        }
        // An unmounted external storage gives null, which keeps it apart from the "" returned for
        // a null bitmap.
        String status = Environment.getExternalStorageState();
        if (!status.equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }

        File dir = new File(AppConstants.imagePath);
        // 文件不存在就新创建
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // name is appended directly, so imagePath must end with a path separator.
        String destination = AppConstants.imagePath + name;
        File file = new File(destination);
        FileOutputStream out = null;
        try {
            try {
                // A file that already has this name is deleted and recreated.
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
                out = new FileOutputStream(destination);
                // quality is the JPEG quality, from 0 to 100 under the Bitmap.compress contract.
                bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                // The stream is flushed and closed whether or not writing succeeded, and an
                // IOException thrown here also leads to null.
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }
        } catch (IOException e) {
            // Any IOException from creating, writing or closing the file makes the method return
            // null instead of a path.
            return null;
        }
        return destination;
    }

    /**
     * 宽不小于maxWidth时按比例缩放到maxWidth
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth) {
        if (bitmap==null) {
            return bitmap;
        }
        // 获取图片的原始宽高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // A width equal to maxWidth still goes through createBitmap with scale 1; for width 2000
        // and maxWidth 1000 the scale is 0.5 and the result is 1000 by height / 2.
        if (width < maxWidth) {
            return bitmap;
        }

        // 计算缩放比例
        float scale = ((float) maxWidth) / width;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Passes the full source rectangle, lets the matrix do the scaling, and uses filter true
        // to smooth the resized pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, width,
                height, matrix, true);
    }

    /**
     * 解析照片
     */
    public static Bitmap decodeSampledBitmap(String path) {
        if (!TextUtils.isEmpty(path)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight and allocates no pixel memory.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int screenPixels = DialogUtils.getScreenWidth(MyApplication.getContext())*DialogUtils.getScreenHeight(MyApplication.getContext());//屏幕像素数
            // -1 turns off the side limit so only the screen-pixel cap applies; for a 4000x3000
            // image on a 1080x1920 screen the ratio is 3, which rounds to 4.
            options.inSampleSize = BitmapSampler.calculateInSampleSize(options, -1, screenPixels);
            options.inJustDecodeBounds = false;
            options.inInputShareable = true;
            options.inPurgeable = true;
            try {
                return BitmapFactory.decodeFile(path, options);
            }catch (OutOfMemoryError e){
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

}
