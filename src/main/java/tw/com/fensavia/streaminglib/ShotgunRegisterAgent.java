/*
 * Resolves the name server host to all of its addresses and starts one register task for each
 * address. Every task reports back through one shared handler. That handler counts failures
 * against the number of tasks started. It forwards the first peer address it receives to the UI
 * handler. If every task fails, it sends a failure instead: device offline, or a connect failure
 * that lists the tried server IPs.
 */
package tw.com.fensavia.streaminglib;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class ShotgunRegisterAgent extends HandlerThread {
	private Handler mainUIHandler;
	private Handler handler;
	private String myID;
	private String deviceID;
	private final String NAMESERVER_HOSTNAME;
	private final int NAMESERVER_SERVICEPORT;
	/**
	 * Set once a peer address has been forwarded; after that, later messages, including failures,
	 * are ignored.
	 */
	private boolean finish = false;

	private int shootCount = 0;
	private int failCount = 0;
        private boolean compatibleMode = false;
	/**
	 * Set by any RegisterFail, so the final failure is reported as device offline even when other
	 * tasks only failed to connect.
	 */
	private boolean deviceNotFound = false;
	private String ipList = "";
	private int ipListCount = 0;

	public ShotgunRegisterAgent(Handler mainUIHandler, String name,
			String NAMESERVER_HOSTNAME, int NAMESERVER_SERVICEPORT,
			String myID, String deviceID) {
		super(name);
		this.mainUIHandler = mainUIHandler;
		this.NAMESERVER_HOSTNAME = NAMESERVER_HOSTNAME;
		this.NAMESERVER_SERVICEPORT = NAMESERVER_SERVICEPORT;
		this.myID = myID;
		this.deviceID = deviceID;

		// Created without a looper argument, so it is bound to the looper of the thread that
		// constructs the agent; every register task receives this handler.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// A failure is reported only once every started task has failed
				switch (MessageType.get(msg.what)) {
				case RegisterConnectedFail:
					Log.d(ShotgunRegisterAgent.this.getName(),
							"ShutgunRegisterFail, connect to server fail");
					failCount++;

					// With two addresses, the second connect failure makes failCount 2 >=
					// shootCount 2, and the failure is sent.
					if (!finish && failCount>=shootCount) {
						if (deviceNotFound)
							mainUIHandler
									.sendEmptyMessage(MessageType.ShutgunFailDeviceOffline.ordinal());
						else {
							Bundle failReason = new Bundle();
							failReason.putInt("Server IP List Number", ipListCount);
							failReason.putString("Server IP List", ipList);
							Message newMsg = mainUIHandler
									.obtainMessage(MessageType.ShutgunFailNotConnectServer
											.ordinal());
							newMsg.setData(failReason);
							newMsg.sendToTarget();
						}
					}
					break;
				case RegisterFail:
					Log.d(ShotgunRegisterAgent.this.getName(),
							"ShutgunRegisterFail");
					failCount++;
					deviceNotFound = true;

					if (!finish && failCount>=shootCount) {
						mainUIHandler
								.sendEmptyMessage(MessageType.ShutgunFailDeviceOffline
										.ordinal());
					}
					break;
				case GotPeerAddress:
					if (!finish) {
						Log.d(ShotgunRegisterAgent.this.getName(),
								"GotPeerAddress");
						// The same peer address bundle is forwarded twice: first to be saved as
						// the preferred address, then as the result itself.
						Message newMsg = mainUIHandler
								.obtainMessage(MessageType.SavePreferAddress
										.ordinal());
						newMsg.setData(msg.getData());
						newMsg.sendToTarget();

						newMsg = mainUIHandler
								.obtainMessage(MessageType.GotPeerAddress
										.ordinal());
						newMsg.setData(msg.getData());
						newMsg.sendToTarget();

						finish = true;
					}
					break;
				}
			}
		};
	}

        public ShotgunRegisterAgent(Handler mainUIHandler, String name, String NAMESERVER_HOSTNAME, int NAMESERVER_SERVICEPORT, String myID, String deviceID, boolean compatible) {
           this(mainUIHandler, name, NAMESERVER_HOSTNAME, NAMESERVER_SERVICEPORT, myID, deviceID);
           // Set after the main constructor runs, so it must be in place before start() for run()
           // to choose the compatible task type.
           compatibleMode = compatible;
        }

	public String getMyID() {
		return myID;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public Handler getHandler() {
		return handler;
	}

	public void run() {
		try {
			InetAddress[] address = InetAddress
					.getAllByName(NAMESERVER_HOSTNAME);

			// One register task per resolved name server address; all are counted before the first
			// starts, so an early failure is not taken for the last one.
			shootCount = address.length;
			ArrayList<RegisterTask> tasks = new ArrayList<RegisterTask>();
			for (InetAddress inetAddress : address) {

				Bundle param = new Bundle();
				param.putString("serverAddress", inetAddress.getHostAddress());
				param.putInt("serverPort", NAMESERVER_SERVICEPORT);
				param.putString("myID", myID);
				param.putString("deviceID", deviceID);
				// The list is built as each address is processed, so it matches the tasks actually
				// created.
				ipList = ipList.concat("\n\t" + inetAddress.getHostAddress());
				ipListCount++;

                                if (compatibleMode)
                                    tasks.add(new RegisterTaskCompatible("RT",
							handler, new InetSocketAddress(inetAddress,
							NAMESERVER_SERVICEPORT), myID, deviceID,
							address.length));
				else
					tasks.add(new RegisterTask("RT",
							handler, new InetSocketAddress(inetAddress,
							NAMESERVER_SERVICEPORT), myID, deviceID,
							address.length));
				// Each task starts as soon as it is added, before the remaining addresses are
				// processed.
				tasks.get(tasks.size() - 1).start();
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// A lookup failure ends run() without starting any task, and the exception message is
			// sent to the UI as the message object.
			mainUIHandler.obtainMessage(
					MessageType.ShutgunFailGetServerIpFail.ordinal(),
					e.getMessage()).sendToTarget();
		}
	}
}
