/*
 * Guide screen whose match button opens BanmaConnectActivity, where the camera's Wi-Fi settings
 * are entered. Like that screen, it registers eventHandler with NVTKitModel in onResume and
 * removes it in onPause, so Wi-Fi events reach it only while it is in front. Code 6 leads to the
 * power-off error screen, -1001 starts a background reconnect through DeviceConnector, and -1002
 * opens the Wi-Fi list.
 */
package com.philips.GoSure.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.SocketHBModel;
import com.philips.GoSure.MyApplication;
import com.philips.GoSure.R;
import com.philips.GoSure.helper.DeviceConnector;
import com.philips.GoSure.request.RequestThread;
import com.philips.GoSure.ui.base.BaseActivity;

public class BanmaGuideActivity extends BaseActivity {
    private TextView matchButton;
    private ViewGroup connectGuideView;
    private ViewGroup videoGuideView;

    /**
     * msg.obj is turned into a string and matched against 6, -1001 and -1002; other codes are
     * ignored, and a null msg.obj would fail at toString.
     */
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String msgStr = msg.obj.toString();
            // Code 6 shows the power-off toast, stops the heartbeat and opens the connection-error screen with
            // isPoweroff set to true.
            if (String.valueOf(6).equals(msgStr)) {
                Toast.makeText(BanmaGuideActivity.this,
                        R.string.string_poweroff, Toast.LENGTH_LONG).show();
                SocketHBModel.stopSocketHB(); // 停止心跳包
                Intent intent = new Intent(BanmaGuideActivity.this,
                        ConnectErrorActivity.class);
                intent.putExtra("isPoweroff", true);
                startActivity(intent);
            } else if (String.valueOf(-1001).equals(
                    msgStr)) {
                // The reconnect runs off the UI thread after a 300 ms wait. Its result decides
                // whether the spinner simply closes or the Wi-Fi list opens.
                new RequestThread(new Runnable() {

                    @Override
                    public void run() {
                        showLoading(true);
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        boolean isConnect = DeviceConnector.getInstance()
                                .connect(MyApplication.getAppContext(), true);
                        // UI work after the blocking connect call is posted back to the main
                        // thread.
                        if (isConnect) {
                            BanmaGuideActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoading(false);
                                }
                            });
                        } else {
                            BanmaGuideActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoading(false);
                                    Intent intent = new Intent(
                                            BanmaGuideActivity.this,
                                            WifiListActivity.class);
                                    startActivity(intent);
                                }
                            });

                        }
                    }
                }).start();
            } else if (String.valueOf(-1002).equals(
                    msgStr)) {
                // For -1002 the Wi-Fi list opens directly, with no reconnect attempt.
                Intent intent = new Intent(BanmaGuideActivity.this,
                        WifiListActivity.class);
                startActivity(intent);
            }
        }

    };

    private void initViews() {
        setContentView(R.layout.activity_banma_guide);
        matchButton = (TextView) findViewById(R.id.match);
        // Each tap starts a new BanmaConnectActivity. This screen does not call finish, so it
        // stays below on the back stack.
        matchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BanmaGuideActivity.this, BanmaConnectActivity.class);
                startActivity(intent);
            }
        });

        connectGuideView = (ViewGroup) findViewById(R.id.connect_guide);
        connectGuideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        videoGuideView = (ViewGroup) findViewById(R.id.video_guide);
        videoGuideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        WindowManager wm = getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int mScreenWidth = dm.widthPixels;

        ImageView banmaGuideImage = (ImageView) findViewById(R.id.banma_guide_image);
        ViewGroup.LayoutParams layoutParams = banmaGuideImage.getLayoutParams();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued events are cleared before the handler reference is dropped, so none is delivered
        // after destruction.
        eventHandler.removeCallbacksAndMessages(null);
        eventHandler = null;
    }

    @Override
    protected void onPause() {
        // 取消当前页面的 Wifi 连接监听事件
        super.onPause();
        NVTKitModel.removeWifiEventListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 当前页面 Wifi 连接监听事件
        NVTKitModel.setWifiEventListener(eventHandler);
    }
}
