package tw.com.fensavia.streaminglib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * Registers with the server over TCP, then reports the peer address through replyHandler as one
 * GotPeerAddress message, or a RegisterConnectedFail or RegisterFail message on failure.
 */
public class RegisterTaskCompatible extends RegisterTask {

	public RegisterTaskCompatible(String threadName, Handler replyHandler,
			String hostname, int port, String myID, String deviceID) {
		super(threadName, replyHandler, hostname, port, myID, deviceID);
	}
	
	public RegisterTaskCompatible(String threadName, Handler replyHandler,
			InetSocketAddress server, String myID, String deviceID) {
		super(threadName, replyHandler, server, myID, deviceID);
	}
	
	public RegisterTaskCompatible(String threadName, Handler replyHandler,
			String hostname, int port, String myID, String deviceID, int serverListNum) {
		super(threadName, replyHandler, hostname, port, myID, deviceID, serverListNum);
	}
	
	public RegisterTaskCompatible(String threadName, Handler replyHandler,
			InetSocketAddress server, String myID, String deviceID, int serverListNum) {
		super(threadName, replyHandler, server, myID, deviceID, serverListNum);
	}

	@Override
	public void run(){
		try {
			// An unresolved address is rebuilt so the lookup is retried here, on this thread,
			// before connecting.
			if (server.isUnresolved())
				server = new InetSocketAddress(server.getHostName(),server.getPort());
			socketChannel = SocketChannel.open();
			replyHandler.obtainMessage(MessageType.RegisterConnecting.ordinal(), server).sendToTarget();
			try {
				// Connect times out after CONNECT_TIMEOUT ms; a failure is reported on its own and
				// ends the task before any streams are opened.
				socketChannel.socket().connect(server,CONNECT_TIMEOUT);
			} catch (Exception e) {
				replyHandler.obtainMessage(MessageType.RegisterConnectedFail.ordinal(), e.getMessage()).sendToTarget();
				return;
			}
			replyHandler.obtainMessage(MessageType.RegisterConnected.ordinal(), server).sendToTarget();
			br = new BufferedReader(new InputStreamReader(socketChannel.socket().getInputStream()));
			bw = new BufferedWriter(new OutputStreamWriter(socketChannel.socket().getOutputStream()));
			Bundle p2pInfo = null;
			// getService2 is tried first, and getService with myID is used only when it throws
			// RegisterException.
			try {
				p2pInfo = getService2(deviceID);
			} catch (RegisterException e1) {
				p2pInfo = getService(myID, deviceID);
			}
			// When the peer reports the same public IP as ours, both sides share a network, so its
			// internal address IIP and IPORT are used instead of IP and PORT.
			if (p2pInfo.getString("IP").equals(getMyIP())){
				Bundle finalInfo = new Bundle();
				finalInfo.putString("serverAddress", server.getAddress().getHostAddress());
				finalInfo.putInt("serverPort", server.getPort());
				finalInfo.putString("Mode", "TCP");
				finalInfo.putString("RemoteIP", p2pInfo.getString("IIP"));
				finalInfo.putInt("RemotePort", p2pInfo.getInt("IPORT"));
				Message msg = replyHandler.obtainMessage(MessageType.GotPeerAddress.ordinal());
				msg.setData(finalInfo);
				msg.sendToTarget();
			}else{
				String protocol = p2pInfo.getString("PROTOCOL");
				if (protocol.equalsIgnoreCase("TCP")){
					Bundle finalInfo = new Bundle();
					finalInfo.putString("serverAddress", server.getAddress().getHostAddress());
					finalInfo.putInt("serverPort", server.getPort());
					finalInfo.putString("Mode", "TCP");
					finalInfo.putString("RemoteIP", p2pInfo.getString("IP"));
					finalInfo.putInt("RemotePort", p2pInfo.getInt("PORT"));
					Message msg = replyHandler.obtainMessage(MessageType.GotPeerAddress.ordinal());
					msg.setData(finalInfo);
					msg.sendToTarget();
				}else if (protocol.equalsIgnoreCase("UDP")){
					// The local UDP port found here is passed on as LocalUDPPort, so the stream
					// must reuse that same port.
					Bundle udpInfo = getMyUDPHole(server);
					int conversationNumber;
					Bundle finalInfo = new Bundle();
					try {
						Bundle remoteInfo = preparePinhole(udpInfo.getString("global_address"), udpInfo.getInt("global_port"), deviceID);
						// TTL of the dummy packet is one past the probed hop count, 2 if probing fails
						int ttl = -1;
						try {
							ttl = HopProbe.probe(udpInfo.getString("global_address"), 8, 1);
						} catch (HopProbe.ProbeException e) {
							Log.d(getClass().getName(), e.getMessage());
						}
						// Example: a probe that returns 3 hops gives a TTL of 4; a failed probe
						// leaves -1, which gives 2.
						if (ttl < 0) ttl = 2;
						else ttl = ttl + 1;
						// The dummy packet goes out before the invite, so the local side has
						// already sent toward the peer's EIP and EPORT when the session starts.
						sendDummyTTLPacket(udpInfo.getInt("local_port"), remoteInfo.getString("EIP"), remoteInfo.getInt("EPORT"), ttl);
						conversationNumber = invitePinsess(udpInfo.getString("global_address"), udpInfo.getInt("global_port"), deviceID, remoteInfo.getInt("IPORT"));
						finalInfo.putString("RemoteIP", remoteInfo.getString("EIP"));
						finalInfo.putInt("RemotePort", remoteInfo.getInt("EPORT"));
					} catch (RegisterException e) {
						// Pinhole setup failed, let the server invite the remote side over UDP instead
		            	Bundle remote = inviteRemoteUDP(new InetSocketAddress(udpInfo.getString("global_address"), udpInfo.getInt("global_port")), myID, deviceID);
						finalInfo.putString("RemoteIP", remote.getString("IP"));
						finalInfo.putInt("RemotePort", remote.getInt("PORT"));
						conversationNumber = remote.getInt("CONV");
					}
					finalInfo.putString("serverAddress", server.getAddress().getHostAddress());
					finalInfo.putInt("serverPort", server.getPort());
					finalInfo.putString("Mode", "UDP");
					finalInfo.putInt("LocalUDPPort", udpInfo.getInt("local_port"));
					finalInfo.putInt("ConversationNumber", conversationNumber);
					Message msg = replyHandler.obtainMessage(MessageType.GotPeerAddress.ordinal());
					msg.setData(finalInfo);
					msg.sendToTarget();
				}else
					Log.e(getClass().getName(), "UNKONW PROTOCOL");
			}
		} catch (Exception e) {
			e.printStackTrace();
			replyHandler.obtainMessage(MessageType.RegisterFail.ordinal(), e.getMessage()).sendToTarget();
		} finally {
			closeChannel();
		}
	}

}
