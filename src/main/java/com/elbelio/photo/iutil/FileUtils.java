/*
 * File-system helpers. One sums the bytes under a directory recursively, one turns a byte count
 * into a readable string with 1024-based units, and one copies a file in 1 KB chunks after
 * creating the destination's parent directories.
 */
package com.elbelio.photo.iutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class FileUtils {

    /**
     * 文件夹大小（非文件夹返回0）
     *
     * @param file directory to measure
     * @return long
     */
    public static long directorySize(File file) {
        long size = 0;
        if (file == null) {
            return 0;
        }

        if (!file.isDirectory()) {
            return 0;
        }


        // listFiles gives null when the directory cannot be read, and that case counts as 0.
        File[] files = file.listFiles();
        if (files == null) {
            return 0;
        }
        for (File f : files) {
            if (f.isFile()) {
                size += f.length();
            } else if (f.isDirectory()) {
                // A subdirectory adds the length reported for its own entry as well as the sizes
                // of its contents.
                size += f.length();
                size += directorySize(f);
            }
        }

        return size;
    }

    /**
     * 格式返回大小
     *
     * @param length to format
     * @return str
     */
    public static String formatSize(long length) {
        String result;
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        // The limits are 1024, 1024 << 10 = 1,048,576 and 1024 << 20 = 1,073,741,824, and "#.00"
        // keeps two decimals, so 1536 gives "1.50KB".
        if (length < 1024) {
            result = length + "B";
        } else if (length < 1024 << 10) {
            result = decimalFormat.format(length * 1.0 / 1024) + "KB";
        } else if (length < 1024 << 20) {
            result = decimalFormat.format(length * 1.0 / (1024 << 10)) + "MB";
        } else {
            // Gigabytes is the largest unit, so bigger sizes still print with "G".
            result = decimalFormat.format(length * 1.0 / (1024 << 20)) + "G";
        }
        return result;
    }

    public static boolean copyFile(String fromFileName, String toFileName) {
        try {
            File destFile = new File(toFileName);
            File parent = destFile.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }

            // Both streams close automatically, and an existing destination file is overwritten.
            try (InputStream is = new FileInputStream(fromFileName);
                 OutputStream os = new FileOutputStream(toFileName)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                // Copies only the bytes actually read on each pass, until read reports the end of
                // the stream.
                while ((bytesRead = is.read(buffer)) > 0) {
                    os.write(buffer, 0, bytesRead);
                }
            }
            return true;
        } catch (Exception ex) {
        }
        return false;
    }
}
