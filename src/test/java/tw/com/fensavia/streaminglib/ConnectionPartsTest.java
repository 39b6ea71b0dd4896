/*
 * Runs single connection parts on their own against sockets, pipes or a child process that the
 * test opens itself. Every part reports to one Handler on the "replies" HandlerThread, which
 * copies each Message into a queue. await takes messages from that queue, filtered by MessageType.
 * The parts covered are LocalDiscover's UDP reply handling, RegisterTask's and LogTask's line
 * exchanges, PseudoTCPWrapper's shutdown, and Decoder's quit while it is blocked.
 */
package tw.com.fensavia.streaminglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

/** The connection parts: discovery, the name server's answer, the log line, the PseudoTCP bridge, the decoder's end. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionPartsTest {
	private final BlockingQueue<Message> got = new LinkedBlockingQueue<>();
	private final InetAddress loopback = InetAddress.getLoopbackAddress();
	private HandlerThread replies;
	private Handler handler;

	@Before
	public void listen() {
		replies = new HandlerThread("replies");
		replies.start();
		handler = new Handler(replies.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				// A copy is queued because the looper recycles the original once handleMessage
				// returns.
				got.add(Message.obtain(message));
			}
		};
	}

	@After
	public void stop() {
		// Stops the looper so the thread does not outlive the test.
		replies.quit();
	}

	/** The next message of that type, skipping others; null after 5 s without one. */
	private Message await(MessageType type) throws InterruptedException {
		// Each poll waits up to 5 s and discards messages of other types, so a steady stream of
		// other messages can make the total wait longer than 5 s.
		for (Message message; (message = got.poll(5, TimeUnit.SECONDS)) != null; )
			if (MessageType.get(message.what) == type)
				return message;
		return null;
	}

	private static void assertEnds(Thread thread, String what) throws InterruptedException {
		// Waits at most 5 s, then fails if the thread is still running.
		thread.join(5000);
		assertFalse(what, thread.isAlive());
	}

	@Test
	public void discoverySkipsTheReplyOfAnotherDevice() throws Exception {
		// The test binds the port that LocalDiscover's request is expected to reach.
		try (DatagramSocket devices = new DatagramSocket(new InetSocketAddress(loopback, 10530))) {
			new LocalDiscover("abcd", handler).start();
			DatagramPacket request = new DatagramPacket(new byte[32], 32);
			devices.receive(request);
			for (long id : new long[] { 0x1234, 0xabcd }) {
				// Each 16-byte reply holds the length 16, type 0x8101, a zero short, the 48-bit
				// device id (the high 16 bits, then the low 32) and port 7000.
				ByteBuffer reply = ByteBuffer.allocate(16).putInt(16).putShort((short) 0x8101).putShort((short) 0);
				// The first reply carries 0x1234, which does not match "abcd", so only the second
				// one may be reported.
				reply.putShort((short) (id >>> 32)).putInt((int) id).putShort((short) 7000);
				devices.send(new DatagramPacket(reply.array(), 16, request.getSocketAddress()));
			}
		}
		Message found = await(MessageType.GotPeerAddress);
		assertNotNull("the wanted device is found", found);
		// The reported address is the sender's IP with the port taken from the reply.
		assertEquals(new InetSocketAddress(loopback, 7000), found.obj);
	}

	@Test
	public void nameServerAnswerAndLogLineEndWithTheConnectionClosed() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
			new RegisterTask("RT", handler, new InetSocketAddress(loopback, server.getLocalPort()), "000", "FF147656B0BA").start();
			try (Socket task = server.accept()) {
				task.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(task.getInputStream()));
				// The task sends its request as one line as soon as it connects.
				assertEquals("GET SERVICE ID=000 TID=FF147656B0BA FROM ANDROID 0", in.readLine());
				// the answer as RegisterTask.getService's sample shows it
				task.getOutputStream().write("200 OK\nTID=FF14-7656-B0BA IP=127.0.0.1 PORT=7070 PROTOCOL=TCP\n\n".getBytes());
				Message peer = await(MessageType.GotPeerAddress);
				assertNotNull("the answer is taken", peer);
				assertEquals("127.0.0.1:7070", peer.getData().getString("RemoteIP") + ":" + peer.getData().getInt("RemotePort"));
				// After the answer the task writes an empty line and closes the connection.
				assertEquals("", in.readLine());
				assertNull("closed after the answer", in.readLine());
			}
			new LogTask("LT", "localhost", server.getLocalPort(), "000", "FF147656B0BA").setLog("PROTOCOL TCP SUCCESS").start();
			try (Socket task = server.accept()) {
				task.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(task.getInputStream()));
				// The log line ends with a space after ANDROID.
				assertEquals("LOG ID=000 TID=FF147656B0BA PROTOCOL TCP SUCCESS FROM ANDROID ", in.readLine());
				assertEquals("", in.readLine());
				assertNull("closed after the line", in.readLine());
			}
		}
	}

	@Test
	public void pseudoTcpBridgeEndsOnQuitAndWhenTheLocalClientCloses() throws Exception {
		// Nothing answers on port 9, so this bridge waits for a local client after announcing its
		// port with StartTCPConnection.
		PseudoTCPWrapper waiting = new PseudoTCPWrapper("PW", handler, new InetSocketAddress(loopback, 9), 1, 0);
		waiting.start();
		assertNotNull(await(MessageType.StartTCPConnection));
		Thread quit = new Thread(waiting::quit);
		quit.start();
		// quit is called from another thread and must return while the bridge is still waiting.
		assertEnds(quit, "quit returns while the bridge waits for its local client");

		int appPort;
		// Takes a free UDP port and releases it so that the bridge can bind it as the app's port.
		try (DatagramSocket free = new DatagramSocket(0, loopback)) {
			appPort = free.getLocalPort();
		}
		try (ServerSocket device = new ServerSocket(0, 1, loopback)) {
			// the device's UDP side, as the server stand-in starts it
			Process peer = new ProcessBuilder(System.getProperty("standin.peer"), "127.0.0.1", "0", "77", "127.0.0.1",
					String.valueOf(appPort), "127.0.0.1", String.valueOf(device.getLocalPort()))
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			try {
				String ready = new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine();
				PseudoTCPWrapper bridge = new PseudoTCPWrapper("PW", handler,
						new InetSocketAddress(loopback, Integer.parseInt(ready.split(" ")[1])), 77, appPort);
				bridge.start();
				Message start = await(MessageType.StartTCPConnection);
				// Connecting to the announced address makes the test the bridge's local client.
				SocketChannel app = SocketChannel.open(new InetSocketAddress(start.getData().getString("RemoteIP"),
						start.getData().getInt("RemotePort")));
				assertNotNull("connected over UDP", await(MessageType.UDPConnected));
				// Closing the local client must end the bridge thread.
				app.close();
				assertEnds(bridge, "the bridge ends when its local client closes");
			} finally {
				// Kills the peer in every case so that it does not outlive the test.
				peer.destroyForcibly();
			}
		}
	}

	@Test
	public void decoderQuitsWhileItWaitsForABitmapBack() throws Exception {
		// Three seconds at 10 frames per second make 30 gray 160x120 frames, far more than the
		// three the test reads.
		byte[] clip = Files.readAllBytes(Host.clip("gray", "color=c=gray:s=160x120:r=10:d=3").toPath());
		Pipe pipe = Pipe.open();
		// The width and height given to the decoder match the clip's 160x120.
		Decoder decoder = new Decoder("D0", handler, 0, 160, 120, pipe.source());
		decoder.start();
		Thread writer = new Thread(() -> {
			try {
				// The write blocks once the pipe is full; closing the sink in the finally block
				// ends it with an exception that is ignored.
				pipe.sink().write(ByteBuffer.wrap(clip));
			} catch (Exception e) {
				// the pipe closed at the end of the test
			}
		});
		writer.start();
		try {
			// Nothing gives the posted frames back, so after three the decoder waits for a bitmap.
			for (int i = 0; i < 3; i++)
				assertNotNull("frame " + i, await(MessageType.UpdateImage));
			// WAITING is the state the decoder takes when it blocks on a bitmap that is never
			// given back.
			assertTrue(Host.idleUntil(() -> decoder.getState() == Thread.State.WAITING, 5000));
			Thread quit = new Thread(decoder::quit);
			quit.start();
			assertEnds(quit, "quit returns");
		} finally {
			// Closing the sink releases the writer thread.
			pipe.sink().close();
		}
	}
}
