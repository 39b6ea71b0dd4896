/*
 * Tests connecting to a ReceiverDevice and watching live video, and the checks Play makes before
 * it connects. The static helpers save a receiver row, read a tile's picture or text, and match a
 * picture's centre colour. Other tests import these helpers.
 */
package com.zaldefen.gostreaming.uilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrovex.R;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.ReceiverDevice;
import tw.com.fensavia.rxdblib.DBContactModel;
import tw.com.fensavia.rxdblib.DBHelper;

/** Connect and watch live on the local network, and the checks before connecting. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	/**
	 * Read as octal digits, this gives the device id that LiveJobsTest.config and the test below
	 * set.
	 */
	static final String RX_ID = "0123456701234567";
	private final Application app = RuntimeEnvironment.getApplication();
	private ReceiverDevice device;

	@After
	public void stopDevice() throws Exception {
		if (device != null)
			device.stop();
	}

	static long saveReceiver(String id, int channels, boolean select) {
		DBContactModel item = new DBContactModel();
		item.setName("Garage");
		item.setRxId(id);
		item.setRxPw("secret");
		item.setChannels(channels);
		// add returns the new row's id, which is stored under dbSelectedId only when select is
		// true.
		long uid = new DBHelper(RuntimeEnvironment.getApplication()).add(item);
		if (select)
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putLong("dbSelectedId", uid).commit();
		return uid;
	}

	static Bitmap picture(MainActivity main, int tileId) {
		ImageView image = main.findViewById(tileId).findViewById(R.id.imageView);
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	static boolean shows(MainActivity main, int tileId, int colour) {
		Bitmap picture = picture(main, tileId);
		// Requiring width 320 skips pictures of another size, such as the 352-wide picture of a
		// channel without a clip.
		if (picture == null || picture.isRecycled() || picture.getWidth() != 320)
			return false;
		int pixel = picture.getPixel(160, 120);
		// Each colour component may differ by up to 39 from the expected colour, allowing for
		// changes from encoding and decoding.
		return Math.abs(Color.red(pixel) - Color.red(colour)) < 40 && Math.abs(Color.green(pixel) - Color.green(colour)) < 40
				&& Math.abs(Color.blue(pixel) - Color.blue(colour)) < 40;
	}

	static String text(MainActivity main, int tileId, int textId) {
		return ((TextView) main.findViewById(tileId).findViewById(textId)).getText().toString();
	}

	@Test
	public void playShowsEachChannelsVideoWithItsInfoLine() throws Exception {
		ReceiverDevice.Config config = new ReceiverDevice.Config();
		config.id = Long.toHexString(Long.parseLong(RX_ID, 8));
		config.clips[0] = Host.clip("red", "color=c=red:s=320x240:r=10:d=2").getPath();
		config.clips[1] = Host.clip("blue", "color=c=blue:s=320x240:r=10:d=2").getPath();
		device = new ReceiverDevice(config);
		device.start();
		saveReceiver(RX_ID, 0x0111, true);
		MainActivity main = new Host().launch(MainActivity.class, new Intent(app, MainActivity.class));

		main.findViewById(R.id.imageButtonPlay).performClick();
		assertTrue("live pictures", Host.idleUntil(() -> shows(main, R.id.frame1, Color.RED) && shows(main, R.id.frame2, Color.BLUE)
				&& picture(main, R.id.frame3) != null && picture(main, R.id.frame3).getWidth() == 352, 20000));
		// The start command was sent before the pictures appeared, so a one-second wait is enough.
		// Its mask of 7 is bits 0 to 2 from 0x0111.
		ReceiverDevice.Received start = device.awaitCommand(8, 1000);
		assertEquals("channels 1-3 started", 7, ByteBuffer.wrap(start.body).getShort());
		// Both commands must have reached the device already, so these calls do not wait.
		assertNotNull("key exchange", device.awaitCommand(14, 0));
		assertNotNull("login", device.awaitCommand(3, 0));

		assertTrue("frames and bytes counted", Host.idleUntil(() -> text(main, R.id.frame1, R.id.textViewFps).matches("[1-9]\\d*/s")
				&& text(main, R.id.frame2, R.id.textViewKBps).matches("[1-9]\\d*K?B/s"), 5000));
		// The label counts channels from 1, so channel 0's tile reads "CH 1".
		assertEquals("CH 1", text(main, R.id.frame1, R.id.textViewCh));
		assertEquals("320x240", text(main, R.id.frame2, R.id.textViewRes));
	}

	@Test
	public void playChecksTheListTheSelectionAndTheId() throws Exception {
		MainActivity empty = new Host().launch(MainActivity.class, new Intent(app, MainActivity.class));
		empty.findViewById(R.id.imageButtonPlay).performClick();
		// With no saved receivers, Play shows an alert.
		assertEquals(app.getString(R.string.msg_connection_list_empty),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		saveReceiver("1234", 0x1111, false);
		empty.findViewById(R.id.imageButtonPlay).performClick();
		// A saved but unselected receiver gives a toast instead.
		assertEquals(app.getString(R.string.msg_connection_not_selected), ShadowToast.getTextOfLatestToast());

		// This id differs from RX_ID only in its last digit, and no device is running; Play
		// reports the id as unavailable.
		saveReceiver("0123456701234568", 0x1111, true);
		MainActivity badId = new Host().launch(MainActivity.class, new Intent(app, MainActivity.class));
		badId.findViewById(R.id.imageButtonPlay).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.msg_device_id_is_unavailable), shadowOf(alert).getMessage());
	}
}
