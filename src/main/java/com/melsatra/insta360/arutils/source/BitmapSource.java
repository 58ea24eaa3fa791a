/*
 * Wraps an in-memory Bitmap as a source whose texture settings come from the optional offset
 * string given at construction, or from the default offset when none parses. hasOffset first
 * triggers that resolution, then reports whether a supplied offset was used.
 */
package com.melsatra.insta360.arutils.source;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.melsatra.insta360.arutils.vo.FishEyeMode;

/**
 * bitmap的src
 */
public class BitmapSource extends Source<Bitmap> {
	
	public BitmapSource(Bitmap bitmap, String offset){
		super();
		data = bitmap;
		this.offset = offset;
	}
	
	public BitmapSource(Bitmap file){
		super();
		this.data = file;
	}
	
	@Override
	public FishEyeMode getTextureVO() {
		// Resolved once. offsetSet becomes true only when the supplied offset produced a texture,
		// not when the default is used.
		if(textureVO == null){
			if(!TextUtils.isEmpty(offset))
				applyOffset(offset);
		
			if(textureVO == null){
				textureVO = getDefaultTextureVO();
			}else{
				offsetSet = true;
			}
		}
		return textureVO;
	}
	
	@Override
	public SOURCE_TYPE getType() {
		return SOURCE_TYPE.BITMAP;
	}

	@Override
	public boolean hasOffset() {
		if (textureVO == null) {
			getTextureVO();
		}
		return offsetSet;
	}
}
