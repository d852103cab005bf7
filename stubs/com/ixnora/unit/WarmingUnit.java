package com.ixnora.unit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the veterinary warming unit (a device, not rebuilt here). It answers on the
 * Bluetooth serial port: about once a second it reports its state in a 17-byte status packet
 * (and, while debug is on, a 22-byte debug packet), it changes that state from the command,
 * scene and custom-temperature packets it reads, and after the enter-bootloader command it acts
 * as its bootloader: it pings, reports its SKU and acknowledges each erase and fragment frame
 * whose checksum holds, until it is rebooted. Every packet it reads is kept in received.
 */
public class WarmingUnit {

	public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static final int CUSTOM_TEMP = 10, RESET_HEPA = 11, ENTER_BOOTLOADER = 12;
	static final Map<String, WarmingUnit> units = new ConcurrentHashMap<String, WarmingUnit>();
	private static final int AMBIENT = 44; // 22 °C in half degrees

	public final String address;
	public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
	public volatile boolean reachable = true, debug, bootloader, dropLink;
	/** 6 for this unit; the domestic unit reports its status as type 4. */
	public volatile int type = 6;
	public volatile int mode, temp = AMBIENT, wind = 50, hour, minute, second, quiet;
	public volatile int hepaHours = 120, lifetimeHours = 3000, firmware = 0x2d, heatMode, customTemp = 76;
	public volatile int shutdownReason, buildFlags = 0x05;
	public volatile String sku = "SK1222";
	private final Queue<byte[]> replies = new ArrayDeque<byte[]>();

	public WarmingUnit(String address) {
		this.address = address;
		units.put(address, this);
	}

	/** Pairs the unit with the host as a paired phone has it, and returns the host's device. */
	public BluetoothDevice bond(String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter host = Shadow.extract(adapter);
		host.setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		ShadowBluetoothDevice shadow = Shadow.extract(device);
		shadow.setName(name);
		shadow.setBondState(BluetoothDevice.BOND_BONDED);
		HashSet<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		host.setBondedDevices(bonded);
		return device;
	}

	void attach(final BluetoothSocket socket) {
		Thread thread = new Thread("unit " + address) {
			@Override
			public void run() {
				try {
					serve(socket);
				} catch (IOException e) {
					// the app's end of the link is gone
				} catch (InterruptedException e) {
					// stopped with the host
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(BluetoothSocket socket) throws IOException, InterruptedException {
		ShadowBluetoothSocket link = Shadow.extract(socket);
		PipedInputStream fromApp = link.getOutputStreamSink();
		PipedOutputStream toApp = link.getInputStreamFeeder();
		InputStream appSide = socket.getInputStream();
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		long waited = 0, nextTick = 0;
		while (!socket.isConnected()) {
			if ((waited += 10) > 60000) return;
			Thread.sleep(10);
		}
		while (socket.isConnected() && !dropLink) {
			int n = fromApp.available();
			if (n > 0) {
				byte[] bytes = new byte[n];
				pending.write(bytes, 0, fromApp.read(bytes, 0, n));
				pending = readPackets(pending.toByteArray());
			}
			long now = System.currentTimeMillis();
			if (now >= nextTick) {
				nextTick = now + 1000;
				tick();
			}
			// one packet per read of the app, as the unit's serial link delivers them
			byte[] reply;
			synchronized (replies) {
				reply = appSide.available() == 0 ? replies.poll() : null;
			}
			if (reply != null) {
				toApp.write(reply);
				toApp.flush();
			}
			Thread.sleep(10);
		}
		// a dropped link leaves the app's read to fail; the unit answers again afterwards
		dropLink = false;
	}

	private ByteArrayOutputStream readPackets(byte[] buf) {
		int start = 0;
		while (start < buf.length) {
			int length;
			switch (buf[start]) {
			case 'B': length = start + 1 < buf.length ? (buf[start + 1] & 0xff) + 3 : Integer.MAX_VALUE; break;
			case 2: length = 8; break;
			case 7: length = 12; break;
			default: length = 7; break;
			}
			if (buf.length - start < length) break;
			handle(Arrays.copyOfRange(buf, start, start + length));
			start += length;
		}
		ByteArrayOutputStream rest = new ByteArrayOutputStream();
		rest.write(buf, start, buf.length - start);
		return rest;
	}

	private void handle(byte[] p) {
		received.add(p);
		if (p[0] == 'B') {
			bootloaderFrame(p);
		} else if (p[0] == 7) {
			run(p[1], p[4], p[5], p[6]);
			wind = p[3];
			quiet = p[10];
		} else if (p[0] == 6) {
			command(p[1], p[2]);
		}
	}

	private void command(int command, int value) {
		switch (command) {
		case 1: run(1, 0, 4, 0); break;
		case 2: run(2, 1, 0, 0); break;
		case 3: run(3, 1, 0, 0); break;
		case 4: wind = Math.max(10, wind - 10); break;
		case 5: wind = Math.min(100, wind + 10); break;
		case 6: quiet ^= 1; break;
		case 8: debug = true; break;
		case 9: debug = false; break;
		case CUSTOM_TEMP:
			customTemp = value;
			if (mode == 2) temp = value;
			break;
		case RESET_HEPA: hepaHours = 0; break;
		case ENTER_BOOTLOADER:
			bootloader = true;
			queue(frame(0x80, 0));
			break;
		}
	}

	/** The air temperature follows the mode: Turbo's, the custom one in Heat, else the room's. */
	private void run(int mode, int hours, int minutes, int seconds) {
		this.mode = mode;
		temp = target();
		hour = hours;
		minute = minutes;
		second = seconds;
	}

	private int target() {
		return mode == 2 ? customTemp : mode == 1 ? 86 : AMBIENT;
	}

	private void bootloaderFrame(byte[] p) {
		if (!bootloader || checksum(p) != p[p.length - 1]) return;
		switch (p[2]) {
		case 1: bootloader = false; break;
		case 2: queue(frame(0x82, p[3])); break;
		case 3: queue(frame(0x83, p[3])); break;
		case 5: queue(frame(0x85, sku.getBytes())); break;
		}
	}

	private void tick() {
		if (mode != 0 && !bootloader) {
			int left = hour * 3600 + minute * 60 + second - 1;
			if (left <= 0) {
				left = 0;
				mode = 0;
				temp = AMBIENT;
			}
			hour = left / 3600;
			minute = left / 60 % 60;
			second = left % 60;
		}
		synchronized (replies) {
			if (!replies.isEmpty()) return;
		}
		if (bootloader) {
			queue(frame(0x80, 0));
			return;
		}
		int lifetime = lifetimeHours / 2;
		queue(new byte[] { (byte) type, (byte) (mode | (hepaHours & 1) << 7), (byte) temp, (byte) wind,
				(byte) hour, (byte) minute, (byte) second,
				(byte) lifetime, (byte) (lifetime >> 8), (byte) (lifetime >> 16),
				(byte) quiet, (byte) shutdownReason, (byte) (hepaHours / 2), (byte) firmware,
				(byte) heatMode, (byte) customTemp, 0x0a });
		if (debug) {
			int target = target();
			int fan = wind * 20, pwm = mode == 1 ? 100 : mode == 2 ? 60 : 0;
			queue(new byte[] { 5, (byte) (temp + 1), (byte) (temp - 1), (byte) AMBIENT,
					(byte) (temp >> 8), (byte) temp, (byte) (target >> 8), (byte) target,
					(byte) pwm, 0, (byte) (target - temp), 2, (byte) (fan >> 8), (byte) fan,
					(byte) (fan >> 8), (byte) fan, (byte) (wind * 2), 0, (byte) (hour * 60 + minute),
					(byte) firmware, (byte) buildFlags, 0x0a });
		}
	}

	private void queue(byte[] packet) {
		synchronized (replies) {
			replies.add(packet);
		}
	}

	private static byte[] frame(int code, int tag) {
		return frame(code, new byte[] { (byte) tag });
	}

	// 'S', length, code, tag or payload, checksum
	private static byte[] frame(int code, byte[] payload) {
		byte[] frame = new byte[payload.length + 4];
		frame[0] = 'S';
		frame[1] = (byte) (payload.length + 1);
		frame[2] = (byte) code;
		System.arraycopy(payload, 0, frame, 3, payload.length);
		frame[frame.length - 1] = checksum(frame);
		return frame;
	}

	private static byte checksum(byte[] frame) {
		int sum = 0;
		for (int i = 0; i < frame.length - 1; ++i) sum += frame[i];
		return (byte) ((sum ^ 0xff) & 0xff);
	}
}
