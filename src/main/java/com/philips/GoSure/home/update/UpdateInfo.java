/*
 * Stores a timestamp, defaulting to 0, plus a file name and URL, set only through setters.
 */
package com.philips.GoSure.home.update;

public class UpdateInfo {
	private long timestamp = 0;
	private String fileName;
	private String url;
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

}
