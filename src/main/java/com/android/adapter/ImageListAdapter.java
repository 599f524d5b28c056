/*
 * Feeds a RecyclerView grid from a private copy of a picture list, with an optional leading camera
 * cell that shifts every picture position by one. Cells are built in code: a square FrameLayout
 * whose child 0 is the picture and child 1 the round check mark, which onBindViewHolder finds by
 * index. Selection lives in selectImages, matched by path and never cleared by bindImages, and
 * each change reaches the listener as that same live list.
 */
package com.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.bean.LocalMedia;
import com.android.view.MyToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Square picture cells of the current folder, led by a camera cell when showCamera is set. The
 * check mark in a cell's corner selects it (up to maxSelectNum pictures, kept across folder
 * changes); a tap elsewhere on the cell is a picture click.
 */
public class ImageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Called from click handlers on the UI thread; onChange receives the adapter's own selection
     * list, not a copy.
     */
    public interface OnImageSelectChangedListener {
        void onChange(List<LocalMedia> selectImages);

        void onTakePhoto();

        void onPictureClick(LocalMedia media, int position);
    }

    private final Context context;
    private final int maxSelectNum;
    private final boolean showCamera;
    private final List<LocalMedia> images = new ArrayList<>();
    private final List<LocalMedia> selectImages = new ArrayList<>();
    private final DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).build();
    private OnImageSelectChangedListener listener;

    public ImageListAdapter(Context context, int maxSelectNum, boolean showCamera) {
        this.context = context;
        this.maxSelectNum = maxSelectNum;
        this.showCamera = showCamera;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter; the
     * selection is left as it is.
     */
    public void bindImages(List<LocalMedia> images) {
        this.images.clear();
        this.images.addAll(images);
        notifyDataSetChanged();
    }

    public List<LocalMedia> getSelectedImages() {
        return selectImages;
    }

    public void setOnImageSelectChangedListener(OnImageSelectChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Compares paths rather than object identity, so a picture reloaded as a new LocalMedia still
     * counts as selected; returns -1 when absent.
     */
    private int indexOfSelected(LocalMedia media) {
        for (int i = 0; i < selectImages.size(); i++) {
            if (selectImages.get(i).getPath().equals(media.getPath())) return i;
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        return showCamera && position == 0 ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return images.size() + (showCamera ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout cell = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Passing the width spec as the height too makes each cell as tall as it is wide.
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);
            }
        };
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cell.setBackgroundColor(0xffeeeeee);
        if (viewType == 1) {
            TextView camera = new TextView(context);
            camera.setText("拍摄照片");
            camera.setGravity(Gravity.CENTER);
            cell.addView(camera, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            cell.setOnClickListener(v -> {
                if (listener != null) listener.onTakePhoto();
            });
        } else {
            ImageView picture = new ImageView(context);
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(picture, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // 24dp in pixels for the check mark's square: at density 3, (int) (24 * 3) = 72px.
            int size = (int) (24 * context.getResources().getDisplayMetrics().density);
            TextView check = new TextView(context);
            check.setGravity(Gravity.CENTER);
            check.setTextColor(Color.WHITE);
            // Added after the picture so it is child 1 and drawn on top; the casts in
            // onBindViewHolder depend on this order.
            cell.addView(check, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
        }
        return new RecyclerView.ViewHolder(cell) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The camera cell has nothing to bind; its click handler was set once when it was created.
        if (getItemViewType(position) == 1) return;
        // With the camera cell shown, position 3 maps to images[2]; this index, not the position,
        // is what onPictureClick receives.
        int index = showCamera ? position - 1 : position;
        LocalMedia media = images.get(index);
        ViewGroup cell = (ViewGroup) holder.itemView;
        ImageLoader.getInstance().displayImage("file://" + media.getPath(), (ImageView) cell.getChildAt(0), options);
        TextView check = (TextView) cell.getChildAt(1);
        showCheck(check, indexOfSelected(media) >= 0);
        // Both listeners are replaced on every bind so they capture this position's media, not the
        // media a recycled cell showed before.
        check.setOnClickListener(v -> {
            int i = indexOfSelected(media);
            if (i >= 0) {
                selectImages.remove(i);
            } else if (selectImages.size() >= maxSelectNum) {
                MyToast.showToast(context, "最多选择" + maxSelectNum + "张图片");
                return;
            } else {
                selectImages.add(media);
            }
            // i is the index from before the change, so i < 0 means the picture was just added and
            // the mark turns on.
            showCheck(check, i < 0);
            if (listener != null) listener.onChange(selectImages);
        });
        cell.setOnClickListener(v -> {
            if (listener != null) listener.onPictureClick(media, index);
        });
    }

    private void showCheck(TextView check, boolean selected) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(selected ? 0xff1aad19 : 0x66000000);
        bg.setStroke(2, Color.WHITE);
        check.setBackground(bg);
        check.setText(selected ? "✓" : "");
    }
}
