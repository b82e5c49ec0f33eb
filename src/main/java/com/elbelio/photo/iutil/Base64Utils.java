/*
 * Converts vault files to and from Base64 text without line breaks, either in memory through
 * encode and decode or by streaming whole files through Android's Base64 stream wrappers in 8 KB
 * chunks via copy. encryptFile writes a new encoded file and reports failure by throwing, while
 * decodeFile rewrites a file in place through a .tmp sibling and reports failure through its
 * boolean result instead.
 */
package com.elbelio.photo.iutil;

import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 保险箱文件的编码：Base64（NO_WRAP）。上传前编码，下载后解码
 */
public class Base64Utils {

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }

    /**
     * 将 src 编码后写入 dst（流式处理，大文件也不占内存）
     */
    public static void encryptFile(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            // NO_WRAP keeps the output one continuous line, the same flag decode and decodeFile
            // expect.
            out = new Base64OutputStream(new FileOutputStream(dst), Base64.NO_WRAP);
            copy(in, out);
            // 关闭时写出最后一组编码，出错要抛给调用者
            out.close();
            // Clearing the reference after a successful close keeps the finally block from closing
            // the stream a second time.
            out = null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * 原地解码：先解码到临时文件，再替换原文件
     *
     * @return 是否成功；失败时原文件不变
     */
    public static boolean decodeFile(File file) {
        // The temp file sits beside the source, so a.jpg decodes into a.jpg.tmp in the same
        // directory and the rename stays within one directory.
        File temp = new File(file.getAbsolutePath() + ".tmp");
        InputStream in = null;
        OutputStream out = null;
        boolean ok = false;
        try {
            in = new Base64InputStream(new FileInputStream(file), Base64.NO_WRAP);
            out = new FileOutputStream(temp);
            copy(in, out);
            // Closing before setting ok makes a failed final flush count as a failure, which
            // leaves the original file untouched.
            out.close();
            out = null;
            ok = true;
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        if (ok) {
            // && short-circuits, so the rename is tried only after the original is gone; either
            // step failing turns ok false.
            ok = file.delete() && temp.renameTo(file);
        }
        if (!ok) {
            // Removes whatever .tmp was written on any failure path.
            temp.delete();
        }
        return ok;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        // read returns -1 only at end of stream; each chunk written is exactly the len bytes just
        // read.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Used in finally blocks so a close error cannot replace an exception that is already
     * propagating.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // 忽略
            }
        }
    }
}
