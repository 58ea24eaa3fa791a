/*
 * Supplies the localized option labels for the settings pickers: timed screen-off (two variants),
 * video duration, parked monitoring and collision detection. Each getter clears one static list
 * and refills it from string resources. A list handed out earlier is the same object, so it
 * changes whenever its getter runs again. The two timed-off getters fill the same list, so calling
 * one replaces what the other returned.
 */
package com.philips.GoSure.helper;

import android.content.Context;

import com.philips.GoSure.R;

import java.util.ArrayList;

public class SettingOptions {

    /**
     * Shared by getTimedOffOptions and getTimedOff730iOptions; it holds whichever set was filled
     * last.
     */
    public static ArrayList<String> timedOffItems = new ArrayList<String>();
    public static ArrayList<String> videoDurationItems = new ArrayList<String>();
    public static ArrayList<String> parkedMonitoringItems = new ArrayList<String>();
    public static ArrayList<String> collisionDetectionItems = new ArrayList<String>();

    /**
     * Refills three labels in resource order, so index 0 to 2 of the result matches
     * timed_off_lcd_screen_0 to _2. The clear comes first so that repeated calls never grow the
     * list past three.
     */
    public static ArrayList<String> getTimedOffOptions(Context context)
    {
        timedOffItems.clear();
        if(timedOffItems.size() == 0)
        {
            timedOffItems.add(context.getResources().getString(R.string.timed_off_lcd_screen_0));
            timedOffItems.add(context.getResources().getString(R.string.timed_off_lcd_screen_1));
            timedOffItems.add(context.getResources().getString(R.string.timed_off_lcd_screen_2));
        }
        return timedOffItems;
    }

    /**
     * Has the same three-slot layout as getTimedOffOptions but uses the 730i strings, and writes
     * them into the same list.
     */
    public static ArrayList<String> getTimedOff730iOptions(Context context)
    {
        timedOffItems.clear();
        if(timedOffItems.size() == 0)
        {
            timedOffItems.add(context.getResources().getString(R.string.timed_off_lcd_screen_730i_0));
            timedOffItems.add(context.getResources().getString(R.string.timed_off_lcd_screen_730i_1));
            timedOffItems.add(context.getResources().getString(R.string.timed_off_lcd_screen_730i_2));
        }
        return timedOffItems;
    }

    public static ArrayList<String> getVideoDurationOptions(Context context)
    {
        videoDurationItems.clear();
        if(videoDurationItems.size() == 0)
        {
            videoDurationItems.add(context.getResources().getString(R.string.video_duration_0));
            videoDurationItems.add(context.getResources().getString(R.string.video_duration_1));
            videoDurationItems.add(context.getResources().getString(R.string.video_duration_2));
        }
        return videoDurationItems;
    }

    public static ArrayList<String> getParkedMonitoringOptions(Context context)
    {
        parkedMonitoringItems.clear();
        if(parkedMonitoringItems.size() == 0)
        {
            parkedMonitoringItems.add(context.getResources().getString(R.string.parked_monitoring_0));
            parkedMonitoringItems.add(context.getResources().getString(R.string.parked_monitoring_1));
            parkedMonitoringItems.add(context.getResources().getString(R.string.parked_monitoring_2));
        }
        return parkedMonitoringItems;
    }

    /**
     * The only getter with four entries, collision_detection_0 to _3, so a caller mapping an index
     * must allow 0 to 3.
     */
    public static ArrayList<String> getCollisionDetectionOptions(Context context)
    {
        collisionDetectionItems.clear();
        if(collisionDetectionItems.size() == 0)
        {
            collisionDetectionItems.add(context.getResources().getString(R.string.collision_detection_0));
            collisionDetectionItems.add(context.getResources().getString(R.string.collision_detection_1));
            collisionDetectionItems.add(context.getResources().getString(R.string.collision_detection_2));
            collisionDetectionItems.add(context.getResources().getString(R.string.collision_detection_3));
        }
        return collisionDetectionItems;
    }
}
