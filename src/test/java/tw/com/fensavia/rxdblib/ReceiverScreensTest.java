/*
 * Exercises the saved-receiver screens (add, list, update) and the preferences screen through
 * Robolectric, with receivers stored by DBHelper. Rows are added either directly or through
 * DBAddActivity. The list screen keeps the selected row id in the default preference
 * "dbSelectedId". The channel check boxes map to a channel mask with one hex digit per channel,
 * channel 1 lowest: channels 2 and 4 make 0x1010. The screens refuse to uncheck the last checked
 * box.
 */
package tw.com.fensavia.rxdblib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;


import com.dorrovex.R;
import com.zaldefen.gostreaming.uilib.PrefsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

/** The saved-receiver screens and the preferences screen. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverScreensTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static Intent withChannels(Intent intent) {
		// With these extras both screens start with channels 1 and 2 checked, the two digits of
		// 0x11.
		return intent.putExtra("SET_CHANNELS", true).putExtra("SET_CHANNELS_DEFAULT", 0x11);
	}

	private long addReceiver(String name, String id, String password, int channels) {
		DBContactModel item = new DBContactModel();
		item.setName(name);
		item.setRxId(id);
		item.setRxPw(password);
		item.setChannels(channels);
		// The returned row id is what the list passes as "uid" and what DBHelper.get takes.
		return new DBHelper(context).add(item);
	}

	/**
	 * Typed through key events so that the field's key handling applies, unlike setText.
	 */
	private static void type(EditText text, int... keyCodes) {
		text.requestFocus();
		for (int keyCode : keyCodes) {
			text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		}
	}

	@Test
	public void addSavesTheReceiverWithItsChannels() {
		DBAddActivity add = Robolectric.buildActivity(DBAddActivity.class,
				withChannels(new Intent(context, DBAddActivity.class))).setup().get();
		CheckBox ch1 = add.findViewById(R.id.addCheckCh1);
		CheckBox ch2 = add.findViewById(R.id.addCheckCh2);
		assertTrue(ch1.isChecked() && ch2.isChecked());
		ch1.setChecked(false);
		ch2.setChecked(false);
		assertTrue("the last checked box stays checked", ch2.isChecked());
		((CheckBox) add.findViewById(R.id.addCheckCh4)).setChecked(true);

		EditText id = add.findViewById(R.id.add_rxid_txt);
		type(id, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_7,
				KeyEvent.KEYCODE_A);
		// Of the keys 1, 8, 9, space, 7 and A, only 1, space and 7 are kept.
		assertEquals("1 7", id.getText().toString());
		id.setText("0123456701234567");
		((EditText) add.findViewById(R.id.add_name_txt)).setText(" Garage ");
		((EditText) add.findViewById(R.id.add_password_txt)).setText("secret");
		add.findViewById(R.id.add_item_add_button).performClick();

		assertEquals(context.getString(R.string.msg_add_success), ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());
		DBContactModel saved = new DBHelper(context).getById("0123456701234567");
		// The name " Garage " is saved trimmed.
		assertEquals("Garage", saved.getName());
		assertEquals("secret", saved.getRxPw());
		// Channels 1 and 2 were unchecked, but channel 2 stayed checked as the last one, and
		// channel 4 was added: 0x0010 + 0x1000 = 0x1010.
		assertEquals(0x1010, saved.getChannels());

		// A failed insert keeps the screen open with the failure toast.
		new DBHelper(context).getWritableDatabase().execSQL(
				"CREATE TRIGGER full BEFORE INSERT ON RX_settings BEGIN SELECT RAISE(FAIL, 'disk full'); END");
		// The trigger makes every insert into RX_settings fail, so this screen's add cannot
		// succeed.
		DBAddActivity failing = Robolectric.buildActivity(DBAddActivity.class).setup().get();
		((EditText) failing.findViewById(R.id.add_rxid_txt)).setText("7654321076543210");
		failing.findViewById(R.id.add_item_add_button).performClick();
		assertEquals(context.getString(R.string.msg_add_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(failing.isFinishing());
	}

	@Test
	public void scanQrFillsTheIdFromTheScannerApp() {
		// Registers an activity for the SCAN action so that the app finds a scanner to start.
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN"), scanner);
		DBAddActivity add = Robolectric.buildActivity(DBAddActivity.class).setup().get();
		add.findViewById(R.id.add_scan_qr_button).performClick();

		Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		assertEquals("QR_CODE_MODE", scan.getStringExtra("SCAN_MODE"));
		// The scanned ID "0123 4567 0123 4567" lands in the field with its spaces removed.
		shadowOf(add).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "0123 4567 0123 4567").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		assertEquals("0123456701234567", ((EditText) add.findViewById(R.id.add_rxid_txt)).getText().toString());
	}

	@Test
	public void scanQrWithoutScannerOfflineShowsTheInstallMessages() throws InterruptedException {
		// With no active network and no scanner registered, the app shows the install toast and
		// then the install-failure toast.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		DBAddActivity add = Robolectric.buildActivity(DBAddActivity.class).setup().get();
		add.findViewById(R.id.add_scan_qr_button).performClick();

		assertTrue(ShadowToast.showedToast(context.getString(R.string.msg_need_to_install_zxing)));
		assertTrue(Host.idleUntil(() -> ShadowToast.showedToast(context.getString(R.string.msg_zxing_install_fail)), 5000));
		// No activity is started when the scanner is missing.
		assertNull(shadowOf(add).getNextStartedActivity());
	}

	@Test
	public void listEditsDeletesAndSelectsReceivers() {
		long garage = addReceiver("Garage", "0123456701234567", "pw", 0x0001);
		long shop = addReceiver("Shop", "7654321076543210", "pw2", 0x1111);
		// Shop starts out selected so that deleting it later must clear the selection.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("dbSelectedId", shop).commit();
		ActivityController<DBListActivity> controller = Robolectric.buildActivity(DBListActivity.class,
				withChannels(new Intent(context, DBListActivity.class))).setup();
		DBListActivity list = controller.get();
		ListView listView = list.getListView();
		assertEquals(2, listView.getCount());

		// Edit: long-press, Update, change the name and the channels.
		listView.getChildAt(0).performLongClick();
		// The context menu is matched by title, not by position.
		clickItem(ShadowDialog.getLatestDialog(), context.getString(R.string.menu_update));
		Intent update = shadowOf(list).getNextStartedActivityForResult().intent;
		// The update intent carries the row id of the pressed row, Garage.
		assertEquals(garage, update.getLongExtra("uid", -1));
		DBUpgradeActivity edit = Robolectric.buildActivity(DBUpgradeActivity.class, update).setup().get();
		EditText name = edit.findViewById(R.id.update_name_txt);
		assertEquals("Garage", name.getText().toString());
		CheckBox ch1 = edit.findViewById(R.id.updateCheckCh1);
		assertTrue(ch1.isChecked());
		ch1.setChecked(false);
		// Channel 1 was Garage's only channel, so it stays checked; adding channel 3 gives 0x0001
		// + 0x0100 = 0x0101.
		assertTrue("the last checked box stays checked", ch1.isChecked());
		((CheckBox) edit.findViewById(R.id.updateCheckCh3)).setChecked(true);
		name.setText("Back door");
		edit.findViewById(R.id.update_item_update_button).performClick();
		assertEquals(context.getString(R.string.msg_upgrade_success), ShadowToast.getTextOfLatestToast());
		DBContactModel edited = new DBHelper(context).get(garage);
		assertEquals("Back door", edited.getName());
		assertEquals(0x0101, edited.getChannels());

		// Delete: long-press, Delete, confirm; the selection is cleared.
		shadowOf(list).receiveResult(update, Activity.RESULT_OK, null);
		// Runs the main looper so that the list reacts to the result before the next long-press.
		ShadowLooper.idleMainLooper();
		// Child 1 is Shop, the selected row.
		listView.getChildAt(1).performLongClick();
		clickItem(ShadowDialog.getLatestDialog(), context.getString(R.string.menu_delete));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(context.getString(R.string.msg_delete_confirm), shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(context.getString(R.string.msg_delete_success), ShadowToast.getTextOfLatestToast());
		// Deleting the selected row stores -1; the default of 0 shows that the key is actually
		// written.
		assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(context).getLong("dbSelectedId", 0));
		ShadowLooper.idleMainLooper();
		// The list now holds only Garage.
		assertEquals(1, listView.getCount());
		// Updating the deleted receiver fails with a toast.
		DBUpgradeActivity stale = Robolectric.buildActivity(DBUpgradeActivity.class, update.putExtra("uid", shop)).setup().get();
		// The intent still names Shop, which no longer exists, so the update fails.
		stale.findViewById(R.id.update_item_update_button).performClick();
		assertEquals(context.getString(R.string.msg_upgrade_fail), ShadowToast.getTextOfLatestToast());

		// Select: a tap stores the selection and closes the list.
		shadowOf(listView).performItemClick(0);
		// A tap on row 0 stores Garage's id and closes the list.
		assertEquals(garage, PreferenceManager.getDefaultSharedPreferences(context).getLong("dbSelectedId", -1));
		assertTrue(list.isFinishing());
	}

	/**
	 * Finds the dialog item whose text equals title and clicks it; it throws AssertionError when
	 * no item matches.
	 */
	private static void clickItem(Dialog menu, String title) {
		ListView items = ((AlertDialog) menu).getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (title.equals(items.getItemAtPosition(i).toString())) {
				shadowOf(items).performItemClick(i);
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	@Test
	public void prefsShowIdAndMaskedPassword() {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("remoteID", "0123456701234567").putString("remotePassword", "secret").commit();
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		assertEquals("0123456701234567", prefs.findPreference("remoteID").getSummary());
		// The password summary shows one asterisk per character: six for "secret".
		assertEquals("******", prefs.findPreference("remotePassword").getSummary());
		// Changing the stored value while the screen is open updates the summary, here to two
		// asterisks.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("remotePassword", "ab").commit();
		assertEquals("**", prefs.findPreference("remotePassword").getSummary());
		assertFalse(prefs.isFinishing());
	}
}
