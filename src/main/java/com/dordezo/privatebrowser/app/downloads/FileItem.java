/*
 * Wraps a File with caller-given display strings and a type chosen once at construction.
 * FileFilter's suffix checks set that type, and items sort by case-insensitive name.
 */
package com.dordezo.privatebrowser.app.downloads;

import java.io.File;

public class FileItem implements Comparable<FileItem> {
    public enum ItemType {
        Video, Audio, Image, Folder, Text, Unknown
    }

    private File file;
    private String name;
    private String data;
    private String date;
    private String path;
    private boolean isFolder;
    private ItemType itemType;

    /**
     * data and date are stored as given; only file is read, for name, absolute path, directory
     * flag and type.
     */
    public FileItem(File file, String data, String date) {
        this.file = file;
        this.name = file.getName();
        this.data = data;
        this.date = date;
        this.path = file.getAbsolutePath();
        this.isFolder = file.isDirectory();
        // Checks run in a fixed order: directory first, then image, audio, video, text, else
        // Unknown. A folder named "x.mp4" is therefore Folder. A path that does not exist is not a
        // directory, so it gets a suffix type.
        if (isFolder)
            itemType = ItemType.Folder;
        else if (FileFilter.isImage(file))
            itemType = ItemType.Image;
        else if (FileFilter.isAudio(file))
            itemType = ItemType.Audio;
        else if (FileFilter.isVideo(file))
            itemType = ItemType.Video;
        else if (FileFilter.isText(file))
            itemType = ItemType.Text;
        else
            itemType = ItemType.Unknown;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public File getFile() {
        return file;
    }

    public ItemType getItemType() {
        return itemType;
    }

    @Override
    public int compareTo(FileItem item) {
        if (name == null)
            throw new IllegalArgumentException();
        return name.toLowerCase().compareTo(item.getName().toLowerCase());
    }
}
