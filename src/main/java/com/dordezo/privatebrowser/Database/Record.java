/*
 * A plain holder for one row: id, title, URL, thumbnail file name and ordinal, filled from a table
 * or written to one.
 */
package com.dordezo.privatebrowser.Database;

/**
 * One row of the history, quick pages (GRID) or saved tabs (TABS). For a saved tab the title holds
 * the page address and the URL holds the web view's saved state.
 */
public class Record {
    /**
     * Zero until setID is called; the AUTOINCREMENT tables start row ids at 1, so zero matches no
     * stored row.
     */
    private long id;
    private String title;
    private String url;
    /**
     * Name of a private file written by BrowserUnit.bitmap2RecordFilename and read back with
     * getFileStreamPath.
     */
    private String filename;
    /**
     * Kept as a long to match the INTEGER ORDINAL column.
     */
    private long ordinal;

    public Record() {
    }

    public Record(String title, String url, String filename, long ordinal) {
        this.title = title;
        this.url = url;
        this.filename = filename;
        this.ordinal = ordinal;
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(long ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public String toString() {
        // Leaves out the file name.
        return "Record{" + id + ", " + title + ", " + url + ", " + ordinal + "}";
    }
}
