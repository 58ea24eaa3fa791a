/*
 * Describes an externally supplied GPU texture by its size and an OES flag. It carries no payload,
 * so getData returns -1. Its texture settings come only from an offset and have no default
 * fallback.
 */
package com.melsatra.insta360.arutils.source;

import android.text.TextUtils;

import com.melsatra.insta360.arutils.vo.FishEyeMode;

public class TextureSource extends Source<Integer> {
	
	private int width;
	private int height;
	private boolean oesTexture;
    
	public TextureSource(int width, int height){
		super();
		this.width = width;
		this.height = height;
    }
	
	@Override
	public FishEyeMode getTextureVO() {
		if(textureVO == null){
			if(!TextUtils.isEmpty(offset))
				applyOffset(offset);
			
			// Unlike the other sources, textureVO stays null when no offset was set, so callers of
			// getTextureVO must handle null.
			if(textureVO != null){
				offsetSet = true;
			}
		}
		return textureVO;
	}
	
	@Override
	public SOURCE_TYPE getType() {
		return SOURCE_TYPE.TEXTURE;
	}
	
	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}
	
	public boolean isOESTexture() {
		return oesTexture;
	}
	
	public void setIsOESTexture(boolean oesTextou) {
		this.oesTexture = oesTextou;
	}

	@Override
	public Integer getData() {
		return -1;
	}

	@Override
	public boolean hasOffset() {
		if (textureVO == null) {
			getTextureVO();
		}
		return offsetSet;
	}
}
