/*
 * Shows an animation while the phone's Wi-Fi is pointed back at the device's network, then hands
 * off to HomeActivity once the device answers. onStart asks AdrWifiManager to join either the SSID
 * passed in the launch intent or the saved one, registers the network-state and supplicant
 * receivers, and arms a 50 s timeout. When the network-state receiver sees the phone on the target
 * SSID, it starts a heartbeat that calls DeviceConnector up to three times. Success saves
 * credentials, detects the device model and opens HomeActivity. Repeated authentication errors,
 * heartbeat failure or the timeout remove the networks, restore Wi-Fi and show a dialog that leads
 * to WifiListActivity.
 */
package com.philips.GoSure.home.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.ntk.nvtkit.NVTKitModel;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.DeviceConfig.ConnectionState;
import com.philips.GoSure.DeviceConfig.DeviceModel;
import com.philips.GoSure.MyApplication;
import com.philips.GoSure.MyApplication.ForegroundState;
import com.philips.GoSure.R;
import com.philips.GoSure.helper.AdrWifiManager;
import com.philips.GoSure.helper.DebugLog;
import com.philips.GoSure.helper.DeviceConnector;
import com.philips.GoSure.home.view.ConfirmDialog;
import com.philips.GoSure.ui.base.BaseActivity2;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Runs in one of two modes chosen from the launch intent: INIT (first pairing,
 * ConnectionState.CONNECTING) or resume (reconnect to the saved SSID, ConnectionState.RESUMING).
 */
public class ResumingWifiActivity extends BaseActivity2 {
	private static final String TAG = "ResumingWifiActivity"; 
	
	/**
	 * Weak self-reference read by connectionReceiver to check isStopped before it unregisters
	 * itself.
	 */
	private WeakReference<ResumingWifiActivity> activityRef;
	private AnimationDrawable animation;
	/**
	 * Set in onStop and cleared in onStart; a stopped activity does not queue further heartbeat
	 * retries.
	 */
	private boolean isStopped = false;
	@SuppressWarnings("unused")
	private boolean isPaused = false;
	/**
	 * Created on the main thread, so runnables posted from the heartbeat's worker thread still run
	 * on the UI looper.
	 */
	private Handler connectHandler = new Handler();   // heartbeat retries and delayed receiver registration
	
	private String targetSsid = null;
	private String targetPassword = null;
	private String targetCap = null;
	/**
	 * Overwritten in onCreate and onStart; true means the intent credentials are saved to
	 * DeviceConfig after a successful heartbeat.
	 */
	private boolean isInit = true;
	/**
	 * True from the moment the target SSID is joined until the heartbeat succeeds or gives up;
	 * while true the back key is swallowed.
	 */
	private boolean isConnecting = false;
	/**
	 * Reset to 0 in onStart and after the third failed heartbeat.
	 */
	private int retryCount =0;  // heartbeat retries
	/**
	 * Holds only the 50 s connection timeout, so clearing it cancels that timeout without touching
	 * connectHandler's work.
	 */
	private Handler timeoutHandler = new Handler();
	private WifiManager wifiManager;
	
	private final BroadcastReceiver searchResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DebugLog.debug(TAG, "mSerachResultReceiver onReceive");
			String action = intent.getAction();
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				List<ScanResult> networkList = AdrWifiManager.getInstance().getWifiManager().getScanResults();
				try {
					for (ScanResult network : networkList) {
						if (!network.SSID.equals(DeviceConfig.getInstance().getSsid(context))) {
							continue;
						}
						String quotedSsid = "\"" + network.SSID + "\"";
						String ssid = DeviceConfig.getInstance().getSsid(context);
						String pwd = DeviceConfig.getInstance().getPassword(context);
						String cap = DeviceConfig.getInstance().getCapability(
								context);
						boolean isConnected = AdrWifiManager.getInstance()
								.connectWifi(ssid, pwd, cap);
						if (isConnected) {
							// stop listening for scan results once connecting succeeds
							unregisterReceiver(searchResultReceiver);
						}
					}
				} catch (Exception e) {
				}
			}
		}
	};
    // if the phone use the wrong wifi ,then use the resuming wifi to connect the right wifi
	private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DebugLog.debug(TAG, "mConnectionReceiver onReceive");
			// Fires on NETWORK_STATE_CHANGED_ACTION and acts only once the phone reports a
			// connected network.
			NetworkInfo networkInfo = (NetworkInfo) intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (networkInfo != null) {
				DebugLog.error(TAG, "mConnectionReceiver:" + networkInfo);
				if (networkInfo.isConnected()) {
					WifiInfo currWifiInfo = AdrWifiManager.getInstance()
							.getWifiManager().getConnectionInfo();
					if (currWifiInfo != null && currWifiInfo.getSSID() != null) {
						// WifiInfo.getSSID() returns the name wrapped in double quotes, so the
						// target is quoted the same way before comparing; for example, abc is
						// compared as "abc" with the quotes included.
						String ssid = null;
						if (targetSsid != null) {
							ssid = "\"" + targetSsid + "\"";
						} else {
							ssid = "\""
									+ DeviceConfig.getInstance().getSsid(
											context) + "\"";
						}
						DebugLog.error(TAG, "Our target is:" + ssid
								+ ", but connect to:" + currWifiInfo.getSSID());
						if (currWifiInfo.getSSID().equals(ssid)) {
							ResumingWifiActivity activity = activityRef.get();
							// Unregistering is skipped after onStop because onStop has already
							// unregistered both receivers.
							if (activity != null && !activity.isStopped) {
								try {
									// Registered until the target matches, then unregistered
									// while the heartbeat runs.
									unregisterReceiver(connectionReceiver);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// continue to obtain device type and so on
							isConnecting = true;
							AdrWifiManager.getInstance().setPendingNetworkId(-1);
							connectHandler.postDelayed(heartbeatRunnable, 300);
							return;
						} else {
							// Connected, but to some other network: the join is reissued for the
							// intended SSID, and the receiver stays registered to check the next
							// state change.
							wifiManager = AdrWifiManager.getInstance()
									.getWifiManager();
							if (targetSsid != null) {
								AdrWifiManager.getInstance().connectWifi(targetSsid, targetPassword, targetCap);
							} else {
								String ssid2 = DeviceConfig.getInstance()
										.getSsid(context);
								if (ssid2 != null) {
									String pwd2 = DeviceConfig.getInstance()
											.getPassword(context);
									String cap2 = DeviceConfig.getInstance()
											.getCapability(context);
									AdrWifiManager.getInstance().connectWifi(
											ssid2, pwd2, cap2);
								}
							}
						}
					}
				}
			}
		}
	};
	
    /**
     * Counts authentication errors for the life of this instance; onStart does not reset it.
     */
    private int supplicantErrorCount = 0;
	private final BroadcastReceiver supplicantReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DebugLog.debug(TAG, "mSupplicantReceiver onReceive");
			// A missing extra defaults to 1000, which never matches ERROR_AUTHENTICATING, so such
			// broadcasts are ignored.
			int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 1000);
			if (supl_error == WifiManager.ERROR_AUTHENTICATING) {
				// The first three authentication errors are only counted; the fourth (count
				// already 3) abandons the attempt.
				if (supplicantErrorCount < 3) {
				    supplicantErrorCount ++;
				} else {
					unregisterReceivers();
					String ssid = DeviceConfig.getInstance().getSsid(context);
					if (ssid != null) {
						AdrWifiManager.getInstance().removeNetworkBySsid(ssid);
					}
					if (targetSsid != null) {
						AdrWifiManager.getInstance().removeNetworkBySsid(targetSsid);
					}
					// Clearing the saved SSID means a later resume has no network to rejoin until
					// the user picks one again.
					DeviceConfig.getInstance().saveSsid(context, null);
					isConnecting = false;
					// Both handlers are cleared so the timeout and any pending heartbeat cannot
					// show a second failure dialog.
					timeoutHandler.removeCallbacksAndMessages(null);
					connectHandler.removeCallbacksAndMessages(null);
					showConfirmDialog(R.string.string_wifi_connect_auth_fail);
					AdrWifiManager.getInstance().restoreWifi();
				}
			}
		}
	};
	
	private ConfirmDialog confirmDialog = null;
	/**
	 * The only way out of every failure dialog: it reopens WifiListActivity, reusing an existing
	 * instance, and closes this screen.
	 */
	private ConfirmDialog.ConfirmListener dialogListener = new ConfirmDialog.ConfirmListener() {
		@Override
		public void onConfirm() {
			Intent intent = new Intent(ResumingWifiActivity.this, WifiListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			ResumingWifiActivity.this.finish();
		}
	};
	
	/**
	 * Keeps at most one dialog; a previous one is dismissed first, and the new one can only be
	 * closed through its confirm button.
	 */
	private void showConfirmDialog(int resId) {
		if (null != confirmDialog) {
			try {
				confirmDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		confirmDialog = new ConfirmDialog(ResumingWifiActivity.this,
				dialogListener, resId);
		confirmDialog.setCancelable(false);
		confirmDialog.setCanceledOnTouchOutside(false);
		confirmDialog.show();
	}
	
	private void registerConnectionReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(connectionReceiver, filter);
	}
	
	private void registerSupplicantReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		registerReceiver(supplicantReceiver, filter);
	}
	
	/**
	 * Picks the device model from the firmware version string and stores it both in memory and
	 * persisted by enum name.
	 */
	private void initDeviceType() {
		DeviceModel deviceType = DeviceModel.DEVICE_820;
		String qry =  NVTKitModel.qryFWVersion();
		// No reply: the model falls back to DEVICE_820, except under a zh language and CN country
		// locale, where DEVICE_730I is assumed.
		if (qry == null) {
			deviceType = DeviceModel.DEVICE_820;
			String language = Locale.getDefault().getLanguage();
			String region = Locale.getDefault().getCountry();
			if (language.equals("zh") && "CN".equals(region)) {
				deviceType = DeviceModel.DEVICE_730I;
			} 
		} else if (qry.contains("VR")) {
			Log.e("devuser", "qryFWVersion : "+ qry);
			deviceType = DeviceModel.DEVICE_920;
		} else if (qry.contains("ADR730i")) {
			deviceType = DeviceModel.DEVICE_730I;
		} else {
			deviceType = DeviceModel.DEVICE_820;
		}
		DeviceConfig.getInstance().setDeviceModel(deviceType);
		DeviceConfig.getInstance().saveDeviceType(ResumingWifiActivity.this, deviceType.name());
	}
	
	/**
	 * Each unregister is wrapped separately because unregistering a receiver that is not
	 * registered throws, and one failure must not skip the other.
	 */
	private void unregisterReceivers() {
		try {
			unregisterReceiver(connectionReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			unregisterReceiver(supplicantReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posted on connectHandler, then does its blocking DeviceConnector call on a new thread so the
	 * UI thread is never blocked.
	 */
	private Runnable heartbeatRunnable = new Runnable() {
		@Override
		public void run() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Drops any queued retry and also a still-pending 3 s receiver registration
					// from onStart.
					connectHandler.removeCallbacksAndMessages(null);
					boolean isSucc = DeviceConnector.getInstance().connect(MyApplication.getAppContext(), false);
					if (isSucc) {
						// Cancels the 50 s timeout so it cannot fire after success.
						timeoutHandler.removeCallbacksAndMessages(null);
						MyApplication.getInstance().setForegroundState(ForegroundState.FRONT);
						DeviceConfig.getInstance().setConnectionState(ConnectionState.CONNECTED);
						// Only the first pairing saves the intent's SSID, password and capability;
						// a resume keeps what is already saved.
						if (isInit) {
							DeviceConfig.getInstance().saveSsid(ResumingWifiActivity.this, targetSsid);
							DeviceConfig.getInstance().savePassword(ResumingWifiActivity.this, targetPassword);
							DeviceConfig.getInstance().saveCapability(ResumingWifiActivity.this, targetCap);
						}
						
						try {
							Thread.sleep(300);
						} catch (Exception e) {
						}
						
						// Runs after the short sleep, since it queries the firmware version over
						// the fresh connection.
						initDeviceType();
						
						Intent intent = new Intent(ResumingWifiActivity.this, HomeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						// Cleared before finishing so the back key is no longer swallowed during
						// the transition.
						isConnecting = false;
						ResumingWifiActivity.this.finish();
						
						Intent intent2 = new Intent("com.philips.GoSure.MyApplication.action_device_connected");
						sendBroadcast(intent2);	
					} else {
						// After onStop the failure is dropped silently; onStart restarts the whole
						// sequence.
						if (!isStopped) {
							retryCount ++;
							Log.e(TAG, "heartbeat failed, mRetryCount:" + retryCount);
							// Traced: failures raise the count to 1 and 2 and are retried 500 ms
							// later; the third failure makes it 3 and gives up, for three attempts
							// in all.
							if (retryCount < 3) {
								connectHandler.postDelayed(heartbeatRunnable, 500);
							} else {
								retryCount = 0;
								isConnecting = false;
								timeoutHandler.removeCallbacksAndMessages(null);
								// The cleanup touches the dialog and other UI, so it is moved back
								// to the main thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AdrWifiManager.getInstance().setPendingNetworkId(
														-1);
										String ssid = DeviceConfig.getInstance()
												.getSsid(ResumingWifiActivity.this);
										if (ssid != null) {
											AdrWifiManager.getInstance()
													.removeNetworkBySsid(ssid);
										}
										if (targetSsid != null) {
											AdrWifiManager.getInstance()
													.removeNetworkBySsid(targetSsid);
										}
										showConfirmDialog(R.string.string_connect_adr_failed);
										AdrWifiManager.getInstance()
												.restoreWifi();
										// A failed first pairing forgets the saved SSID; a failed
										// resume keeps it for the next try.
										if (DeviceConfig.getInstance()
												.getConnectionState() == ConnectionState.CONNECTING) {
											DebugLog.error(TAG,
													"start WifiListActivity when no heart beat");
											isConnecting = false;
											DeviceConfig.getInstance().saveSsid(
													ResumingWifiActivity.this,
													null);
										} else if (DeviceConfig.getInstance()
												.getConnectionState() == ConnectionState.RESUMING) {
											DebugLog.error(
															TAG,
															"start WifiListActivity when no heart beat on resuming");
											isConnecting = false;
										}
									}
								});
							}
						}
					}
				}
			}).start();
		}
	};
	/**
	 * Time of the last back press that showed the exit toast; it is compared against a 2 s window.
	 */
	private long lastBackPressTime;

	@Override
	public void initViews() {
		super.initViews();
	}

	@Override
	public void initListeners() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.debug(TAG, "onCreate");
		setContentView(R.layout.resuming_connection);
		
		Intent intent = getIntent();
		// Only an INIT launch supplies credentials; otherwise the target fields stay null and
		// onStart falls back to the saved SSID.
		if (intent != null && intent.getBooleanExtra("INIT", false)) {
		    targetSsid = getIntent().getStringExtra("SSID");
		    targetPassword = getIntent().getStringExtra("PASSWORD");
		    targetCap = getIntent().getStringExtra("CAP");
			DeviceConfig.getInstance().setConnectionState(ConnectionState.CONNECTING);
			isInit = true;
		} else {
			DeviceConfig.getInstance().setConnectionState(ConnectionState.RESUMING);
			isInit = false;
		}
		activityRef = new WeakReference<ResumingWifiActivity>(this);
		ImageView view = (ImageView) findViewById(R.id.resuming_anim);
		animation = (AnimationDrawable) view.getDrawable();
		animation.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Created in onCreate and stopped here; this assumes onCreate found an AnimationDrawable
		// in resuming_anim.
		animation.stop();
		animation = null;
		DebugLog.info(TAG, "onDestroy");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every back key-down is consumed, so the default finish never runs; other keys go to the
		// superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (!isConnecting) {
				// During first pairing, back abandons the attempt and hands Wi-Fi back through
				// AdrWifiManager.
				if (isInit) {
					finish();
					AdrWifiManager.getInstance().disconnectPhilipsNetwork();
					AdrWifiManager.getInstance().restoreWifi();
				} else {
					// Resume mode needs two presses within 2000 ms; for example, presses at t=0
					// and t=1500 ms open HomeActivity with EXIT, while a second press at t=2500 ms
					// only shows the toast again.
					if ((System.currentTimeMillis() - lastBackPressTime) > 2000L) {
						Toast.makeText(this, R.string.application_exit, Toast.LENGTH_SHORT).show();
						lastBackPressTime = System.currentTimeMillis();
					} else {
						Intent intent = new Intent(ResumingWifiActivity.this, HomeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("EXIT", true);
						startActivity(intent);
						finish();
					}
				}
			}
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		DebugLog.debug(TAG, "onNewIntent");
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		DebugLog.info(TAG, "onPause");
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.info(TAG, "onResume");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		DebugLog.debug(TAG, "onStart");
		boolean needDelay = false;
		// Each start begins a fresh attempt: the connecting flag and retry count are reset and the
		// device link is dropped first.
		isConnecting = false;
		retryCount = 0;
		
		deviceConnector.disconnect();
		
		String ssid = DeviceConfig.getInstance().getSsid(this);
		WifiInfo wifiInfo = AdrWifiManager.getInstance().getWifiManager().getConnectionInfo();
		
		DebugLog.error(TAG, "WifiInfo : " + wifiInfo);
		DebugLog.error(TAG, "SSID : " + targetSsid);
		// Intent credentials take precedence over the saved SSID; if neither exists, no join is
		// issued, but the receivers and timeout are still set up.
		if (targetSsid != null) {
			if (wifiInfo == null || !wifiInfo.getSSID().equals("\"" + targetSsid + "\"")) {
				AdrWifiManager.getInstance().connectWifi(targetSsid, targetPassword, targetCap); 
			} else {
				// Already on the target SSID: the join is reissued, and receiver registration
				// waits 3 s so this immediate state change does not start the heartbeat early.
				needDelay = true;
				AdrWifiManager.getInstance().connectWifi(targetSsid, targetPassword, targetCap); 
			}
			
			DeviceConfig.getInstance().setConnectionState(ConnectionState.CONNECTING);
			isInit = true;
		} else if (ssid != null) {
			String pwd = DeviceConfig.getInstance().getPassword(this);
			String cap = DeviceConfig.getInstance().getCapability(this);
			String savedSsid = DeviceConfig.getInstance().getSsid(this);
			if (wifiInfo == null || !wifiInfo.getSSID().equals("\"" + savedSsid + "\"")) {
				AdrWifiManager.getInstance().connectWifi(savedSsid, pwd, cap);
			} else {
				needDelay = true;
				AdrWifiManager.getInstance().connectWifi(savedSsid, pwd, cap);
			}
			
			DeviceConfig.getInstance().setConnectionState(ConnectionState.RESUMING);
			isInit = false; 
		}
		
		isStopped = false;
		if (needDelay) {
			connectHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					registerConnectionReceiver();
					registerSupplicantReceiver();
				}
			}, 3000);
		} else {
    		registerConnectionReceiver();
    		registerSupplicantReceiver();
		}
		
		// Overall limit of 50 s from onStart; the heartbeat's success path and onStop both cancel
		// it.
		timeoutHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				timeoutHandler.removeCallbacksAndMessages(null);
				connectHandler.removeCallbacksAndMessages(null);
				String ssid = DeviceConfig.getInstance().getSsid(ResumingWifiActivity.this);
				if (ssid != null) {
					AdrWifiManager.getInstance().removeNetworkBySsid(ssid);
				}
				if (targetSsid != null) {
					AdrWifiManager.getInstance().removeNetworkBySsid(targetSsid);
				}
				unregisterReceivers();
				showConfirmDialog(R.string.string_connect_adr_failed);
				AdrWifiManager.getInstance().restoreWifi();
				// As in the heartbeat failure path, only a first pairing clears the saved SSID.
				if (DeviceConfig.getInstance().getConnectionState() == ConnectionState.CONNECTING) {
					DeviceConfig.getInstance().saveSsid(ResumingWifiActivity.this, null);
				}
				AdrWifiManager.getInstance().setPendingNetworkId(-1);
				isConnecting = false;
				DebugLog.error(TAG, "start WifiListActivity when mConnectTimeout");
			}
		}, 50 * 1000);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		DebugLog.info(TAG, "onStop");
		isStopped = true;
		// Receivers are registered again on every onStart, so they are always removed here to keep
		// register and unregister calls paired.
		unregisterReceivers();
		if (null != confirmDialog) {
			try {
				confirmDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Cancels pending heartbeats, delayed registration and the timeout; a heartbeat thread
		// already running can still finish its call.
		connectHandler.removeCallbacksAndMessages(null);
		timeoutHandler.removeCallbacksAndMessages(null);
	}
}
