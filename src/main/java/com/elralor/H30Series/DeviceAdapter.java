/*
 * Adapts the shared list of discovered H30Device entries to ListView rows for DiscoveryActivity.
 * getView inflates a row layout only when no recycled view is offered, caches its four TextViews
 * in a DeviceHolder stored as the view's tag, then fills them from the device at that position.
 * The list is held by reference, so callers change it and then call notifyDataSetChanged.
 */
package com.elralor.H30Series;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    final ArrayList<H30Device> list;
    final Activity activity;

    public DeviceAdapter(Activity activity, ArrayList<H30Device> list) {
        this.list = list;
        this.activity = activity;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the position as the id, so an id follows the position and not the device when the
        // list changes.
        return i;
    }

    static class DeviceHolder {
        TextView ip;
        TextView serial;
        TextView mac;
        TextView version;

        public DeviceHolder(View view) {
            ip = view.findViewById(R.id.ipAddress);
            serial = view.findViewById(R.id.serial);
            mac = view.findViewById(R.id.mac);
            version = view.findViewById(R.id.version);
        }

        public void build(H30Device device) {
            ip.setText(device.getIPAddress());
            serial.setText(device.getSerial());
            mac.setText(device.getMAC());
            version.setText(device.getVersion());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view = convertView;

        DeviceHolder deviceHolder;
        if (view == null) {
            // With a null parent the attach flag has no effect; the row is returned unattached for
            // the ListView to place.
            view = inflater.inflate(R.layout.list_item_discovery, null, true);
            deviceHolder = new DeviceHolder(view);
            view.setTag(deviceHolder);
        } else
            deviceHolder = (DeviceHolder) view.getTag();

        deviceHolder.build(list.get(position));

        return view;
    }
}
