/*
 * Decodes an image file off the UI thread and shows it in an ImageView, unless the view has since
 * been given a different tag. The constructor tags the view and sets a placeholder, and loadBitmap
 * decodes in doInBackground. showBitmap then runs in onPostExecute and shows either the result or
 * a failure background. Bitmaps that are not shown are recycled there.
 */
package com.philips.GoSure.home.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.R;
import com.philips.GoSure.helper.DebugLog;

import java.lang.ref.WeakReference;

public class LoadImageTask extends AsyncTask {

	private String logTag = "CreateBitmapTask";
	/**
	 * Held weakly so that a pending task does not keep the view alive.
	 */
	private WeakReference<ImageView> imageRef;
	private String imageTag;

	public LoadImageTask(String tag, ImageView imageView) {
		imageRef = new WeakReference<ImageView>(imageView);
		imageTag = tag;
		imageView.setTag(imageTag);
		if (imageView != null) {
			imageView.setBackgroundResource(R.drawable.placeholder);
		}
	}

	/**
	 * params[0] is the file path; a null path or any exception yields null.
	 */
	protected Bitmap loadBitmap(String... params) {
		try {
			String path = params[0];
			if (path != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bitmap = BitmapFactory.decodeFile(path, options);
				if (DeviceConfig.getInstance().getDeviceModel() == DeviceConfig.DeviceModel.DEVICE_920) {
					// only display left
					int bwidth = bitmap.getWidth();
					int bheight = bitmap.getHeight();
					// For this model only the left half is kept: a 1920x1080 image becomes
					// 960x1080, and the full-size source is recycled at once.
					Bitmap tmpBitmap = Bitmap.createBitmap(bitmap, 0, 0, bwidth / 2, bheight, null, false);
					bitmap.recycle();
					bitmap = tmpBitmap;
				}
				return bitmap;
			}
		} catch (Exception e) {
			DebugLog.error(logTag, e.getMessage());
		}
		return null;
	}

	protected void showBitmap(Bitmap bitmap) {
		ImageView imageView;
		// A failed load sets the failure background, but only when the view still carries this
		// task's tag, and it recycles the bitmap the view was showing.
		if (bitmap == null && imageRef != null) {
			imageView = imageRef.get();
			if (imageView != null) {
				Object tag = imageView.getTag();
				if (tag instanceof String && tag != null && ((String) tag).equals(imageTag)) {
					Drawable drawable = imageView.getDrawable();
					if (drawable instanceof BitmapDrawable) {
						Bitmap tmp = ((BitmapDrawable) drawable).getBitmap();
						imageView.setImageDrawable(null);
						if (tmp != null) {
							tmp.recycle();
							tmp = null;
						}
					}
					imageView.setBackgroundResource(R.drawable.placeholder_failed);
				}
			}
		}

		// A cancelled task recycles its result instead of showing it.
		if (isCancelled()) {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		} else if (imageRef != null) {
			imageView = imageRef.get();
			if (imageView != null) {
				Object tag = imageView.getTag();
				// The tag check keeps a view that was rebound to another tag from getting this
				// bitmap; in that case, or when the view was collected, the new bitmap is recycled
				// instead.
				if (tag instanceof String && tag != null && ((String) tag).equals(imageTag) && bitmap != null) {
					Drawable drawable = imageView.getDrawable();
					// The old bitmap is detached before it is recycled, so the view never draws a
					// recycled bitmap.
					if (drawable instanceof BitmapDrawable) {
						Bitmap tmp = ((BitmapDrawable) drawable).getBitmap();
						imageView.setImageDrawable(null);
						if (tmp != null) {
							tmp.recycle();
							tmp = null;
						}
					}
					imageView.setImageBitmap(bitmap);
				} else if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
			} else if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}

	/**
	 * Receives progress from onProgressUpdate and does nothing here.
	 */
	protected void onProgress(String... progress) {
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return loadBitmap((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showBitmap((Bitmap) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		onProgress((String[]) values);
	}

}
