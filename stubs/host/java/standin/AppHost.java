/*
 * Plain stand-in for the phone that runs the app (the README's start command): Robolectric plays
 * Android; this starts the receiver device stand-in and the app from its launcher entry, lets the
 * main looper run, writes a screenshot of the front window to target/screenshot.png and prints which
 * screen is showing. Given -Drx.id=<16 octal digits> and -Drx.password=..., it adds that receiver
 * through the app's Add screen, selects it, presses Play and lets the live view run a few seconds.
 * -Drx.via=server|tcp|udp|relay turns the device's discovery off and starts the name server stand-in
 * with the device on the same network, remote over TCP, remote over UDP, or UDP silent (relay).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.widget.EditText;

import com.dorrovex.R;
import com.zaldefen.gostreaming.uilib.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void run() throws Exception {
		String id = System.getProperty("rx.id", "");
		ReceiverDevice.Config config = new ReceiverDevice.Config();
		config.id = id.isEmpty() ? "0" : Long.toHexString(Long.parseLong(id.replace(" ", ""), 8));
		config.clips[0] = Host.clip("testsrc", "testsrc=s=320x240:r=10:d=4").getPath();
		config.clips[1] = Host.clip("smptebars", "smptebars=s=320x240:r=10:d=4").getPath();
		String via = System.getProperty("rx.via", "local");
		config.discovery = via.equals("local");
		ReceiverDevice device = new ReceiverDevice(config);
		device.start();
		ServerStandIn server = null;
		if (!config.discovery)
			server = new ServerStandIn().device("127.0.0.1", device.getTcpPort()).deviceId(config.id.toUpperCase())
					.mode(via.equals("server") ? ServerStandIn.Mode.SAME_NETWORK : via.equals("tcp") ? ServerStandIn.Mode.REMOTE_TCP
							: ServerStandIn.Mode.REMOTE_UDP).udpPeerSilent(via.equals("relay")).start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Host host = new Host();
			host.launch(MainActivity.class, launch);
			Activity top = host.follow();
			if (!id.isEmpty()) {
				((EditText) top.findViewById(R.id.add_name_txt)).setText("Receiver");
				((EditText) top.findViewById(R.id.add_rxid_txt)).setText(id);
				((EditText) top.findViewById(R.id.add_password_txt)).setText(System.getProperty("rx.password", ""));
				top.findViewById(R.id.add_item_add_button).performClick();
				ListActivity list = (ListActivity) host.follow();
				shadowOf(list.getListView()).performItemClick(list.getListView().getCount() - 1);
				top = host.follow();
				top.findViewById(R.id.imageButtonPlay).performClick();
			}
			// The main looper runs only inside this wait, while a phone keeps running it.
			Host.idleUntil(() -> false, id.isEmpty() ? 2000 : config.discovery ? 6000 : 15000);
			host.screenshot(new File("target/screenshot.png"));
			System.out.println("Showing: " + top.getClass().getName() + " (" + top.getTitle() + "), screenshot target/screenshot.png");
		} finally {
			if (server != null)
				server.stop();
			device.stop();
		}
	}
}
