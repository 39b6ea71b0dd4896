/*
 * Plain stand-in for the receiver device (another machine) that the app connects to. Listens on
 * loopback only: answers the app's UDP discovery for its device ID and serves the app's TCP sessions
 * (see Session) with H.264 clips as the cameras and a given list of recordings. Everything it
 * receives is logged for tests. Tests configure it with a Config, start() and stop() it; main() runs
 * it alone.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReceiverDevice {
	/** Set before start(). */
	public static class Config {
		/** Device ID in hex, as the app derives it from the 16-digit octal ID. */
		public String id = "0";
		public boolean discovery = true;
		public int discoveryPort = 10530;
		/** 0 = any free port, see getTcpPort(). */
		public int tcpPort = 0;
		public int maxClients = 4;
		public boolean loginRefused;
		/** bit 0 USB device, bit 1 SD card */
		public int storage = 3;
		/** first capability byte: 0x80 push, 0x40 playback, 0x20 record control */
		public int capabilities = 0xE0;
		/** Annex B H.264 file per channel 0-3; null = no signal on that channel. */
		public String[] clips = new String[4];
		public int fps = 10;
		/** largest piece of a frame in one message */
		public int segmentSize = 32000;
		public int pushLimit = 4;
		public boolean pushTurnedOff, pushStorageError;
		/** phones already registered (phone name or token) */
		public List<String> phones = new ArrayList<>();
		/** entries per date or time list answer */
		public int listPerAnswer = 4;
		public List<Recording> recordings = new ArrayList<>();
	}

	/** A recording on the device's storage (1 USB device, 2 SD card); result 0 ok, 1 no file, 2 still recording, 3 damaged. */
	public static class Recording {
		public final int storage, channel, year, month, day, hour, minute, second, result;
		public final String clip;

		public Recording(int storage, int channel, int year, int month, int day, int hour, int minute, int second, int result, String clip) {
			this.storage = storage;
			this.channel = channel;
			this.year = year;
			this.month = month;
			this.day = day;
			this.hour = hour;
			this.minute = minute;
			this.second = second;
			this.result = result;
			this.clip = clip;
		}
	}

	/** One message received (TCP frame or discovery datagram); command as unsigned, e.g. 0x800A. */
	public static final class Received {
		public final int command, extra;
		public final byte[] body;
		boolean taken;

		Received(int command, int extra, byte[] body) {
			this.command = command;
			this.extra = extra;
			this.body = body;
		}

		@Override
		public String toString() {
			return String.format("0x%04X extra 0x%04X body %d bytes", command, extra, body.length);
		}
	}

	final Config config;
	final H264Clip[] liveClips = new H264Clip[4];
	final Map<String, H264Clip> recordingClips = new HashMap<>();
	/** registered phones: {name, token} */
	final List<String[]> phones = new ArrayList<>();
	volatile int recordMask;
	private final List<Received> log = new ArrayList<>();
	private final List<Session> sessions = new ArrayList<>();
	private ServerSocket server;
	private DatagramSocket udp;
	private Thread acceptThread, discoveryThread;

	public ReceiverDevice(Config config) {
		this.config = config;
	}

	public synchronized void start() throws IOException {
		for (int ch = 0; ch < 4; ch++)
			liveClips[ch] = config.clips[ch] == null ? null : new H264Clip(config.clips[ch]);
		for (Recording r : config.recordings)
			if (r.clip != null && !recordingClips.containsKey(r.clip))
				recordingClips.put(r.clip, new H264Clip(r.clip));
		for (String p : config.phones)
			phones.add(new String[] {p, p});
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), config.tcpPort));
		acceptThread = daemon("standin-accept", this::accept);
		if (config.discovery) {
			udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), config.discoveryPort));
			discoveryThread = daemon("standin-discovery", this::discover);
		}
	}

	/** Closes everything and waits for all threads. */
	public void stop() throws InterruptedException {
		try {
			server.close();
		} catch (IOException e) {
		}
		if (udp != null)
			udp.close();
		acceptThread.join();
		if (discoveryThread != null)
			discoveryThread.join();
		closeSessions();
	}

	public int getTcpPort() {
		return server.getLocalPort();
	}

	/** Drops every open connection from the device side. */
	public void closeSessions() throws InterruptedException {
		List<Session> open;
		synchronized (sessions) {
			open = new ArrayList<>(sessions);
		}
		for (Session s : open)
			s.close();
		for (Session s : open)
			s.join();
	}

	public List<Received> received() {
		synchronized (log) {
			return new ArrayList<>(log);
		}
	}

	/** The oldest received message with this command that no earlier call returned; null on timeout. */
	public Received awaitCommand(int command, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (log) {
			while (true) {
				for (Received r : log)
					if (r.command == command && !r.taken) {
						r.taken = true;
						return r;
					}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return null;
				log.wait(left);
			}
		}
	}

	void record(int command, int extra, byte[] body) {
		synchronized (log) {
			log.add(new Received(command, extra, body));
			log.notifyAll();
		}
	}

	synchronized void setRecording(int ch, boolean on) {
		recordMask = on ? recordMask | 1 << ch : recordMask & ~(1 << ch);
	}

	void ended(Session s) {
		synchronized (sessions) {
			sessions.remove(s);
		}
	}

	private void accept() {
		try {
			while (true) {
				Socket socket = server.accept();
				Session s = new Session(this, socket);
				boolean tooMany;
				synchronized (sessions) {
					tooMany = sessions.size() >= config.maxClients;
					if (!tooMany)
						sessions.add(s);
				}
				s.start(tooMany);
			}
		} catch (IOException e) {
			// server closed by stop()
		}
	}

	private void discover() {
		byte[] id = idBytes(config.id);
		byte[] buf = new byte[1500];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
				if (b.remaining() < 8)
					continue;
				b.getInt();
				int command = b.getShort() & 0xFFFF, extra = b.getShort() & 0xFFFF;
				byte[] body = new byte[b.remaining()];
				b.get(body);
				record(command, extra, body);
				if (command != 0x101 || body.length < 6 || !Arrays.equals(id, Arrays.copyOf(body, 6)))
					continue;
				ByteBuffer a = ByteBuffer.allocate(16);
				a.putInt(16).putShort((short) 0x8101).putShort((short) 0).put(id).putShort((short) getTcpPort());
				udp.send(new DatagramPacket(a.array(), 16, p.getSocketAddress()));
			}
		} catch (IOException e) {
			// socket closed by stop()
		}
	}

	/** The low six bytes of the hex ID, as the app sends them. */
	static byte[] idBytes(String hex) {
		return Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(Long.parseLong(hex, 16)).array(), 2, 8);
	}

	static Thread daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	/**
	 * Runs until killed. Args: --id=HEX --clip=FILE (all channels) --clip0=FILE .. --clip3=FILE
	 * --port=N --discovery-port=N (0 = no discovery) --fps=N. Prints the TCP port.
	 */
	public static void main(String[] args) throws Exception {
		Config c = new Config();
		for (String a : args) {
			String k = a.substring(0, Math.max(0, a.indexOf('='))), v = a.substring(a.indexOf('=') + 1);
			if (k.equals("--id"))
				c.id = v;
			else if (k.equals("--clip"))
				Arrays.fill(c.clips, v);
			else if (k.matches("--clip[0-3]"))
				c.clips[k.charAt(6) - '0'] = v;
			else if (k.equals("--port"))
				c.tcpPort = Integer.parseInt(v);
			else if (k.equals("--discovery-port")) {
				c.discoveryPort = Integer.parseInt(v);
				c.discovery = c.discoveryPort != 0;
			} else if (k.equals("--fps"))
				c.fps = Integer.parseInt(v);
			else
				throw new IllegalArgumentException("unknown argument " + a);
		}
		ReceiverDevice d = new ReceiverDevice(c);
		d.start();
		System.out.println(d.getTcpPort());
		d.acceptThread.join();
	}
}
