/*
 * Displays a non-cancelable progress dialog with a title, a bar, a percent and a megabyte detail
 * line, driven by a caller passing byte counts to update. It downloads nothing itself. Cancel
 * clicks go to a listener the caller may set after construction.
 */
package com.philips.GoSure.home.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.philips.GoSure.R;

import java.text.DecimalFormat;

public class DownloadProgressDialog extends Dialog
{
	private Context context;

	private ProgressBar progressBar;

	private TextView cancelView;

	private TextView nameView;

	private TextView percentView;

	private TextView detailView;

	private DecimalFormat format = new DecimalFormat("0.#");

	private View.OnClickListener cancelListener;

	private String title;

	public DownloadProgressDialog(Context context, String name)
	{
		super(context, R.style.progress_dialog_style);
		title = name;
		initView(context);
	}
	
	/**
	 * Rounds to one decimal, and the "0.#" pattern drops a trailing zero: 1572864 bytes gives 1.5,
	 * and 3145728 gives 3.0, shown as "3".
	 */
	private String formatMegabytes(long bytes) {
		return format.format(Math.round(bytes / 1024.0 / 1024.0 * 10) / 10.0);
	}
	
	private String formatProgress(long downloaded, long total) {
		return formatMegabytes(downloaded) + "MB/" + formatMegabytes(total) + "MB";
	}

	private void initView(Context context)
	{
		this.context = context;
		if (this.context != null)
		{
			View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_download_progress, null);
			progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
			cancelView = (TextView) view.findViewById(R.id.cancel);
			// Forwards to whatever listener is set at click time, so setCancelListener may come
			// after construction.
			cancelView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (cancelListener != null)
					{
						cancelListener.onClick(v);
					}
				}
			});
			nameView = (TextView) view.findViewById(R.id.progress_name);
			nameView.setText(title);
			percentView = (TextView) view.findViewById(R.id.progress_percent);
			detailView = (TextView) view.findViewById(R.id.progress_detail);

			setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			setCancelable(false);
		}
	}

	/**
	 * Replaces any earlier listener; null makes cancel clicks do nothing.
	 */
	public void setCancelListener(View.OnClickListener listener)
	{
		cancelListener = listener;
	}
	
	/**
	 * Expects values[0] as the current and values[1] as the total byte count in decimal; both are
	 * read before the try, so fewer than two values throws. A parse failure is swallowed and
	 * leaves the views unchanged. Example: "1572864" and "3145728" give ratio 50.0, percent 50,
	 * bar 5000 and detail "1.5MB/3MB". A current above the total is capped at 100%.
	 */
	public void update(String... values)
	{
		String strCurrent = values[0];
		String strTotal = values[1];
		try
		{
			long longCurrent =Long.parseLong(strCurrent);
			long longTotal = Long.parseLong(strTotal);
			
			double ratio = (double) (100L * longCurrent) / longTotal;
			int percent = (int) ratio;
			
			if (percent > 100) percent = 100;
			
			// progress bar works in hundredths of a percent, capped at 10000
			double progress = 100.0 * ratio;
			if (progress > 10000.0) progress = 10000.0;
				
			nameView.setText(title);
			progressBar.setProgress((int) progress);
			percentView.setText(percent+"%");
			detailView.setText(formatProgress(longCurrent, longTotal));
		}
		catch(Exception error)
		{
			//Ignore exception
		}
	}
}
