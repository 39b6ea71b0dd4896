/*
 * Plain stand-in for the name server and the relay server (other machines that broker connections between
 * the app and the receiver device), written from the app's callers: RegisterTask, RegisterTaskCompatible,
 * ShotgunRegisterAgent, RelayAgent and LogTask. It also starts the device's UDP side (native/pseudotcp_peer)
 * when the app asks for a PseudoTCP session.
 *
 * Name server, TCP on 127.0.0.1:port: text requests, each ended by an empty line, answered as the app's
 * patterns read them: GET SERVICE2, GET SERVICE, GET MYIP, PREPARE PINHOLE, INVITE PINSESS, INVITE SESSION,
 * INVITE RELAY; LOG lines get no answer. UDP on the same port: GET UDPINFO, answered with the caller's
 * address. Relay, TCP on 127.0.0.1:relayPort: REQUEST RELAY CONV=n, then the connection is joined to a new
 * TCP connection to the device.
 *
 * How the device registered (Mode): SAME_NETWORK (its public IP is the caller's own, so the app uses the inner
 * IIP/IPORT, the device's TCP address; its public PORT is a NAT's mapping, open on remoteHost only), REMOTE_TCP
 * (public address on remoteHost, 127.0.0.2, where a port forwarder to the device listens, as a NAT's mapping
 * would), REMOTE_UDP (reached by PseudoTCP over UDP: the pinhole is a UDP port on remoteHost), OFFLINE (not
 * registered: every device request is answered 404).
 * Every request received is recorded for tests (received(), await()), and so is each datagram found at the
 * pinhole when the invite comes ("PINHOLE n BYTES FROM ip:port": the app's TTL packet).
 */
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class ServerStandIn {

	/** How the device registered with the name server. */
	public enum Mode { SAME_NETWORK, REMOTE_TCP, REMOTE_UDP, OFFLINE }

	/**
	 * RelayAgent reads the "200 OK" answer through a BufferedReader, which takes every byte already arrived;
	 * the device speaks first on a new connection, so the device is reached only this long after the answer
	 * has been sent, by when the app has read it (its reader is already blocked waiting for it).
	 */
	static final int RELAY_JOIN_DELAY_MS = 300;

	private int port = 10540, relayPort = 0;
	private volatile String deviceHost = "127.0.0.1", remoteHost = "127.0.0.2", deviceId;
	private volatile int devicePort;
	private volatile Mode mode = Mode.SAME_NETWORK;
	private volatile boolean relay = true, udpPeerSilent;
	private volatile String peerBinary = System.getProperty("standin.peer", "target/native/pseudotcp_peer");

	private volatile boolean running;
	private ServerSocket nameServer, relayServer, forwarder;
	private DatagramSocket udp;
	private final List<Closeable> open = Collections.synchronizedList(new ArrayList<>());
	private final List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
	private final List<Process> peers = Collections.synchronizedList(new ArrayList<>());
	private final Set<String> relayConvs = ConcurrentHashMap.newKeySet();
	private final List<String> received = new ArrayList<>();
	private final Random random = new Random();

	/** Name server port, TCP and UDP (0: any free port). Before start(). */
	public ServerStandIn port(int port) { this.port = port; return this; }
	/** Relay port (0, the default: any free port). Before start(). */
	public ServerStandIn relayPort(int relayPort) { this.relayPort = relayPort; return this; }
	/** The device stand-in's TCP address. */
	public ServerStandIn device(String host, int port) { deviceHost = host; devicePort = port; return this; }
	/** The device's ID (hex, as the app sends it in TID); null, the default, takes any TID as the device. */
	public ServerStandIn deviceId(String id) { deviceId = id; return this; }
	public ServerStandIn mode(Mode mode) { this.mode = mode; return this; }
	/** The loopback address that stands for the device's public address (default 127.0.0.2). */
	public ServerStandIn remoteHost(String host) { remoteHost = host; return this; }
	/** Whether INVITE RELAY is served (default true). */
	public ServerStandIn relay(boolean on) { relay = on; return this; }
	/** When true, no UDP peer is started: the pinhole drops everything, so the app's PseudoTCP connect fails. */
	public ServerStandIn udpPeerSilent(boolean silent) { udpPeerSilent = silent; return this; }
	/** Path of the built pseudotcp_peer (default: system property standin.peer, else target/native/pseudotcp_peer). */
	public ServerStandIn peerBinary(String path) { peerBinary = path; return this; }

	public int getPort() { return nameServer.getLocalPort(); }
	public int getRelayPort() { return relayServer.getLocalPort(); }

	public synchronized ServerStandIn start() throws IOException {
		running = true;
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		nameServer = keep(listen(lo, port));
		udp = keep(new DatagramSocket(new InetSocketAddress(lo, nameServer.getLocalPort())));
		relayServer = keep(listen(lo, relayPort));
		spawn("ns-accept", () -> accept(nameServer, this::serveName));
		spawn("ns-udp", this::serveUdp);
		spawn("relay-accept", () -> accept(relayServer, this::serveRelay));
		return this;
	}

	/** Closes every socket, kills the UDP peers and joins the threads, so that the ports can be bound again. */
	public void stop() {
		running = false;
		synchronized (open) {
			for (Closeable c : open)
				close(c);
			open.clear();
		}
		synchronized (peers) {
			for (Process p : peers) {
				p.destroyForcibly();
				try {
					p.waitFor(2, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		List<Thread> all;
		synchronized (threads) {
			all = new ArrayList<>(threads);
		}
		for (Thread t : all) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Every request received so far (name server TCP and UDP, relay), in order, without its empty line. */
	public List<String> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	/** Waits for a received request in which regex is found; returns it, or null after timeoutMs. */
	public String await(String regex, long timeoutMs) throws InterruptedException {
		Pattern p = Pattern.compile(regex);
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (received) {
			while (true) {
				for (String r : received)
					if (p.matcher(r).find())
						return r;
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return null;
				received.wait(left);
			}
		}
	}

	private void record(String request) {
		System.err.println("[server stand-in] " + request);
		synchronized (received) {
			received.add(request);
			received.notifyAll();
		}
	}

	// ---- name server

	/** What one name server connection holds: the device's UDP pinhole, bound at PREPARE PINHOLE. */
	private static class Session {
		DatagramSocket pinhole;
	}

	private void serveName(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		String caller = s.getInetAddress().getHostAddress();
		Session session = new Session();
		for (String req; (req = readRequest(in)) != null; ) {
			record(req);
			String answer = answer(req, caller, session);
			if (answer != null) {
				out.write(answer.getBytes(ISO_8859_1));
				out.flush();
			}
		}
	}

	private String answer(String req, String caller, Session session) throws IOException {
		String r = req.toUpperCase(Locale.ROOT), tid = field(req, "TID");
		Mode m = mode;
		boolean known = m != Mode.OFFLINE && tid != null && (deviceId == null || deviceId.equalsIgnoreCase(tid));
		boolean udpDevice = known && m == Mode.REMOTE_UDP;
		if (r.startsWith("LOG "))
			return null;
		if (r.startsWith("GET MYIP"))
			return "200 OK\n" + caller + "\n\n";
		if (r.startsWith("GET SERVICE")) {
			if (!known)
				return "404 NOT FOUND\n\n";
			String line = "TID=" + tid + " IP=" + (m == Mode.SAME_NETWORK ? caller : remoteHost)
					+ " PORT=" + (m == Mode.REMOTE_UDP ? devicePort : forwardPort())
					+ " PROTOCOL=" + (m == Mode.REMOTE_UDP ? "UDP" : "TCP");
			if (r.startsWith("GET SERVICE2"))
				line += " IIP=" + deviceHost + " IPORT=" + devicePort;
			return "200 OK\n" + line + "\n\n";
		}
		if (r.startsWith("PREPARE PINHOLE")) {
			if (!udpDevice)
				return "404 NOT FOUND\n\n";
			int p = pinhole(session).getLocalPort();
			// no NAT in between: the device's inner UDP port is its public one
			return "200 OK\nEIP=" + remoteHost + " EPORT=" + p + " IPORT=" + p + "\n\n";
		}
		if (r.startsWith("INVITE PINSESS") || r.startsWith("INVITE SESSION")) {
			if (!udpDevice)
				return "404 NOT FOUND\n\n";
			int conv = newConv(), p = pinhole(session).getLocalPort();
			drain(session.pinhole);
			startPeer(session, conv, field(req, "IP"), field(req, "PORT"));
			if (r.startsWith("INVITE PINSESS"))
				return "200 OK\nCONV=" + conv + "\n\n";
			return "102 TRYING\nINVITE SESSION IP=" + remoteHost + " PORT=" + p + " PROTOCOL=UDP CONV=" + conv + "\n\n";
		}
		if (r.startsWith("INVITE RELAY")) {
			if (!known || !relay)
				return "404 NOT FOUND\n\n";
			int conv = newConv();
			relayConvs.add(String.valueOf(conv));
			return "200 OK\nRELAY=127.0.0.1 PORT=" + getRelayPort() + " PROTOCOL=TCP CONV=" + conv + "\n\n";
		}
		return "400 BAD REQUEST\n\n";
	}

	private int newConv() {
		synchronized (random) {
			return 1 + random.nextInt(999999);
		}
	}

	private DatagramSocket pinhole(Session session) throws IOException {
		if (session.pinhole == null)
			session.pinhole = keep(new DatagramSocket(new InetSocketAddress(InetAddress.getByName(remoteHost), 0)));
		return session.pinhole;
	}

	/**
	 * The app connects its PseudoTCP toward the pinhole's address; the peer takes over the pinhole's port and
	 * is bound (it prints READY) before the invite is answered, so the app's first segment finds it.
	 */
	private void startPeer(Session session, int conv, String appIp, String appPort) throws IOException {
		if (udpPeerSilent)
			return;
		int p = session.pinhole.getLocalPort();
		close(session.pinhole);
		session.pinhole = null;
		Process peer = new ProcessBuilder(peerBinary, remoteHost, String.valueOf(p), String.valueOf(conv),
				appIp, appPort, deviceHost, String.valueOf(devicePort))
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		peers.add(peer);
		if (!running)
			peer.destroyForcibly();
		String ready = new BufferedReader(new InputStreamReader(peer.getInputStream(), ISO_8859_1)).readLine();
		System.err.println("[server stand-in] UDP peer conv " + conv + " toward " + appIp + ":" + appPort + ": " + ready);
	}

	/** Records what reached the pinhole before the invite (the app's TTL packet). */
	private void drain(DatagramSocket pinhole) throws IOException {
		byte[] buf = new byte[1500];
		pinhole.setSoTimeout(1);
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				pinhole.receive(p);
				record("PINHOLE " + p.getLength() + " BYTES FROM " + p.getAddress().getHostAddress() + ":" + p.getPort());
			}
		} catch (SocketTimeoutException e) {
			// nothing more
		}
	}

	private void serveUdp() {
		byte[] buf = new byte[1500];
		while (running) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				String req = new String(buf, 0, p.getLength(), ISO_8859_1).trim();
				record(req);
				if (req.toUpperCase(Locale.ROOT).startsWith("GET UDPINFO")) {
					String id = field(req, "ID");
					byte[] a = ("200 OK" + (id == null ? "" : " ID=" + id) + " IP=" + p.getAddress().getHostAddress()
							+ " PORT=" + p.getPort() + "\n").getBytes(ISO_8859_1);
					udp.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
				if (!running)
					return;
			}
		}
	}

	// ---- relay and port forwarding

	private void serveRelay(Socket s) throws IOException, InterruptedException {
		String req = readRequest(s.getInputStream());
		if (req == null)
			return;
		record(req);
		String conv = field(req, "CONV");
		OutputStream out = s.getOutputStream();
		if (!req.toUpperCase(Locale.ROOT).startsWith("REQUEST RELAY") || conv == null || !relayConvs.remove(conv)) {
			out.write("404 NOT FOUND\n\n".getBytes(ISO_8859_1));
			return;
		}
		out.write("200 OK\n\n".getBytes(ISO_8859_1));
		out.flush();
		Thread.sleep(RELAY_JOIN_DELAY_MS);
		join(s);
	}

	/** REMOTE_TCP: the device's public address, a port on remoteHost forwarded to the device. */
	private synchronized int forwardPort() throws IOException {
		if (forwarder == null) {
			forwarder = keep(listen(InetAddress.getByName(remoteHost), 0));
			spawn("forward-accept", () -> accept(forwarder, this::join));
		}
		return forwarder.getLocalPort();
	}

	/** Opens a TCP connection to the device and copies bytes both ways until either side closes. */
	private void join(Socket app) throws IOException {
		Socket device = keep(new Socket(deviceHost, devicePort));
		spawn("pipe-down", () -> copy(device, app));
		copy(app, device);
	}

	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// either side closed
		}
		close(from);
		close(to);
	}

	// ---- plumbing

	private interface Handler {
		void handle(Socket s) throws Exception;
	}

	private void accept(ServerSocket server, Handler handler) {
		while (running) {
			try {
				Socket s = keep(server.accept());
				spawn("conn", () -> {
					try {
						handler.handle(s);
					} catch (Exception e) {
						if (running)
							System.err.println("[server stand-in] " + e);
					} finally {
						close(s);
					}
				});
			} catch (IOException e) {
				if (!running)
					return;
			}
		}
	}

	private static ServerSocket listen(InetAddress address, int port) throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(address, port));
		return s;
	}

	/** Tracks c so that stop() closes it; closes it at once when stop() has already run. */
	private <T extends Closeable> T keep(T c) throws IOException {
		open.add(c);
		if (!running) {
			close(c);
			throw new SocketException("stand-in stopped");
		}
		return c;
	}

	private void spawn(String name, Runnable r) {
		Thread t = new Thread(r, "server-standin-" + name);
		t.setDaemon(true);
		threads.add(t);
		t.start();
	}

	private static void close(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** Reads one request: its lines up to an empty line (or end of stream), byte by byte so nothing after it is taken. */
	private static String readRequest(InputStream in) throws IOException {
		StringBuilder req = new StringBuilder(), line = new StringBuilder();
		for (int c; (c = in.read()) != -1; ) {
			if (c == '\r')
				continue;
			if (c != '\n') {
				line.append((char) c);
			} else if (line.length() > 0) {
				req.append(req.length() > 0 ? "\n" : "").append(line);
				line.setLength(0);
			} else if (req.length() > 0) {
				return req.toString();
			}
		}
		if (line.length() > 0)
			req.append(req.length() > 0 ? "\n" : "").append(line);
		return req.length() > 0 ? req.toString() : null;
	}

	/** The value of NAME=value in a request, or null. */
	private static String field(String req, String name) {
		Matcher m = Pattern.compile("(?:^|\\s)" + name + "=(\\S+)", Pattern.CASE_INSENSITIVE).matcher(req);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Runs until killed. Options: --port=10540 --relayPort=0 --device=127.0.0.1:PORT --deviceId=HEX
	 * --mode=same_network|remote_tcp|remote_udp|offline --remoteHost=127.0.0.2 --relay=true --udpPeerSilent=false
	 * --peer=target/native/pseudotcp_peer. Prints NAME_SERVER_PORT=n and RELAY_PORT=n.
	 */
	public static void main(String[] args) throws Exception {
		ServerStandIn s = new ServerStandIn();
		for (String a : args) {
			String[] kv = a.replaceFirst("^--", "").split("=", 2);
			String v = kv.length > 1 ? kv[1] : "true";
			switch (kv[0]) {
			case "port": s.port(Integer.parseInt(v)); break;
			case "relayPort": s.relayPort(Integer.parseInt(v)); break;
			case "device":
				int colon = v.lastIndexOf(':');
				s.device(v.substring(0, colon), Integer.parseInt(v.substring(colon + 1)));
				break;
			case "deviceId": s.deviceId(v); break;
			case "mode": s.mode(Mode.valueOf(v.toUpperCase(Locale.ROOT).replace('-', '_'))); break;
			case "remoteHost": s.remoteHost(v); break;
			case "relay": s.relay(Boolean.parseBoolean(v)); break;
			case "udpPeerSilent": s.udpPeerSilent(Boolean.parseBoolean(v)); break;
			case "peer": s.peerBinary(v); break;
			default: throw new IllegalArgumentException("unknown option " + a);
			}
		}
		s.start();
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("NAME_SERVER_PORT=" + s.getPort());
		System.out.println("RELAY_PORT=" + s.getRelayPort());
		System.out.flush();
		Thread.currentThread().join();
	}
}
