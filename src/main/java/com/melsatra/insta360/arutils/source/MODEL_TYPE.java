/*
 * Maps a stereo-layout label read from metadata onto a render mode. Matching is exact and
 * case-sensitive.
 */
package com.melsatra.insta360.arutils.source;

/**
 * 渲染模式
 */
public enum MODEL_TYPE {
	
	NORMAL(""),
	
	/**
	 * mono模式
	 */
	SPHERICAL_MONO("mono"),
	
	/**
	 * 上下布局3D模式
	 */
	SPHERICAL_TOP_BOTTOM("top-bottom"),
	
	/**
	 * 左右布局3D模式
	 */
	SPHERICAL_LEFT_RIGHT("left-right");
	
	private String label;
	
	MODEL_TYPE(String name) {
		this.label = name;
	}
	
	/**
	 * For example, "top-bottom" gives SPHERICAL_TOP_BOTTOM, while "Mono", null or any other
	 * unmatched label falls through to NORMAL.
	 */
	public static MODEL_TYPE create(String stereoMode) {
		MODEL_TYPE modelType = NORMAL;
		if(stereoMode == null) return modelType;
		if(stereoMode.equals(SPHERICAL_MONO.getName())) modelType = SPHERICAL_MONO;
		else if(stereoMode.equals(SPHERICAL_TOP_BOTTOM.getName())) modelType = SPHERICAL_TOP_BOTTOM;
		else if(stereoMode.equals(SPHERICAL_LEFT_RIGHT.getName())) modelType = SPHERICAL_LEFT_RIGHT;
		return modelType;
	}
	
	public String getName(){
		return label;
	}
}
