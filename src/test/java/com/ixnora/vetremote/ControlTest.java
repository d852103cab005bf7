/*
 * Drives the main screen's controls against a connected WarmingUnit and checks two things: the
 * packets the unit reads, and the screen its status replies produce. Each test connects first, so
 * a first status has already filled the screen. press ties one tap to its command and then waits
 * for the change that the status brings. The dialog tests work the custom-temperature,
 * extend-timer and HEPA dialogs through their own buttons and pickers.
 */
package com.ixnora.vetremote;

import static com.ixnora.unit.WarmingUnit.CUSTOM_TEMP;
import static com.ixnora.unit.WarmingUnit.RESET_HEPA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.ixnora.util.DbHelper;
import com.ixnora.vetremote.entity.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

public class ControlTest extends AppCase {

	/** Taps a control button, checks the command packet the unit read, and waits for its status. */
	private void press(int id, int command, BooleanSupplier shown) {
		click(id);
		// A single tap carries 0 in byte 2; the held repeats further down carry 1.
		assertEquals(0, awaitPacket(command(command))[2]);
		waitFor(shown);
	}

	private static void choose(NumberPicker picker, int value) {
		int old = picker.getValue();
		picker.setValue(value);
		// NumberPicker.setValue does not call the value-change listener, so the test calls it
		// itself with the old and new values, as a user's scroll would.
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
		idle();
	}

	@Test
	public void buttonsSendTheirCommandsAndTheStatusUpdatesTheScreen() throws Exception {
		connect();
		assertEquals("280", text(R.id.tv_alert_time));
		// Heat mode sets custom temperature 38 and a timer just under an hour, as the next
		// assertions read.
		press(R.id.img3, 2, () -> drawn(R.id.img3) == R.drawable.heat_on);
		assertEquals("38", text(R.id.tv_custtemp));
		assertEquals("38", text(R.id.tv_air_temp));
		assertTrue(text(R.id.tv_time).matches("00:59:\\d\\d"));
		press(R.id.img2, 5, () -> text(R.id.tv_air_flow).equals("60 %"));
		press(R.id.img4, 4, () -> text(R.id.tv_air_flow).equals("50 %"));
		press(R.id.img6, 6, () -> drawn(R.id.img6) == R.drawable.voice_down_background);
		press(R.id.img1, 1, () -> drawn(R.id.img1) == R.drawable.turbo_on);
		assertEquals("43", text(R.id.tv_custtemp));
		assertEquals(R.drawable.sun_background, drawn(R.id.img3));
		press(R.id.img5, 3, () -> drawn(R.id.img5) == R.drawable.snow_down_background);
		assertEquals("----", text(R.id.tv_custtemp));

		// held, air flow up repeats every 200 ms until the finger lifts
		activity.findViewById(R.id.img2).performLongClick();
		waitFor(() -> received(p -> command(5).test(p) && p[2] == 1).size() >= 3);
		activity.findViewById(R.id.img2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The 300 ms pause lets a repeat already under way land before the count. The next 600 ms
		// spans three 200 ms periods and must bring no new packet.
		Thread.sleep(300);
		int held = received(command(5)).size();
		Thread.sleep(600);
		assertEquals(held, received(command(5)).size());
	}

	@Test
	public void recallingAMemorySendsItsCustomTemperatureThenItsScene() {
		connect();
		Device memory = new Device();
		memory.id = 2;
		memory.modle = 2;
		memory.temp = 70;
		memory.wind = 80;
		memory.timerHour = 1;
		memory.timerMinute = 30;
		memory.isQuiet = 1;
		memory.customtemp = 70;
		new DbHelper(activity).saveDevice(memory);
		click(R.id.tv_mem2);
		byte[] scene = awaitPacket(p -> p[0] == 7);
		// Byte 1 is the mode, byte 3 the wind, and bytes 4 and 5 the timer's hours and minutes;
		// the packet ends with 0x0a, as command packets do.
		assertArrayEquals(new byte[] { 7, 2, 70, 80, 1, 30, 0, 0, 0, 0, 1, 0x0a }, scene);
		byte[] custom = awaitPacket(command(CUSTOM_TEMP));
		assertEquals(70, custom[2]);
		// List.indexOf compares arrays by identity, which works because awaitPacket returns the
		// very arrays held in unit.received. The custom temperature must arrive before the scene.
		assertTrue(unit.received.indexOf(custom) < unit.received.indexOf(scene));
		waitFor(() -> text(R.id.tv_air_flow).equals("80 %"));
		assertEquals(R.drawable.voice_down_background, drawn(R.id.img6));
		// a memory with no custom temperature sends its scene alone
		memory.id = 3;
		memory.customtemp = 0;
		new DbHelper(activity).saveDevice(memory);
		click(R.id.tv_mem3);
		waitFor(() -> received(p -> p[0] == 7).size() == 2);
		// Memory 3 has customtemp 0, so its scene, the second one, comes without a second
		// custom-temperature packet.
		assertEquals(1, received(command(CUSTOM_TEMP)).size());
	}

	@Test
	public void customTemperatureDialogSendsTheChosenCelsiusValue() {
		connect();
		click(R.id.customtemp);
		Dialog dialog = dialog();
		NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.tempPicker);
		assertEquals(30, picker.getMinValue());
		assertEquals(40, picker.getMaxValue());
		// In Celsius the picker runs from 30 to 40 and opens at the heat mode's 38.
		assertEquals(38, picker.getValue());
		choose(picker, 35);
		// The value is sent doubled: 35 becomes 70.
		assertEquals(70, awaitPacket(command(CUSTOM_TEMP))[2]);
		assertEquals(R.drawable.c35, drawn((ImageView) dialog.findViewById(R.id.thermometer)));
		waitFor(() -> text(R.id.tv_custtemp).equals("35"));
		clickIn(dialog, R.id.btn_default);
		waitFor(() -> received(command(CUSTOM_TEMP)).size() == 2);
		assertEquals(80, awaitPacket(command(CUSTOM_TEMP))[2]);
		assertEquals(40, picker.getValue());
		clickIn(dialog, R.id.btn_return);
		assertFalse(dialog.isShowing());
		// turbo and cool have no custom temperature
		click(R.id.img5);
		waitFor(() -> text(R.id.tv_custtemp).equals("----"));
		click(R.id.customtemp);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void customTemperatureDialogInFahrenheitSendsHalfDegreesCelsius() {
		connect();
		// opened once in Celsius, the dialog reopens in Fahrenheit with the Fahrenheit range
		click(R.id.customtemp);
		clickIn(dialog(), R.id.btn_return);
		click(R.id.tv_air_temp);
		click(R.id.customtemp);
		Dialog dialog = dialog();
		NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.tempPicker);
		// 86 to 104 °F is the Celsius range 30 to 40, converted.
		assertEquals(86, picker.getMinValue());
		assertEquals(104, picker.getMaxValue());
		assertEquals(101, picker.getValue());
		choose(picker, 95);
		// 95 °F is 35 °C, so it is sent as 70, the same byte as in the Celsius test.
		assertEquals(70, awaitPacket(command(CUSTOM_TEMP))[2]);
		assertEquals(R.drawable.f95, drawn((ImageView) dialog.findViewById(R.id.thermometer)));
	}

	@Test
	public void extendTimerSendsASceneWithTheChosenTimer() {
		connect();
		// In the starting mode the extend-timer dialog has no picker; in cool mode it has one.
		click(R.id.img8);
		assertNull(dialog().findViewById(R.id.numberPicker1));
		click(R.id.img5);
		waitFor(() -> drawn(R.id.img5) == R.drawable.snow_down_background);
		click(R.id.img8);
		Dialog dialog = dialog();
		NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
		assertEquals(23, picker.getMaxValue());
		// In cool mode the 24 choices step by 30 minutes from 0:30.
		assertEquals("0:30", picker.getDisplayedValues()[0]);
		assertEquals("1:00", picker.getDisplayedValues()[1]);
		clickIn(dialog, R.id.btn_ok);
		click(R.id.img3);
		waitFor(() -> drawn(R.id.img3) == R.drawable.heat_on);
		click(R.id.img8);
		assertEquals(22, picker.getMaxValue());
		assertEquals("0:30", picker.getDisplayedValues()[0]);
		// In heat mode the same picker holds 23 choices in 15-minute steps: index 5 is 0:30 plus 5
		// × 15, which is 1:45.
		assertEquals("1:45", picker.getDisplayedValues()[5]);
		picker.setValue(5);
		clickIn(dialog, R.id.btn_ok);
		waitFor(() -> received(p -> p[0] == 7).size() == 2);
		byte[] scene = awaitPacket(p -> p[0] == 7);
		assertEquals(2, scene[1]);
		assertEquals(1, scene[4]);
		assertEquals(45, scene[5]);
		waitFor(() -> text(R.id.tv_time).startsWith("01:44:"));
		assertEquals("38", text(R.id.tv_air_temp));
	}

	@Test
	public void hepaDialogShowsTheHoursAndResetsOnTheSecondPress() throws Exception {
		connect();
		click(R.id.img7);
		Dialog hepa = dialog();
		waitFor(() -> "120".equals(text(hepa, R.id.hepatime)));
		assertEquals("3000", text(hepa, R.id.lifetime));
		clickIn(hepa, R.id.btn_hreset);
		// The first reset press only asks for confirmation. The pause gives any reset packet time
		// to arrive before the test checks that none was sent.
		assertEquals("Press reset button again to confirm reset", ShadowToast.getTextOfLatestToast());
		Thread.sleep(300);
		assertTrue(received(command(RESET_HEPA)).isEmpty());
		clickIn(hepa, R.id.btn_hreset);
		awaitPacket(command(RESET_HEPA));
		waitFor(() -> "0".equals(text(hepa, R.id.hepatime)));
		assertEquals("400", text(R.id.tv_alert_time));
	}
}
