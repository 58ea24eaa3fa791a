// Stand-in for the camera vendor's SDK (com.ntk), written from the app's calls: a parsed camera list.
package com.ntk.util;

import java.util.ArrayList;
import java.util.List;

public class ParseResult {
    private final List<FileItem> fileItemList;
    private final ArrayList<String> recIndexList;
    private final ArrayList<String> recInfoList;

    public ParseResult(List<FileItem> fileItemList, ArrayList<String> recIndexList, ArrayList<String> recInfoList) {
        this.fileItemList = fileItemList;
        this.recIndexList = recIndexList;
        this.recInfoList = recInfoList;
    }

    public List<FileItem> getFileItemList() {
        return fileItemList;
    }

    public ArrayList<String> getRecIndexList() {
        return recIndexList;
    }

    public ArrayList<String> getRecInfoList() {
        return recInfoList;
    }
}
