/*
 * Turns RecordItem objects into ListItem rows for display after sorting the given list in place.
 * In grouped mode records run newest first, with a date header row before the first record of each
 * date. Otherwise they are ordered by size, largest first, with no headers. The list passed in is
 * kept as sources, so the caller's own list is reordered and, with skipFirst, loses its first
 * element.
 */
package com.philips.GoSure.home.list;

import com.philips.GoSure.image.cache.RecordItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GroupedList {
	private ArrayList<ListItem> items = new ArrayList<ListItem>();
	private boolean grouped = true;
	
	private ArrayList<RecordItem> sources = new ArrayList<RecordItem>();
	
	/**
	 * Newest time first; when times are equal or comparing them throws, the headlines up to their
	 * first dot are compared in reverse, so "B.mp4" sorts before "A.mp4".
	 */
	private Comparator<RecordItem> nameComparator = new Comparator<RecordItem>() {
		// NOTE: sort the files in a reversed way
		private int compareRecords(RecordItem src, RecordItem des)
		{
			int result = 0;
			
			try
			{
				// Compare time first
				result = des.getTime().compareTo(src.getTime());
			}
			catch (Exception error)
			{
				// Ignore
			}
			
			if (result == 0)
			{
				String name1 = src.getHeadline().split("\\.")[0];
				String name2 = des.getHeadline().split("\\.")[0];
				return name2.compareTo(name1);
			}
			else
			{
				return result;
			}
		}

		public int compare(RecordItem lhs, RecordItem rhs) {
			return compareRecords(lhs, rhs);
		}
	};
	
	private Comparator<RecordItem> timeComparator;

	private boolean skipFirst = false;

	public GroupedList(ArrayList<RecordItem> sources, boolean grouped)
	{
		this.grouped = grouped;
		populate(sources);
	}
	
	public GroupedList(ArrayList<RecordItem> sources, boolean skipFirst, boolean grouped)
	{
		this.grouped = grouped;
		this.skipFirst = skipFirst;
		populate(sources);
	}

	private void populate(ArrayList<RecordItem> sources)
	{
		this.sources = sources;
		
		if (!grouped) {
			timeComparator = new Comparator<RecordItem>() {
				@Override
				public int compare(RecordItem lhs, RecordItem rhs) {
					// Taking the sign of the long difference keeps a large size gap from wrapping
					// as a cast to int could.
					long diff = rhs.getSize() - lhs.getSize();
					return (diff > 0 ? 1 : (diff < 0 ? -1 : 0));
				}
			};
			Collections.sort(this.sources, timeComparator);
		} else {
			Collections.sort(this.sources, nameComparator);
		}
		
		// Drops the first record after sorting, which is the newest in grouped mode or the largest
		// otherwise.
		if (skipFirst && this.sources != null && this.sources.size() > 0) {
			this.sources.remove(0);
		}
		
		ArrayList<String> dates = new ArrayList<String>();
		ListItem entry = null;
		if ( sources != null ){
			if( grouped ){
				for (int i = 0; i < this.sources.size(); ++i) {
					RecordItem item = this.sources.get(i);

					if (item != null) {
						// A date gets one header, at its first appearance; dates A, A, B give
						// header A, record, record, header B, record. Null records are skipped
						// here but not in the ungrouped branch.
						if (!dates.contains(item.getDate())) {
							dates.add(item.getDate());

							entry = new ListItem(item.getDate());
							items.add(entry);
						}

						entry = new ListItem(item);
						items.add(entry);
					}
				}
			}else{
				for(RecordItem item : this.sources){
					entry = new ListItem(item);
					items.add(entry);
				}
			}
		}else{
			items = new ArrayList<ListItem>();
		}
	}
	
	public ArrayList<ListItem> getItems() {
		return items;
	}
	
	public ArrayList<RecordItem> getSources() {
		return sources;
	}
	
	public boolean isGrouped() {
		return grouped;
	}
}
