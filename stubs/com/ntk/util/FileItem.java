// Stand-in for the camera vendor's SDK (com.ntk), written from the app's calls: one file of the camera.
package com.ntk.util;

public class FileItem {
    /** File name, its camera path (A:\folder\name) and its time (yyyy/MM/dd HH:mm:ss). */
    public String NAME;
    public String FPATH;
    public String TIME;
}
