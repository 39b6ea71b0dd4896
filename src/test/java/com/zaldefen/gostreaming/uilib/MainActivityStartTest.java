/*
 * Checks the app's first start and the live decoding path. Launching MainActivity starts named
 * worker threads and opens pipes. With no saved receivers, it opens the receiver list, which goes
 * on to the add screen. Stopping MainActivity must end those threads and close every pipe. The
 * second test writes a clip into a channel's pipe and waits for the decoded picture on that
 * channel's tile.
 */
package com.zaldefen.gostreaming.uilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dorrovex.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import tw.com.fensavia.rxdblib.DBAddActivity;
import tw.com.fensavia.rxdblib.DBListActivity;

/**
 * The first start and the live decoding path: pipe, Decoder, PresentationThread, handler, tile.
 * A resolution change (ChangeSize) is run by LiveViewTest through StreamingRx, which pauses the decoder first.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static Set<Thread> liveThreads() {
		// The threads alive at this moment, so threads started by the launch can be found by
		// taking away the earlier set.
		return Thread.getAllStackTraces().keySet().stream().filter(Thread::isAlive).collect(Collectors.toSet());
	}

	@Test
	public void firstStartRunsTheCamerasAndOpensTheListThenAdd() throws Exception {
		Set<Thread> before = liveThreads();
		Host host = new Host();
		MainActivity main = host.launch(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		Set<Thread> cameraThreads = liveThreads();
		cameraThreads.removeAll(before);
		Set<String> names = cameraThreads.stream().map(Thread::getName).collect(Collectors.toSet());
		// Threads with these names must be among the ones the launch started.
		for (String name : new String[] { "D0", "D3", "PD0", "PD3", "P0", "P7" })
			assertTrue(name + " runs", names.contains(name));

		List<Pipe> pipes = new ArrayList<>();
		for (String field : new String[] { "pipes", "playbackPipes" }) {
			Field map = MainActivity.class.getDeclaredField(field);
			map.setAccessible(true);
			// Both maps are read by reflection before the activity stops, so their pipes can be
			// checked after it has.
			pipes.addAll(((Map<Integer, Pipe>) map.get(main)).values());
		}
		Intent list = shadowOf(main).peekNextStartedActivity();
		assertEquals(DBListActivity.class.getName(), list.getComponent().getClassName());
		assertTrue(list.getBooleanExtra("AUTO_DISPLAY_ADD", false));
		assertTrue(host.follow() instanceof DBAddActivity);
		// The add screen receives 17, that is 0x11, as its default channels.
		assertEquals(17, host.top().getIntent().getIntExtra("SET_CHANNELS_DEFAULT", 0));
		// Keeping only the threads still alive after the add screen took over leaves none whose
		// name matches D, PD or P followed by a digit.
		cameraThreads.retainAll(liveThreads());
		assertTrue("stopped cameras end their threads: " + cameraThreads,
				cameraThreads.stream().noneMatch(t -> t.getName().matches("P?D\\d|P\\d")));
		// Eight pipes are expected across the two maps.
		assertEquals(8, pipes.size());
		for (Pipe pipe : pipes)
			assertFalse("pipes closed at stop", pipe.sink().isOpen() || pipe.source().isOpen());
	}

	@Test
	public void clipInACameraPipeReachesTheTile() throws Exception {
		// The red picture gets a blue box over its right half, from x = 160 with width 160, so the
		// left and right halves tell apart a flipped or shifted picture.
		File clip = Host.clip("red-blue", "color=c=red:s=320x240:r=10:d=2,drawbox=x=160:y=0:w=160:h=240:color=blue:t=fill");
		byte[] bytes = Files.readAllBytes(clip.toPath());
		MainActivity main = new Host().launch(MainActivity.class, new Intent(app, MainActivity.class));
		Field sinks = MainActivity.class.getDeclaredField("packetSinks");
		sinks.setAccessible(true);
		// Key 0 is channel 0, whose tile is frame1.
		Pipe.SinkChannel sink = ((Map<Integer, Pipe.SinkChannel>) sinks.get(main)).get(0);
		// About ten frames a second, as a device sends them.
		Thread writer = new Thread(() -> {
			try {
				// Dividing by 20 cuts the clip into at most 20 chunks. A 4,000-byte clip gives
				// steps of 201 and 20 chunks, sent 100 ms apart, so the two-second clip repeats
				// about every two seconds. The +1 keeps the step above zero for clips under 20
				// bytes.
				int step = bytes.length / 20 + 1;
				while (true)
					for (int at = 0; at < bytes.length; at += step) {
						sink.write(ByteBuffer.wrap(bytes, at, Math.min(step, bytes.length - at)));
						Thread.sleep(100);
					}
			} catch (Exception e) {
				// interrupted, or the pipe closed with the activity
			}
		});
		writer.start();
		ImageView tile = main.findViewById(R.id.frame1).findViewById(R.id.imageView);
		try {
			// The test waits for a 640-wide picture on the tile; the clip itself is 320 wide.
			assertTrue(Host.idleUntil(() -> picture(tile) != null && picture(tile).getWidth() == 640, 10000));
			assertPicture(picture(tile));
		} finally {
			// Interrupting ends the writer even when the assert fails.
			writer.interrupt();
		}
	}

	private static Bitmap picture(ImageView tile) {
		return tile.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) tile.getDrawable()).getBitmap() : null;
	}

	private static void assertPicture(Bitmap picture) {
		// Sampling a quarter and three quarters across at mid-height checks each half, at whatever
		// size the picture was scaled to.
		int left = picture.getPixel(picture.getWidth() / 4, picture.getHeight() / 2);
		int right = picture.getPixel(picture.getWidth() * 3 / 4, picture.getHeight() / 2);
		assertTrue(Integer.toHexString(left), Color.red(left) > 200 && Color.blue(left) < 60);
		assertTrue(Integer.toHexString(right), Color.blue(right) > 200 && Color.red(right) < 60);
	}
}
