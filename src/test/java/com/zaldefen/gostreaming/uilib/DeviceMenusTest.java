/*
 * Tests the menus that act on a connected receiver by driving MainActivity against a local
 * ReceiverDevice. Each test starts its own device, launches the activity with a saved receiver,
 * presses Play, and then works menu items, dialogs and taps. It checks two sides: what the app
 * shows (toasts, dialogs, icons, pictures) and what the device received. Device commands come from
 * LiveJobsTest.await, which never returns the same command twice, so a test must await commands in
 * the order the app sends them. The bodies are read as bytes or as big-endian shorts through
 * ByteBuffer.
 */
package com.zaldefen.gostreaming.uilib;

import static com.zaldefen.gostreaming.uilib.LiveJobsTest.await;
import static com.zaldefen.gostreaming.uilib.LiveJobsTest.launch;
import static com.zaldefen.gostreaming.uilib.LiveJobsTest.play;
import static com.zaldefen.gostreaming.uilib.LiveJobsTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.dorrovex.R;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.ReceiverDevice;
import tw.com.fensavia.rxdblib.DBContactModel;
import tw.com.fensavia.rxdblib.DBHelper;

/** Push settings, playback and remote recording: the menus that work on the connected device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMenusTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	/**
	 * Stays null when a test fails before creating its device, which is why stopDevice checks it.
	 */
	private ReceiverDevice device;

	@After
	public void stopDevice() throws Exception {
		if (device != null)
			device.stop();
	}

	/** Opens a menu item as a person does: once the app shows and enables it. */
	private static void menu(MainActivity main, String field) throws Exception {
		// The menu items live in private fields of MainActivity, so they are read by reflection
		// with the field name the caller passes.
		Field f = MainActivity.class.getDeclaredField(field);
		f.setAccessible(true);
		MenuItem item = (MenuItem) f.get(main);
		// Waits up to five seconds because the app shows and enables an item only once the
		// connection state allows it. Calling it earlier would select a hidden or disabled item.
		assertTrue(field + " offered", Host.idleUntil(() -> item.isVisible() && item.isEnabled(), 5000));
		// The handler is called directly, and the looper is then idled so the dialog the item
		// opens exists before the caller looks for it.
		main.onOptionsItemSelected(item);
		Host.idle();
	}

	private static boolean toasted(String text) throws InterruptedException {
		// The shadow keeps only the latest toast's text, so this polls for up to ten seconds until
		// that text matches. The call is made on the expected string because the latest text is
		// null before any toast.
		return Host.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	/** Push dialog: types the name, sets the box and presses OK. */
	private static AlertDialog push(MainActivity main, String name, boolean enable) throws Exception {
		menu(main, "NotifiPushSettingMenu");
		// The push dialog's custom view is the name field, and item 0 of its list is the enable
		// box.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		// The box is clicked only when its state differs from the one wanted, so the helper works
		// whatever state the dialog opened with.
		if (dialog.getListView().isItemChecked(0) != enable)
			dialog.getListView().performItemClick(null, 0, 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog is returned so a caller can check that it stays open, as it does for an empty
		// name.
		return dialog;
	}

	private static String pushName(ReceiverDevice.Received r) {
		// The phone name is the 12 bytes after the first two of the body, with every NUL byte
		// removed. For example, "Kitchen" followed by five zero bytes reads as "Kitchen". Byte 0
		// is the operation: the test expects 1 when registering, 0 when unregistering and 2 for
		// the query sent at login.
		return new String(r.body, 2, 12, StandardCharsets.UTF_8).replace("\0", "");
	}

	@Test
	public void pushSettingsRegisterUnregisterQueryAndTooManyPhones() throws Exception {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);
		shadowOf(AccountManager.get(app)).addAccount(new Account("owner@example.com", "com.google"));
		ReceiverDevice.Config config = LiveJobsTest.config();
		config.phones.add("phoneA");
		config.phones.add("phoneB");
		config.phones.add("phoneC");
		device = new ReceiverDevice(config);
		device.start();
		MainActivity main = launch(host, 0x0011);
		// Reads the row id that launch stored under dbSelectedId (-1 if none), so the database row
		// can be checked after each push change.
		long uid = PreferenceManager.getDefaultSharedPreferences(app).getLong("dbSelectedId", -1);
		play(main, device);

		// With an empty name, OK leaves the dialog showing and only a toast appears; no command is
		// awaited for this attempt.
		assertTrue(push(main, "", true).isShowing());
		assertTrue(toasted(app.getString(R.string.msg_push_no_phone_name)));
		push(main, "Kitchen", true);
		ReceiverDevice.Received register = await(device, 0x000F);
		assertEquals(1, register.body[0]);
		assertEquals("Kitchen", pushName(register));
		assertTrue(toasted(app.getString(R.string.msg_push_add_success)));
		// A successful register is also stored in the selected receiver's row, both the name and a
		// push setting of 1.
		DBContactModel row = new DBHelper(app).get(uid);
		assertEquals("Kitchen", row.getPhoneName());
		assertEquals(1, row.getPushSetting());

		// Closing the device's sessions returns the app to its Play button. Playing again logs in
		// anew, and the login sends the stored name with operation 2.
		device.closeSessions();
		assertTrue(Host.idleUntil(() -> main.findViewById(R.id.imageButtonPlay).isShown(), 5000));
		play(main, device);
		ReceiverDevice.Received query = await(device, 0x000F);
		assertEquals("login queries", 2, query.body[0]);
		assertEquals("Kitchen", pushName(query));

		push(main, "Kitchen", false);
		assertEquals(0, await(device, 0x000F).body[0]);
		assertTrue(toasted(app.getString(R.string.msg_push_remove_success)));
		// Unregistering clears the stored push setting to 0 while keeping the name.
		assertEquals(0, new DBHelper(app).get(uid).getPushSetting());

		// The device already lists three phones. With a limit of three, the register request
		// (operation 1) is still sent, but the app reports a failure.
		config.pushLimit = 3;
		push(main, "Kitchen", true);
		assertEquals(1, await(device, 0x000F).body[0]);
		assertTrue(toasted(app.getString(R.string.msg_push_add_fail)));
	}

	private static ArrayList<String> items(ListView list) {
		ArrayList<String> items = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			items.add(String.valueOf(list.getItemAtPosition(i)));
		return items;
	}

	private static void click(ListView list, int position) {
		// The row view is built from the adapter, so listeners that read the clicked view get a
		// real row instead of null. The looper is then idled so the resulting dialog or request
		// starts.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Host.idle();
	}

	private static boolean shown(Dialog dialog, int listId) throws InterruptedException {
		// The list becomes visible only after the device has answered, so this polls for up to ten
		// seconds.
		return Host.idleUntil(() -> dialog.findViewById(listId).getVisibility() == View.VISIBLE, 10000);
	}

	/** The playback command the device received next: control and speed. */
	private int[] control() throws Exception {
		// Waits for the next 0x0013 command. Byte 0 is the control and byte 1 the speed, as the
		// asserts below expect: play {1, 0}, pause {3, 0}, fast forward 4x {1, 2}, rewind 4x {2,
		// 2} and stop {0, 0}.
		ReceiverDevice.Received r = await(device, 0x0013);
		return new int[] { r.body[0], r.body[1] };
	}

	@Test
	public void playbackChoosesAFileAndPlaysPausesWindsAndStops() throws Exception {
		ReceiverDevice.Config config = LiveJobsTest.config();
		// The device returns lists two entries per answer, fewer than the three dates and four
		// times listed below.
		config.listPerAnswer = 2;
		String clip = Host.clip("green-20s", "color=c=green:s=320x240:r=10:d=20").getPath();
		// { day, hour, result } on the SD card, channel 1, in May (day 3 in June); one on the USB device
		int[][] files = { { 1, 10, 0 }, { 1, 11, 1 }, { 1, 12, 2 }, { 1, 13, 3 }, { 2, 9, 0 }, { 3, 9, 0 } };
		for (int[] f : files)
			config.recordings.add(new ReceiverDevice.Recording(2, 0, 2024, 5 + f[0] / 3, f[0], f[1], 0, 0, f[2], clip));
		config.recordings.add(new ReceiverDevice.Recording(1, 0, 2023, 1, 1, 9, 0, 0, 0, clip));
		device = new ReceiverDevice(config);
		device.start();
		MainActivity main = launch(host, 0x0011);
		play(main, device);

		menu(main, "playbackMenu");
		// Opening playback first sends the start command with a mask of 0, which stops every live
		// channel.
		assertEquals("live stops", 0, ByteBuffer.wrap(await(device, 8).body).getShort());
		AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
		Spinner storage = select.findViewById(R.id.storageSpinner), channel = select.findViewById(R.id.channelSpinner);
		assertEquals(Arrays.asList("USB Device", "SD Card"), Arrays.asList(storage.getItemAtPosition(0), storage.getItemAtPosition(1)));
		assertEquals(Arrays.asList(1, 2), Arrays.asList(channel.getItemAtPosition(0), channel.getItemAtPosition(1)));
		// Position 1 is the SD card. Only its six files count, so the USB recording from 2023
		// appears in no list.
		storage.setSelection(1);
		select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Dialog dates = ShadowDialog.getLatestDialog();
		assertTrue(shown(dates, R.id.dateListView));
		ListView dateList = dates.findViewById(R.id.dateListView);
		assertEquals(Arrays.asList("2024 05 01", "2024 05 02", "2024 06 03"), items(dateList));
		click(dateList, 0);
		Dialog times = ShadowDialog.getLatestDialog();
		assertTrue(shown(times, R.id.timeListView));
		ListView timeList = times.findViewById(R.id.timeListView);
		assertEquals(Arrays.asList("10:00:00", "11:00:00", "12:00:00", "13:00:00"), items(timeList));
		int[] failures = { R.string.playback_no_file, R.string.playback_recording, R.string.playback_crash };
		// The files at 11, 12 and 13 o'clock have results 1, 2 and 3, and each gives its own
		// toast, in that order.
		for (int i = 0; i < 3; i++) {
			click(timeList, i + 1);
			assertTrue(toasted(app.getString(failures[i])));
		}

		// The 10 o'clock file has result 0 and plays. The test waits for a new dialog to replace
		// the time list before reading the picture.
		click(timeList, 0);
		assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != times, 10000));
		Dialog view = ShadowDialog.getLatestDialog();
		// The clip is on channel 1, and channel 1's tile is playbackFrame2, since tiles count
		// channels from 0.
		ImageView picture = view.findViewById(R.id.playbackFrame2).findViewById(R.id.imageView);
		assertArrayEquals("play", new int[] { 1, 0 }, control());
		assertTrue("recorded frames", Host.idleUntil(() -> {
			Bitmap b = picture.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) picture.getDrawable()).getBitmap() : null;
			// The centre pixel of the 320x240 green clip must be clearly green and not red.
			// Recycled bitmaps are skipped because the picture is replaced while frames arrive.
			return b != null && !b.isRecycled() && Color.green(b.getPixel(160, 120)) > 100 && Color.red(b.getPixel(160, 120)) < 50;
		}, 10000));
		view.findViewById(R.id.playbackPlayPauseButton).performClick();
		assertArrayEquals("pause", new int[] { 3, 0 }, control());
		view.findViewById(R.id.playbackFastForwardButton).performClick();
		assertArrayEquals("fast forward 4x", new int[] { 1, 2 }, control());
		view.findViewById(R.id.playbackReviewButton).performClick();
		assertArrayEquals("rewind 4x", new int[] { 2, 2 }, control());
		// Rewinding reaches the start of the file, which ends playback and closes the view on its
		// own.
		assertTrue("back at the start the file ends", Host.idleUntil(() -> !view.isShowing(), 10000));

		click(timeList, 0);
		assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != view, 10000));
		Dialog again = ShadowDialog.getLatestDialog();
		assertArrayEquals(new int[] { 1, 0 }, control());
		// The back key sends stop ({0, 0}) and closes the playback view.
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertArrayEquals("stop", new int[] { 0, 0 }, control());
		assertFalse(again.isShowing());
		times.findViewById(R.id.timeReturnButton).performClick();
		dates.findViewById(R.id.dateReturnButton).performClick();
		select.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Backing out of all three dialogs resumes live view with mask 3: bits 0 and 1, the
		// receiver's two channels.
		assertEquals("live again", 3, ByteBuffer.wrap(await(device, 8).body).getShort());
		assertTrue(main.findViewById(R.id.frame1).isShown() && main.findViewById(R.id.frame2).isShown());
	}

	private static Switch recordSwitch(AlertDialog dialog, int channel) {
		// There is one row per channel. A row is hidden for a channel the receiver does not have,
		// and then the helper returns null. Otherwise it returns the Switch, which is the row's
		// last child.
		ViewGroup row = dialog.findViewById(new int[] { R.id.toggleRLayout_ch0, R.id.toggleRLayout_ch1, R.id.toggleRLayout_ch2, R.id.toggleRLayout_ch3 }[channel]);
		return row.getVisibility() == View.VISIBLE ? (Switch) row.getChildAt(row.getChildCount() - 1) : null;
	}

	@Test
	public void remoteRecordingSendsOnlyChangesAndShowsTheIconAlsoAfterAZoom() throws Exception {
		device = new ReceiverDevice(LiveJobsTest.config());
		device.start();
		// 0x1011 turns on channels 0, 1 and 3, one hex digit per channel counted from the right,
		// so channel 2 has no switch.
		MainActivity main = launch(host, 0x1011);
		play(main, device);
		View icon0 = main.findViewById(R.id.record0), icon1 = main.findViewById(R.id.record1);
		for (boolean on : new boolean[] { true, false }) {
			menu(main, "recordMenu");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertNull("hidden channel", recordSwitch(dialog, 2));
			assertFalse(recordSwitch(dialog, 3).isChecked());
			assertFalse(recordSwitch(dialog, 0).isChecked());
			// Each switch shows the device's state. On the first pass channel 1 is not recording,
			// and on the second it is, after the first pass turned it on.
			assertEquals("from the device", !on, recordSwitch(dialog, 1).isChecked());
			recordSwitch(dialog, 1).performClick();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The record command holds a short for the channel (1) and a short for the new state:
			// 1 turns recording on, 0 turns it off.
			ByteBuffer record = ByteBuffer.wrap(await(device, 0x0015).body);
			assertEquals(1, record.getShort());
			assertEquals(on ? 1 : 0, record.getShort());
			// Only channel 1 changed, so a second 0x0015 within 500 ms would mean unchanged
			// channels were sent too.
			assertNull("changed channels only", device.awaitCommand(0x0015, 500));
			assertTrue("record icon", Host.idleUntil(() -> icon1.getVisibility() == (on ? View.VISIBLE : View.GONE), 5000));
			assertEquals(View.GONE, icon0.getVisibility());
			if (on) {
				// Zooming to channel 1 hides its record icon, and going back to the quad view
				// shows it again.
				tap(main, R.id.frame1);
				assertEquals("zoomed to CH1", View.GONE, icon1.getVisibility());
				tap(main, R.id.frame1);
				assertEquals("back to quad", View.VISIBLE, icon1.getVisibility());
			}
		}
	}
}
