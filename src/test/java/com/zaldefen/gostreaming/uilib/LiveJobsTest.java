/*
 * Covers the live view's layouts, zoom, photo button, About dialog and the ways a session ends,
 * each against a local ReceiverDevice. It also holds the static helpers the other tests import.
 * config builds the device, launch saves and selects a receiver, play presses Play, and await runs
 * the app's looper until the device has a given command. Tests that start a device store it in a
 * field so stopDevice can stop it after each test.
 */
package com.zaldefen.gostreaming.uilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrovex.R;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;
import standin.ReceiverDevice;
import tw.com.fensavia.rxdblib.DBListActivity;

/** Layouts, photo, About and the session's end over a live connection to the receiver device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private ReceiverDevice device;

	@After
	public void stopDevice() throws Exception {
		if (device != null)
			device.stop();
	}

	/** A device whose channel 1 is red and channel 2 blue; the others have no signal. */
	static ReceiverDevice.Config config() throws Exception {
		ReceiverDevice.Config config = new ReceiverDevice.Config();
		// The device's id is RX_ID read as octal digits and written out in hex. This is how the
		// app's saved receiver id must relate to the device for the connection to be accepted.
		config.id = Long.toHexString(Long.parseLong(LiveViewTest.RX_ID, 8));
		// clips[0] feeds channel 0 and clips[1] channel 1. Each is a 320x240, 10 fps clip two
		// seconds long.
		config.clips[0] = Host.clip("red", "color=c=red:s=320x240:r=10:d=2").getPath();
		config.clips[1] = Host.clip("blue", "color=c=blue:s=320x240:r=10:d=2").getPath();
		return config;
	}

	/** Saves and selects a receiver with these channels and opens MainActivity. */
	static MainActivity launch(Host host, int channels) {
		// channels is saved with one hex digit per channel, so 0x0011 means channels 0 and 1.
		LiveViewTest.saveReceiver(LiveViewTest.RX_ID, channels, true);
		return host.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	/** Presses Play and runs the app until the device got the start command; returns its channel mask. */
	static int play(MainActivity main, ReceiverDevice device) throws Exception {
		main.findViewById(R.id.imageButtonPlay).performClick();
		// Command 8 is the start command, and its body begins with a big-endian short mask, one
		// bit per channel. For example, 0x0111 saved gives 7.
		return ByteBuffer.wrap(await(device, 8).body).getShort();
	}

	/** Runs the app until the device received this command (one no earlier call returned). */
	static ReceiverDevice.Received await(ReceiverDevice device, int command) throws Exception {
		// A one-element array holds the result because the lambda cannot assign a local variable.
		ReceiverDevice.Received[] got = new ReceiverDevice.Received[1];
		Host.idleUntil(() -> {
			try {
				// A timeout of 0 makes each check not wait, so Host.idleUntil keeps running the
				// app's looper between checks for up to 15 seconds. Blocking here would stop the
				// app from sending anything.
				return (got[0] = device.awaitCommand(command, 0)) != null;
			} catch (InterruptedException e) {
				// The lambda cannot throw a checked exception, so an interrupt is rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
		}, 15000);
		// Failing with the command in four hex digits, such as "command 0x000F", names the command
		// that never came.
		assertNotNull(String.format("command 0x%04X", command), got[0]);
		return got[0];
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Whether an alert with this title or message has been shown. */
	static boolean alerted(String text) {
		// Every shown dialog is searched, not only the latest, so an alert still counts after
		// another dialog opens. String.valueOf means a missing title or message is compared as
		// "null" without throwing.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).map(d -> shadowOf((AlertDialog) d))
				.anyMatch(a -> text.equals(String.valueOf(a.getMessage())) || text.equals(String.valueOf(a.getTitle())));
	}

	private static int container(MainActivity main, int frameId) {
		// A tile's grandparent is the layout holding it: singleFrame, dualFrame or quadFrame.
		return ((View) main.findViewById(frameId).getParent().getParent()).getId();
	}

	static void tap(MainActivity main, int frameId) {
		long now = SystemClock.uptimeMillis();
		// Only an ACTION_UP is sent, the one action Frame's listener acts on. Each tap toggles the
		// zoom.
		main.findViewById(frameId).findViewById(R.id.imageView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		Host.idle();
	}

	private static boolean visible(MainActivity main, int... ids) {
		for (int id : ids)
			if (main.findViewById(id).getVisibility() != View.VISIBLE)
				return false;
		return true;
	}

	@Test
	public void layoutsFollowChannelsAndOrientationAndATapZooms() throws Exception {
		// One channel (0x0010) shows its tile in the single layout. Channels 0 and 3 (0x1001) use
		// the dual layout with frame1 and frame4.
		assertEquals(R.id.singleFrame, container(launch(host, 0x0010), R.id.frame2));
		MainActivity dual = launch(host, 0x1001);
		LinearLayout pair = (LinearLayout) dual.findViewById(R.id.frame1).getParent();
		assertEquals(R.id.dualFrame, container(dual, R.id.frame4));
		assertEquals(LinearLayout.VERTICAL, pair.getOrientation());
		// After switching to landscape, the test calls onConfigurationChanged itself. The dual
		// pair must then turn horizontal.
		RuntimeEnvironment.setQualifiers("+land");
		dual.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
		assertEquals(LinearLayout.HORIZONTAL, pair.getOrientation());

		device = new ReceiverDevice(config());
		device.start();
		MainActivity quad = launch(host, 0x0111);
		assertEquals(7, play(quad, device));
		assertEquals(R.id.quadFrame, container(quad, R.id.frame3));
		// In the quad layout an EmptyFrame fills the fourth slot, because channel 3 is off.
		assertEquals(R.id.quadFrame, container(quad, R.id.emptyFrame));
		assertTrue(visible(quad, R.id.frame1, R.id.frame2, R.id.frame3, R.id.emptyFrame));
		tap(quad, R.id.frame2);
		assertTrue("zoomed", visible(quad, R.id.frame2) && !visible(quad, R.id.frame1) && !visible(quad, R.id.frame3) && !visible(quad, R.id.emptyFrame));
		// While zoomed, only channel 1 streams, so the mask is 2 (bit 1). Un-zooming sends 7 again
		// for channels 0 to 2.
		assertEquals("only channel 2 streams", 2, ByteBuffer.wrap(await(device, 8).body).getShort());
		tap(quad, R.id.frame2);
		assertTrue("restored", visible(quad, R.id.frame1, R.id.frame2, R.id.frame3, R.id.emptyFrame));
		assertEquals(7, ByteBuffer.wrap(await(device, 8).body).getShort());
	}

	@Test
	public void photoButtonWritesOneJpegPerActiveChannel() throws Exception {
		device = new ReceiverDevice(config());
		device.start();
		MainActivity main = launch(host, 0x0011);
		play(main, device);
		// The test waits until both tiles show their colours; before that there is no picture to
		// save.
		assertTrue(Host.idleUntil(() -> LiveViewTest.shows(main, R.id.frame1, Color.RED) && LiveViewTest.shows(main, R.id.frame2, Color.BLUE), 15000));
		ViewGroup root = main.findViewById(R.id.root);
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i) instanceof ImageButton && root.getChildAt(i).getId() != R.id.imageButtonPlay)
				root.getChildAt(i).performClick();

		File saved = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
		for (int ch = 1; ch <= 4; ch++) {
			File[] photos = new File(saved, "CH" + ch).listFiles();
			// Each active channel gets one file in its CH folder, numbered from 1, and channels 3
			// and 4 get none. This assumes each folder exists.
			assertEquals("CH" + ch, ch <= 2 ? 1 : 0, photos.length);
			if (ch <= 2) {
				Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
				assertEquals(photos[0].getName(), 320, photo.getWidth());
				assertEquals(240, photo.getHeight());
				int pixel = photo.getPixel(160, 120);
				// The centre pixel must be strongly red for CH1 and strongly blue for CH2, so each
				// photo came from its own channel.
				assertTrue("its channel's picture", (ch == 1 ? Color.red(pixel) : Color.blue(pixel)) > 200);
			}
		}
	}

	@Test
	public void aboutShowsVersionReceiverAndConnection() throws Exception {
		device = new ReceiverDevice(config());
		device.start();
		MainActivity main = launch(host, 0x0011);
		play(main, device);
		shadowOf(main).clickMenuItem(R.id.menu_about);
		Dialog about = ShadowDialog.getLatestDialog();
		// The About dialog shows the saved receiver's name, TCP, the loopback address and the port
		// the device listens on.
		assertEquals("1.0", text(about, R.id.appVersion));
		assertEquals("Garage", text(about, R.id.connectionName));
		assertEquals("TCP", text(about, R.id.protocolName));
		assertEquals("127.0.0.1", text(about, R.id.ipName));
		assertEquals(String.valueOf(device.getTcpPort()), text(about, R.id.portName));
	}

	@Test
	public void sessionEndsAndErrorsGiveTheirAlerts() throws Exception {
		ReceiverDevice.Config config = config();
		device = new ReceiverDevice(config);
		device.start();
		MainActivity main = launch(host, 0x0011);
		play(main, device);
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Activity list = host.follow();
		assertTrue(list instanceof DBListActivity);
		// Leaving for the receiver list sends command 9 to the device.
		assertNotNull("disconnect on leaving", await(device, 9));
		list.finish();
		assertEquals(main, host.follow());

		play(main, device);
		// When the device closes the sessions, the app shows the disconnection alert and brings
		// back Play.
		device.closeSessions();
		assertTrue(Host.idleUntil(() -> alerted(app.getString(R.string.msg_disconnection)), 5000));
		assertTrue("Play is back", visible(main, R.id.imageButtonPlay));

		// With maxClients at 0 the device turns the connection away, and the app shows the
		// too-many-clients alert.
		config.maxClients = 0;
		main.findViewById(R.id.imageButtonPlay).performClick();
		assertTrue(Host.idleUntil(() -> alerted(app.getString(R.string.msg_too_many_clients)), 15000));

		config.maxClients = 4;
		// A refused login gives the invalid username or password alert.
		config.loginRefused = true;
		main.findViewById(R.id.imageButtonPlay).performClick();
		assertTrue(Host.idleUntil(() -> alerted(app.getString(R.string.msg_invalid_username_password)), 15000));
	}
}
