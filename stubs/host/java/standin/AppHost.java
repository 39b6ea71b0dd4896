/*
 * Plain stand-in for the phone that runs the app (the README's start command): Robolectric plays
 * Android; this starts the app from its launcher entry, lets the main looper run, writes a
 * screenshot of the front window to target/screenshot.png and prints which screen is showing.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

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
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Host host = new Host();
		host.launch(MainActivity.class, launch);
		Activity top = host.follow();
		Host.idleUntil(() -> false, 2000);
		host.screenshot(new File("target/screenshot.png"));
		System.out.println("Showing: " + top.getClass().getName() + " (" + top.getTitle() + "), screenshot target/screenshot.png");
	}
}
