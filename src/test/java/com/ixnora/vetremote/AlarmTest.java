package com.ixnora.vetremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.widget.TimePicker;

import com.ixnora.service.AlermService;
import com.ixnora.util.DbHelper;
import com.ixnora.vetremote.entity.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Calendar;

public class AlarmTest extends AppCase {

	private ServiceController<AlermService> service;

	/** Sets the alarm on a memory for the current minute and returns that time. */
	private Calendar setAlarm(int memory) throws Exception {
		// Robolectric hands the service's binder over once it is registered, as Android would start it
		service = Robolectric.buildService(AlermService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(activity, AlermService.class), service.get().onBind(null));
		// Past second 55 the minute could roll over before the service polls; waiting 6 s moves
		// into the next minute, which the alarm and the poll then share.
		if (Calendar.getInstance().get(Calendar.SECOND) > 55) Thread.sleep(6000);
		Calendar now = Calendar.getInstance();
		click(R.id.tv_alert_time);
		Dialog alarm = dialog();
		TimePicker picker = (TimePicker) alarm.findViewById(R.id.timePicker);
		picker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(now.get(Calendar.MINUTE));
		alarm.findViewById(memory).performClick();
		idle();
		return now;
	}

	@Test
	public void alarmAppliesItsMemoryAtItsMinuteAndCancelTurnsItOff() throws Exception {
		connect();
		Device memory = new Device();
		memory.id = 2;
		memory.modle = 3;
		memory.wind = 70;
		memory.timerHour = 1;
		new DbHelper(activity).saveDevice(memory);
		Calendar now = setAlarm(R.id.alerm_m2);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		// The label uses a 12-hour hour, a two-digit minute and a trailing space: 14:05 reads
		// "2:05 ", while 12:05 and 0:05 keep their hour.
		assertEquals(String.format("%d:%02d ", hour >= 13 ? hour - 12 : hour, now.get(Calendar.MINUTE)), text(R.id.tv_alert_time));
		assertEquals(R.drawable.timer_hi_background, drawn(R.id.img7));
		// its first poll runs as it is created, in the alarm's minute
		service.create();
		// Scene packets start with 7; bytes 1, 3 and 4 carry the memory's modle, wind and
		// timerHour.
		byte[] scene = awaitPacket(p -> p[0] == 7);
		assertEquals(3, scene[1]);
		assertEquals(70, scene[3]);
		assertEquals(1, scene[4]);
		click(R.id.tv_alert_time);
		// Cancel turns the alarm off, and img7 goes back to timer_background.
		dialog().findViewById(R.id.alerm_btn_cancel).performClick();
		assertEquals("OFF", text(R.id.tv_alert_time));
		assertEquals(R.drawable.timer_background, drawn(R.id.img7));
	}

	@Test
	public void aMemoryNeverSavedIsNotRecalledButItsAlarmAppliesItsDefault() throws Exception {
		connect();
		// Memory 1 was never saved, so this tap sends no scene.
		click(R.id.tv_mem1);
		setAlarm(R.id.alerm_m1);
		service.create();
		byte[] scene = awaitPacket(p -> p[0] == 7);
		// the tap sent nothing: the alarm's default scene, Turbo for 0:04:00, is the only one
		assertEquals(1, received(p -> p[0] == 7).size());
		assertArrayEquals(new byte[] { 1, 0, 4, 0 }, new byte[] { scene[1], scene[4], scene[5], scene[6] });
	}
}
