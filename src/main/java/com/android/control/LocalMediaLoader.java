/*
 * Queries only the file path column of external images, sorted by DATE_ADDED descending, and
 * groups the rows by parent directory in a LinkedHashMap. The folder list is then posted to the
 * main looper so the listener can touch views. Because rows come newest first, each folder's first
 * image path is its newest picture, and folders are ordered by their newest picture.
 */
package com.android.control;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.bean.LocalMedia;
import com.android.bean.LocalMediaFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's pictures from the media store on a background thread, newest first, and
 * hands back their folders on the main thread: first "所有图片" with every picture, then one
 * folder per directory.
 */
public class LocalMediaLoader {

    public interface LocalMediaLoadListener {
        void loadComplete(List<LocalMediaFolder> folders);
    }

    private final Context context;

    /** type: the kind of media; the app only loads pictures (1). */
    public LocalMediaLoader(Context context, int type) {
        this.context = context.getApplicationContext();
    }

    public void loadAllImage(LocalMediaLoadListener listener) {
        // Each call starts its own thread, so two calls run and report independently.
        new Thread(() -> {
            LocalMediaFolder all = new LocalMediaFolder();
            all.setName("所有图片");
            Map<String, LocalMediaFolder> folders = new LinkedHashMap<>();
            try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC")) {
                // try-with-resources accepts a null cursor, and this null check ends the loop at
                // once when the query returns none.
                while (cursor != null && cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    File dir = new File(path).getParentFile();
                    // The absolute parent path is the group key, so two directories with the same
                    // name stay separate. A path with no parent goes under an empty key and name.
                    String key = dir == null ? "" : dir.getAbsolutePath();
                    LocalMediaFolder folder = folders.get(key);
                    if (folder == null) {
                        folder = new LocalMediaFolder();
                        folder.setName(dir == null ? "" : dir.getName());
                        folder.setFirstImagePath(path);
                        folders.put(key, folder);
                    }
                    folder.getImages().add(new LocalMedia(path));
                    all.getImages().add(new LocalMedia(path));
                    if (all.getFirstImagePath() == null) all.setFirstImagePath(path);
                }
            } catch (Exception e) {
                // After a query failure the folders read so far are still delivered, so the
                // listener always gets at least the all-pictures entry, possibly empty.
                e.printStackTrace();
            }
            List<LocalMediaFolder> result = new ArrayList<>();
            result.add(all);
            result.addAll(folders.values());
            new Handler(Looper.getMainLooper()).post(() -> listener.loadComplete(result));
        }).start();
    }
}
