/*
 * Settings hub for the connected camera. onCreate shows a loading dialog and, on a worker thread,
 * stops recording if the device is marked ready. It then broadcasts that recording stopped, clears
 * the ready flag and returns to the UI thread to initialize content. Tapping an entry opens the
 * matching settings screen. The restore entry asks for confirmation, then resets the device on a
 * RequestThread. When the reset ends it opens WifiListActivity and closes this screen. onDestroy
 * stops a reset that is still running.
 */
package com.philips.GoSure.setting;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.ProfileItem;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.R;
import com.philips.GoSure.request.RequestThread;
import com.philips.GoSure.home.activity.WifiListActivity;
import com.philips.GoSure.home.view.NoticeDialog;
import com.philips.GoSure.home.view.loading.LoadingDialog;
import com.philips.GoSure.setting.activity.ADASActivity;
import com.philips.GoSure.setting.activity.AdvancedActivity;
import com.philips.GoSure.setting.activity.PhotoActivity;
import com.philips.GoSure.setting.activity.RecorderActivity;
import com.philips.GoSure.setting.activity.SDcardActivity;
import com.philips.GoSure.setting.activity.SystemSetActivity;
import com.philips.GoSure.setting.activity.VideoSetActivity;
import com.philips.GoSure.ui.base.BaseActivity;

public class SettingHomeActivity extends BaseActivity {
    /**
     * Kept so onDestroy can stop a reset still in progress; it is null when no reset is running.
     */
    private RequestThread resetWorker = null;

	@OnClick({R.id.tv_setting_recorder, R.id.tv_setting_video, R.id.tv_setting_pice,
			R.id.tv_setting_sdcard, R.id.tv_setting_advanced, R.id.tv_setting_system,R.id.tv_setting_adas, R.id.tv_setting_restore
	})
	public void onClick(View view){
		// The dispatch uses the view ids bound in the generated binder, so a new entry needs both
		// an id here and a binding there.
		switch (view.getId()){
			case R.id.tv_setting_recorder:
				startActivity(new Intent(this, RecorderActivity.class));
				break;
			case R.id.tv_setting_video:
				startActivity(new Intent(this, VideoSetActivity.class));
				break;
			case R.id.tv_setting_pice:
				startActivity(new Intent(this, PhotoActivity.class));
				break;
			case R.id.tv_setting_sdcard:
				startActivity(new Intent(this, SDcardActivity.class));
				break;
			case R.id.tv_setting_advanced:
				startActivity(new Intent(this, AdvancedActivity.class));
				break;
			case R.id.tv_setting_system:
				startActivity(new Intent(this, SystemSetActivity.class));
				break;
			case R.id.tv_setting_adas:
				startActivity(new Intent(this, ADASActivity.class));
				break;
			case R.id.tv_setting_restore:
				// The reset runs only after the user confirms in the NoticeDialog; cancelling does
				// nothing.
				NoticeDialog.NoticeListener listener = new NoticeDialog.NoticeListener() {
					@Override
					public void onConfirm() {
						showLoading(true);
						//restore camera
						resetWorker = new RequestThread(new Runnable() {
							@Override
							public void run() {
								// devSysReset blocks this worker thread until the device replies,
								// and its reply is only logged.
								Log.e("ghb_reset", NVTKitModel.devSysReset());
								showLoading(false);
                                // Cleared before leaving so onDestroy does not try to stop a
                                // thread that has already finished.
                                resetWorker = null;
								Intent intent = new Intent(SettingHomeActivity.this, WifiListActivity.class);
								startActivity(intent);
								// Closing this screen after opening the Wi-Fi list means Back does
								// not return to settings for a device that was just reset.
								finish();
							}
						});
						resetWorker.start();
					}
				};
				NoticeDialog dialog = new NoticeDialog(this, listener, R.string.string_set_restore);
				dialog.show();
				break;
		}
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ButterKnife.bind(this);

		// Stays up until the background check below dismisses it on the UI thread.
		LoadingDialog.showLoading(this, getResources().getString(R.string.string_loading_dialog), false);
		new RequestThread(new Runnable() {
			@Override
			public void run() {
				new ProfileItem();
				// Recording is stopped only when the device reports ready, and the app-wide
				// broadcast and flag reset happen only if the stop answers "success".
				if (DeviceConfig.getInstance().isReady()) {

					if ("success".equals(NVTKitModel.recordStop())) {
						Intent i = new Intent("com.philips.GoSure.MyApplication.stopRecord");
						getApplicationContext().sendBroadcast(i);
						DeviceConfig.getInstance().setReady(false);
					}
				}

				// Dismissing the dialog and building the content touch views, so they go back to
				// the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LoadingDialog.dismissLoading();
						initContent();
					}
				});
			}
		}).start();

    }
    
    private void initContent(){
		initState();
    }
    
    private void initState(){
		
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the views that ButterKnife bound in onCreate.
        ButterKnife.unbind(this);
        if (resetWorker != null) {
            resetWorker.stopRequest();
            resetWorker = null;
        }
    }
}
