package tw.com.fensavia.streaminglib;

import android.os.Bundle;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the server for a relay for targetID, then opens a second connection to that relay and hands
 * the connected channel over in a RelayConnected message.
 */
public class RelayAgent extends Thread {

	private SocketChannel channel;
	private Handler handler;
	private String hostname;
	private int port;
	private String targetID;
	public RelayAgent(String threadName, Handler replyHandler,
			String serverHostname, int serverPort, String targetID) {
		super(threadName);
		handler = replyHandler;
		hostname = serverHostname;
		port = serverPort;
		this.targetID = targetID;
	}

	@Override
	public void run() {
		try {
			InetSocketAddress server = new InetSocketAddress(hostname, port);
			handler.obtainMessage(MessageType.RelayConnecting.ordinal(), server).sendToTarget();
			channel = SocketChannel.open();
			channel.socket().connect(server, 5000);
			
			Bundle relayInfo = inviteRelay(channel, targetID);
			// The first connection is only used for the invite; the relay can be on a different
			// host and port.
			channel.close();
			channel = SocketChannel.open();
			channel.socket().connect(new InetSocketAddress(relayInfo.getString("RELAY"), relayInfo.getInt("PORT")), 5000);
			requestRelay(channel, relayInfo.getInt("CONV"));
			handler.obtainMessage(MessageType.RelayConnected.ordinal(), channel).sendToTarget();
		} catch (Exception e) {
			handler.obtainMessage(MessageType.RelayConnectionFail.ordinal(), e.getMessage()).sendToTarget();
			e.printStackTrace();
			try {
				if (channel != null)
					channel.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Sends the invite and reads the reply up to the first empty line or end of stream. The first
	 * line must be exactly "200 OK", and the second must hold RELAY, PORT, PROTOCOL and CONV in
	 * that order.
	 */
	private Bundle inviteRelay(SocketChannel channel, String targetID) throws Exception{
		BufferedReader br = new BufferedReader(new InputStreamReader(channel.socket().getInputStream()));
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(channel.socket().getOutputStream()));
		bw.write("INVITE RELAY ID=000 TID="+targetID+"\n\n");
		bw.flush();
		String response = "";
		while(true){
			String line = br.readLine();
			if (line != null && line.length() > 0)
				response += line+"\n";
			else
				break;
		}
		String[] lines = response.split("\n");
		// An empty reply still gives one empty line here, so it fails this check and never reaches
		// lines[1].
		if (!lines[0].matches("200 OK"))
			throw new Exception("Invite relay response error "+lines[0]);
		// PROTOCOL is checked but not stored. A CONV too large for an int makes parseInt throw,
		// which is reported as RelayConnectionFail.
		Pattern p = Pattern.compile("RELAY=(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}) PORT=(\\d{1,5}) PROTOCOL=(TCP|UDP) CONV=(\\d+)", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(lines[1]);
		if (!m.matches())
			throw new Exception("Invite relay response bad");
		Bundle data = new Bundle();
		data.putString("RELAY", m.group(1));
		data.putInt("PORT", Integer.parseInt(m.group(2)));
		data.putInt("CONV", Integer.parseInt(m.group(4)));
		return data;
	}
	
	/**
	 * Uses the conversation number from the invite reply. Only the status line is checked, and the
	 * rest of the reply is dropped.
	 */
	private void requestRelay(SocketChannel channel, int CONV) throws Exception{
		BufferedReader br = new BufferedReader(new InputStreamReader(channel.socket().getInputStream()));
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(channel.socket().getOutputStream()));
		bw.write("REQUEST RELAY CONV="+CONV+"\n\n");
		bw.flush();
		String response = "";
		while(true){
			String line = br.readLine();
			if (line != null && line.length() > 0)
				response += line+"\n";
			else
				break;
		}
		String[] lines = response.split("\n");
		if (!lines[0].matches("200 OK"))
			throw new Exception("Request relay response fail"+lines[0]);
	}
}
