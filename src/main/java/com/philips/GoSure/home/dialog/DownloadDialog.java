/*
 * Shows a non-cancelable dialog that downloads a FileInfo's path over HTTP into a GoSureOTA folder
 * on external storage and shows progress. Construction deletes any earlier file of the same name,
 * inflates the layout and starts a background thread. That thread writes the response to disk,
 * updates the shared downloaded and percent fields, and posts messages to a handler on the
 * creating thread. Message 1 refreshes the bar and percent text; message 2 also calls the
 * callback's onUploadFinished and dismisses the dialog. The cancel view closes the output and
 * connection from the UI thread and deletes the partial file.
 */
package com.philips.GoSure.home.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.philips.GoSure.R;
import com.philips.GoSure.upload.FileInfo;
import com.philips.GoSure.upload.UploadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class DownloadDialog extends Dialog
{
	private Context context;
	private ProgressBar progressBar;
	private TextView cancelView;
	private TextView nameView;
	private TextView percentView;
	private TextView detailView;
    /**
     * Root of external storage with a trailing separator; downloads go into its GoSureOTA
     * subfolder.
     */
    private String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    /**
     * The connection and streams are opened by the download thread, but the cancel click on the UI
     * thread also closes them, so either side may find them null or already closed.
     */
    private HttpURLConnection connection;
	private InputStream input;
	private OutputStream output;
    /**
     * Written by the download thread before each message; the handler reads percent when it draws
     * progress.
     */
    private int downloaded;
    private int percent;
	private UploadCallback callback;
	private FileInfo firmware;

	/**
	 * Built without a looper argument, so it binds to the thread that constructs the dialog, which
	 * is where these view updates and the callback run.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				progressBar.setProgress(percent);
				percentView.setText(percent + "%");
				break;
			case 2:
				progressBar.setProgress(percent);
				percentView.setText(percent+"%");
				callback.onUploadFinished();
				dismiss();
				break;
			default:
				break;
			}
		};
	};

    private DecimalFormat format = new DecimalFormat("0.#");
	
	public DownloadDialog(Context context, FileInfo firmware, UploadCallback callback)
	{
		super(context);
		this.context = context;
		this.firmware = firmware;
		this.callback = callback;
		initView(this.context);
	}
	
	private void initView(Context context)
	{

		// Removes a file left by an earlier attempt so the new download starts from an empty
		// target.
		deleteFile(firmware);
		
		if (context != null)
		{
			View view = LayoutInflater.from(context).inflate(R.layout.download_ota, null);
			progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
			cancelView = (TextView) view.findViewById(R.id.cancel);
			cancelView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// If cancel comes before the thread opens the file, output is still null and
					// the generic catch takes the exception; dismiss runs in every case.
					try
					{
						output.close();
						connection.disconnect();
						deleteFile(firmware);
					}
					catch(IOException error)
					{
						error.printStackTrace();
					}
					catch(Exception error)
					{
						error.printStackTrace();
					}
					finally
					{
						dismiss();
					}
				}
			});
			nameView = (TextView) view.findViewById(R.id.progress_name);
			nameView.setText(firmware.getName());
			percentView = (TextView) view.findViewById(R.id.progress_percent);
			detailView = (TextView) view.findViewById(R.id.progress_detail);

			setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// Back presses don't close the dialog, so it ends only through the cancel view or a
			// finish message.
			setCancelable(false);
			// Started last so every view exists before the first progress message arrives.
			download(firmware);
		}
	}

    public void download(final FileInfo info)
    {
        Thread downloadThread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    URL url = new URL(info.getPath());
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // Reads wait up to 10 s and connecting up to 25 s before an IOException ends
                    // the attempt; a content length of -1 means the server sent none.
                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(25000);
                    int contentLength = connection.getContentLength();

                    if (connection.getResponseCode() == 200)
                    {
                    	input = connection.getInputStream();
                    	
                    	// mkdir creates only the last folder and its result is ignored; a missing
                    	// folder surfaces as an IOException when the file is opened.
                    	File file = new File(storageDir + "GoSureOTA" + "/");
                		file.mkdir();

                        // The name is checked by resolveTarget first, so a name leading outside
                        // the folder throws before anything is written.
                        output = new FileOutputStream(resolveTarget(file, info.getName()));
                        byte[] bufferBytes = new byte[1024];
                        downloaded = 0;
                        int len = 0;
                        while ((len = input.read(bufferBytes)) != -1)
                        {
                        	 downloaded = downloaded+len;
                             output.write(bufferBytes, 0, len);
                             // Example: with contentLength 2048 and 1024 bytes read, 100.0 * 1024
                             // / 2048 gives 50; doing the math in double keeps large byte counts
                             // from overflowing int.
                             percent = contentLength < 0 ? 0 : (int) ((100.0 * downloaded) / contentLength);
                             // With a known content length, completion is detected when the byte
                             // count reaches it; only then are the streams closed and message 2 sent.
                             // Without one, completion is reported after the stream ends.
                             if(contentLength < 0 || downloaded<contentLength){
                            	 Message message = new Message();  
                                 message.what = 1;  
                                 handler.sendMessage(message);  	  
                                 
                              } else {
                            	 output.flush();
                            	 output.close();
                            	 input.close();
                  	             connection.disconnect();
                            	 
                            	 Message message = new Message();  
                                 message.what = 2;  
                                 handler.sendMessage(message);
                                 break;
                              }
                        	}
                        // Only reached with an unknown length, where percent stayed 0 during the
                        // loop and is set to 100 once the stream ends.
                        if (contentLength < 0)
                        {
                            output.flush();
                            output.close();
                            percent = 100;
                            Message message = new Message();
                            message.what = 2;
                            handler.sendMessage(message);
                        }
                    	}
                    else
                    {
                        // Reported as finished with no file, which the callback tells as a failure.
                        handler.sendEmptyMessage(2);
                    }
                    }

                catch (IOException e)
                {
                    // On an I/O failure the partial file is deleted and no message is posted.
                    e.printStackTrace();
                    deleteFile(info);
                }
                finally
                {
                    // These closes run on every path, repeating those done on completion; each
                    // close failure is swallowed so the next close still runs.
                    try
                    {
                        if (output != null) output.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                    try
                    {
                        if (input != null) input.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                    if (connection != null) connection.disconnect();
                }
            }
        });
        downloadThread.start();
    }
    
   public void deleteFile(FileInfo mFileInfo)
   {
    	try
        {
    		// Any exception, including a name rejected by resolveTarget, is swallowed, so this
    		// method never throws.
    		File destFile = resolveTarget(new File(storageDir + "GoSureOTA"), mFileInfo.getName());
    		if (destFile.exists())
    		{
    			destFile.delete();
    		}
        }
        catch (Exception error)
        {
        	
        }
    }

   /**
    * Rejects any name whose canonical path lies outside dir. The base ends with a separator, so a
    * sibling such as GoSureOTA2 doesn't pass the prefix test; for example, "../x" throws
    * IOException, while "fw.bin" resolves inside the folder.
    */
   private File resolveTarget(File dir, String name) throws IOException
   {
       File target = new File(dir, name);
       String base = dir.getCanonicalPath() + File.separator;
       if (!target.getCanonicalPath().startsWith(base))
       {
           throw new IOException("Invalid file name: " + name);
       }
       return target;
   }

	
}
