/*
 * Checks that DbHelper stores memories and named system properties, using an application context
 * supplied by Robolectric.
 */
package com.ixnora.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixnora.vetremote.entity.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

	private final DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());

	/**
	 * Builds a memory with mode 2 and a one-hour timer; only the id, wind and custom temperature
	 * vary between calls.
	 */
	private static Device device(int id, int wind, int customtemp) {
		Device device = new Device();
		device.id = id;
		device.modle = 2;
		device.wind = wind;
		device.timerHour = 1;
		device.customtemp = customtemp;
		return device;
	}

	@Test
	public void savesFindsListsReplacesAndDeletesMemories() {
		db.saveDevice(device(2, 40, 70));
		Device added = device(-1, 60, 0);
		// Saving with id -1 gives the memory a new id and writes it back into the same object: 3
		// here, because memory 2 already exists.
		db.saveDevice(added);
		assertEquals(3, added.id);
		db.saveDevice(device(2, 90, 72));
		Device found = db.findDevice(2);
		assertEquals(90, found.wind);
		assertEquals(72, found.customtemp);
		assertEquals(1, found.timerHour);
		List<Device> all = db.getDevices();
		assertEquals(2, all.size());
		assertEquals(60, all.get(1).wind);
		db.delDevice(2);
		// A missing memory comes back as a Device with id -1, not as null.
		assertEquals(-1, db.findDevice(2).id);
		assertEquals(1, db.getDevices().size());
	}

	@Test
	public void savesAndReadsSystemProperties() {
		assertNull(db.getSystemProperty("unit"));
		db.saveSystemProperty("unit", "C");
		db.saveSystemProperty("unit", "F");
		assertEquals("F", db.getSystemProperty("unit"));
	}
}
