/*
 * Declares callbacks for a download flow: Listener reports loaded UpdateInfo items, errors,
 * completion, and one or many boolean state changes; Base is empty.
 */
package com.philips.GoSure.home.callback;

import com.philips.GoSure.home.update.UpdateInfo;

import java.util.List;

public abstract interface DownloadCallbacks
{
	public abstract class Base
	{
	}

	public interface Listener
	{
		public abstract void onItemsLoaded(List<UpdateInfo> infos);
		public abstract void onError(String error);
		public abstract void onFinished();
		public abstract void onStatesChanged(boolean[] states);
		public abstract void onStateChanged(boolean state);
	}

}
