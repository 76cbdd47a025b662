// Stand-in for blankj utilcode's FileUtils (com.blankj:utilcode): the file helpers the app calls,
// done with java.io.File.
package com.blankj.utilcode.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

    private FileUtils() {
    }

    /** The part after the last separator; "" for null. */
    public static String getFileName(String filePath) {
        if (filePath == null) return "";
        int lastSep = filePath.lastIndexOf(File.separator);
        return lastSep == -1 ? filePath : filePath.substring(lastSep + 1);
    }

    public static String getFileName(File file) {
        if (file == null) return "";
        return getFileName(file.getAbsolutePath());
    }

    public static boolean isFileExists(String filePath) {
        return filePath != null && new File(filePath).exists();
    }

    public static boolean createOrExistsDir(String dirPath) {
        if (dirPath == null) return false;
        File dir = new File(dirPath);
        return dir.exists() ? dir.isDirectory() : dir.mkdirs();
    }

    /** Creates the file and its parent folders unless it exists; false when that fails. */
    public static boolean createOrExistsFile(String filePath) {
        if (filePath == null) return false;
        File file = new File(filePath);
        if (file.exists()) return file.isFile();
        File parent = file.getParentFile();
        // A path with no parent folder goes on to be created here, while utilcode's
        // createOrExistsFile returns false for it, since its folder check fails on a null parent.
        if (parent != null && !createOrExistsDir(parent.getPath())) return false;
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean deleteFile(File file) {
        return file != null && (!file.exists() || (file.isFile() && file.delete()));
    }

    /** Deletes the folder and everything in it; true when it is gone. */
    public static boolean deleteDir(String dirPath) {
        if (dirPath == null) return false;
        File dir = new File(dirPath);
        if (!dir.exists()) return true;
        if (!dir.isDirectory()) return false;
        return deleteAllInDir(dir) && dir.delete();
    }

    public static boolean deleteAllInDir(String dirPath) {
        return dirPath != null && deleteAllInDir(new File(dirPath));
    }

    /** Empties the folder, keeping the folder itself. */
    public static boolean deleteAllInDir(File dir) {
        if (dir == null) return false;
        if (!dir.exists()) return true;
        File[] files = dir.listFiles();
        if (files == null) return false;
        for (File file : files) {
            if (file.isDirectory()) {
                if (!deleteDir(file.getPath())) return false;
            } else if (!file.delete()) {
                return false;
            }
        }
        return true;
    }

    /** Copies src's contents into dest (created if missing), replacing files of the same name. */
    public static boolean copyDir(String srcDirPath, String destDirPath) {
        if (srcDirPath == null || destDirPath == null) return false;
        File srcDir = new File(srcDirPath);
        File destDir = new File(destDirPath);
        // No check that dest lies inside src here, unlike utilcode's copyDir, which returns false
        // when the destination folder is the source or sits inside it.
        if (!srcDir.isDirectory() || !createOrExistsDir(destDirPath)) return false;
        File[] files = srcDir.listFiles();
        if (files == null) return false;
        for (File file : files) {
            File dest = new File(destDir, file.getName());
            boolean ok = file.isDirectory() ? copyDir(file.getPath(), dest.getPath()) : copyFile(file, dest);
            if (!ok) return false;
        }
        return true;
    }

    /** Copies a file, creating dest's folders and replacing dest. */
    public static boolean copyFile(File srcFile, File destFile) {
        // No check that the two files differ here, unlike utilcode's copyFile, which returns false
        // when src equals dest.
        if (srcFile == null || destFile == null || !srcFile.isFile()) return false;
        File parent = destFile.getParentFile();
        if (parent != null && !createOrExistsDir(parent.getPath())) return false;
        try (InputStream in = new FileInputStream(srcFile); OutputStream out = new FileOutputStream(destFile)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
