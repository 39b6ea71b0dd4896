/*
 * Plain stand-in for the Android host's part that Robolectric leaves to the caller: the activity
 * stack (an activity the app starts comes on top, a finished one goes and hands its result down),
 * the main looper's run, and a screenshot of the front window.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class Host {
	private static class Entry {
		final ActivityController<? extends Activity> controller;
		final int requestCode;

		Entry(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.requestCode = requestCode;
		}
	}

	private final Deque<Entry> stack = new ArrayDeque<>();

	/** Starts the app's first activity, as the launcher does. */
	public <T extends Activity> T launch(Class<T> activity, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
		stack.push(new Entry(controller, -1));
		return controller.get();
	}

	public Activity top() {
		return stack.peek().controller.get();
	}

	/** Brings up what the app started and takes down what it finished; returns the front activity. */
	public Activity follow() throws ClassNotFoundException {
		while (true) {
			idle();
			Activity top = top();
			ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
			Intent next = shadowOf(top).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				int requestCode = -1;
				if (forResult != null && forResult.intent.filterEquals(next)) {
					shadowOf(top).getNextStartedActivityForResult();
					requestCode = forResult.requestCode;
				}
				// Android stops the old activity only after the new one is resumed; here it is
				// stopped first.
				stack.peek().controller.pause().stop();
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				stack.push(new Entry(Robolectric.buildActivity(type, next).setup(), requestCode));
			} else if (top.isFinishing() && stack.size() > 1) {
				Entry gone = stack.pop();
				// Android destroys it after the one below resumes.
				gone.controller.pause().stop().destroy();
				ActivityController<? extends Activity> below = stack.peek().controller;
				// Android delivers the result after onRestart and onStart, just before onResume;
				// here it comes first.
				if (gone.requestCode >= 0)
					shadowOf(below.get()).callOnActivityResult(gone.requestCode,
							shadowOf(gone.controller.get()).getResultCode(), shadowOf(gone.controller.get()).getResultIntent());
				below.restart().resume();
			} else if (next == null) {
				return top;
			}
		}
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; false when the time is up. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
	}

	/** An H.264 (Annex B) clip made by Debian's ffmpeg from a lavfi source, kept under target/clips. */
	public static File clip(String name, String source) throws IOException, InterruptedException {
		File file = new File("target/clips/" + name + ".h264");
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", source,
					"-c:v", "libx264", "-bf", "0", "-pix_fmt", "yuv420p", "-f", "h264", file.getPath()).inheritIO().start();
			if (ffmpeg.waitFor() != 0)
				throw new IOException("ffmpeg could not make " + file);
		}
		return file;
	}

	/** Writes the front activity's window as a PNG. */
	public void screenshot(File png) throws IOException {
		View window = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
