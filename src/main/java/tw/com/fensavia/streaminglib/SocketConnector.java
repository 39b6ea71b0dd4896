package tw.com.fensavia.streaminglib;

import android.os.Handler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * Connects once to a TCP address and reports TCPConnecting, then either TCPConnected with the open
 * channel or TCPConnectionFail with the error message.
 */
public class SocketConnector extends Thread {

	private SocketChannel channel;
	private Handler handler;
	private InetSocketAddress address;
	private int timeout = 5000;
	public SocketConnector(InetSocketAddress remote, Handler replyHandler) {
		address = remote;
		handler = replyHandler;
	}
	
	public SocketConnector setConnectTimeout(int millisecond){
		timeout = millisecond;
		return this;
	}

	@Override
	public void run() {
		try {
			handler.obtainMessage(MessageType.TCPConnecting.ordinal(), address).sendToTarget();
			channel = SocketChannel.open();
			try {
				channel.socket().connect(address, timeout);
				handler.obtainMessage(MessageType.TCPConnected.ordinal(), channel).sendToTarget();
			} catch (IOException e) {
				handler.obtainMessage(MessageType.TCPConnectionFail.ordinal(), e.getMessage()).sendToTarget();
				try {
					// The channel is closed only on failure; on success it now belongs to whoever
					// receives the TCPConnected message.
					channel.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		} catch (IOException e) {
			handler.obtainMessage(MessageType.TCPConnectionFail.ordinal(), e.getMessage()).sendToTarget();
			e.printStackTrace();
		}
	}

	@Override
	public void interrupt() {
		try {
			channel.close();
			join();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.interrupt();
	}
	
}
