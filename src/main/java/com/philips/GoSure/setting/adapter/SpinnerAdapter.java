/*
 * Array adapter that shows any list of items using the app's own spinner row layout and text view.
 */
package com.philips.GoSure.setting.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.philips.GoSure.R;

import java.util.List;

public class SpinnerAdapter<T> extends ArrayAdapter<T> {
    public SpinnerAdapter(Context context, List<T> items) {
        super(context, R.layout.simple_spinner_item, R.id.item1, items);
    }
}
