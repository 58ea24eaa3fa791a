/*
 * Declares one callback that hands a VideoFragment to its receiver.
 */
package com.philips.GoSure.home.listener;

import com.philips.GoSure.home.fragment.VideoFragment;

public interface VideoFragmentListener {
    void onVideoReady(VideoFragment fragment);
}
