/*
 * Checks external storage before writing: the mounted state first, then a directory that can be
 * written to.
 */
package com.obdera.frame.util;

import android.os.Environment;

import java.io.File;

/**
 * 存储卡工具类
 */
public class StorageUtils {

    /**
     * 存储卡是否已挂载（可读写）
     */
    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 存储卡已挂载，目录存在（不存在时创建）、可写并且还有剩余空间
     */
    public static boolean isAvailable(String dir) {
        if (!isSdCardMounted()) {
            return false;
        }
        File file = new File(dir);
        // An existing directory skips mkdirs. A failed mkdirs, or a path naming a plain file,
        // returns false.
        if (!file.isDirectory() && !file.mkdirs()) {
            return false;
        }
        return file.canWrite() && file.getUsableSpace() > 0;
    }
}
