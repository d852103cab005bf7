/*
 * Lets the user choose the device the main screen will connect to. The list starts with the
 * adapter's bonded devices and grows with each device that a discovery broadcast reports. A tap
 * stops discovery, stores the device's address in the "bluetooth" preferences, starts bonding if
 * the device is not yet bonded, and closes the screen.
 */
package com.ixnora.vetremote;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixnora.vetremote.adapter.DeviceListAdapter;
import com.ixnora.vetremote.parent.AActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bonded and the discovered devices; picking one saves its address for
 * Main1Activity, bonds it where needed, and returns.
 */
public class ScanActivity extends AActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Backs the list view and is shared with mFoundReceiver: bonded devices take the first
	 * positions and discovered ones are appended after them.
	 */
	private List<BluetoothDevice> listDevice = new ArrayList<BluetoothDevice>();
	private DeviceListAdapter adapter;

	private final BroadcastReceiver mFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice found = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// BluetoothDevice equality is by address, so a bonded device that is discovered again,
			// or a device reported twice, is listed once.
			if (!listDevice.contains(found)) {
				listDevice.add(found);
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devices);
		// initView must run before findView, because findView hands its adapter to the list; the
		// receiver is registered last because onReceive needs that adapter.
		initView();
		findView();
		registerReceiver(mFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
	}

	@Override
	protected void initView() {
		listDevice.addAll(mBluetoothAdapter.getBondedDevices());
		adapter = new DeviceListAdapter(context, listDevice);
	}

	@Override
	protected void findView() {
		ListView lv_device = (ListView) findViewById(R.id.lv_device);
		lv_device.setAdapter(adapter);
		lv_device.setOnItemClickListener(this);
		registerView(null, R.id.start_seach);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.start_seach) {
			mBluetoothAdapter.startDiscovery();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mBluetoothAdapter.cancelDiscovery();
		BluetoothDevice picked = adapter.getItem(position);
		// commit writes synchronously, so the address is stored before the main screen comes back
		// and reads it.
		getSharedPreferences("bluetooth", 0).edit().putString("Address", picked.getAddress()).commit();
		if (picked.getBondState() != BluetoothDevice.BOND_BONDED) {
			picked.createBond();
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFoundReceiver);
	}
}
