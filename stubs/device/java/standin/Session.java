/*
 * Plain stand-in for the receiver device (another machine) that the app connects to: one TCP
 * session with the app. Frames are an 8-byte big-endian header (int total length, short command,
 * short extra) and a body. It answers the app's key message without decrypting anything (it cannot
 * know the key) and sends video unencrypted (extra 0).
 */
package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class Session {
	private final ReceiverDevice dev;
	private final ReceiverDevice.Config cfg;
	private final Socket socket;
	private final OutputStream out;
	private Thread reader, streamer;
	private boolean loggedIn;
	private int liveMask;
	private final int[] livePos = new int[4];
	// playback: a file is set, mode 0 stopped, 1 play, 2 reverse, 3 pause
	private boolean pbSet;
	private H264Clip pbClip;
	private int pbChannel, pbPos, pbMode, pbSpeed = 1;
	// rest of a date or time list still to be sent
	private final Map<String, List<byte[]>> pending = new HashMap<>();

	Session(ReceiverDevice dev, Socket socket) throws IOException {
		this.dev = dev;
		this.cfg = dev.config;
		this.socket = socket;
		this.out = socket.getOutputStream();
	}

	void start(boolean tooMany) {
		try {
			// status: extra 1 = encryption on; body 0 = ok, 1 = too many clients
			send(1, 1, shorts(tooMany ? 1 : 0));
		} catch (IOException e) {
			tooMany = true;
		}
		if (tooMany) {
			close();
			return;
		}
		reader = ReceiverDevice.daemon("standin-session", this::read);
		streamer = ReceiverDevice.daemon("standin-stream", this::stream);
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
		if (streamer != null)
			streamer.interrupt();
	}

	void join() throws InterruptedException {
		if (reader != null)
			reader.join();
		if (streamer != null)
			streamer.join();
	}

	private void read() {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			while (true) {
				int length = in.readInt(), command = in.readUnsignedShort(), extra = in.readUnsignedShort();
				if (length < 8)
					break;
				byte[] body = new byte[length - 8];
				in.readFully(body);
				dev.record(command, extra, body);
				if (!handle(command, ByteBuffer.wrap(body)))
					break;
			}
		} catch (IOException | RuntimeException e) {
			// closed by either side, or a malformed message
		} finally {
			close();
			dev.ended(this);
		}
	}

	private synchronized boolean handle(int command, ByteBuffer b) throws IOException {
		switch (command) {
		case 14: // session key (RSA-encrypted): acknowledged only
			send(0x800E, 0, new byte[0]);
			break;
		case 3: // login
			loggedIn = !cfg.loginRefused;
			if (!loggedIn) {
				send(0x8003, 0, shorts(1));
				break;
			}
			send(0x8003, 0, shorts(0, cfg.storage));
			byte[] capabilities = new byte[8];
			capabilities[0] = (byte) cfg.capabilities;
			send(0x00FF, 0, capabilities);
			break;
		case 8: // start (mask bit n = channel n) or stop (0)
			if (loggedIn)
				startLive(b.getShort() & 0xF);
			break;
		case 4:
			send(0x8004, 0, new byte[0]);
			break;
		case 9:
			return false;
		case 0x000F:
			push(b);
			break;
		case 0x0010:
			dateList(b);
			break;
		case 0x0011:
			timeList(b);
			break;
		case 0x0012:
			setFile(b);
			break;
		case 0x0013:
			playCommand(b);
			break;
		case 0x0015: // record on/off: short channel, short state
			int ch = b.getShort();
			if (ch >= 0 && ch < 4)
				dev.setRecording(ch, b.getShort() != 0);
			break;
		default: // 0x800A frame ack and anything else: only logged
			break;
		}
		return true;
	}

	private void startLive(int mask) throws IOException {
		liveMask = mask;
		Arrays.fill(livePos, 0);
		int inactive = 0;
		for (int ch = 0; ch < 4; ch++)
			if ((mask >> ch & 1) != 0 && dev.liveClips[ch] == null)
				inactive |= 1 << ch;
		if (inactive != 0)
			send(0x000C, 0, shorts(inactive));
	}

	private void stream() {
		long period = 1000 / Math.max(1, cfg.fps), next = System.currentTimeMillis();
		try {
			while (!socket.isClosed()) {
				next += period;
				Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
				tick();
			}
		} catch (InterruptedException | IOException e) {
			// session ended
		}
	}

	private synchronized void tick() throws IOException {
		for (int ch = 0; ch < 4; ch++) {
			H264Clip c = dev.liveClips[ch];
			if ((liveMask >> ch & 1) != 0 && c != null) {
				int flag = (dev.recordMask >> ch & 1) != 0 ? 0x20 : 0;
				sendFrame(c, livePos[ch] % c.units.size(), livePos[ch]++, ch, flag);
			}
		}
		// forward sends the next frames, reverse steps back over the key frames
		for (int k = 0; k < pbSpeed && pbSet && (pbMode == 1 || pbMode == 2); k++) {
			int i = pbMode == 1 ? pbPos : -1;
			for (int j = pbPos - 1; pbMode == 2 && pbClip != null && j >= 0 && i < 0; j--)
				if (pbClip.keys.get(j))
					i = j;
			if (pbClip == null || i < 0 || i >= pbClip.units.size()) {
				send(0x0014, 0, new byte[0]);
				pbSet = false;
				pbMode = 0;
				break;
			}
			sendFrame(pbClip, i, i, pbChannel, 0x40);
			pbPos = pbMode == 1 ? i + 1 : i;
		}
	}

	/** Command 0x000A: image header (28 bytes) and the frame, in segments of at most segmentSize. */
	private void sendFrame(H264Clip c, int index, int count, int ch, int flag) throws IOException {
		byte[] au = c.units.get(index);
		int seg = cfg.segmentSize, n = (au.length + seg - 1) / seg;
		for (int s = 0; s < n; s++) {
			int off = s * seg, size = Math.min(seg, au.length - off);
			ByteBuffer b = ByteBuffer.allocate(28 + size);
			b.putInt(au.length).putInt((int) ((long) count * 1000 / cfg.fps));
			b.putShort((short) ch).putShort((short) 0).putShort((short) c.width).putShort((short) c.height);
			b.put((byte) (s + 1)).put((byte) n).putShort((short) flag).putShort((short) size).put(new byte[6]);
			b.put(au, off, size);
			send(0x000A, 0, b.array());
		}
	}

	/** 0x000F: byte op (0 unregister, 1 register, 2 query), byte 1, name[12], short n, token[n], app id[8]. */
	private void push(ByteBuffer b) throws IOException {
		int op = b.get();
		b.get();
		byte[] field = new byte[12];
		b.get(field);
		String name = new String(field, StandardCharsets.UTF_8).replaceAll("\0.*", "");
		byte[] t = new byte[b.getShort()];
		b.get(t);
		String token = new String(t, StandardCharsets.UTF_8);
		int result, count;
		synchronized (dev.phones) {
			String[] found = null;
			for (String[] p : dev.phones)
				if (p[0].equals(name) || p[1].equals(token))
					found = p;
			if (op == 1) {
				if (cfg.pushStorageError)
					result = 2;
				else if (found == null && dev.phones.size() >= cfg.pushLimit)
					result = 1;
				else {
					dev.phones.remove(found);
					dev.phones.add(new String[] {name, token});
					result = cfg.pushTurnedOff ? 3 : 0;
				}
			} else if (op == 0)
				result = dev.phones.remove(found) ? 0 : 1;
			else
				result = (found == null ? 1 : 0) + (cfg.pushTurnedOff ? 2 : 0);
			count = dev.phones.size();
		}
		send(0x800F, 0, ByteBuffer.allocate(4).put((byte) op).put((byte) result).putShort((short) count).array());
	}

	/** 0x0010: short storage, short channel, short rest (1 = send the rest of the last list). */
	private void dateList(ByteBuffer b) throws IOException {
		int storage = b.getShort(), ch = b.getShort(), rest = b.getShort();
		String key = "date " + ch;
		if (rest == 0) {
			TreeSet<Integer> dates = new TreeSet<>();
			for (ReceiverDevice.Recording r : cfg.recordings)
				if (r.storage == storage && r.channel == ch)
					dates.add(r.year * 10000 + r.month * 100 + r.day);
			List<byte[]> l = new ArrayList<>();
			for (int d : dates)
				l.add(ByteBuffer.allocate(4).putShort((short) (d / 10000)).put((byte) (d / 100 % 100)).put((byte) (d % 100)).array());
			pending.put(key, l);
		}
		sendList(0x8010, shorts(ch), key);
	}

	/** 0x0011: short storage, short channel, short year, byte month, byte day, short rest. */
	private void timeList(ByteBuffer b) throws IOException {
		int storage = b.getShort(), ch = b.getShort(), year = b.getShort(), month = b.get(), day = b.get(), rest = b.getShort();
		String key = "time " + ch + " " + year + " " + month + " " + day;
		if (rest == 0) {
			TreeSet<Integer> times = new TreeSet<>();
			for (ReceiverDevice.Recording r : cfg.recordings)
				if (r.storage == storage && r.channel == ch && r.year == year && r.month == month && r.day == day)
					times.add(r.hour * 10000 + r.minute * 100 + r.second);
			List<byte[]> l = new ArrayList<>();
			for (int t : times)
				l.add(new byte[] {(byte) (t / 10000), (byte) (t / 100 % 100), (byte) (t % 100), 0});
			pending.put(key, l);
		}
		ByteBuffer head = ByteBuffer.allocate(6).putShort((short) ch).putShort((short) year).put((byte) month).put((byte) day);
		sendList(0x8011, head.array(), key);
	}

	/** head, short count, short more (1 = more answers follow), count 4-byte entries. */
	private void sendList(int command, byte[] head, String key) throws IOException {
		List<byte[]> l = pending.getOrDefault(key, new ArrayList<>());
		int n = Math.min(l.size(), Math.max(1, cfg.listPerAnswer));
		ByteBuffer b = ByteBuffer.allocate(head.length + 4 + 4 * n).put(head);
		b.putShort((short) n).putShort((short) (l.size() > n ? 1 : 0));
		for (int i = 0; i < n; i++)
			b.put(l.remove(0));
		send(command, 0, b.array());
	}

	/** 0x0012: short storage, short channel, short year, bytes month day hour minute second, pad. */
	private void setFile(ByteBuffer b) throws IOException {
		int storage = b.getShort(), ch = b.getShort(), year = b.getShort();
		int month = b.get(), day = b.get(), hour = b.get(), minute = b.get(), second = b.get();
		int result = 1;
		for (ReceiverDevice.Recording r : cfg.recordings)
			if (r.storage == storage && r.channel == ch && r.year == year && r.month == month && r.day == day
					&& r.hour == hour && r.minute == minute && r.second == second) {
				result = r.result;
				if (result == 0) {
					pbSet = true;
					pbClip = r.clip == null ? null : dev.recordingClips.get(r.clip);
					pbChannel = ch;
					pbPos = pbMode = 0;
					pbSpeed = 1;
				}
			}
		ByteBuffer a = ByteBuffer.allocate(16).putShort((short) storage).putShort((short) ch).putShort((short) year);
		a.put((byte) month).put((byte) day).put((byte) hour).put((byte) minute).put((byte) second).put((byte) 0);
		send(0x8012, 0, a.putShort((short) result).array());
	}

	/** 0x0013: byte control (0 stop, 1 play / fast forward, 2 rewind, 3 pause), byte speed (0, 1, 2 = 1x, 2x, 4x). */
	private void playCommand(ByteBuffer b) throws IOException {
		int control = b.get(), speed = b.get();
		int result = control != 0 && !pbSet ? 1 : 0;
		if (control == 0)
			pbSet = false;
		if (result == 0) {
			pbMode = control;
			pbSpeed = 1 << Math.max(0, Math.min(2, speed));
		}
		send(0x8013, 0, ByteBuffer.allocate(4).putShort((short) result).put((byte) control).put((byte) speed).array());
	}

	private static byte[] shorts(int... values) {
		ByteBuffer b = ByteBuffer.allocate(2 * values.length);
		for (int v : values)
			b.putShort((short) v);
		return b.array();
	}

	private void send(int command, int extra, byte[] body) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(8 + body.length);
		b.putInt(8 + body.length).putShort((short) command).putShort((short) extra).put(body);
		synchronized (out) {
			out.write(b.array());
			out.flush();
		}
	}
}
