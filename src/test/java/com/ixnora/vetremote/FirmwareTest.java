/*
 * Covers firmware flashing over the link in three cases: a test flash started from the settings
 * dialog, an update offer that a mismatched SKU stops, and a unit that reports itself in its
 * bootloader. Flash frames are the packets whose byte 0 is 'B', and byte 2 tells the frame's kind.
 */
package com.ixnora.vetremote;

import static com.ixnora.unit.WarmingUnit.ENTER_BOOTLOADER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FirmwareTest extends AppCase {

	/**
	 * The image file starts with a 32-byte header, followed by 32-byte fragments.
	 */
	private static final int HEADER = 32, FRAGMENT = 32;

	private static void waitForAlert(String title) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	@Test
	public void testFlashErasesAndProgramsEveryBlockOfTheImageThenReboots() throws Exception {
		connect();
		click(R.id.btn_settings);
		Dialog settings = dialog();
		assertEquals("2.13", text(settings, R.id.val_fwver));
		assertEquals("2.13", text(settings, R.id.val_updver));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_reflash).getVisibility());
		clickIn(settings, R.id.btn_testflash);
		// The flash ends with two reboot frames, so the test waits for both before it reads all
		// the frames.
		waitFor(() -> received(p -> p[0] == 'B' && p[2] == 1).size() == 2);
		awaitPacket(command(ENTER_BOOTLOADER));

		InputStream raw = activity.getResources().openRawResource(R.raw.sku1222);
		byte[] image = raw.readAllBytes();
		raw.close();
		// The expected order is: the SKU query, the erase of block 15, then blocks 2 to 4, each
		// erased and followed by its four fragments (block 2 takes 0–3, block 3 takes 4–7, block 4
		// takes 8–11), then two reboots.
		List<String> expected = new ArrayList<String>(Arrays.asList("sku", "erase 15"));
		for (int block = 2; block < 5; block++) {
			expected.add("erase " + block);
			for (int fragment = (block - 2) * 4; fragment < (block - 1) * 4; fragment++) expected.add("program " + fragment);
		}
		expected.add("reboot");
		expected.add("reboot");
		List<String> frames = new ArrayList<String>();
		for (byte[] frame : received(p -> p[0] == 'B')) {
			switch (frame[2]) {
			case 1: frames.add("reboot"); break;
			case 2: frames.add("erase " + frame[3]); break;
			case 5: frames.add("sku"); break;
			case 3:
				frames.add("program " + frame[3]);
				// For example, fragment 5 starts at 32 + 5 × 32 = 192 in the image and travels
				// from byte 4 of its frame.
				int at = HEADER + frame[3] * FRAGMENT;
				assertArrayEquals(Arrays.copyOfRange(image, at, at + FRAGMENT), Arrays.copyOfRange(frame, 4, 4 + FRAGMENT));
				break;
			}
		}
		assertEquals(expected, frames);
	}

	@Test
	public void updateNoticeLeadsToAFlashThatAnotherSkuCancels() {
		newUnit().firmware = 0x2c;
		unit.sku = "SK0999";
		startWith(unit);
		waitForAlert("Notice");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.showedToast("Invalid SKU! Flashing cancelled!"));
		// With the SKU rejected, the app sends one SKU query and one reboot and erases nothing.
		assertEquals(1, received(p -> p[0] == 'B' && p[2] == 5).size());
		assertEquals(1, received(p -> p[0] == 'B' && p[2] == 1).size());
		assertTrue(received(p -> p[0] == 'B' && p[2] == 2).isEmpty());
	}

	@Test
	public void unitLeftInItsBootloaderBringsTheRecoveryPrompt() {
		newUnit().bootloader = true;
		startWith(unit);
		waitForAlert("Recovery Mode");
		assertTrue(text(R.id.tv_link).startsWith("Paired: "));
	}
}
