package com.zaldefen.gostreaming.uilib;

import static com.zaldefen.gostreaming.uilib.LiveViewTest.RX_ID;
import static com.zaldefen.gostreaming.uilib.LiveViewTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.dorrovex.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;
import standin.ReceiverDevice;
import standin.ServerStandIn;
import standin.ServerStandIn.Mode;
import tw.com.fensavia.rxdblib.DBContactModel;
import tw.com.fensavia.rxdblib.DBHelper;

/** Connecting through the name server (saved server, name server, UDP, relay) and the log lines. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConnectionTest {
	private static final String TID = Long.toHexString(Long.parseLong(RX_ID, 8)).toUpperCase();
	private final Application app = RuntimeEnvironment.getApplication();
	private ReceiverDevice device;
	private ServerStandIn server;
	private long uid;

	@After
	public void stopAll() throws Exception {
		// Both fields can be null here: a test may never start the server, and
		// failedConnectionsAreLoggedAtTheServer stops the device itself and clears the field.
		if (server != null)
			server.stop();
		if (device != null)
			device.stop();
	}

	/** Starts the device (no local discovery), saves and selects the receiver; returns the name server, not started. */
	private ServerStandIn server(Mode mode) throws Exception {
		ReceiverDevice.Config config = new ReceiverDevice.Config();
		config.id = TID;
		config.discovery = false;
		// The first clip is the red pattern that live() waits for in frame1.
		config.clips[0] = Host.clip("red", "color=c=red:s=320x240:r=10:d=2").getPath();
		device = new ReceiverDevice(config);
		device.start();
		uid = LiveViewTest.saveReceiver(RX_ID, 0x0001, true);
		// The server is returned unstarted so that a test can set options or start it later; port
		// 10540 is the address later expected in the saved row.
		return new ServerStandIn().port(10540).device("127.0.0.1", device.getTcpPort()).deviceId(TID).mode(mode);
	}

	private MainActivity play() {
		// Each call launches a fresh MainActivity, so the second play in a test does not reuse the
		// first activity's connection.
		return play(new Host().launch(MainActivity.class, new Intent(app, MainActivity.class)));
	}

	private static MainActivity play(MainActivity main) {
		main.findViewById(R.id.imageButtonPlay).performClick();
		return main;
	}

	private static boolean live(MainActivity main) throws InterruptedException {
		// Gives the whole connection path up to 20 s to show red in frame1.
		return Host.idleUntil(() -> shows(main, R.id.frame1, Color.RED), 20000);
	}

	/** The About dialog's protocol, IP and port. */
	private static String about(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.menu_about);
		Dialog about = ShadowDialog.getLatestDialog();
		String s = "";
		// The three fields are joined with leading spaces and trimmed, so a relay connection whose
		// IP and port are empty reads just "Relay".
		for (int id : new int[] {R.id.protocolName, R.id.ipName, R.id.portName})
			s += " " + ((TextView) about.findViewById(id)).getText();
		about.dismiss();
		return s.trim();
	}

	private String alert(String title) throws InterruptedException {
		// Waits for an alert with exactly this title, because an earlier alert may still be the
		// latest one.
		assertTrue(title, Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 20000));
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// Reset so that the next call cannot match this alert again.
		ShadowAlertDialog.reset();
		return message;
	}

	private void logged(String line) throws InterruptedException {
		// line is inserted into the regex unescaped, so callers can pass patterns such as \\d+.
		assertNotNull(line, server.await("^LOG ID=\\S+ TID=" + TID + " " + line + " FROM ANDROID", 10000));
	}

	@Test
	public void nameServerGivesTheDeviceAndIsSavedForNextTime() throws Exception {
		server = server(Mode.SAME_NETWORK).start();
		MainActivity main = play();
		assertTrue("live through the name server", live(main));
		// With no saved server yet, the app asks with a trailing index from 1 to 9; the zero
		// timeout only checks requests already recorded.
		assertNotNull("every name server address asked", server.await("^GET SERVICE2 TID=" + TID + " FROM ANDROID [1-9]$", 0));
		assertEquals("same network: inner address", "TCP 127.0.0.1 " + device.getTcpPort(), about(main));
		logged("PROTOCOL TCP IP 127.0.0.1 PORT " + device.getTcpPort() + " SUCCESS");
		DBContactModel row = new DBHelper(app).get(uid);
		assertEquals("127.0.0.1:10540", row.getServerAddress() + ":" + row.getServerPort());

		// Closing the device's sessions makes the second play open a new connection, now in
		// REMOTE_TCP mode.
		device.closeSessions();
		server.mode(Mode.REMOTE_TCP);
		MainActivity next = play();
		assertTrue("live through the saved server", live(next));
		// The second run asks the saved server with a trailing index of 0.
		assertNotNull("saved server asked", server.await("^GET SERVICE2 TID=" + TID + " FROM ANDROID 0$", 0));
		assertTrue("remote: public address", about(next).matches("TCP 127\\.0\\.0\\.2 \\d+"));
	}

	@Test
	public void udpHolePunchingPlaysOverPseudoTcp() throws Exception {
		server = server(Mode.REMOTE_UDP).start();
		MainActivity main = play();
		assertTrue("live over UDP", live(main));
		assertTrue(about(main).startsWith("UDP 127.0.0.2 "));
		// The INVITE tells the server the app's UDP address, and the PINHOLE check below requires
		// the packet to come from that same IP and port.
		Matcher invite = Pattern.compile("IP=(\\S+) PORT=(\\d+)").matcher(server.await("^INVITE PINSESS TID=" + TID, 0));
		assertTrue(invite.find());
		assertNotNull("UDP address asked", server.await("^GET UDPINFO", 0));
		assertNotNull("TTL packet from the app's UDP port", server.await("^PINHOLE \\d+ BYTES FROM " + invite.group(1) + ":" + invite.group(2), 0));
		logged("PROTOCOL UDP IP 127.0.0.2 PORT \\d+ SUCCESS");
	}

	@Test
	public void silentUdpPeerFallsBackToTheRelay() throws Exception {
		// With the UDP peer silent, the pseudo-TCP path cannot connect, so the app must fall back
		// to the relay.
		server = server(Mode.REMOTE_UDP).udpPeerSilent(true).start();
		MainActivity main = play();
		assertTrue("live through the relay", live(main));
		assertEquals("Relay", about(main));
		assertNotNull(server.await("^REQUEST RELAY CONV=\\d+$", 0));
		logged("PROTOCOL RELAY IP \\S+ SUCCESS");
	}

	@Test
	public void searchFailuresShowTheirDialogs() throws Exception {
		ServerStandIn offline = server(Mode.OFFLINE);
		MainActivity main = play();
		String search = app.getString(R.string.msg_search_fail);
		assertTrue(alert(search).matches(app.getString(R.string.msg_cannot_connect_to_server)
				+ " \\(localhost\\)\\(\\d\\)(\\n\\t\\S+)*\\n\\t127\\.0\\.0\\.1(\\n\\t\\S+)*"));

		// Started in OFFLINE mode, the server now answers, and the alert changes to device-offline
		// with the TID.
		server = offline.start();
		play(main);
		assertEquals(app.getString(R.string.msg_device_offline) + " localhost(" + TID + ")", alert(search));
	}

	@Test
	public void failedConnectionsAreLoggedAtTheServer() throws Exception {
		server = server(Mode.SAME_NETWORK).start();
		// Stopping the device makes the direct TCP attempt fail.
		device.stop();
		device = null;
		MainActivity main = play();
		alert(app.getString(R.string.msg_tcp_fail));
		logged("PROTOCOL TCP IP 127.0.0.1 PORT \\d+ FAIL");

		// Silent UDP plus relay(false) makes every remote path fail, ending with the relay-failure
		// alert.
		server.mode(Mode.REMOTE_UDP).udpPeerSilent(true).relay(false);
		play(main);
		alert(app.getString(R.string.msg_relay_fail));
		logged("PROTOCOL RELAY IP \\S+ FAIL");
	}
}
