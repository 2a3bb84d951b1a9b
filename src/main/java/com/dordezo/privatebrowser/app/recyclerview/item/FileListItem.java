/*
 * Wraps a download entry with a mutable progress value that starts at 0 and is updated in place,
 * so the same row can be redrawn as the download advances.
 */
package com.dordezo.privatebrowser.app.recyclerview.item;

import com.dordezo.privatebrowser.app.downloads.FileItem;
import com.dordezo.privatebrowser.app.recyclerview.base.BaseRecyclerViewItem;

/**
 * A file or folder in the downloads list, with the progress (0 to 100) of its download.
 */
public class FileListItem extends BaseRecyclerViewItem<FileItem> {

    private int progress;

    public FileListItem(FileItem fileItem) {
        super(fileItem);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
