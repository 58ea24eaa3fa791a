/*
 * Base for the cells of a photo list; each subclass builds its own view. fullWidth marks an entry
 * that fills a whole line, such as a header, as opposed to a two-cell photo row.
 */
package com.philips.GoSure.home.adapter;

import android.content.Context;
import android.view.View;

import com.philips.GoSure.home.list.ListItem;

public abstract class AdapterItem {
    private boolean fullWidth = false;

    public abstract View getView(Context context, View convertView);

    public void setFullWidth(boolean fullWidth){
        this.fullWidth = fullWidth;
    }

    public boolean getFullWidth(){
        return fullWidth;
    }

    public  interface ItemClickListener {
        public void onItemClick(ListItem item);
    }

}
