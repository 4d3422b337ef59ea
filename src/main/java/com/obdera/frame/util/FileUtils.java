/*
 * Deletes a path recursively, children first, and creates directory chains.
 */
package com.obdera.frame.util;

import java.io.File;

/**
 * 文件操作工具类
 */
public class FileUtils {

    /**
     * 删除文件；是目录时连同其中内容一起删除
     */
    public static boolean deleteFile(String path) {
        return delete(new File(path));
    }

    /**
     * 创建目录（含上级目录），新建成功时返回 true
     */
    public static boolean createDir(String path) {
        return new File(path).mkdirs();
    }

    private static boolean delete(File file) {
        // listFiles returns null for a plain file, so recursion stops there. Child results are
        // ignored, and only the top-level delete result is returned.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
