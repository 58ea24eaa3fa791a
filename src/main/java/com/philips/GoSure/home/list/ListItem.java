/*
 * Holds one display row, either a date header with a title or a RecordItem entry; isHeader tells
 * which, and the other field stays null.
 */
package com.philips.GoSure.home.list;

import com.philips.GoSure.image.cache.RecordItem;

public class ListItem {
	private String title;
	private RecordItem entry;
	private boolean header = true;
	
	public ListItem(RecordItem entry)
	{
		this.entry = entry;
		header = false;
	}
	
	public ListItem(String title)
	{
		this.title = title;
		header = true;
	}
	
	public boolean isHeader()
	{
		return header;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public RecordItem getEntry()
	{
		return entry;
	}
}
