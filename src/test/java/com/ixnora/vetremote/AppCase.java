package com.ixnora.vetremote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnora.unit.WarmingUnit;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Runs the app as Android joins it, with the warming unit's stand-in on the link. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	/**
	 * Static, so addresses stay distinct across every test class run in the same JVM.
	 */
	private static int units;
	WarmingUnit unit;
	ActivityController<Main1Activity> controller;
	Main1Activity activity;

	/** A unit of its own for each test, so that a link left over from another test never reaches it. */
	WarmingUnit newUnit() {
		// Counter 0 ends the address in 70:00, 255 in 70:FF, and 256 in 71:00.
		unit = new WarmingUnit(String.format("00:1A:7D:DA:%02X:%02X", 0x70 + units / 256, units++ % 256));
		return unit;
	}

	/** Bonds the unit, saves its address as ScanActivity does, and opens the main screen. */
	Main1Activity startWith(WarmingUnit unit) {
		unit.bond("warmer");
		// commit writes before start, so the main screen finds the address on its first resume.
		RuntimeEnvironment.getApplication().getSharedPreferences("bluetooth", 0).edit()
				.putString("Address", unit.address).commit();
		return start();
	}

	Main1Activity start() {
		controller = Robolectric.buildActivity(Main1Activity.class).setup();
		return activity = controller.get();
	}

	/** Opens the main screen on a unit and waits for its first status packet. */
	Main1Activity connect() {
		startWith(newUnit());
		// The air-flow label ends in "%" only once a status packet has been shown.
		waitFor(() -> text(R.id.tv_air_flow).endsWith("%"));
		return activity;
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Gives the resource id the drawable was loaded from, for comparison with R.drawable values.
	 */
	static int drawn(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	int drawn(int id) {
		return drawn((ImageView) activity.findViewById(id));
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static void clickIn(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; the link's threads go on meanwhile. */
	static void waitFor(BooleanSupplier condition) {
		// Fails after 40 s; each round runs the pending main-looper work, then sleeps 10 ms so the
		// link threads can progress.
		long end = System.currentTimeMillis() + 40000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// BooleanSupplier callers cannot take a checked exception, so an interrupt fails
				// the test.
				throw new AssertionError(e);
			}
		}
	}

	List<byte[]> received(Predicate<byte[]> kind) {
		List<byte[]> packets = new ArrayList<byte[]>();
		// Copies the matches under the list's own lock, so callers can iterate without holding it.
		synchronized (unit.received) {
			for (byte[] packet : unit.received) if (kind.test(packet)) packets.add(packet);
		}
		return packets;
	}

	static Predicate<byte[]> command(int command) {
		// A command packet is 7 bytes: 6, the command, an argument in byte 2, three more bytes,
		// then 0x0a.
		return p -> p.length == 7 && p[0] == 6 && p[1] == command && p[6] == 0x0a;
	}

	/** Waits until the unit has read a packet of that kind and returns the latest. */
	byte[] awaitPacket(Predicate<byte[]> kind) {
		waitFor(() -> !received(kind).isEmpty());
		List<byte[]> packets = received(kind);
		return packets.get(packets.size() - 1);
	}

	@After
	public void stopApp() {
		// The activity is torn down first; marking the unit unreachable then keeps any later
		// reconnect from reaching it, and idle runs what teardown posted.
		if (controller != null) controller.pause().stop().destroy();
		if (unit != null) unit.reachable = false;
		idle();
	}
}
