/*
 * Shown when the camera link is lost, it waits for the phone to join the device's Wi-Fi network
 * and then checks the device before going to HomeActivity. onStart registers mConnectionReceiver
 * and a scan receiver and starts a Wi-Fi scan; onStop sets stopped and unregisters both. When the
 * connection receiver sees a connected network whose SSID holds the marker string, it stores the
 * device address and calls checkDeviceAndEnterHome. That method probes the device on a background
 * thread and, back on the UI thread, either opens HomeActivity or hides the loading view and shows
 * a toast. The two buttons open the local photo screen or the system Wi-Fi settings.
 */
package com.philips.GoSure.home.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.Util;
import com.philips.GoSure.MyApplication;
import com.philips.GoSure.R;
import com.philips.GoSure.helper.DebugLog;
import com.philips.GoSure.helper.DeviceConnector;
import com.philips.GoSure.ui.base.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public class ConnectErrorActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Time of the last back press that showed the exit toast. It starts at zero, so the first
	 * press always shows the toast.
	 */
	private long lastBackPressTime;
	/**
	 * Weak handle to this activity, set in onCreate. The receiver and the worker thread's UI
	 * callback read stopped through it.
	 */
	private WeakReference<ConnectErrorActivity> activityRef;
	/**
	 * Set in onStop and cleared in onStart. While it is set, the failure toast is not shown.
	 */
	private boolean stopped = false;
	private boolean updateMode = false;
	/**
	 * Taken from the "isPoweroff" extra. While it is true, the receiver ignores device SSID
	 * connections. onPause clears it, so a connection seen after the first pause is acted on.
	 */
	private boolean poweroffMode = false;
	
	/**
	 * Application-context Wi-Fi service fetched in onCreate. onStart and the connection receiver
	 * both use it, so they rely on onCreate having run first.
	 */
	private WifiManager wifiManager;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {		
		case R.id.button_local_photo:
			Intent intent = new Intent(this, LocalPhotoActivity.class);
			startActivity(intent);			
			break;
			
		case R.id.button_wifi_setting:
			Intent intent1 = new Intent(Settings.ACTION_WIFI_SETTINGS);
			startActivity(intent1);			
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onSetupViews() {
		super.onSetupViews();
	}

	@Override
	public void onLoadData() {
		super.onLoadData();
		
	}
	
	/**
	 * Shows the loading view, waits 300 ms on a new thread, then calls DeviceConnector.connect
	 * away from the UI thread. Both outcomes post back with runOnUiThread, because the loading
	 * view, the toast and the activity switch belong on the main thread.
	 */
	private void checkDeviceAndEnterHome() {
		showLoading(true);
		Thread checkThread = new Thread(new Runnable(){
			@Override
	        public void run() {
				try {
					// An interrupted sleep is ignored and the check goes on.
					Thread.sleep(300);
				} catch (Exception e) {
					
				}
				final boolean devHeartBeat = DeviceConnector.getInstance().connect(
						MyApplication.getAppContext(), true);
				if (devHeartBeat) {
					DebugLog.error("ConnectErrorAcitvity", "devHeartBeat yes");
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Intent i = new Intent(ConnectErrorActivity.this,
									HomeActivity.class);
							// CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity instance
							// and removes the activities above it. finish() also closes this
							// screen.
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(i);
							finish();
						}
					});
				} else {
					DebugLog.error("ConnectErrorAcitvity", "devHeartBeat no");
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// If the activity has been collected by the time this runs, the
							// reference is empty and nothing is shown.
							ConnectErrorActivity activity = activityRef.get();
							if (activity != null) {
								activity.showLoading(false);
								if (!activity.stopped) {
									Toast.makeText(ConnectErrorActivity.this.getApplicationContext(),
											R.string.string_connect_adr_failed, Toast.LENGTH_LONG)
											.show();
								}
							}
						}
					});
				}
			}
	    });
	    checkThread.start();
	}
	
    /**
     * Each time a scan completes, this logs the update flag, the result count and every SSID
     * found. It changes no state.
     */
    private BroadcastReceiver scanResultsReceiver = new BroadcastReceiver(){ 

	@Override 
	public void onReceive(Context context, Intent intent) { 
		Log.e("wifiscan", "EXTRA_RESULTS_UPDATED"); 

		boolean resultsUpdated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false); 
		Log.e("wifiscan", "EXTRA_RESULTS_UPDATED is " + resultsUpdated); 

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE); 
		List<ScanResult> results = wifiManager.getScanResults(); 
		Log.e("wifiscan","results.size() "+results.size()); 
		Iterator<ScanResult> iterator = results.iterator();
		while (iterator.hasNext()) { 
			ScanResult re = iterator.next(); 
			Log.e("wifiscan", "re.SSID is " + re.SSID); 

		} 


	} 
    }; 


	/**
	 * Acts on the state handed over on registration and on each change, and unregisters itself
	 * only when the device network is detected. A detected connection therefore ends listening,
	 * and checkDeviceAndEnterHome runs once per registration.
	 */
	private final BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The network-state broadcast carries its NetworkInfo in this extra. An intent without
			// it is ignored.
			final Parcelable parcelableExtra = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (null != parcelableExtra) {
				final NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
				DebugLog.error("ConnectErrorAcitvity", "mConnectionReceiver:" + networkInfo);
				if (networkInfo.isConnected()) {
					final WifiManager wifi = wifiManager;
					final WifiInfo wifiInfo = wifi.getConnectionInfo();
					// connected to the device's own Wi-Fi network
					if (null != wifiInfo && wifiInfo.getSSID() != null
							&& wifiInfo.getSSID().contains("PHILIPS") && !poweroffMode) {
						// The unregister is skipped when stopped is set, because onStop has
						// already removed the receiver by then.
						ConnectErrorActivity activity = activityRef.get();
						if(activity!=null && !activity.stopped) {
							try {
								unregisterReceiver(mConnectionReceiver);
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
						Util.setDeciceIP("192.168.1.254");
						checkDeviceAndEnterHome();					
						DebugLog.error("ConnectErrorAcitvity", "wifiInfo.getSSID() assume ADR:" + wifiInfo.getSSID());
						return;					
					}
				}
				// On disconnect or when another SSID is joined, listening continues.
			}
		}
	};
	
	/**
	 * Called from onStart. The matching unregister happens either in onStop or in the receiver
	 * itself.
	 */
	private void registerConnectionReceiver() {
		IntentFilter mIntentFilter = new IntentFilter();		
		mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(mConnectionReceiver, mIntentFilter);		
	}

   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.debug("ConnectErrorAcitvity", "onCreate");
		setContentView(R.layout.connect_error);
		Intent intent = getIntent();
		// Both modes come from boolean extras on the launching intent and default to false when
		// absent.
		updateMode = intent.getBooleanExtra("update",false);
		poweroffMode = intent.getBooleanExtra("isPoweroff", false);
				
		Button wifibt = (Button) findViewById(R.id.button_wifi_setting);
		Button localphotobtn = (Button) findViewById(R.id.button_local_photo);
		wifibt.setOnClickListener(this);	
		localphotobtn.setOnClickListener(this);	
		wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		activityRef = new WeakReference<ConnectErrorActivity>(this);
		

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();	
		DebugLog.info("ConnectErrorAcitvity", "onDestroy");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		// Two back presses within 2000 ms exit. The first press, or one after a gap over 2000 ms,
		// shows the toast and records the time. For example, presses at 10000 and 11500 ms exit,
		// since 1500 is not over 2000. Exiting passes EXIT=true to HomeActivity with the same
		// flags as a successful check, then finishes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (System.currentTimeMillis() - lastBackPressTime > 2000) {
				Toast.makeText(this, R.string.application_exit, Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				Intent i = new Intent(this, HomeActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("EXIT", true);
				startActivity(i);
				finish();				
			}
		} else {
			// Other keys go to the default handling.
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		DebugLog.debug("ConnectErrorAcitvity", "onNewIntent");

	}

	@Override
	protected void onPause() {
		DebugLog.info("ConnectErrorAcitvity", "onPause");
		super.onPause();	
		if(poweroffMode) {
			poweroffMode = false;
		}		
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.info("ConnectErrorAcitvity", "onResume");
		// Clears whatever Wi-Fi event listener NVTKitModel holds, each time this screen resumes.
		NVTKitModel.removeWifiEventListener();
	}

	@Override
	protected void onStart() {
		super.onStart();
		DebugLog.info("ConnectErrorAcitvity", "onStart");
		// Cleared before registering, so a receiver callback that arrives during registration sees
		// the activity as started and unregisters itself.
		stopped = false;
		registerConnectionReceiver();

		IntentFilter mIntentFilter = new IntentFilter(); 
	        mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION); 
        registerReceiver(scanResultsReceiver, mIntentFilter); 
        // Starts a scan whose results arrive in scanResultsReceiver. The configured-network list
        // below may be null and is only logged.
        wifiManager.startScan(); 
        Log.e("wifiscan", "startScans "); 
        
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
        Iterator<WifiConfiguration> iterator = configuredNetworks.iterator();
	while (iterator.hasNext()) {
		WifiConfiguration re = iterator.next(); 
		Log.e("wifiscan", "config SSID:" + re.SSID); 
	}
        }
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugLog.info("ConnectErrorAcitvity", "onStop");
		stopped = true;
		
		try {
			// Pairs with the registration in onStart. It throws when the receiver has already
			// unregistered itself.
			unregisterReceiver(mConnectionReceiver);
		} catch(Exception e) {
			e.printStackTrace();
		}
		unregisterReceiver(scanResultsReceiver);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		DebugLog.info("ConnectErrorAcitvity", "onWindowFocusChanged :" + hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}

}
