/*
 * Follows the path from the main screen's link label through ScanActivity and back. The test taps
 * the label, builds ScanActivity from the started intent, picks a row, destroys the picker and
 * resumes the main screen, which must then connect. One case picks an already bonded unit. The
 * other finds an unbonded unit by discovery, and there the connection waits for the bond
 * broadcasts.
 */
package com.ixnora.vetremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnora.unit.WarmingUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ScanTest extends AppCase {

	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private ActivityController<ScanActivity> scan;

	/** Taps the link label and opens the ScanActivity it starts. */
	private ListView openScan() {
		click(R.id.tv_link);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
		// The main screen is paused while ScanActivity runs and is resumed in pick, which is the
		// order Android gives the two.
		controller.pause();
		scan = Robolectric.buildActivity(ScanActivity.class, started).setup();
		return (ListView) scan.get().findViewById(R.id.lv_device);
	}

	/** Picks a listed device and returns to the main screen. */
	private void pick(ListView devices, int position) {
		shadowOf(devices).performItemClick(position);
		assertTrue(scan.get().isFinishing());
		scan.pause().stop().destroy();
		controller.resume();
	}

	private static void bondState(BluetoothDevice device, int state, int previous) {
		// The device's state changes before the broadcast, so a receiver that reads getBondState
		// sees the new value.
		shadowOf(device).setBondState(state);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
				.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
		idle();
	}

	@Test
	public void pickingABondedDeviceSavesItsAddressAndTheMainScreenConnects() {
		WarmingUnit phone = newUnit();
		phone.reachable = false;
		// There are two bonded devices, and the first cannot be reached, so only picking the right
		// one can connect.
		phone.bond("phone");
		newUnit().bond("warmer");
		start();
		ListView devices = openScan();
		assertEquals(2, devices.getAdapter().getCount());
		// The bonded devices come as a set with no fixed order, so the warmer's row is looked up.
		int warmer = ((BluetoothDevice) devices.getAdapter().getItem(0)).getAddress().equals(unit.address) ? 0 : 1;
		pick(devices, warmer);
		assertEquals(unit.address, activity.getSharedPreferences("bluetooth", 0).getString("Address", ""));
		waitFor(() -> text(R.id.tv_link).startsWith("Paired: "));
	}

	@Test
	public void aDiscoveredDeviceThatBondsAfterItIsPickedIsConnected() {
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice found = adapter.getRemoteDevice(newUnit().address);
		shadowOf(found).setName("warmer");
		start();
		ListView devices = openScan();
		// The found unit is not yet bonded, so it is absent until discovery reports it.
		assertEquals(0, devices.getAdapter().getCount());
		scan.get().findViewById(R.id.start_seach).performClick();
		assertTrue(adapter.isDiscovering());
		scan.get().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		// a device found before its name is known is listed by its address
		BluetoothDevice unnamed = adapter.getRemoteDevice("00:1A:7D:DA:6F:00");
		scan.get().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, unnamed));
		idle();
		assertEquals(2, devices.getAdapter().getCount());
		// Rows keep the order of the broadcasts, so the unnamed device sits at row 1.
		assertEquals("00:1A:7D:DA:6F:00", ((TextView) devices.getAdapter().getView(1, null, devices)).getText().toString());
		pick(devices, 0);
		// Picking cancels discovery.
		assertFalse(adapter.isDiscovering());
		// The main screen connects only once the bond goes from bonding to bonded, and it reports
		// this with a toast.
		bondState(found, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
		bondState(found, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
		waitFor(() -> text(R.id.tv_link).startsWith("Paired: "));
		assertTrue(ShadowToast.showedToast("Paired OK"));
	}
}
