/*
 * Keeps the app's pictures as PNG files in three folders under the app's internal files directory:
 * MyWorks for finished pictures, Progress for saved progress, and Timelapses/<name> for numbered
 * frames. One shared instance is made by init and fetched by getInstance, which throws if init has
 * not run yet. An in-memory list of MyWorks images, sorted newest first by modification time, is
 * rebuilt by refreshWorks and kept current by saveWork, addWork and deleteWork. Every path is
 * built through getOrCreateDir, which creates folders on demand.
 */
package com.calrevex.coloring.pixpaint.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.blankj.utilcode.util.FileUtils;
import com.crashlytics.android.Crashlytics;
import com.elbissnip.libutilcode.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WorkStorage {
    /**
     * Set once by init; later init calls keep the first instance and ignore their context.
     */
    private static WorkStorage instance;
    private Context context;
    /**
     * MyWorks images, newest first; getFiles returns this same list object, so callers see later
     * updates.
     */
    private List<File> files = new ArrayList<>();

    public WorkStorage(Context contextWrapper) {
        this.context = contextWrapper;
    }

    public static WorkStorage getInstance(){
        if (instance == null)
            throw new IllegalStateException("Call init() first!");
        return instance;
    }

    public static void init(Context contextWrapper) {
        if (instance == null) {
            instance = new WorkStorage(contextWrapper);
        }
    }

    /**
     * Lists all of MyWorks, sorts it, then keeps only names ending in .png or .jpg; filtering
     * after the sort does not change the order.
     */
    public void refreshWorks() {
        File directory = new File(getOrCreateDir("MyWorks"));
        File[] fList = directory.listFiles();
        ArrayList<File> files = new ArrayList<>();
        for (File file : fList) {
            files.add(file);
        }

        // Newest first
        Collections.sort(files, new Comparator() {
            @Override
            public int compare(Object f2, Object f1) {
                // The parameters are swapped before comparing, which reverses the order. Example:
                // a modified at 200 and b at 100 gives compare(a, b) = Long.compare(100, 200) =
                // -1, so a, the newer file, comes first.
                return compareByModified((File)f1, (File)f2);
            }

            public int compareByModified(File f1, File f2) {
                return Long.compare(f1.lastModified(), f2.lastModified());
            }
        });
        // Cleared and refilled in place rather than replaced, so a list already handed out by
        // getFiles stays current.
        this.files.clear();
        for (File file: files){
            if (file.getName().endsWith(".png") || file.getName().endsWith(".jpg"))
                this.files.add(file);
        }

    }

    public String getTimelapseDir(String imageName){
        String path = "Timelapses" + File.separator + imageName;
        return getOrCreateDir(path);
    }

    /**
     * Rebuilds shareTempDir as a copy of the picture's timelapse frames, then appends 40 logo
     * frames after them.
     */
    public void prepareShare(String imageName, Context context) {
        String timelapseImageDir = getTimelapseDir(imageName);
        String shareDir = getTimelapseDir("shareTempDir");

        FileUtils.createOrExistsDir(shareDir);
        // Emptying first keeps frames from an earlier share out of the copy and out of the file
        // count used for numbering.
        FileUtils.deleteAllInDir(shareDir);
        FileUtils.copyDir(timelapseImageDir, shareDir);
        Bitmap logo = FileUtil.loadBitmapFromAsset(context, "pix_paint_logo.png");
        // Each saveShareFrame call numbers its file by the current file count, so the logo frames
        // continue after the copied ones. Example: 120 copied frames numbered 0 to 119 are
        // followed by logo frames 120 to 159.
        for (int i=0;i< 40;i++) {
            saveShareFrame(logo, imageName);
        }
    }

    public void saveShareFrame(Bitmap bitmap, String imageName) {
        String path = "Timelapses" + File.separator + "shareTempDir";
        File directory = new File(getOrCreateDir(path));
        int count = directory.listFiles().length;
        // Zero-padding to nine digits makes names sort in frame order: count 7 gives
        // name_000000007.png.
        String fileName = String.format("%s_%09d.png", imageName, count);
        saveBitmap(bitmap, path, fileName);
    }

    /**
     * Empties the picture's timelapse folder but keeps the folder; any failure is logged to
     * Crashlytics instead of being thrown.
     */
    public void deleteTimelapse(String imageName) {
        String timelapseImageDir = "Timelapses" + File.separator + imageName;
        try {
            FileUtils.deleteAllInDir(new File(getOrCreateDir(timelapseImageDir)));
        } catch (Exception e) {
            Crashlytics.log(e.getLocalizedMessage());
        }
    }

    public Bitmap loadProgress(String imageName) {
        return loadBitmap(imageName, "Progress");
    }

    /**
     * Returns null when the file cannot be opened; decodeStream also yields null when the data is
     * not a decodable image. ARGB_8888 asks for full 32-bit color.
     */
    public Bitmap loadBitmap(String imageName, String dirName){
        String dirPath = getOrCreateDir(dirName);
        File file = new File(dirPath + File.separator + imageName);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the absolute path of dirName under the app's files directory, creating missing
     * parent folders too; returns null only when creation fails.
     */
    public String getOrCreateDir(String dirName){
        String dirPath = context.getFilesDir() + File.separator + dirName;
        File directory = new File(dirPath);
        if (!directory.exists()){
            if (directory.mkdirs()){
                return dirPath;
            }else{
                return null;
            }
        }else{
            return dirPath;
        }
    }

    public void saveWork(Bitmap bitmap, String name) {
        saveBitmap(bitmap, "MyWorks", name);
        // Registering after the write means the file has its new modification time, so the re-sort
        // in addWork puts it first.
        addWork(new File(getOrCreateDir("MyWorks") + File.separator + name));
    }

    public void saveProgress(Bitmap bitmap, String name) {
        saveBitmap(bitmap, "Progress", name);
    }


    /**
     * Numbers frames by how many files the folder already holds, so the folder must hold only this
     * picture's frames for the numbering to stay in sequence.
     */
    public void saveTimelapseFrame(Bitmap bitmap, String imageName) {
        String path = "Timelapses" + File.separator + imageName;
        File directory = new File(getOrCreateDir(path));
        int count = directory.listFiles().length;
        String fileName = String.format("%s_%09d.png", imageName, count);
        saveBitmap(bitmap, path, fileName);

    }

    public void saveBitmap(Bitmap bitmap, String subdir, String name){
        String path = getOrCreateDir(subdir) + File.separator + name;
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Always writes PNG, whatever the name's extension; PNG is lossless, so the quality
            // value of 100 has no effect. Write errors are printed and not rethrown, so callers
            // cannot tell a save failed.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void addWork(File file){
        // File equality compares paths, so removing first keeps a re-saved work from appearing
        // twice.
        files.remove(file);
        files.add(file);
        // Newest first
        Collections.sort(files, new Comparator() {
            @Override
            public int compare(Object f2, Object f1) {
                return compareByModified((File)f1, (File)f2);
            }

            public int compareByModified(File f1, File f2) {
                return Long.compare(f1.lastModified(), f2.lastModified());
            }
        });
    }

    /**
     * Removes the work from the list, deletes its MyWorks file, and deletes the Progress file of
     * the same name.
     */
    public void deleteWork(String name) {
        File file = new File(getOrCreateDir("MyWorks") + File.separator + name);
        files.remove(file);
        FileUtils.deleteFile(file);
        deleteProgress(name);
    }

    public void deleteProgress(String name){
        File file = new File(getOrCreateDir("Progress") + File.separator + name);
        FileUtils.deleteFile(file);
    }

    public List<File> getFiles(){
        return files;
    }

    public Bitmap loadWork(String name) {
        return loadBitmap(name, "MyWorks");
    }


}
