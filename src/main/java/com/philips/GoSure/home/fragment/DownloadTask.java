/*
 * Downloads one file from a URL into local photo or movie storage on an AsyncTask, resuming from a
 * partial ".tmp" file when one exists. execute takes the URL and a command string. onPreExecute
 * reports the start, download runs on the worker thread, progress goes through publishProgress to
 * reportProgress, and finishDownload reports the end. The listener is held weakly, and each
 * callback is skipped once the listener has been collected.
 */
package com.philips.GoSure.home.fragment;

import android.os.AsyncTask;

import com.ntk.util.Util;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.helper.AdrUtil;
import com.philips.GoSure.helper.DebugLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends AsyncTask {

	public class DownloadProgress {
	}

	public interface DownloadListener {

		public void onProgress(String... progress);

		public void onDownloadStart(String fileName);

		public void onDownloadFinished(String path);

	}

	/**
	 * True from onPreExecute until finishDownload runs, and read through isDownloading.
	 */
	private boolean downloading = false;
	/**
	 * The last published progress in hundredths of a percent (0 to 10000); progress is published
	 * only when this integer grows.
	 */
	private int lastProgress = 0;
	private WeakReference<DownloadListener> listenerRef;
	/**
	 * Set by the constructor and read by onPreExecute, so onDownloadStart sees the constructor's
	 * name; download later replaces it with a name built from the command and the device model.
	 */
	private String fileName;

	public DownloadTask(DownloadListener notifyListener, String fileName) {
		listenerRef = new WeakReference<DownloadListener>(notifyListener);
		this.fileName = fileName;
	}

	/**
	 * params[0] is the URL and params[1] the command. Every path returns null, so
	 * onDownloadFinished always receives null. If the final file already exists, nothing is
	 * fetched.
	 */
	protected String download(String... params) {
		lastProgress = 0;

		int count;

		try {

			String url = params[0];
			String cmd = params[1];

			if (DeviceConfig.getInstance().getDeviceModel() == DeviceConfig.DeviceModel.DEVICE_920) {
				String selection[] = url.split("/");
				// The second-to-last URL segment chooses the name variant: for ".../VR/A.MP4" it
				// is "VR".
				if("VR".equals(selection[selection.length-2])){
					fileName = AdrUtil.buildAdrName(cmd, true,"VR");
				}else {
					fileName = AdrUtil.buildAdrName(cmd, true,"Normal");
				}

			} else if (DeviceConfig.getInstance().getDeviceModel() == DeviceConfig.DeviceModel.DEVICE_730I) {
				fileName = AdrUtil.buildAdrName(cmd,DeviceConfig.DeviceModel.DEVICE_730I,"Normal");
			} else {
				fileName = AdrUtil.buildAdrName(cmd, false, "Normal");
			}

			URL connectUrl = new URL(params[0]);
			DebugLog.error("jdoe", "DownloadFileFromURL start download:" + connectUrl);
			URLConnection connection = connectUrl.openConnection();

			String path;
			// Names that contain JPG or jpg as an exact word go to the photo folder; all others go
			// to the movie folder.
			if (Util.isContainExactWord(fileName, "JPG") || Util.isContainExactWord(fileName, "jpg")) {
				path = Util.local_photo_path + "/" + fileName;
			} else {
				path = Util.local_movie_path + "/" + fileName;
			}
			if (!new File(path).exists()) {
				File tempfile = new File(path + ".tmp");
				// The file is opened in append mode and paired with a Range header built from the
				// temp file's length, so a resumed transfer adds only the missing bytes. Example:
				// 4000 bytes already on disk send "bytes=4000-".
				OutputStream output = new FileOutputStream(path + ".tmp", true);
				InputStream input = null;
				try {
					connection.setRequestProperty("Range", "bytes=" + tempfile.length() + "-");
					connection.connect();
					int totalLength = connection.getContentLength();
					input = new BufferedInputStream(connection.getInputStream());

					byte data[] = new byte[1024];

					// Counting starts at the bytes already on disk, and the size reported is the
					// server's remaining length plus those bytes. Example: 4000 on disk and 6000
					// remaining give a size of 10000; after one 1024-byte read, total is 5024 and
					// progress is 5024.
					long total = 0 + tempfile.length();
					long downloadedSize = tempfile.length();
					new DownloadProgress();
					// Only this first update carries the file name as a third element; later
					// updates carry two.
					publishProgress(new String[]{total + "", (totalLength + downloadedSize) + "", fileName});
					while (!isCancelled() && (count = input.read(data)) != -1) {
						total += count;
						output.write(data, 0, count);
						if (lastProgress < (int) (10000 * total / (totalLength + downloadedSize))) {
							lastProgress = (int) (10000 * total / (totalLength + downloadedSize));
							publishProgress(new String[]{total + "", (totalLength + downloadedSize) + ""});
							DebugLog.error("mProgress", lastProgress + "");
							DebugLog.error("mProgress", total + "");
						}
					}
					output.flush();
				} finally {
					// The nested finally closes the input even if closing the output throws.
					try {
						output.close();
					} finally {
						if (input != null) {
							input.close();
						}
					}
				}

				// The rename happens only after the stream ends, so the final path holds only
				// complete files. On cancel or an exception the temp file stays for the next resume.
				if (!isCancelled()) {
					tempfile.renameTo(new File(path));
				}
			}
		} catch (Exception e) {
			DebugLog.error("Error: ", e.getMessage());
		}

		return null;
	}

	/**
	 * Clears the downloading flag before the listener is notified.
	 */
	protected void finishDownload(String result) {
		downloading = false;
		if (listenerRef != null && listenerRef.get() != null) {
			listenerRef.get().onDownloadFinished(result);
		}
		DebugLog.error("onPostExecute", "onPostExecute");
	}

	public boolean isDownloading() {
		return downloading;
	}

	protected void reportProgress(String... progress) {
		if (listenerRef != null && listenerRef.get() != null) {
			listenerRef.get().onProgress(progress);
		}
		DebugLog.error("jdoe", "onProgressUpdate:" + progress);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return download((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		finishDownload((String) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		downloading = true;
		if (listenerRef != null && listenerRef.get() != null) {
			listenerRef.get().onDownloadStart(fileName);
		}
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		reportProgress((String[]) values);
	}
}
