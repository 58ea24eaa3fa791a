/*
 * Turns a GroupedList into list rows: each header becomes a full-width DateHeaderItem, and the
 * entries after it are packed two at a time into PhotoRowItems. Subclasses supply the tap handler
 * that each row receives. A selection list switches every row between opening a menu and picking
 * records. The two kinds map to view types 0 and 1, so a recycled view is only handed to a row of
 * the same kind.
 */
package com.philips.GoSure.home.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.philips.GoSure.helper.DebugLog;
import com.philips.GoSure.helper.DialogHelper;
import com.philips.GoSure.home.list.GroupedList;
import com.philips.GoSure.home.list.ListItem;
import com.philips.GoSure.image.cache.RecordItem;

import java.util.ArrayList;

public abstract class BasePhotoAdapter extends BaseAdapter {

    /**
     * The flat sequence the ListView draws; every setData rebuilds it from data.
     */
    private ArrayList<AdapterItem> items;
    private GroupedList data;
    private Context context;
    private boolean loading = false;
    private Dialog loadingDialog;
    /**
     * The records picked in edit mode; null outside it, when a tap opens the item's menu.
     */
    private ArrayList<RecordItem> selection;

    public BasePhotoAdapter(Context context) {
        super();
        this.items = new ArrayList<>();
        this.context = context;
    }

    protected abstract AdapterItem.ItemClickListener createClickListener() ;

    /**
     * Drops the record from the group's source list and regroups with the same grouping flag, then
     * rebuilds the rows. It does not call notifyDataSetChanged, so the view only redraws when that
     * is called afterwards.
     */
    protected void removeItem(RecordItem item) {
       ArrayList<RecordItem> sources = data.getSources();
       sources.remove(item);
       this.data = new GroupedList(sources, this.data.isGrouped());
       this.setData(this.data );

    }

    /**
     * For example, header A, three photos, header B and one photo give A, row(2), row(1), B,
     * row(1). A half-filled row is flushed when the next header or the end is reached. Null data
     * leaves the list empty.
     */
    public void setData(GroupedList data) {

        this.data = data;
        PhotoRowItem row = null;

        items.clear();


        if (data !=null){

            for(ListItem li : data.getItems()) {
                if (li.isHeader()) {

                    if(row!=null){
                        items.add(row);
                        row = null;
                    }

                    items.add(new DateHeaderItem(li.getTitle()));
                } else {
                    if (row == null) {
                        row = new PhotoRowItem(context);
                        // Every new row gets a fresh listener and the current selection reference,
                        // so a later setSelection reaches the rows only through this rebuild.
                        row.setListener(this.createClickListener());
                        row.setSelection(selection);
                    }
                    row.addItem(li);

                    if (row.isFull()) {
                        items.add(row);
                        row = null;
                    }
                }
            }
            if(row!=null) {
                items.add(row);
            }
        }
    }

    /**
     * A list (empty at first) puts the rows in edit mode, where a tap picks or drops the record;
     * null leaves it.
     */
    public void setSelection(ArrayList<RecordItem> selection) {
        this.selection = selection;
        // Rows keep the list they were built with, so they are rebuilt before the redraw;
        // otherwise they would stay in the old mode.
        setData(data);
        notifyDataSetChanged();
    }

    public ArrayList<RecordItem> getSelection() {
        return selection;
    }

    /**
     * Posts to the UI thread, and the context is cast to an Activity for that. The loading flag
     * stops a second dialog from being created while one is already up.
     */
    public void setLoading(final boolean b) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (b){
                    if (!loading) {
                        loadingDialog = DialogHelper.createLoadingDialog(context);
                        loading = true;
                    }
                } else {
                    loading = false;
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers report 0 and photo rows report 1, and both must stay below getViewTypeCount.
        boolean fullWidth = items.get(position).getFullWidth();

        return fullWidth ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View anotherView = null;

        DebugLog.error("BasePhotoAdapter","--------start getView for position:"+position);
        DebugLog.error("BasePhotoAdapter","getView for convertView:"+ convertView);

        Object itemObj = getItem(position);
        AdapterItem row = null;

        if (itemObj != null) {
            if (itemObj instanceof AdapterItem) {
                row = (AdapterItem) itemObj;
            }
        }

        anotherView = row.getView(context, convertView);

        DebugLog.error("BasePhotoAdapter","--------end getView for position:"+position);

        return anotherView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

}
