/*
 * Tests the link through its stages: a saved bonded unit connecting, a failed connect, a dropped
 * link that is rebuilt, and a status of type 4 that ends the link.
 */
package com.ixnora.vetremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LinkTest extends AppCase {

	@Test
	public void savedBondedUnitConnectsOnResumeAndItsFirstStatusShowsTheHeatMode() {
		connect();
		// For the address 00:1A:7D:DA:70:05 the label is "Paired: 005": the character at index 13
		// followed by the last two.
		assertEquals("Paired: " + unit.address.substring(13, 14) + unit.address.substring(15), text(R.id.tv_link));
		assertTrue(ShadowToast.showedToast("Connect success!"));
		assertTrue(ShadowToast.showedToast("Dual Zone: High power"));
	}

	@Test
	public void failedConnectGoesBackToPairDevice() {
		// An unreachable unit makes the connect fail.
		newUnit().reachable = false;
		startWith(unit);
		waitFor(() -> "Connect failed!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Pair Device", text(R.id.tv_link));
	}

	@Test
	public void readFailureReconnects() {
		connect();
		ShadowToast.reset();
		// air flow held while the link drops: its repeat finds no socket and says so
		activity.findViewById(R.id.img2).performLongClick();
		unit.dropLink = true;
		waitFor(() -> ShadowToast.showedToast("Device not connected!"));
		activity.findViewById(R.id.img2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor(() -> ShadowToast.showedToast("Connect success!"));
		// After the reconnect, one tap adds exactly one packet, so nothing held back during the
		// outage is sent again.
		int before = unit.received.size();
		click(R.id.img6);
		awaitPacket(command(6));
		assertEquals(before + 1, unit.received.size());
	}

	@Test
	public void typeFourStatusDisconnectsAsIncompatible() {
		newUnit().type = 4;
		startWith(unit);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Incompatible App".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// The link label returns to Pair Device while the Incompatible App alert stays up.
		assertEquals("Pair Device", text(R.id.tv_link));
		AlertDialog incompatible = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(incompatible.isShowing());
	}
}
