/*
 * Checks the main screen apart from its controls: the start-up wiring, the temperature unit
 * toggle, saving a memory, the settings dialog with no unit connected, and the tap sequence that
 * switches to the debug layout and back. Switching layouts restarts the activity, so the test
 * rebuilds the controller from the intent the activity started.
 */
package com.ixnora.vetremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import com.ixnora.util.DbHelper;
import com.ixnora.vetremote.entity.Device;
import com.ixnora.vetremote.mycustom.MyImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppCase {

	@Test
	public void opensWithItsControlsAndDropsAnUnbondedAddress() {
		newUnit();
		// The adapter is on but the unit is never bonded, so the saved address must be dropped.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		RuntimeEnvironment.getApplication().getSharedPreferences("bluetooth", 0).edit()
				.putString("Address", unit.address).commit();
		start();
		// The address is overwritten with an empty string rather than removed.
		assertEquals("", activity.getSharedPreferences("bluetooth", 0).getString("Address", null));
		assertEquals("Pair Device", text(R.id.tv_link));
		int[] controls = { R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5, R.id.img6, R.id.img7, R.id.img8 };
		for (int id : controls) {
			assertTrue(activity.findViewById(id) instanceof MyImageView);
			assertTrue(activity.findViewById(id).hasOnClickListeners());
		}
		int[] labels = { R.id.tv_link, R.id.tv_save, R.id.tv_mem1, R.id.tv_mem2, R.id.tv_mem3, R.id.tv_alert_time,
				R.id.tv_air_temp, R.id.tv_air_temp_text, R.id.tempture, R.id.customtemp, R.id.btn_settings, R.id.img_sun };
		for (int id : labels) assertTrue(activity.findViewById(id).hasOnClickListeners());
		// Nothing is sent to the unit, because no link was made.
		assertTrue(unit.received.isEmpty());
	}

	@Test
	public void tappingTheTemperatureTogglesCelsiusAndFahrenheit() {
		connect();
		assertEquals("22", text(R.id.tv_air_temp));
		click(R.id.tv_air_temp);
		// 22 °C shows as 71 in Fahrenheit; tapping the unit text next to it toggles back.
		assertEquals("71", text(R.id.tv_air_temp));
		click(R.id.tv_air_temp_text);
		assertEquals("22", text(R.id.tv_air_temp));
	}

	@Test
	public void saveThenM1StoresTheCurrentStateAndCancelStoresNothing() {
		connect();
		click(R.id.tv_save);
		clickIn(dialog(), R.id.btn_m1);
		Device saved = new DbHelper(activity).findDevice(1);
		assertEquals(1, saved.id);
		// M1 stores the unit's current wind, temperature and custom temperature under id 1.
		assertEquals(unit.wind, saved.wind);
		assertEquals(unit.temp, saved.temp);
		assertEquals(unit.customTemp, saved.customtemp);
		click(R.id.tv_save);
		Dialog save = dialog();
		assertTrue(save.isShowing());
		// Another button in the save dialog, here one with the id tv_air_temp, closes it without
		// saving.
		clickIn(save, R.id.tv_air_temp);
		assertFalse(save.isShowing());
		assertEquals(1, new DbHelper(activity).getDevices().size());
	}

	@Test
	public void settingsDialogSaysTheUnitIsNotConnected() {
		start();
		click(R.id.btn_settings);
		Dialog settings = dialog();
		assertEquals("IxnoRa not connected", text(settings, R.id.prefs_bjinfo));
		assertEquals("1.0 (1)", text(settings, R.id.val_appver));
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.btn_reflash).getVisibility());
		clickIn(settings, R.id.btn_testflash);
		// Without a link, the test flash only shows a toast.
		assertEquals("Not connected", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void airFlowTimerSunSwitchToTheDebugScreenAndBack() {
		connect();
		// Air flow then sun is not the sequence, so nothing starts. Air flow, then timer, then sun
		// restarts the activity into the debug layout.
		click(R.id.tv_air_flow);
		click(R.id.img_sun);
		assertNull(shadowOf(activity).getNextStartedActivity());
		click(R.id.tv_air_flow);
		click(R.id.tv_time);
		click(R.id.img_sun);
		Intent again = shadowOf(activity).getNextStartedActivity();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// The finished activity is replaced by one built from the intent it started, as Android
		// would relaunch it.
		controller = Robolectric.buildActivity(Main1Activity.class, again).setup();
		activity = controller.get();
		assertNotNull(activity.findViewById(R.id.getinfo));
		// on the debug screen the app asks the unit for debug packets, which fill the values
		awaitPacket(command(8));
		waitFor(() -> text(R.id.ValTemp).startsWith("Temp:"));
		assertEquals("Temp:22.0", text(R.id.ValTemp));
		assertEquals("Delta:1.0", text(R.id.ValDelta));
		assertEquals("FAct:1000", text(R.id.ValFact));
		click(R.id.getinfo);
		Dialog info = dialog();
		assertEquals("2.13", text(info, R.id.fwinfo_fwver));
		assertEquals("Release", text(info, R.id.fwinfo_fwtype));
		assertEquals("Veterinary", text(info, R.id.fwinfo_fwuse));
		clickIn(info, R.id.btn_fwok);
		// On the debug screen the sun button alone switches back to the normal layout.
		click(R.id.img_sun);
		again = shadowOf(activity).getNextStartedActivity();
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(Main1Activity.class, again).setup();
		activity = controller.get();
		assertNull(activity.findViewById(R.id.getinfo));
		assertNotNull(activity.findViewById(R.id.customtemp));
	}
}
