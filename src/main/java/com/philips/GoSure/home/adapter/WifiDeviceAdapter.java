/*
 * Lists devices given as KeyValue pairs, showing each key as the row's name in an inflated
 * wifi_device_item layout.
 */
package com.philips.GoSure.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.philips.GoSure.R;
import com.philips.GoSure.home.model.KeyValue;

import java.util.ArrayList;

public class WifiDeviceAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<KeyValue> devices;

    public WifiDeviceAdapter(Context c) {
        devices = new ArrayList<>();

        this.inflater = LayoutInflater.from(c);
    }

    /**
     * Swaps in the caller's list by reference without redrawing, so notifyDataSetChanged is needed
     * afterwards for the view to update.
     */
    public void setDevices(ArrayList<KeyValue> devices) {
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids come from the key's hashCode, so two rows with equal keys share an id.
        return devices.get(i).key.hashCode();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // Reuses a recycled row through its DeviceHolder tag, so findViewById runs only when a row
        // is first inflated.
        View item = convertView;
        DeviceHolder h = null;
        if (item == null) {
            item = inflater.inflate(R.layout.wifi_device_item, null);
            h = new DeviceHolder();
            h.nameView = (TextView) item.findViewById(R.id.device_name);

            item.setTag(h);
        } else {
            h = (DeviceHolder) item.getTag();

        }

        KeyValue kv = devices.get(i);
        h.nameView.setText(kv.key);

        return item;
    }

    private static class DeviceHolder {
        TextView nameView;
    }
}
