/*
 * Sorts files into image, video, audio and text by testing whether the lower-cased file name ends
 * with a suffix from a fixed list. Each isX method passes its own list to filterFile.
 */
package com.dordezo.privatebrowser.app.downloads;

import java.io.File;

public class FileFilter {

    private static final String[] imageFileExtensions = new String[]{"jpg", "png", "gif", "jpeg"};
    private static final String[] videoFileExtensions = new String[]{"3gp", "mp4", "ts", "webm", "mkv"};
    private static final String[] audioFileExtensions = new String[]{"aac", "mp3", "flac", "midi", "ogg", "wav"};
    private static final String[] textFileExtensions = new String[]{"doc", "epub", "odt", "rtf", "txt", "xml", "pdf", "fb2", "djvu"};

    /**
     * Only the name is lower-cased, so the suffixes must be lower case. No dot is needed, so
     * "charts" ends with "ts" and matches the video list. An empty array gives false.
     */
    public static boolean filterFile(File file, String[] extensions) {
        String name = file.getName().toLowerCase();
        for (String extension : extensions) {
            if (name.endsWith(extension))
                return true;
        }
        return false;
    }

    public static boolean isImage(File file) {
        return filterFile(file, imageFileExtensions);
    }

    public static boolean isVideo(File file) {
        return filterFile(file, videoFileExtensions);
    }

    public static boolean isAudio(File file) {
        return filterFile(file, audioFileExtensions);
    }

    public static boolean isText(File file) {
        return filterFile(file, textFileExtensions);
    }
}
