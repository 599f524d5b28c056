/*
 * Shows local media folders in a RecyclerView, each with its first image, name, image count and a
 * selection mark. bindFolder replaces the folder list and refreshes every row. Tapping a row moves
 * the mark to that row and passes the folder's name and images to the registered
 * OnItemClickListener. Selection state is the single index checkedIndex, shared by every bind.
 */
package com.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.bean.LocalMedia;
import com.android.bean.LocalMediaFolder;
import com.android.daojia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ImageFolderAdapter extends RecyclerView.Adapter<ImageFolderAdapter.ViewHolder> {

    /**
     * Starts empty so that getItemCount works before bindFolder is called; bindFolder must not
     * pass null, because getItemCount reads its size.
     */
    private List<LocalMediaFolder> folders = new ArrayList<>();
    private Context context;
    /**
     * Index of the marked folder; 0 marks the first folder until a row is tapped.
     */
    private int checkedIndex = 0;
    private OnItemClickListener onItemClickListener;
    private DisplayImageOptions options;

    public ImageFolderAdapter(Context context){
        this.context = context;
        // Missing or failed images fall back to a gallery icon, and loaded images are cached in
        // memory only.
        this.options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.signin_local_gallry)
                .showImageOnFail(R.mipmap.signin_local_gallry)
                .cacheInMemory(true)
                .build();

    }

    public void bindFolder(List<LocalMediaFolder> folders){
        this.folders = folders;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_folder, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final LocalMediaFolder folder = folders.get(position);
        ImageLoader.getInstance().displayImage("file://"+folder.getFirstImagePath(), holder.firstImage,options);
        holder.folderName.setText(folder.getName());
        holder.imageNum.setText(String.format("%d 张", folder.getImageNum()));
        // Exactly one row, the one at checkedIndex, shows the selection mark.
        holder.isSelected.setVisibility(checkedIndex == position ? View.VISIBLE : View.GONE);
        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a registered listener a tap does nothing, not even a change of
                // selection.
                if(onItemClickListener != null){
                    checkedIndex = position;
                    // Every row is rebound so that the previously marked row hides its mark and
                    // the tapped row shows it.
                    notifyDataSetChanged();
                    onItemClickListener.onItemClick(folder.getName(), folder.getImages());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener{
        void onItemClick(String folderName, List<LocalMedia> medias);
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        ImageView firstImage;
        TextView folderName;
        TextView imageNum;
        ImageView isSelected;
        View contentView;

        public ViewHolder(View itemView) {
            super(itemView);
            // The whole item view is kept as the click target, so a tap anywhere in the row
            // selects the folder.
            this.contentView = itemView;
            firstImage = (ImageView) itemView.findViewById(R.id.first_image);
            folderName = (TextView) itemView.findViewById(R.id.folder_name);
            imageNum = (TextView) itemView.findViewById(R.id.image_num);
            isSelected = (ImageView) itemView.findViewById(R.id.is_selected);
        }
    }


}
