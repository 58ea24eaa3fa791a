/*
 * Shows one photo full screen in landscape, taking its name, url and position from the launching
 * intent's extras. A url containing "http" is treated as a remote file: a cached copy under the
 * thumbnail path, named after the photo, is shown if present, and otherwise an ImageDownloadTask
 * fills the view. Any other url is decoded as a local file path, after position is recomputed from
 * the photo folder listing.
 */
package com.philips.GoSure.home.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ntk.util.Util;
import com.philips.GoSure.R;
import com.philips.GoSure.image.cache.ImageDownloadTask;
import com.philips.GoSure.ui.base.BaseActivity;

import java.io.File;

@SuppressLint("NewApi")
public class GalleryActivity extends BaseActivity implements View.OnTouchListener{
	String name;
	String url;
	int position;
	/**
	 * Sets the requested orientation and always switches to full screen.
	 * @param setFullScreen not used
	 * @param orientation requested screen orientation
	 */
	private void setFullScreenOrientation(boolean setFullScreen, int orientation) {
		setRequestedOrientation(orientation);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
        setFullScreenOrientation(true, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

	    Bundle extras = getIntent().getExtras();
	    name = extras.getString("name");
	    url = extras.getString("url");
	    position = extras.getInt("position");
	    
	    ImageView img1 = (ImageView) findViewById(R.id.imageView1);

	    if (Util.isContainExactWord(url, "http")) {
	    	// The cache file is found by name alone, so two remote photos with the same name share
	    	// one cached copy.
	    	File f = new File( Util.local_thumbnail_path + "/" + name);
			if (!f.exists())
				new ImageDownloadTask(url, img1).execute(url, name);
			else {
				Bitmap thumb_image = BitmapFactory.decodeFile(f.getAbsolutePath());
				img1.setImageBitmap(thumb_image);
			}
		}
		else {
			//local file
			String files[] = new File(Util.local_photo_path).list();
			if (files != null) {
				// position becomes the index of the last entry equal to name in the folder
				// listing. With no match or a null listing, it keeps the value from the intent.
				for (int i =0 ; i < files.length; i++)	         	
				{         		
					if (name.equals(files[i])) { 
						position = i;
					}
				}
			}            
			// The bitmap is decoded from url, not from the matched listing entry.
			Bitmap mbitmap = BitmapFactory.decodeFile(url);
			img1.setImageBitmap(mbitmap);
			img1.setLongClickable(true);
		}
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// Returning false leaves every touch unconsumed.
		return false;
	}
	
	

}
