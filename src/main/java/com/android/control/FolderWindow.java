/*
 * Builds a white popup holding one RecyclerView list whose rows and taps are handled entirely by
 * an ImageFolderAdapter. bindFolder and setOnItemClickListener only forward to that adapter.
 */
package com.android.control;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.adapter.ImageFolderAdapter;
import com.android.bean.LocalMediaFolder;

import java.util.List;

/**
 * Drop-down list of picture folders (ImageFolderAdapter rows) over up to 60% of the screen; a tap
 * on a folder goes to the item listener. A tap outside closes it.
 */
public class FolderWindow extends PopupWindow {

    /**
     * Adds nothing to the adapter's listener type, so a FolderWindow listener can be passed
     * straight to the adapter.
     */
    public interface OnItemClickListener extends ImageFolderAdapter.OnItemClickListener {
    }

    private final ImageFolderAdapter adapter;

    public FolderWindow(Context context) {
        super(context);
        adapter = new ImageFolderAdapter(context);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Example: a screen 1920 pixels high gives (int)(1920 * 0.6) = 1152 pixels.
        setHeight((int) (context.getResources().getDisplayMetrics().heightPixels * 0.6));
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Focus plus outside touch, with a background set, lets a tap outside dismiss the popup
        // and keeps key events with it.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void bindFolder(List<LocalMediaFolder> folders) {
        adapter.bindFolder(folders);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        adapter.setOnItemClickListener(listener);
    }
}
