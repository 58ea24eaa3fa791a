/*
 * Screen for the head-light warning setting on the camera. Each toggle change sends a command on a
 * new thread and logs only the reply, so the switch is not reverted if the call fails. On each
 * resume while connected, loadDeviceStatus queries the device status map and reads key "8013" into
 * headLightStatus. After a 500 ms pause it sets the toggle on the UI thread and hides the loading
 * view. Because of this, the switch always shows the device's stored state when the screen
 * returns.
 */
package com.philips.GoSure.setting.activity;

import android.os.Bundle;

import com.ntk.nvtkit.NVTKitModel;
import com.philips.GoSure.CameraCommands;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.R;
import com.philips.GoSure.helper.DebugLog;
import com.philips.GoSure.ui.base.BaseActivity;
import com.zcw.togglebutton.ToggleButton;

import java.util.Map;

public class ADASActivity extends BaseActivity {

    /**
     * Zero means the warning is off; any other value shows the toggle as on.
     */
    private int headLightStatus = 0;

    private ToggleButton headLightToggle;

    private void initHeadLightToggle() {
        headLightToggle = (ToggleButton) findViewById(R.id.tb_adas_header_light_warn);
        headLightToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(final boolean on) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the UI thread because the camera call blocks.
                        DebugLog.info("ADAS", "setHeadLightWarning return:" + CameraCommands.setPowerSaving(on));
                    }
                }).start();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adas);

        initHeadLightToggle();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // When not connected, no query is made and the toggle keeps whatever state it had.
        if (DeviceConfig.getInstance().getConnectionState() == DeviceConfig.ConnectionState.CONNECTED) {
            loadDeviceStatus();
        }
    }

    private void loadDeviceStatus(){
        showLoading(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String,String > deviceStatus = NVTKitModel.qryDeviceStatus();
                // Keys other than "8013" are ignored.
                for(Map.Entry<String,String > entry:deviceStatus.entrySet()){
                    String key = entry.getKey();
                    String value = entry.getValue();
                    switch (key){
                        case "8013":
                            // Integer.valueOf throws NumberFormatException if the device sends a
                            // non-numeric value.
                            headLightStatus = Integer.valueOf(value);
                            break;
                    }
                }
                try {
                    // Holds the loading view for at least half a second before the toggle is
                    // updated.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Sets the toggle directly to the queried state, whatever it showed
                        // before.
                        if(headLightStatus == 0){
                            headLightToggle.toggleOff();
                        }else{
                            headLightToggle.toggleOn();
                        }
                        showLoading(false);
                    }
                });
            }
        }).start();
    }

}
