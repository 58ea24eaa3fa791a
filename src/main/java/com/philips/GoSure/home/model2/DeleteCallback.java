package com.philips.GoSure.home.model2;

/**
 * Used to notify whether delete successed
 */
public interface DeleteCallback {

    /**
     *
     * @param states of delete result
     */
    void onResult(boolean[] states);
}
