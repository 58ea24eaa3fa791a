/*
 * Declares ViewListener callbacks for a view being shown, toggled, cancelled or dismissed; Base is
 * empty.
 */
package com.philips.GoSure.home.callback;

public abstract interface UiCallbacks
{
	public abstract class Base
	{
	}

	public interface ViewListener
	{
		public abstract void onShow();
		public abstract void onToggled(boolean toggled);
		public abstract void onCancel();
		public abstract void onDismiss();
	}
}
