package com.philips.GoSure.home.model2;

import com.philips.GoSure.home.update.UpdateInfo;

import java.util.List;

/**
 * Used to notify whether got videos successed
 */
public interface LoadCallback {

    /**
     * videos loaded success
     * @param videos loaded videos
     */
    void onLoaded(List<UpdateInfo> videos);

    /**
     * occured error while load videos
     * @param message of error
     */
    void onError(String message);
}
