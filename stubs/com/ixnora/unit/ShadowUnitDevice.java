package com.ixnora.unit;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the radio link (a device, not rebuilt here): the host's Bluetooth device hands
 * out an RFCOMM socket that reaches the WarmingUnit at the device's address, or one whose
 * connect fails when no unit answers there on the serial port profile.
 */
@Implements(BluetoothDevice.class)
public class ShadowUnitDevice extends ShadowBluetoothDevice {

	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		WarmingUnit unit = WarmingUnit.units.get(device.getAddress());
		// Android contacts no peer until connect; this stub picks the outcome now.
		if (unit == null || !unit.reachable || !WarmingUnit.SERIAL_PORT.equals(uuid)) {
			ShadowBluetoothSocket link = Shadow.extract(socket);
			link.setConnectException(new IOException("read failed, socket might closed or timeout"));
			socket.close();
		} else {
			unit.attach(socket);
		}
		return socket;
	}
}
