/*
 * Asks a registration server, over one TCP connection, how to reach the device named by deviceID,
 * and posts the answer to replyHandler. Requests are text lines ended by an empty line; each reply
 * is read up to its empty line and matched with a regular expression, and a mismatch throws
 * RegisterException carrying the raw reply. For a TCP service, the server's IP and port are
 * reported directly. For UDP, the task learns its public UDP mapping from the same server, asks
 * the server to prepare a pinhole, probes the hop count, sends a low-TTL packet from the mapped
 * local port toward the peer, then obtains a conversation number. Progress and results go out as
 * RegisterConnecting, RegisterConnected, GotPeerAddress or RegisterFail, and the TCP connection is
 * closed when run() ends.
 */
package tw.com.fensavia.streaminglib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterTask extends Thread {
	
	private final String TAG = "RegisterTask";
	static {
		// Loaded once at class initialisation, ahead of any call to the native method below.
		System.loadLibrary("traversehelp_jni");
	}
	
	protected Handler replyHandler;
	protected InetSocketAddress server;
	protected String myID;
	protected String deviceID;
	protected SocketChannel socketChannel;
	/**
	 * Wrap the socket streams; run() creates both before calling any request method, and every
	 * request method uses them.
	 */
	protected BufferedReader br;
	protected BufferedWriter bw;
	/**
	 * Appended after "FROM ANDROID" in GET SERVICE and GET SERVICE2 requests; 0 unless a
	 * constructor taking serverListNum is used.
	 */
	protected int serverListNum = 0;
	
	public RegisterTask(String name, Handler replyHandler,
			InetSocketAddress server, String myID, String deviceID) {
		super(name);
		this.replyHandler = replyHandler;
		this.server = server;
		this.myID = myID;
		this.deviceID = deviceID;
	}
	
	public RegisterTask(String name, Handler replyHandler,
			String host, int port, String myID, String deviceID) {
		// createUnresolved does not look the name up; the lookup happens later in run() on this
		// thread.
		this(name, replyHandler, InetSocketAddress.createUnresolved(host, port), myID, deviceID);
	}
	
	public RegisterTask(String name, Handler replyHandler,
			InetSocketAddress server, String myID, String deviceID, int serverListNum) {
		this(name, replyHandler, server, myID, deviceID);
		this.serverListNum = serverListNum;
	}
	
	public RegisterTask(String name, Handler replyHandler,
			String host, int port, String myID, String deviceID, int serverListNum) {
		this(name, replyHandler, InetSocketAddress.createUnresolved(host, port), myID, deviceID);
		this.serverListNum = serverListNum;
	}
	
	@Override
	public void run() {
		try {
			// Building a new InetSocketAddress from the host name performs the lookup here.
			if (server.isUnresolved()) {
				server = new InetSocketAddress(server.getHostName(), server.getPort());
			}
			socketChannel = SocketChannel.open();
			// Inform TCP connecting to the server
			replyHandler.obtainMessage(MessageType.RegisterConnecting.ordinal(), server).sendToTarget();
			// CONNECT_TIMEOUT is in milliseconds, so the connect gives up after five seconds with
			// an exception that reaches the catch below.
			socketChannel.socket().connect(server, CONNECT_TIMEOUT);
			// Inform TCP connected to the server
			replyHandler.obtainMessage(MessageType.RegisterConnected.ordinal(), server).sendToTarget();
			br = new BufferedReader(new InputStreamReader(socketChannel.socket().getInputStream()));
			bw = new BufferedWriter(new OutputStreamWriter(socketChannel.socket().getOutputStream()));

			// The reply pattern admits only TCP or UDP, in either letter case, hence the
			// case-insensitive comparisons.
			Bundle serviceInfo = getService(myID, deviceID);
			String protocol = serviceInfo.getString("PROTOCOL");
			if (protocol.equalsIgnoreCase("TCP")) {
				Bundle data = new Bundle();
				data.putString("serverAddress", server.getAddress().getHostAddress());
				data.putInt("serverPort", server.getPort());
				data.putString("Mode", "TCP");
				data.putString("RemoteIP", serviceInfo.getString("IP"));
				data.putInt("RemotePort", serviceInfo.getInt("PORT"));
				Message msg = this.replyHandler.obtainMessage(MessageType.GotPeerAddress.ordinal());
				msg.setData(data);
				msg.sendToTarget();
			} else if (protocol.equalsIgnoreCase("UDP")) {
				// Punch hole
				Bundle holeInfo = getMyUDPHole(this.server);

				// preparePinhole
				Bundle remoteInfo = preparePinhole(
						holeInfo.getString("global_address"),
						holeInfo.getInt("global_port"), deviceID);

				// get hops to remote
				int hop = -1;
				// If the probe throws, hop stays -1; the next line turns any negative result into
				// 2 and adds one to any other, so a probe result of 3 gives a TTL of 4.
				try {
					hop = HopProbe.probe(holeInfo
							.getString("global_address"),
							8,
							1);
				} catch (HopProbe.ProbeException e) {
					Log.d(getName(), e.getMessage());
				}
				// if error occur, set hops = 2
				final int hops = hop < 0 ? 2 : hop + 1;

				// sendDummyTTLPacket
				RegisterTask.sendDummyTTLPacket(holeInfo.getInt("local_port"),
						remoteInfo.getString("EIP"),
						remoteInfo.getInt("EPORT"), hops);

				// invitePinsess
				int conv = invitePinsess(
						holeInfo.getString("global_address"),
						holeInfo.getInt("global_port"), deviceID,
						remoteInfo.getInt("IPORT"));

				// LocalUDPPort is the port the server saw, ConversationNumber comes from INVITE
				// PINSESS, and RemoteIP and RemotePort are the peer's external EIP and EPORT.
				Bundle data = new Bundle();
				data.putString("serverAddress", this.server.getAddress().getHostAddress());
				data.putInt("serverPort", this.server.getPort());
				data.putString("Mode", "UDP");
				data.putInt("LocalUDPPort", holeInfo.getInt("local_port"));
				data.putInt("ConversationNumber", conv);
				data.putString("RemoteIP", remoteInfo.getString("EIP"));
				data.putInt("RemotePort", remoteInfo.getInt("EPORT"));
				Message msg = this.replyHandler.obtainMessage(MessageType.GotPeerAddress.ordinal());
				msg.setData(data);
				msg.sendToTarget();
			} else {
				Log.e(TAG, "UNKONW PROTOCOL");
			}

		} catch (Exception e) {
			// Any failure, including a RegisterException holding the unmatched reply, is reported
			// as RegisterFail with the exception message as obj.
			e.printStackTrace();
			this.replyHandler.obtainMessage(MessageType.RegisterFail.ordinal(), e.getMessage())
					.sendToTarget();
		} finally {
			closeChannel();
		}
	}

	// The connection to the server is closed when the task ends, answered or not.
	protected void closeChannel() {
		try {
			// Closing the channel also closes the socket and the streams under br and bw.
			if (socketChannel != null)
				socketChannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins non-empty lines with "\n" until an empty line or end of stream; for the lines "200
	 * OK", "CONV=7" and "" it returns "200 OK\nCONV=7\n". If the stream ends first, the text read
	 * so far is returned, possibly "", and the caller's match then fails.
	 */
	private String readUntilEmptyLine() throws IOException {
		String response = "";

		while (true) {
			String line = br.readLine();
			if (line != null && line.length() > 0) {
				response += line + "\n";
			} else {
				break;
			}
		}
		return response;
	}

	/**
	 * Sample response: TID=FF14-7656-B0BA IP=203.0.113.10 PORT=7070 PROTOCOL=UDP
	 */
	protected Bundle getService(String myID, String tid) throws Exception {
		// send request
		bw.write("GET SERVICE ID=" + myID + " TID=" + tid + " FROM ANDROID " + serverListNum + "\n\n");
		// The request ends with "\n\n", the same empty-line terminator the replies use.
		bw.flush();

		// get response
		String response = readUntilEmptyLine();

		// The \n in the pattern is the separator readUntilEmptyLine inserts, so the status line
		// and the fields must be on consecutive lines, while find() allows other text around them.
		// The IP groups check only for one to three digits per part.
		Pattern p = Pattern.compile(
				"200 OK\\nTID=([\\p{XDigit}-]+) IP=(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}) PORT=(\\d+) PROTOCOL=(TCP|UDP)",
				Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(response);
		if (m.find()) {
			String destTID = m.group(1);
			String destIP = m.group(2);
			int destPort = Integer.parseInt(m.group(3));
			String destProtocol = m.group(4);

			Bundle data = new Bundle();
			data.putString("TID", destTID);
			data.putString("IP", destIP);
			data.putInt("PORT", destPort);
			data.putString("PROTOCOL", destProtocol);
			return data;
		}
		// The message holds the whole reply that failed to match.
		throw new RegisterException("Get service failed " + response);
	}
	protected Bundle getService2(String tid) throws Exception {
		// send request
		bw.write("GET SERVICE2 TID=" + tid + " FROM ANDROID " + serverListNum + "\n\n");
		bw.flush();

		// get response
		String response = readUntilEmptyLine();

		// Same reply as GET SERVICE, plus IIP and IPORT fields on the same line.
		Pattern p = Pattern.compile(
				"200 OK\\nTID=([\\p{XDigit}-]+) IP=(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}) PORT=(\\d+) PROTOCOL=(TCP|UDP) IIP=(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}) IPORT=(\\d+)",
				Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(response);
		if (m.find()) {
			String destTID = m.group(1);
			String destIP = m.group(2);
			int destPort = Integer.parseInt(m.group(3));
			String destProtocol = m.group(4);
			String destILocalIP = m.group(5);
			int destILocalPort = Integer.parseInt(m.group(6));

			Bundle data = new Bundle();
			data.putString("TID", destTID);
			data.putString("IP", destIP);
			data.putInt("PORT", destPort);
			data.putString("PROTOCOL", destProtocol);
			data.putString("IIP", destILocalIP);
			data.putInt("IPORT", destILocalPort);
			return data;
		}
		throw new RegisterException("Get service2 failed " + response);
	}

	/**
	 * Sample response: 200 OK 203.0.113.10
	 */
	protected String getMyIP() throws Exception {
		// send request
		bw.write("GET MYIP\n\n");
		bw.flush();

		// get response
		String response = readUntilEmptyLine();

		// Expects the status line followed by a line that starts with the address.
		Pattern p = Pattern.compile(
				"200 OK\\n(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})",
				Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(response);
		if (m.find()) {
			return m.group(1);
		}
		throw new RegisterException("Get MyIP failed " + response);
	}

	/**
	 * Sample response: 102 TRYING INVITE SESSION IP=203.0.113.10 PORT=7070
	 * PROTOCOL=UDP CONV=123456
	 */
	protected Bundle inviteRemoteUDP(InetSocketAddress myAddress, String myID,
			String tid) throws Exception {
		// send UDP session request
		bw.write("INVITE SESSION ID=" + myID + " TID=" + tid + " IP="
				+ myAddress.getAddress().getHostAddress() + " PORT="
				+ myAddress.getPort() + " PROTOCOL=UDP\n\n");
		bw.flush();
		// get response
		String response = readUntilEmptyLine();

		// Success here is the "102 TRYING" status, not "200 OK"; CONV is read with parseInt, so a
		// value beyond the int range throws NumberFormatException rather than RegisterException.
		Pattern p = Pattern
				.compile(
						"102 TRYING\\nINVITE SESSION IP=(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}) PORT=(\\d+) PROTOCOL=(TCP|UDP) CONV=(\\d+)",
						Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(response);
		if (m.find()) {
			String RIP = m.group(1);
			int RPORT = Integer.parseInt(m.group(2));
			String protocol = m.group(3);
			int CONV = Integer.parseInt(m.group(4));

			Bundle data = new Bundle();
			data.putString("IP", RIP);
			data.putInt("PORT", RPORT);
			data.putString("PROTOCOL", protocol);
			data.putInt("CONV", CONV);
			return data;
		}
		throw new RegisterException("Invite UDP failed " + response);
	}

	/**
	 * Returns global_address and global_port, the server's view of a fresh local UDP port,
	 * together with that local_port; the channel is closed before returning, so the port is only
	 * reported, not held open.
	 */
	protected Bundle getMyUDPHole(InetSocketAddress serverAddress) throws Exception {
		Bundle data = null;
		// The channel is bound to a random local port and connected to the server; the server
		// reports this port's public mapping. It is closed also when a read or parse throws.
		try (DatagramChannel datagramChannel = DatagramChannel.open()) {
			datagramChannel.socket().setReuseAddress(true);
			datagramChannel.socket().bind(new InetSocketAddress(0));
			datagramChannel.connect(serverAddress);
			Log.d(TAG, "Local port = "
					+ datagramChannel.socket().getLocalPort());

			// send UDPINFO Get request
			String header = "GET UDPINFO ID=000";
			// The request is one datagram with no line terminator; getBytes() encodes it with the
			// platform default charset.
			byte[] b = header.getBytes();
			ByteBuffer buffer = ByteBuffer.wrap(b);
			buffer.limit(b.length);
			int byteWrite = datagramChannel.write(buffer);
			Log.d(TAG, "write " + byteWrite + " bytes");
			// read UDPINFO response
			buffer = ByteBuffer.allocate(128);
			// Blocks until a datagram from the connected server arrives; a reply longer than the
			// 128-byte buffer is cut to what fits.
			int byteRead = datagramChannel.read(buffer);
			Log.d(TAG, "read " + byteRead + " bytes");
			buffer.flip();
			b = new byte[byteRead];
			buffer.get(b);
			String resp = new String(b);
			Log.d(TAG, resp);

			// Sample: 200 OK ID=000 IP=203.0.113.10 PORT=54058
			int ipstart = resp.indexOf("IP=") + "IP=".length();
			int ipend = resp.indexOf(" ", ipstart);
			String ip = resp.substring(ipstart, ipend);
			Log.d(TAG, "IP " + ip);
			int portstart = resp.indexOf("PORT=") + "PORT=".length();
			// The port must be followed by "\n"; otherwise indexOf returns -1 and substring throws
			// an exception that is not an IOException, so it skips the catch below and reaches
			// run().
			int portend = resp.indexOf("\n", portstart);
			int port = Integer.parseInt(resp.substring(portstart, portend));
			Log.d(TAG, "PORT " + port);

			data = new Bundle();
			data.putString("global_address", ip);
			data.putInt("global_port", port);
			// run() reports this as LocalUDPPort and sends the TTL packet from it.
			data.putInt("local_port", datagramChannel.socket().getLocalPort());

			datagramChannel.disconnect();
			datagramChannel.close();
		} catch (IOException e) {
			// An IOException leaves data null, which the check below turns into an Exception.
			e.printStackTrace();
		}

		// if data is null, punch hole failed
		if (data == null) {
			throw new Exception("Punch hole failed");
		}
		return data;
	}

	protected Bundle preparePinhole(String destIP, int destPort, String destTID)
			throws Exception {
		// send session request
		bw.write("PREPARE PINHOLE TID=" + destTID + " IP=" + destIP + " PORT="
				+ destPort + "\n\n");
		bw.flush();
		String response = readUntilEmptyLine();

		// EIP and EPORT become the TTL-packet target and the reported RemoteIP and RemotePort;
		// IPORT is passed on to invitePinsess.
		Pattern p = Pattern
				.compile(
						"200 OK\\nEIP=(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}) EPORT=(\\d+) IPORT=(\\d+)",
						Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(response);
		if (m.find()) {
			String EIP = m.group(1);
			int EPORT = Integer.parseInt(m.group(2));
			int IPORT = Integer.parseInt(m.group(3));

			Bundle data = new Bundle();
			data.putString("EIP", EIP);
			data.putInt("EPORT", EPORT);
			data.putInt("IPORT", IPORT);
			return data;
		}
		throw new RegisterException("Prepare Pinhole failed " + response);
	}

	protected int invitePinsess(String destIP, int destPort, String destTID,
			int destIPORT) throws Exception {
		// send INVITE PINSESS
		bw.write("INVITE PINSESS TID=" + destTID + " IP=" + destIP + " PORT="
				+ destPort + " IPORT=" + destIPORT + "\n\n");
		bw.flush();
		String response = readUntilEmptyLine();

		// The conversation number is what run() reports as ConversationNumber; like the other
		// numeric fields, it goes through parseInt.
		Pattern p = Pattern.compile("200 OK\\nCONV=(\\d+)",
				Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(response);
		if (m.find()) {
			return Integer.parseInt(m.group(1));
		}
		throw new RegisterException("Invite Pinsess failed " + response);
	}

	protected int getHops(String destTID) throws Exception {
		// send GET HOPS
		bw.write("GET HOPS TID=" + destTID + "\n\n");
		bw.flush();
		String response = readUntilEmptyLine();

		// Same request and reply shape as the others: one "HOPS=" line after "200 OK".
		Pattern p = Pattern.compile("200 OK\\nHOPS=(\\d+)",
				Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(response);
		if (m.find()) {
			return Integer.parseInt(m.group(1));
		}
		throw new RegisterException("Get Hops0 failed " + response);
	}

	/**
	 * run() passes the mapped local UDP port, the peer's external address and port, and the hop
	 * count as ttl, and ignores the returned value.
	 */
	public static native int sendDummyTTLPacket(int localPort,
			String destAddress, int destPort, int ttl);

	/**
	 * In milliseconds, as Socket.connect expects, so five seconds.
	 */
	protected static final int CONNECT_TIMEOUT = 5000;
}
