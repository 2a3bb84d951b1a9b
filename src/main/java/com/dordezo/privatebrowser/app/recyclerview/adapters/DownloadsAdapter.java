/*
 * Lists downloaded files and folders, giving each row an icon chosen by file type, a progress bar
 * while a download is partly done, and a divider. The divider appears under a folder only when the
 * next row is not a folder, which marks where a run of folders ends. Each holder reads its item at
 * the current adapter position and, for the divider, also peeks at the item after it.
 */
package com.dordezo.privatebrowser.app.recyclerview.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.downloads.FileItem;
import com.dordezo.privatebrowser.app.recyclerview.base.BaseRecyclerViewAdapter;
import com.dordezo.privatebrowser.app.recyclerview.base.BaseVH;
import com.dordezo.privatebrowser.app.recyclerview.interfaces.BaseOnItemClick;
import com.dordezo.privatebrowser.app.recyclerview.item.FileListItem;

import java.util.List;

public class DownloadsAdapter extends BaseRecyclerViewAdapter<FileListItem, BaseOnItemClick> {

    public DownloadsAdapter(List<FileListItem> itemList) {
        super(itemList);
    }

    @NonNull
    @Override
    public BaseVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // The row is inflated without attaching it to the parent, as in the other adapters here.
        return new DownloadsVH(layoutInflater.inflate(R.layout.item_downloads, null), getBaseOnItemClick());
    }

    public class DownloadsVH extends BaseVH<BaseOnItemClick> {

        private ImageView iconIV;
        private TextView titleTV;
        private ProgressBar progressBar;
        private View folderDivider;

        public DownloadsVH(View itemView, BaseOnItemClick onItemClick) {
            super(itemView, onItemClick);
            /*
                init views
             */
            iconIV = itemView.findViewById(R.id.iconIV);
            titleTV = itemView.findViewById(R.id.titleTV);
            progressBar = itemView.findViewById(R.id.progressBar);
            folderDivider = itemView.findViewById(R.id.folderDivider);

        }

        @Override
        public void updateView() {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            FileListItem listItem = getItem(position);
            FileItem curFile = listItem.getItem();

            iconIV.setImageResource(getFileIcon(curFile));
            titleTV.setText(curFile.getName());

            // The bar is visible only for progress from 1 to 99. For example, 0 (not started) and
            // 100 (finished) both hide it, while 50 shows it half full.
            if (listItem.getProgress() != 0 && listItem.getProgress() < 100) {
                progressBar.setProgress(listItem.getProgress());
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }

            // Files never show the divider. A folder shows it only when it is followed by a
            // non-folder row.
            if (!curFile.isFolder()) {
                folderDivider.setVisibility(View.GONE);
            } else {
                // For the rows [folder A, folder B, file c], A hides the divider because B is a
                // folder, B shows it because c is a file, and c hides it. A folder in the last row
                // hides it because there is no next row to check.
                if (position < (getItemCount() - 1)) {
                    if (getItem(position + 1).getItem().isFolder()) {
                        folderDivider.setVisibility(View.GONE);
                    } else {
                        folderDivider.setVisibility(View.VISIBLE);
                    }
                } else {
                    folderDivider.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Maps the item type to a drawable. Any type not listed, including ones added later, gets
         * the generic download icon.
         */
        private int getFileIcon(FileItem curFile) {
            int iconId;
            switch (curFile.getItemType()) {
                case Folder:
                    iconId = R.drawable.ic_folder_default;
                    break;
                case Video:
                    iconId = R.drawable.ic_file_video;
                    break;
                case Audio:
                    iconId = R.drawable.ic_file_audio;
                    break;
                case Image:
                    iconId = R.drawable.ic_file_picture;
                    break;
                case Text:
                    iconId = R.drawable.ic_file_text;
                    break;
                default:
                    iconId = R.drawable.ic_file_download;
                    break;
            }
            return iconId;
        }
    }
}
