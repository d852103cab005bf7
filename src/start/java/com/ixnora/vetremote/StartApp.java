package com.ixnora.vetremote;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnora.unit.WarmingUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start. Android launches Main1Activity; here Robolectric is the host: the adapter is
 * switched on with the warming unit's stand-in bonded, the main screen opens, its link label
 * leads to ScanActivity where the unit is picked, and once the first status packet is shown the
 * main screen's labels are printed and drawn into target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private static final int[] LABELS = { R.id.tv_link, R.id.tv_air_temp, R.id.tv_air_flow, R.id.tv_time,
			R.id.tv_alert_label, R.id.tv_alert_time, R.id.tv_custtemp_txt, R.id.tv_custtemp };

	@Test
	public void start() throws Exception {
		// Bonded before the main screen is built, so ScanActivity lists it among the bonded
		// devices.
		new WarmingUnit("00:1A:7D:DA:71:13").bond("IxnoRa warmer");
		ActivityController<Main1Activity> main = Robolectric.buildActivity(Main1Activity.class).setup();
		final Main1Activity activity = main.get();
		activity.findViewById(R.id.tv_link).performClick();
		Intent scan = shadowOf(activity).getNextStartedActivity();
		// The main screen is paused while ScanActivity runs and resumed after it is destroyed, as
		// Android would do; resuming is when it reads the saved address.
		main.pause();
		ActivityController<ScanActivity> picker = Robolectric.buildActivity(ScanActivity.class, scan).setup();
		ListView devices = (ListView) picker.get().findViewById(R.id.lv_device);
		// Position 0 is the unit, since it is the only bonded device and nothing is discovered.
		shadowOf(devices).performItemClick(0);
		picker.pause().stop().destroy();
		main.resume();
		// Waits at most 30 s for a status; on timeout the labels are printed and drawn anyway,
		// with no failure.
		long end = System.currentTimeMillis() + 30000;
		TextView flow = (TextView) activity.findViewById(R.id.tv_air_flow);
		while (!flow.getText().toString().endsWith("%") && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		for (int id : LABELS) {
			TextView label = (TextView) activity.findViewById(id);
			System.out.println(activity.getResources().getResourceEntryName(id) + ": " + label.getText());
		}
		View screen = activity.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so the decor view must have been laid
		// out; the target directory must exist.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream png = new FileOutputStream("target/main-screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.println("Main screen drawn into target/main-screen.png");
		main.pause().stop().destroy();
	}
}
