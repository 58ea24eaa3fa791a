/*
 * Hosts three child list screens (remote, urgency and local) in one container and switches between
 * them from radio buttons, showing the chosen one and hiding the last. HomeActivity's load events
 * are forwarded to whichever child is current, which is held in fragmentManager. While the
 * fragment is visible, mEventHandler receives the camera's WiFi events and responds by opening the
 * WiFi list or the connection-error screen, showing a toast or trying to reconnect.
 * onHiddenChanged, onResume and onPause register and remove that listener, and the hidden flag
 * keeps them in step.
 */
package com.philips.GoSure.home.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.SocketHBModel;
import com.ntk.util.Util;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.MyApplication;
import com.philips.GoSure.R;
import com.philips.GoSure.helper.DebugLog;
import com.philips.GoSure.helper.DeviceConnector;
import com.philips.GoSure.home.HomeLoadListener;
import com.philips.GoSure.home.activity.HomeActivity;
import com.philips.GoSure.home.activity.ConnectErrorActivity;
import com.philips.GoSure.home.activity.WifiListActivity;
import com.philips.GoSure.home.fragment.download.LoadingFragment;
import com.philips.GoSure.home.fragment.download.MediaListFragment;
import com.philips.GoSure.home.view.HintDialog;

public class PhotoFragment extends LoadingFragment implements HomeLoadListener, MediaListFragment.RefreshCallback {
    /**
     * The activity's fragment manager, not the child manager; the children are added through it
     * into the container of this fragment's layout.
     */
    private FragmentManager fragmentManager2;
    private HintDialog photoDialog;
    /**
     * Mirrors the last onHiddenChanged value, so onResume and onPause touch the WiFi listener only
     * while the fragment is shown.
     */
    private boolean hidden = false;
    private UrgencyFragment urgencyFragment;
    private RemoteFragment remoteFragment;
    private LocalFragment localFragment;
    private HomeActivity homeActivity;

    /**
     * fragmentManager2 must be set before the click, because performClick runs onClick
     * synchronously and onClick calls switchFragment. ButterKnife.bind must already have run for
     * the click to reach onClick. The click selects the remote list, so fragmentManager is
     * non-null before any load callback arrives.
     */
    private void initViews(View rootView) {
        homeActivity.setFragmentListener((HomeLoadListener) this);
        fragmentManager2 = getActivity().getSupportFragmentManager();
        rootView.findViewById(R.id.rb_photo_remote).performClick();
    }

    /**
     * The child currently shown, despite the name. It is null until the first switch, and both the
     * load callbacks and onHiddenChanged dereference it.
     */
    private MediaListFragment fragmentManager;

    /**
     * Hides the previous child in the same transaction that adds or shows the new one. Example:
     * with remote shown, the first tap on local does hide(remote).add(local), and a later tap on
     * remote does hide(local).show(remote).
     */
    private void switchFragment(MediaListFragment fragment) {
        FragmentTransaction transaction = fragmentManager2.beginTransaction();
        if (!fragment.isAdded()) {
            if (fragmentManager == null) {
                transaction.add(R.id.ll_photo_fragment, fragment);
            } else {
                transaction.hide(fragmentManager).add(R.id.ll_photo_fragment, fragment);
            }
        } else {
            if (fragmentManager == null) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragmentManager).show(fragment);
            }
        }
        // commit is asynchronous, but fragmentManager is updated at once, so callbacks reach the
        // new child even before the transaction runs.
        transaction.commit();
        fragmentManager = fragment;
    }
    /**
     * Returns true when the active network is WiFi, or whenever resume is enabled in DeviceConfig
     * regardless of the network. With only mobile data and resume off, it returns false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else if (DeviceConfig.getInstance().isResumeEnabled()) {
            Log.e("akim", "hotspotState");
            return true;
        } else {
            return false;
        }
    }
    private void initData() {

    }

    /**
     * Paired with registerWifiListener; each of the two also sets the visibility flag kept by
     * LoadingFragment.
     */
    private void unregisterWifiListener() {
        setVisible(false);
        NVTKitModel.removeWifiEventListener();
    }
    private void registerWifiListener() {
        setVisible(true);
        NVTKitModel.setWifiEventListener(this.mEventHandler);
    }

    // if camera is connected, but wifi has been switch to another one,
    // notify app to Search the wifi device
    private Handler mEventHandler = new Handler() {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            // msg.obj must be non-null, since toString is called on it. Events are ignored while
            // the fragment is not visible to the user.
            String info = msg.obj.toString();
            Log.e("mEventHandler", "mEventHandler in PhotoFragment info:" + info);
            if (!PhotoFragment.this.isVisibleToUser()){
                DebugLog.error("mEventHandler", "PhotoFragment is not shown :");
                return;
            }

            if (info != null) {
                // Heartbeat events: an "on" event while an activity exists but isNetworkAvailable
                // is false stops the heartbeat and opens the WiFi list, if the fragment is still
                // added. An "off" event does nothing.
                if(Util.isContainExactWord(info, "SocketHBModel")){
                    if(Util.isContainExactWord(info, "on")) {
                        FragmentActivity activity = PhotoFragment.this.getActivity();
                        if (activity == null || isNetworkAvailable(activity)){
                        }else {
                            Log.e("akim", "wifi断了");
                            if(PhotoFragment.this.isAdded()) {
                                SocketHBModel.stopSocketHB();
                                Intent it = new Intent(PhotoFragment.this.homeActivity, WifiListActivity.class);
                                PhotoFragment.this.startActivity(it);
                            }
                        }

                    }else if(Util.isContainExactWord(info, "off")){

                    }
                }else if (info.equals(String.valueOf(6))) {
                    // Stops the heartbeat before leaving, and marks the connection-error screen launch with
                    // isPoweroff.
                    Log.e("VideoFragmert", "poweroff");
                    Toast.makeText(PhotoFragment.this.homeActivity, R.string.string_poweroff, Toast.LENGTH_LONG).show();
                    SocketHBModel.stopSocketHB();
                    Intent it = new Intent(PhotoFragment.this.homeActivity, ConnectErrorActivity.class);
                    it.putExtra("isPoweroff", true);
                    PhotoFragment.this.startActivity(it);
                } else if (info.equals(String.valueOf(-8))) {
                    Toast.makeText(PhotoFragment.this.homeActivity, R.string.string_sdcard_error, Toast.LENGTH_LONG).show();
                } else if (info.equals(String.valueOf(-1001))) {
                    // try to reconnect; open the wifi list if that fails
                    new Thread(new Runnable(){
                        @Override
                        public void run(){
                            // Runs on a plain thread, with the 300 ms pause before the connect
                            // call. Both outcomes clear the loading state on the UI thread through
                            // runOnUiThread. Only a failed connect opens the WiFi list, and only
                            // if the fragment is still added.
                            PhotoFragment.this.setLoading(true);
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (DeviceConnector.getInstance().connect(MyApplication.getAppContext(),true)) {
                                PhotoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PhotoFragment.this.setLoading(false);
                                    }
                                });
                            } else {
                                PhotoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PhotoFragment.this.setLoading(false);
                                        if(PhotoFragment.this.isAdded()){
                                            Intent it = new Intent(PhotoFragment.this.homeActivity, WifiListActivity.class);
                                            PhotoFragment.this.startActivity(it);
                                        }
                                    }
                                });
                            }
                        }
                    }).start();


                } else if (info.equals(String.valueOf(-1002))) {
                    DebugLog.error("WIFIAPP_RET_CMD_CONNECT_TIMEOUT", "ConnectErrorActivity");
                    // Opens the WiFi list without a reconnect attempt; isAdded guards
                    // startActivity, which needs the fragment attached to an activity.
                    if(PhotoFragment.this.isAdded()){
                        Intent it = new Intent(PhotoFragment.this.homeActivity, WifiListActivity.class);
                        PhotoFragment.this.startActivity(it);
                    }
                }
            }
        }
    };

    /**
     * Load callbacks from HomeActivity go to the current child and assume initViews has already
     * selected one.
     */
    @Override
    public void onLoadStart() {
        fragmentManager.onSelected();
    }

    @Override
    public void onLoadStateChanged(boolean loading) {
        fragmentManager.onDataChanged(loading);
    }

    @Override
    public void onLoadEnd() {
        fragmentManager.refresh();
    }

    @Override
    public boolean isReady() {
        return isVisibleToUser();
    }

    @OnClick({R.id.rb_photo_remote, R.id.rb_photo_urgency, R.id.rb_photo_local})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rb_photo_remote:
                // Children are created lazily and kept for reuse. setCallback(this) runs once per
                // child, at creation.
                if (remoteFragment == null) {
                    remoteFragment = new RemoteFragment();
                    remoteFragment.setCallback(this);
                }
                switchFragment(remoteFragment);
                homeActivity.setLoadButtonVisible(true);
                break;
            case R.id.rb_photo_urgency:
                if (urgencyFragment == null) {
                    urgencyFragment = new UrgencyFragment();
                    urgencyFragment.setCallback(this);
                }
                switchFragment(urgencyFragment);
                break;
            case R.id.rb_photo_local:
                if (localFragment == null) {
                    localFragment = new LocalFragment();
                    localFragment.setCallback(this);
                }
                switchFragment(localFragment);
                homeActivity.setLoadButtonVisible(false);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // homeActivity must be set before initViews, which registers with it. The fragment needs
        // arguments, because getArguments() is read without a null check.
        homeActivity = (HomeActivity) getActivity();
        boolean isRecording = getArguments().getBoolean("isRecording");
        View rootView = inflater.inflate(R.layout.fragment_photo, container, false);
        ButterKnife.bind(this, rootView);
        initViews(rootView);
        initData();

        SharedPreferences sharedPreferences = homeActivity.getSharedPreferences("PhotoFragment", Context.MODE_PRIVATE);
        // The flag defaults to false, so the hint dialog appears only on the first creation, and
        // commit writes the true flag synchronously. The device model picks the hint image: two
        // listed models get photo_c, one gets photo_a and all others get photo_b.
        boolean isFirstUse = sharedPreferences.getBoolean("PhotoFragment", false);
        if (!isFirstUse) {
                    String model=Build.MODEL;
            Log.e("akim_model", model);
            switch (model){
                case "MIX":
                    photoDialog = new HintDialog(homeActivity, R.drawable.photo_a);
                    break;
                case "MHA-AL00":
                case "VIE-AL10":
                    photoDialog = new HintDialog(homeActivity, R.drawable.photo_c);
                    break;
                default:
                  photoDialog = new HintDialog(homeActivity, R.drawable.photo_b);
                  break;
            }
            photoDialog.show();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("PhotoFragment", true);
            editor.commit();
        }

        // Resets hidden so that the first onResume registers the WiFi listener.
        hidden = false;
        return rootView;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        if(hidden == false) {
            registerWifiListener();
            boolean isRecording = getArguments().getBoolean("isRecording");
            fragmentManager.onActive();
            Log.d("PhotoFragment","FragmentRefresh");
        }else {
            unregisterWifiListener();
            fragmentManager.onInactive();
            fragmentManager.onDataChanged(false);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        Log.e("PhotoFragment", "onPause");
        // Acts only while the fragment is shown, matching onHiddenChanged, so a hidden fragment
        // neither removes nor installs the listener on pause and resume.
        if (hidden == false) {
            unregisterWifiListener();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("PhotoFragment", "onResume");
        if (hidden == false) {
            registerWifiListener();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
