// Stand-in for the camera vendor's SDK (com.ntk), written from the app's calls: the option lists of the
// camera's settings. Each *_index list holds the values sent to the camera; the list beside it (where the
// app shows the SDK's own text) the labels, position for position. Filled when the class loads.
package com.ntk.util;

import java.util.ArrayList;
import java.util.Arrays;

public class ProfileItem {
    public static ArrayList<String> list_movie_ev = new ArrayList<>();
    public static ArrayList<String> list_movie_ev_index = new ArrayList<>();
    public static ArrayList<String> list_movie_gsensor_sens_index = indexes(4);
    public static ArrayList<String> list_auto_power_off = labels("OFF", "1 min", "3 min");
    public static ArrayList<String> list_auto_power_off_index = indexes(3);
    public static ArrayList<String> list_capturesize = labels("12M", "8M", "5M");
    public static ArrayList<String> list_capturesize_index = indexes(3);
    public static ArrayList<String> list_cyclic_rec = labels("1 min", "3 min", "5 min");
    public static ArrayList<String> list_cyclic_rec_index = indexes(3);
    public static ArrayList<String> mLCDAutoOffIndex = indexes(3);
    public static ArrayList<String> mListParking = labels("OFF", "Low", "High");
    public static ArrayList<String> mListParkingIndex = indexes(3);

    static {
        // EV -2.0 .. +2.0 in thirds
        for (int i = 0; i <= 12; i++) {
            list_movie_ev.add(String.format(java.util.Locale.US, "%+.1f", (i - 6) / 3.0));
            list_movie_ev_index.add(String.valueOf(i));
        }
    }

    private static ArrayList<String> labels(String... labels) {
        return new ArrayList<>(Arrays.asList(labels));
    }

    private static ArrayList<String> indexes(int count) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(String.valueOf(i));
        }
        return list;
    }
}
