/*
 * Callbacks that report when loading starts, changes state and ends.
 */
package com.philips.GoSure.home;

public interface HomeLoadListener {
    /** 開始讀取*/
    void onLoadStart();

    /** 顯示讀取進度*/
    void onLoadStateChanged(boolean loading);

    /** 結束讀取*/
    void onLoadEnd();
}
