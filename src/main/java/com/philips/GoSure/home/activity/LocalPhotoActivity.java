/*
 * Hosts a single LocalFragment in the local_photo_fragment container and registers an empty
 * handler as the NVTKitModel Wi-Fi event listener. After the layout is set, initPhotoFragment
 * either reuses a fragment the manager already holds in that container or creates a new one. A new
 * fragment is added through showFragment, which records the visible fragment in currentFragment.
 */
package com.philips.GoSure.home.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.ntk.nvtkit.NVTKitModel;
import com.philips.GoSure.R;
import com.philips.GoSure.home.fragment.LocalFragment;
import com.philips.GoSure.ui.base.BaseActivity;

public class LocalPhotoActivity extends BaseActivity {

	private LocalFragment photoFragment;
	private Fragment currentFragment;	

	/**
	 * It has no handleMessage override, so Handler's default discards any message it receives. It
	 * is bound to the main looper, since the activity is constructed on that thread.
	 */
	private Handler wifiEventHandler = new Handler() {
		
	};
	
	private void showFragment(Fragment fragment) {
		FragmentTransaction transaction = this
				.getSupportFragmentManager().beginTransaction();
		// A fragment not yet added is added to the container, and one already added is shown. In
		// both cases the previous current fragment is hidden first, and currentFragment is updated
		// after the commit.
		if (!fragment.isAdded()) {
			if (currentFragment == null) {
				transaction.add(R.id.local_photo_fragment, fragment);
			} else {
				transaction.hide(currentFragment).add(R.id.local_photo_fragment, fragment);
			}
		} else {
			if (currentFragment == null) {
				transaction.show(fragment);
			} else {
				transaction.hide(currentFragment).show(fragment);
			}		
		}
		transaction.commit();
		currentFragment = fragment;
	}

	private void initPhotoFragment() {
		// The fragment is created and shown once; a restored one is reused.
		if (photoFragment == null) {
			// After the activity is recreated, the manager may already hold the fragment in the
			// container. Adopting it avoids adding a second copy.
			Fragment restored = getSupportFragmentManager().findFragmentById(R.id.local_photo_fragment);
			if (restored instanceof LocalFragment) {
				photoFragment = (LocalFragment) restored;
				currentFragment = restored;
				return;
			}
			photoFragment = new LocalFragment();
			showFragment(photoFragment);			
		}
	}

@Override
   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_local_photo);
       initPhotoFragment();
       // ConnectErrorActivity's onResume removes this listener again.
       NVTKitModel.setWifiEventListener(wifiEventHandler);
       Log.d("LocalPhotoActivity","onCreate");
   }

}
