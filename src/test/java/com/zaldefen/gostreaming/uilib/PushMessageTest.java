/*
 * Drives push messages through the app the way the platform delivers them: a RECEIVE broadcast to
 * the app's own package, then the GCMIntentService that the broadcast starts, then the
 * notification the service posts. The test checks each notification's icon, tap target, title,
 * text and expanded lines. The single test sends four kinds of message against one saved receiver
 * row, in turn: a channel trigger, a removal that must also zero the row's push setting, turn-off
 * and turn-on notices for an ID that is not saved, and a message with no RXID.
 */
package com.zaldefen.gostreaming.uilib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorrovex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import tw.com.fensavia.rxdblib.DBHelper;

/** A push message goes from the broadcast receiver to GCMIntentService and becomes a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Delivers the message as the host does: the broadcast, then the service it starts; returns the new notification. */
	private Notification deliver(String... extras) throws Exception {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		// The category is the package name, the same value that setPackage limits the broadcast
		// to.
		message.addCategory(app.getPackageName());
		// Every message carries DATE and TIME, so every expected text and detail line starts with
		// "2024/05/01 12:30:00".
		message.putExtra("DATE", "2024/05/01").putExtra("TIME", "12:30:00");
		// Extras are read as key/value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException on extras[i + 1].
		for (int i = 0; i < extras.length; i += 2)
			message.putExtra(extras[i], extras[i + 1]);
		// Clearing first makes get(0) at the end the notification that this delivery posted, not
		// one left by an earlier call.
		notifications.cancelAll();
		app.sendBroadcast(message);
		Host.idle();
		// Robolectric only records a started service, so the test takes the recorded intent and
		// builds the service with it below.
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull("service started", service);
		assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
		// Polls until some notification exists; the assertion fails if none appears within the
		// 5000 limit.
		assertTrue("notified", Host.idleUntil(() -> shadowOf(notifications).size() > 0, 5000));
		return shadowOf(notifications).getAllNotifications().get(0);
	}

	/**
	 * Turns the expanded lines into strings for assertArrayEquals; a notification without
	 * EXTRA_TEXT_LINES makes lines null and throws NullPointerException.
	 */
	private static String[] lines(Bundle extras) {
		CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		String[] text = new String[lines.length];
		for (int i = 0; i < lines.length; i++)
			text[i] = lines[i].toString();
		return text;
	}

	@Test
	public void pushMessagesBecomeNotificationsAndARemovalClearsThePushSetting() throws Exception {
		// uid is the saved row's id, used below to update the row and read it back.
		long uid = LiveViewTest.saveReceiver(LiveViewTest.RX_ID, 0x1111, false);
		DBHelper db = new DBHelper(app);
		db.update(uid, "Phone1", 1);
		String app_name = app.getString(R.string.app_name);
		// A saved receiver appears as its quoted name followed by its ID in parentheses.
		String saved = "\"Garage\"(" + LiveViewTest.RX_ID + ")";

		// The spaced RXID still matches the saved receiver, so the title carries its name and not
		// the raw ID.
		Notification posted = deliver("RXID", "0123 4567 0123 4567", "CHANNEL", "0x5", "TRIGGER", "PIR, none, Motion, none");
		assertEquals(R.drawable.fensavia, posted.getSmallIcon().getResId());
		assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
		Bundle event = posted.extras;
		// CHANNEL 0x5 has bits 0 and 2 set, giving CH_1 and CH_3, and each takes the trigger at
		// its own index in the list: index 0 is PIR and index 2 is Motion.
		String channels = "CH_1(trigger:PIR), CH_3(trigger:Motion)";
		assertEquals(app_name + " " + saved, event.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("2024/05/01 12:30:00 " + channels, event.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The expanded title is the app name alone, without the receiver.
		assertEquals(app_name, event.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
		assertArrayEquals(new String[] { "Detail:", "2024/05/01 12:30:00", saved, channels }, lines(event));

		String removed = app.getString(R.string.msg_push_remove_from_device);
		// The removal gives the ID without spaces and still resolves to the same saved row.
		Bundle removal = deliver("RXID", LiveViewTest.RX_ID, "DELETE", "delete").extras;
		assertEquals("2024/05/01 12:30:00 " + removed, removal.getCharSequence(Notification.EXTRA_TEXT).toString());
		// In a removal's expanded lines the message comes before the receiver, the reverse of the
		// trigger case.
		assertArrayEquals(new String[] { "Detail:", "2024/05/01 12:30:00", removed, saved }, lines(removal));
		// Reading the row back after the delivery shows what the service wrote to the database.
		assertEquals("push setting cleared", 0, db.get(uid).getPushSetting());

		String off = app.getString(R.string.msg_push_turn_off_on_device);
		Bundle unsaved = deliver("RXID", "7654321076543210", "TURNED", "turnOff").extras;
		// An unsaved ID is shown quoted on its own, with no name or parentheses.
		assertEquals(app_name + " \"7654321076543210\"", unsaved.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertArrayEquals(new String[] { "Detail:", "2024/05/01 12:30:00", "\"7654321076543210\"", off }, lines(unsaved));
		// turnOn gives its own string, checked here through the collapsed text only.
		assertEquals("2024/05/01 12:30:00 " + app.getString(R.string.msg_push_turn_on_on_device),
				deliver("RXID", "7654321076543210", "TURNED", "turnOn").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A message without RXID still becomes a notification.
		assertEquals("2024/05/01 12:30:00 CH_2(trigger:none)",
				deliver("CHANNEL", "2", "TRIGGER", "PIR,none").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
