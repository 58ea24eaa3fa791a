package com.philips.GoSure.image.cache;

/**
 * One recording or photo in a list. For a camera file: name is its http URL, headline its file
 * name, fpath its camera path ("A:\..."), time as the camera gives it, date first and time after
 * a space.
 */
public class RecordItem {

    private String name;
    private String headline;
    private String fpath;
    private String time;
    /**
     * The file name on the phone; null for a camera file.
     */
    protected String note;
    protected long size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getFpath() {
        return fpath;
    }

    public void setFpath(String fpath) {
        this.fpath = fpath;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * The day part of the time, which heads the item's group.
     */
    public String getDate() {
        return time == null ? "" : time.split(" ")[0];
    }

    public String getNote() {
        return note;
    }

    /**
     * File size in bytes, 0 when unknown.
     */
    public long getSize() {
        return size;
    }

    /**
     * True for a file already saved on the phone.
     */
    public boolean isLocked() {
        return false;
    }
}
