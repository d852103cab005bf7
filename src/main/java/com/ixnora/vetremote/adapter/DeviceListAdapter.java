/*
 * Feeds a list of Bluetooth devices to an Android list widget, showing each as a large blue text
 * row labelled with the device name, or its address when the name is null.
 */
package com.ixnora.vetremote.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
	private Context context;

	public DeviceListAdapter(Context context, List<BluetoothDevice> listDevice) {
		this.context = context;
		this.listDevice = listDevice;
	}

	private List<BluetoothDevice> listDevice;

	// 设置数据
	public void setListItem(List<BluetoothDevice> listDevice) {
		// Swaps the list reference that the other methods read; nothing here refreshes the widget.
		this.listDevice = listDevice;
	}

	@Override
	public int getCount() {
		return listDevice.size();

	}

	@Override
	public BluetoothDevice getItem(int position) {
		return listDevice.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the row, not the device.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A styled TextView is built only when no recycled row is passed in; recycled rows are
		// cast to TextView below.
		if(convertView==null){
			TextView textView = new TextView(context);
			textView.setTextColor(Color.BLUE);
			textView.setTextSize(27);
			convertView=textView;
		}
		BluetoothDevice device = listDevice.get(position);
		((TextView) convertView).setText(device.getName() != null ? device.getName() : device.getAddress());
	
		return convertView;
	}
}
