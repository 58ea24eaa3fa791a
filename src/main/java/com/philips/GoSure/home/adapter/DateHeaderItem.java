/*
 * A full-width date header cell that shows one string in an inflated divider layout, reusing a
 * recycled view when it is given one.
 */
package com.philips.GoSure.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.philips.GoSure.R;

public class DateHeaderItem extends AdapterItem {

    private String text;

    public DateHeaderItem(String text) {
        super();
        setFullWidth(true);
        setText(text);
    }


    @Override
    public View getView(Context context, View convertView) {
        View item = convertView;
        DateHolder holder = null;
        if (item == null) {
            if (context != null) {
                item = LayoutInflater.from(context).inflate(R.layout.item_album_divider, null);
                holder = new DateHolder();
                holder.dateView = (TextView) item.findViewById(R.id.tv_item_pice_date);
                item.setTag(holder);
            }
        } else {
            // A recycled view whose tag is not a DateHolder gets a new holder, so a view from
            // another layout still finds its text field before binding.
            Object tag = item.getTag();
            if (tag instanceof DateHolder) {
                holder = (DateHolder) tag;
            } else {
                holder = new DateHolder();
                holder.dateView = (TextView) item.findViewById(R.id.tv_item_pice_date);
                item.setTag(holder);
            }
        }

        holder.dateView.setText(text);

        return item;
    }

    /**
     * Only stores the text, and always returns true. The text takes effect the next time getView
     * binds.
     */
    public boolean setText(String s) {
        this.text = s;
        return true;
    }

    private class DateHolder {
        public TextView dateView;
    }
}
