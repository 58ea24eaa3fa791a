/*
 * One list row holding up to two square thumbnails, which BasePhotoAdapter fills through addItem
 * until isFull. getView builds or reuses a row with two cells. It binds each held record
 * (selection state, photo or video badges, time text, VR label and thumbnail) and hides any unused
 * cell. Tapping a cell toggles the record in the selection list when one is set, and otherwise
 * passes the record to the click listener. A thumbnail comes from a local thumbnail file when one
 * exists, and through ImageCache otherwise.
 */
package com.philips.GoSure.home.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ntk.util.Util;
import com.philips.GoSure.R;
import com.philips.GoSure.helper.DebugLog;
import com.philips.GoSure.home.fragment.LoadImageTask;
import com.philips.GoSure.home.list.ListItem;
import com.philips.GoSure.image.cache.ImageCache;
import com.philips.GoSure.image.cache.RecordItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoRowItem extends AdapterItem {

    /**
     * Created on the first addItem; it never holds more than two items.
     */
    private ArrayList<ListItem> items;

    /**
     * Side length in pixels of each square cell, fixed when the row is built.
     */
    int itemWidth = 0;
    private AdapterItem.ItemClickListener listener;
    private List<RecordItem> selection;

    public PhotoRowItem(Context context) {
        setFullWidth(false);
        int item_space = context.getResources().getDimensionPixelSize(R.dimen.album_row_divider);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.album_row_padding);
        // Screen width minus the padding on both sides and the one gap between the two cells. For
        // example, 1080 − 2·16 − 8 = 1040, which is halved below to 520 per cell.
        itemWidth = context.getResources().getDisplayMetrics().widthPixels - 2 * padding - 1 * item_space;

        // When the padding and gap use up the whole width, the value falls back to 100, which
        // halves to 50.
        if (itemWidth <= 0) {
            itemWidth = 100;
        }

        itemWidth /= 2;

    }

    @Override
    public View getView(Context context, View convertView) {
        ViewGroup row = (ViewGroup) convertView;

        // init data
        if (row == null) {
            if (context != null) {
                row = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_album_row, null);
                for (int i = 0; i < 2; i++) {
                    View item = LayoutInflater.from(context).inflate(R.layout.item_album_row_item, null);

                    PhotoHolder h = new PhotoHolder();
                    h.thumbnail = (ImageView) item.findViewById(R.id.img_item_pice_grid);
                    h.videoIcon = (ImageView) item.findViewById(R.id.img_video_icon);
                    h.container = (FrameLayout) item.findViewById(R.id.fl_item_container);
                    h.vrLabel = (TextView) item.findViewById(R.id.text_video_vr);
                    h.timeLabel = (TextView) item.findViewById(R.id.text_video_time);
                    h.mediaItem = null;

                    item.setTag(h);
                    // The holder is also tagged on the container, because the click handler
                    // receives the container and looks the holder up from its tag.
                    h.container.setTag(h);
                    row.addView(item, new ViewGroup.LayoutParams(itemWidth, itemWidth));

                    h.container.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Object tag = v.getTag();
                            if (tag instanceof PhotoHolder) {
                                PhotoHolder h = (PhotoHolder) tag;
                                // In edit mode, List.remove returns false when the record was not
                                // yet picked, so the record is added instead. The cell's selected
                                // state then mirrors whether the record is in the list.
                                if (selection != null) {
                                    RecordItem entry = h.mediaItem.getEntry();
                                    if (!selection.remove(entry)) {
                                        selection.add(entry);
                                    }
                                    v.setSelected(selection.contains(entry));
                                } else if (listener != null) {
                                    listener.onItemClick(h.mediaItem);
                                }
                            }
                        }
                    });

                }
            }
        }

        // update data
        for (int i = 0; i < items.size(); i++) {
            // Each cell is bound inside its own try, so a failure in one cell is printed and the
            // next cell is still bound.
            try {
                View item = row.getChildAt(i);
                item.setVisibility(View.VISIBLE);

                PhotoHolder holder = (PhotoHolder) item.getTag();
                holder.mediaItem = items.get(i);
                // Set on every bind, because a recycled row keeps the selected state of the record
                // it showed before.
                holder.container.setSelected(selection != null && selection.contains(holder.mediaItem.getEntry()));
                String fileHeadline=holder.mediaItem.getEntry().getHeadline();
                // A headline matching "JPG" or "jpg" marks a photo, which hides the video icon,
                // time and VR label.
                if (Util.isContainExactWord(fileHeadline, "JPG")||Util.isContainExactWord(fileHeadline, "jpg")) {

                    holder.videoIcon.setVisibility(View.GONE);
                    holder.timeLabel.setVisibility(View.GONE);
                    holder.vrLabel.setVisibility(View.GONE);

                } else {

                    holder.videoIcon.setVisibility(View.VISIBLE);
                    holder.timeLabel.setVisibility(View.VISIBLE);
                    String str= context.getResources().getString(R.string.string_at);
                    boolean isJpg=holder.mediaItem.getEntry().isLocked();
                    if (isJpg) {
                        try {
                            // Shows string_at followed by characters 10–11 and 12–13 of the
                            // headline, joined by a colon; for example, "1234" at index 10 gives
                            // "12:34". A shorter headline throws, which leaves the label empty.
                            holder.timeLabel.setText(str+fileHeadline.substring(10, 12) + ":" + fileHeadline.substring(12, 14));
                        }catch (Exception e){
                            holder.timeLabel.setText("");
                        }
                    }else{
                        try {
                            holder.timeLabel.setText(str + fileHeadline.substring(10, 12) + ":" + fileHeadline.substring(12, 14));

                        }catch (Exception e){
                            holder.timeLabel.setText("");
                        }

                    }
                    // For a name matching "ADR920", the VR label depends on the second-to-last "/"
                    // segment, so a name ending in "/VR/clip" shows it. Otherwise the note must
                    // match both "ADR_920" and "VR".
                    if(Util.isContainExactWord(holder.mediaItem.getEntry().getName(),"ADR920")) {
                        String[] path=holder.mediaItem.getEntry().getName().split("/");
                        if("VR".equals(path[path.length-2])){
                            holder.vrLabel.setVisibility(View.VISIBLE);
                        }else{
                            holder.vrLabel.setVisibility(View.GONE);
                        }

                    }else{
                        if(Util.isContainExactWord(holder.mediaItem.getEntry().getNote(),"ADR_920")) {
                            if(Util.isContainExactWord(holder.mediaItem.getEntry().getNote(),"VR")){
                                holder.vrLabel.setVisibility(View.VISIBLE);
                            }else{
                                holder.vrLabel.setVisibility(View.GONE);
                            }

                        }else{
                            holder.vrLabel.setVisibility(View.GONE);
                        }
                    }

                }

                DebugLog.error("AlbumRow", "prepare to call resolveImage in a line on item:" + i);

                resolveImage(context, holder);
            } catch (Exception  e) {
                e.printStackTrace();
            }

        }

        // Cells beyond the held items, as in a one-item row drawn on a reused view, turn INVISIBLE
        // so the row keeps its width. They also lose their record, so no stale entry stays bound.
        if (row.getChildCount() > items.size()) {
            for (int i = items.size(); i < row.getChildCount(); i++) {
                View item = row.getChildAt(i);
                item.setVisibility(View.INVISIBLE);
                PhotoHolder h = (PhotoHolder) row.getChildAt(i).getTag();
                h.mediaItem = null;
            }
        }

        return row;
    }

    /**
     * When a thumbnail file named after the headline exists in the local thumbnail folder,
     * LoadImageTask decodes it on the thread-pool executor, so several cells can load in parallel.
     * Otherwise ImageCache.display gets the headline as source for a locked record and the name
     * for any other, with the headline as its last argument.
     */
    protected void resolveImage(Context context, PhotoHolder holder) {

        RecordItem record = holder.mediaItem.getEntry();

        File f = new File(Util.local_thumbnail_path + "/" + record.getHeadline());
        if (!f.exists()) {
            DebugLog.warn("AlbumRow", "resolveImage f not exists" + record.getHeadline());
            DebugLog.error("AlbumRow", "resolveImage f not exists url :" + record.getName());
            DebugLog.error("AlbumRow", "resolveImage f not exists temp.mImg :" + holder.thumbnail);
            if(record.isLocked()) {
                ImageCache.getInstance().display(record.getHeadline(), holder.thumbnail,
                        record.getHeadline());
            }else{
                ImageCache.getInstance().display(record.getName(), holder.thumbnail,
                        record.getHeadline());
            }
        } else {
            DebugLog.warn("AlbumRow", "resolveImage f exists" + record.getHeadline());
            DebugLog.error("AlbumRow", "resolveImage f exists url :" + record.getName());
            DebugLog.error("AlbumRow", "resolveImage f exists holder.mImg :" + holder.thumbnail);
            LoadImageTask loadImageTask= new LoadImageTask(record.getName(), holder.thumbnail);
            loadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{f.getAbsolutePath()});

        }

    }

    public void setListener(AdapterItem.ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * In edit mode (a list), a tap picks or drops the cell's record instead of calling the listener.
     */
    public void setSelection(List<RecordItem> selection) {
        this.selection = selection;
    }

    public boolean isFull() {
        return items != null && items.size() == 2;
    }

    /**
     * Returns false and drops the item when the row already holds two. BasePhotoAdapter never
     * reaches that case, because it starts a new row once isFull is true.
     */
    public boolean addItem(ListItem item) {
        if (items == null) {
            items = new ArrayList<ListItem>();
        }

        if (items.size() < 2) {
            items.add(item);
            return true;
        }

        return false;
    }

    /**
     * The views of one cell plus the record it currently shows; mediaItem is null for a hidden
     * cell.
     */
    private class PhotoHolder {
        public ImageView thumbnail;
        public ImageView videoIcon;
        public FrameLayout container;
        public ListItem mediaItem;
        public TextView vrLabel;
        public TextView timeLabel;

    }
}
