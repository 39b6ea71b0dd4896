/*
 * Views up to four remote video channels from a device identified by an octal ID. The device is
 * located by local discovery, then a registrar, then a register agent, with an optional relay
 * fallback, and streamed over TCP, a UDP-based transport or the relay. Every network component
 * reports to the static handler, whose handleMessage acts as the state machine: it advances the
 * connection steps, feeds decoders and sends commands on short-lived StreamingTx threads. Each
 * channel owns a live and a playback Camera, each reading one NIO Pipe whose sink StreamingRx
 * writes into. onStart allocates, onResume lays out, onPause disconnects and onStop tears down, in
 * that order.
 */
package com.zaldefen.gostreaming.uilib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.Pipe.SinkChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tw.com.fensavia.rxdblib.DBContactModel;
import tw.com.fensavia.rxdblib.DBHelper;
import tw.com.fensavia.rxdblib.DBListActivity;
import tw.com.fensavia.streaminglib.ConnectionMode;
import tw.com.fensavia.streaminglib.LayoutType;
import tw.com.fensavia.streaminglib.LocalDiscover;
import tw.com.fensavia.streaminglib.LogTask;
import tw.com.fensavia.streaminglib.MessageType;
import tw.com.fensavia.streaminglib.PseudoTCPWrapper;
import tw.com.fensavia.streaminglib.RegisterTaskCompatible;
import tw.com.fensavia.streaminglib.RelayAgent;
import tw.com.fensavia.streaminglib.ShotgunRegisterAgent;
import tw.com.fensavia.streaminglib.Size;
import tw.com.fensavia.streaminglib.SocketConnector;
import tw.com.fensavia.streaminglib.StreamingRx;
import tw.com.fensavia.streaminglib.StreamingTx;

/**
 * Holds two channel sets. cameraActived is the set enabled in the selected connection entry.
 * currentCameraActived is the set drawn on screen, which shrinks to a single channel while a frame
 * is zoomed and is the mask sent with SendStart.
 */
@SuppressLint("UseSparseArrays")
public class MainActivity extends Activity {
	private final String TAG = "MainActivity";
	// ---------streaming----------------------
	private StreamingRx streamingRx;
	/**
	 * Created by StartUDPConnection from the peer bundle; onStop quits it and drops the reference.
	 */
	private PseudoTCPWrapper pseudoWp;

	/**
	 * Channel count used to size the per-channel maps and arrays; the layout, record icons and
	 * record dialog still look up exactly four views by id.
	 */
	private static final int cameraCount = 4;
	/**
	 * Live Camera per 0-based channel, filled by allocateResource and cleared in onStop. Handler
	 * cases index it by msg.arg1, so a per-channel message that arrives after onStop finds no
	 * camera.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Camera> cameras = new HashMap<Integer, Camera>();
	/**
	 * One pipe per channel: the source end is read by the live Camera and the sink end goes into
	 * packetSinks for StreamingRx to write packets into.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Pipe> pipes = new HashMap<Integer, Pipe>();
	/**
	 * Map of channel to pipe sink, handed whole to each new StreamingRx in TCPConnected and
	 * RelayConnected.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, SinkChannel> packetSinks = new HashMap<Integer, SinkChannel>();
	// playback
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Camera> playbackCameras = new HashMap<Integer, Camera>();
	/**
	 * Playback counterpart of pipes: the sources feed playbackCameras and the sinks reach
	 * StreamingRx through setPlaybackPipe.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Pipe> playbackPipes = new HashMap<Integer, Pipe>();
	private Map<Integer, SinkChannel> playbackPacketSinks = new HashMap<Integer, SinkChannel>();
	/**
	 * Shown in the about box and written into LogTask reports; onResume resets it to loopback with
	 * port 0 whenever it finds no active connection.
	 */
	private String remoteAddress = "127.0.0.1";
	private int remotePort = 0;
	/**
	 * Public and static. loadPreference reads it from preferences, loadDB then overwrites it with
	 * the selected entry's password, and each StreamingRx is built with its current value.
	 */
	public static String remotePassword = "";
	private String remoteID = "";

	/**
	 * Transport in use, with None meaning idle. StartTCPConnection claims TCP only from None, so a
	 * UDP or relay session keeps its mode. onPause, onStop, onDestroy and the settings menu force
	 * it back to None.
	 */
	@SuppressLint("UseSparseArrays")
	private ConnectionMode connectionMode = ConnectionMode.None;
	/**
	 * Becomes Connected after TCPConnected in TCP mode, after UDPConnected, or in relay mode
	 * through the Disconnection case. The disconnection alert appears only while it is Connected.
	 */
	private ConnectionState connectionState = ConnectionState.Disconnected;
	/**
	 * Per-channel mode: None until a transport connects, Live afterwards, Playback while the
	 * playback view plays. Playback image and info messages reach the playback camera only in
	 * Playback; other images are recycled.
	 */
	private Map<Integer, DisplayMode> displayMode = new HashMap<Integer, DisplayMode>();
	// play---display
	private ImageButton imageGetPhotoButton;
	// --------layout----------
	private View topView;
	/**
	 * Channels enabled by the selected entry, bit index equal to channel. loadDB rebuilds it, and
	 * onStart turns on all four bits when no entry is selected.
	 */
	private BitSet cameraActived = new BitSet(cameraCount);
	/**
	 * Null until onStart or loadDB assigns a clone of cameraActived, yet the layout methods
	 * dereference it, so they must run after that assignment.
	 */
	private BitSet currentCameraActived;
	/**
	 * Lets onStart open the connection list by itself only on the first start of this instance
	 * with nothing selected.
	 */
	private boolean start_first = true;

	/**
	 * Frames indexed by channel, taken from the quad layout in initializeUI and moved between the
	 * single, dual and quad containers by changeFrame.
	 */
	private ArrayList<Frame> views = new ArrayList<Frame>();
	/**
	 * Placeholder that changeFrame puts in quad slots whose channel is off; toggleFrameZoom shows
	 * it when leaving single view and hides it when zooming in.
	 */
	private EmptyFrame emptyFrame;

	// ---------menu----------
	private MenuItem NotifiPushSettingMenu;
	/**
	 * Menu items stay null until onCreateOptionsMenu runs. onResume checks for null, but resetMenu
	 * and the capability cases use them directly.
	 */
	private MenuItem playbackMenu;
	private MenuItem recordMenu;

	// ---------setting----------
	private static DBHelper settingDB;
	/**
	 * Row id of the selected connection entry, or -1 for none. It is static and re-read from
	 * preferences on every loadDB call.
	 */
	private static long dbUid = -1;
	DBContactModel selectedDBItem;
	/**
	 * Name server host and port, read from resources by loadConstants and used only by the
	 * register agent and its failure messages.
	 */
	private String NAMESERVER_HOSTNAME;
	private int NAMESERVER_SERVICEPORT;
	/**
	 * Server for registration, relay and logs. It comes from preferences, then from the selected
	 * entry, and SavePreferAddress replaces it with the address the registration step prefers.
	 */
	private String serverAddress;
	private int serverPort;
	/**
	 * Kept in a field so it outlives its handler case; only StartShutgunRegister starts it.
	 */
	private ShotgunRegisterAgent shotgunRegisterAgent;
	SharedPreferences prefs;
	Resources res;
	SharedPreferences.OnSharedPreferenceChangeListener sharePrefs;
	// ---------push----------
	private AlertDialog pushSettingDialog = null;
	private String phoneName;
	/**
	 * 1 when push is enabled for this entry, otherwise 0. The push dialog changes it at once, but
	 * it reaches the database only when a success or device-deleted reply arrives.
	 */
	private short pushSetting;
	/**
	 * Push registration id. It is empty until registration finishes, and then sent with every
	 * register, unregister and query command.
	 */
	String regId;
	/**
	 * Once true it never returns to false in this class, so push settings stay hidden. It is set
	 * when GCM setup throws or when no Google account exists.
	 */
	boolean gcmFail = false;
	// ---------playback----------
	private AlertDialog playbackDialog = null;
	private Dialog playbackDateList = null;
	private Dialog playbackTimeList = null;
	private Dialog playbackViewDialog = null;
	private Dialog aboutDialog = null;
	/**
	 * Storage names reported by the device. Each login result replaces it with an empty list and
	 * the Storage cases append to it. It is null before the first login reply.
	 */
	private ArrayList<String> storageArrayList;
	/**
	 * Current playback selection: storage and 1-based channel from the picker, then date and time,
	 * plus the play, direction, speed, finished and file-ready flags that PlaybackCommand reads.
	 */
	private Playback playbackInfo;
	/**
	 * Mirrors the play/pause button inside the playback view: true shows the pause icon.
	 */
	private boolean isPlaybackPlayed;
	// ---------toast----------
	private Toast showToast = null;
	/**
	 * Captured from a throwaway toast in initializeUI so text toasts can restore the default look
	 * after showImageToast swaps in an image view.
	 */
	private View toastDefaultView = null;
	private int toastDefaultGravity;
	private int toastDefaultXOffset;
	private int toastDefaultYOffset;

	// --------others----------
	private String APP_SAVE_PATH;
	/**
	 * When true, each connection success or failure is reported to the server through a LogTask.
	 */
	private boolean sendLog = true;
	Intent prefsIntent;
	Intent dbListIntent;
	// --------- Display Menu ----------
	private boolean playBackDisplayFastForward = true;
	private boolean playBackDisplayReview = true;

	// ---------record setting----------
	private boolean[] recordState = new boolean[cameraCount];
	/**
	 * recordState, above, mirrors the device's recording flag per channel as ChannelIsRecording
	 * and ChannelIsNotRecording report it. The widget arrays below are rebuilt each time the
	 * record dialog opens.
	 */
	private int MaxChannel = cameraCount;
	private AlertDialog recordSettingDialog = null;
	/**
	 * Per-channel record indicators, indexed by channel. They become visible only while the
	 * channel records and is on screen, and every disconnect or closeAllDialog hides them.
	 */
	private ArrayList<View> recordViews = new ArrayList<View>();
	private ToggleButton[] toggleButton_ch = new ToggleButton[MaxChannel];
	private TextView[] toggleTextView_ch = new TextView[MaxChannel];
	private RelativeLayout[] toggleRLayout_ch = new RelativeLayout[MaxChannel];
	/**
	 * Holds the Switch on API 14 and later or the ToggleButton otherwise, so one listener can find
	 * the channel by comparing identities.
	 */
	private Button[] recordButton_ch = new Button[MaxChannel];

	// ---------handler----------
	public static Handler handler;

	/**
	 * Order: resources and views first, then screen flags, database, preferences and push setup.
	 * The handler is assigned last, and every networking component in this class is started from
	 * it later.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.d(TAG, "OnCreate");

		loadConstants();

		initializeUI();
		// Wakes the screen when the activity shows and keeps it on, so the display does not time
		// out during live video.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// ---------db----------
		settingDB = new DBHelper(getBaseContext()); // connect setting db
		prefsIntent = new Intent(this, PrefsActivity.class);
		dbListIntent = new Intent(this, DBListActivity.class);
		// ---------sharePrefs----------
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		res = getResources();

		// ---------GCM----------
		if (gcmFail == false) {
			try {
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);
				regId = GCMRegistrar.getRegistrationId(getBaseContext());
				// A null id is normalised to empty so the equals check below cannot throw.
				if (regId == null) {
					regId = "";
				}
				if (regId.equals("")) {
					GCMRegistrar.register(this, GCMIntentService.SENDER_ID);
				} else {
					Log.v(TAG, "Reg ID : " + regId);
				}
			} catch (Exception e) {
				gcmFail = true;
				showToastMsg(Gravity.CENTER, Toast.LENGTH_LONG,
						getString(R.string.msg_no_gcm_service));
				showToastMsg(
						Gravity.CENTER,
						Toast.LENGTH_LONG,
						getString(R.string.msg_push_set_error) + e.getMessage()
								+ "\n" + getString(R.string.msg_push_disabled));
			}
		}

		// push notifications are disabled without a Google account
		if (gcmFail == false && deviceHasGoogleAccount() == false) {
			gcmFail = true;
			showToastMsg(Gravity.CENTER, Toast.LENGTH_LONG,
					getString(R.string.msg_no_google_account) + "\n"
							+ getString(R.string.msg_push_disabled));
		}

		// ---------Handle Message----------
		handler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					int channel = msg.arg1;

					switch (MessageType.get(msg.what)) {
					case UpdateImage:
						// Decoded frame for the live view of the channel in arg1.
						cameras.get(channel).updateImage((Bitmap) msg.obj);
						break;
					case UpdateFps:
						cameras.get(channel).updateFps();
						break;
					case UpdateInfo:
						cameras.get(channel).updateInfo();
						break;
					// When the reported size matches the camera's, the decoder is told to go on.
					// Otherwise the camera changes resolution and its decoder is registered with
					// the receiver again, so later packets reach whichever decoder the camera now
					// holds.
					case ChangeSize:
						Size newSize = (Size) msg.obj;
						Size oldSize = cameras.get(channel).getSize();
						if (newSize.getWidth() == oldSize.getWidth()
								&& newSize.getHeight() == oldSize.getHeight())
							cameras.get(channel).getDecoder().go();
						else {
							cameras.get(channel).changeResolution(
									newSize.getWidth(), newSize.getHeight());
							streamingRx.setDecoder(channel, cameras
									.get(channel).getDecoder());
						}
						break;
					// Outside Playback mode the frame is handed back through recycleImage rather
					// than drawn, so frames arriving after the user leaves playback are released.
					case PlaybackUpdateImage:
						if (displayMode.get(channel) == DisplayMode.Playback)
							playbackCameras.get(channel).updateImage(
									(Bitmap) msg.obj);
						else
							playbackCameras.get(channel).recycleImage(
									(Bitmap) msg.obj);
						break;
					case PlaybackUpdateInfo:
						if (displayMode.get(channel) == DisplayMode.Playback)
							playbackCameras.get(channel).updateInfo();
						break;
					// Same size check as ChangeSize, applied to the playback camera and the
					// receiver's playback decoder.
					case PlaybackChangeSize:
						Size playbackNewSize = (Size) msg.obj;
						Size playbackOldSize = playbackCameras.get(channel)
								.getSize();
						if (playbackNewSize.getWidth() == playbackOldSize
								.getWidth()
								&& playbackNewSize.getHeight() == playbackOldSize
										.getHeight())
							playbackCameras.get(channel).getDecoder().go();
						else {
							playbackCameras.get(channel).changeResolution(
									playbackNewSize.getWidth(),
									playbackNewSize.getHeight());
							streamingRx.setPlaybackDecoder(channel,
									playbackCameras.get(channel).getDecoder());
						}
						break;
					// Sent by a tapped Frame as msg.obj; toggleFrameZoom switches between single
					// and multi-channel view.
					case ToggleFrameZoom:
						Frame f = (Frame) msg.obj;
						toggleFrameZoom(f);
						break;
					// Each command runs StreamingTx on a new thread over the receiver's socket,
					// keeping socket writes off the main thread; every command case below follows
					// this pattern.
					case SendCommand:
						ByteBuffer data = (ByteBuffer) msg.obj;
						(new Thread(new StreamingTx(streamingRx
								.getSocketChannel(), data))).start();
						break;
					// arg2 is the channel mask, and a negative value means the channels now on
					// screen. Starting the stream stops the heartbeat, while SendStop sends mask 0
					// and starts it again, so the heartbeat covers the idle periods.
					case SendStart:
						int channelMask = msg.arg2;
						if (channelMask < 0)
							channelMask = (int) Bits
									.convert(currentCameraActived);
						(new Thread(new StreamingTx(streamingRx
								.getSocketChannel(), channelMask))).start();
						streamingRx.stopHeartbeat();
						break;
					case SendStop:
						(new Thread(new StreamingTx(streamingRx
								.getSocketChannel(), 0))).start();
						streamingRx.startHeartbeat();
						break;
					// Posted by onPause when a transport is active, to tell the device this client
					// is leaving.
					case SendDisconnect:
						(new Thread(new StreamingTx(streamingRx
								.getSocketChannel()).setDisconnectCommand()))
								.start();
						break;
					// arg2 adds to the channel's byte counter.
					case AddByteCound:
						cameras.get(channel).addByteCount(msg.arg2);
						break;
					// The error alert ends the session UI only for a real, connected session. Idle
					// or errored modes, and sessions still connecting, lose the link without a
					// dialog.
					case Disconnection:
						if (connectionMode != ConnectionMode.None
								&& connectionMode != ConnectionMode.Error
								&& connectionState == ConnectionState.Connected) {
							showAlertDialog(MainActivity.this,
									getString(R.string.msg_error),
									getString(R.string.msg_disconnection), true);
						}

						// RelayConnected never sets the state, so the first Disconnection in relay
						// mode turns Disconnected into Connected. Every other case ends
						// Disconnected, and all record indicators are hidden.
						if (connectionMode == ConnectionMode.Relay
								&& connectionState == ConnectionState.Disconnected) {
							connectionState = ConnectionState.Connected;
						} else
							connectionState = ConnectionState.Disconnected;
						for (int i = 0; i < cameraCount; i++) {
							recordViews.get(i).setVisibility(View.GONE);
						}

						break;
					case TooManyClients:
						showAlertDialog(MainActivity.this,
								getString(R.string.msg_error),
								getString(R.string.msg_too_many_clients), true);
						break;
					// Shows the camera's no-signal state for a channel the device reports as
					// having no image.
					case NoImage:
						Log.d(TAG, "CH " + channel + " no image");
						cameras.get(channel).showNoSignal();
						break;
					// First step of a connection. It clears the mode and tries local discovery. On
					// failure it goes to StartRegister, whose failures go to StartShutgunRegister,
					// and a GotPeerAddress from these steps starts a TCP or UDP connection.
					case StartProgress:
						connectionMode = ConnectionMode.None;
						handler.sendEmptyMessage(MessageType.StartLocalDiscover
								.ordinal());

						findViewById(R.id.progressBarLoading).setVisibility(
								View.VISIBLE);
						findViewById(R.id.progressBarLoading).bringToFront();
						findViewById(R.id.imageButtonPlay).setVisibility(
								View.GONE);
						break;
					case RegisterConnecting:
						InetSocketAddress address = (InetSocketAddress) msg.obj;
						Log.d(TAG, "Connecting to registrar " + address.toString());
						break;
					// A session already in UDP or relay mode keeps its mode; only an idle one
					// becomes TCP, and only then is the peer address recorded for logs. The
					// connect timeout is 60000 ms, one minute.
					case StartTCPConnection:
						Log.d(TAG, "StartTCPConnection");
						if (connectionMode == ConnectionMode.None) {
							connectionMode = ConnectionMode.TCP;
						}
						address = new InetSocketAddress(msg.getData().getString(
								"RemoteIP"), msg.getData().getInt("RemotePort"));
						new SocketConnector(address, handler)
								.setConnectTimeout(60000).start();
						if (connectionMode == ConnectionMode.TCP) {
							remoteAddress = msg.getData().getString("RemoteIP");
							remotePort = msg.getData().getInt("RemotePort");
						}
						break;
					// Always switches to UDP, and builds the transport from the peer bundle's
					// address, conversation number and local UDP port.
					case StartUDPConnection:
						Log.d(TAG, "StartUDPConnection");
						connectionMode = ConnectionMode.UDP;
						address = new InetSocketAddress(msg.getData().getString(
								"RemoteIP"), msg.getData().getInt("RemotePort"));
						pseudoWp = new PseudoTCPWrapper("PW", handler, address,
								msg.getData().getInt("ConversationNumber"), msg
										.getData().getInt("LocalUDPPort"));
						pseudoWp.start();
						remoteAddress = msg.getData().getString("RemoteIP");
						remotePort = msg.getData().getInt("RemotePort");
						break;
					case TCPConnecting:
						address = (InetSocketAddress) msg.obj;
						Log.d(TAG, "TCP connecting to " + address.toString());
						break;
					case UDPConnecting:
						address = (InetSocketAddress) msg.obj;
						Log.d(TAG, "UDP connecting to " + address.toString());
						break;
					// Builds the receiver over the connected channel, giving it both sink maps and
					// every camera's live and playback decoders before start. UI changes, logging
					// and the Connected state apply only in TCP mode; other modes just get the
					// receiver. All enabled channels then go Live.
					case TCPConnected:
						streamingRx = new StreamingRx("SR", handler,
								(SocketChannel) msg.obj, (HashMap) packetSinks,
								remotePassword);
						streamingRx.setPlaybackPipe((HashMap) playbackPacketSinks);
						for (int i = 0; i < cameraCount; i++) {
							streamingRx.setDecoder(i, cameras.get(i)
									.getDecoder());
							streamingRx.setPlaybackDecoder(i,
									playbackCameras.get(i).getDecoder());
						}
						streamingRx.start();

						if (connectionMode == ConnectionMode.TCP) {
							findViewById(R.id.progressBarLoading)
									.setVisibility(View.GONE);
							imageGetPhotoButton.setVisibility(View.VISIBLE);
							if (gcmFail == false)
								NotifiPushSettingMenu.setEnabled(true);
							toggleImageViewOnClickListener(true);
							if (sendLog == true)
								(new LogTask("LA", serverAddress, serverPort,
										getMACID(), remoteID)).setLog(
										"PROTOCOL TCP " + "IP " + remoteAddress
												+ " PORT " + remotePort + " "
												+ "SUCCESS").start();
							connectionState = ConnectionState.Connected;
						}

						for (int i = 0; i < cameraCount; i++)
							if (cameraActived.get(i) == true)
								displayMode.put(i, DisplayMode.Live);
						break;
					// Enables the photo button, touch zoom and, with working push, the push menu.
					// The receiver for this transport is built in TCPConnected.
					case UDPConnected:
						Log.d(TAG, "UDP connected");
						connectionMode = ConnectionMode.UDP;
						findViewById(R.id.progressBarLoading).setVisibility(
								View.GONE);
						// show get photo button
						imageGetPhotoButton.setVisibility(View.VISIBLE);
						if (gcmFail == false)
							NotifiPushSettingMenu.setEnabled(true);
						toggleImageViewOnClickListener(true);
						if (sendLog == true)
							(new LogTask("LA", serverAddress, serverPort,
									getMACID(), remoteID)).setLog(
									"PROTOCOL UDP " + "IP " + remoteAddress
											+ " PORT " + remotePort + " "
											+ "SUCCESS").start();
						connectionState = ConnectionState.Connected;
						break;
					// Returns to idle; the alert's endSession flag closes dialogs and brings back
					// the play button before the failure is logged.
					case TCPConnectionFail:
						connectionMode = ConnectionMode.None;
						Log.d(TAG, "TCP connection failed: " + msg.obj);
						showAlertDialog(MainActivity.this,
								getString(R.string.msg_tcp_fail),
								(String) msg.obj, true);
						if (sendLog == true)
							(new LogTask("LA", serverAddress, serverPort,
									getMACID(), remoteID)).setLog(
									"PROTOCOL TCP " + "IP " + remoteAddress
											+ " PORT " + remotePort + " "
											+ "FAIL").start();
						break;
					// With relaySupport set in resources, a failed UDP attempt falls through to
					// the relay instead of alerting. Only the non-relay branch shows an alert and
					// logs the failure.
					case UDPConnectionFail:
						Log.d(TAG, "UDP connection failed: " + msg.obj);
						connectionMode = ConnectionMode.None;
						if (res.getBoolean(R.bool.relaySupport) == true) {
							handler.sendEmptyMessage(MessageType.StartRelay
									.ordinal());
						} else {
							showAlertDialog(MainActivity.this,
									getString(R.string.msg_udp_fail),
									(String) msg.obj, true);
							if (sendLog == true)
								(new LogTask("LA", serverAddress, serverPort,
										getMACID(), remoteID)).setLog(
										"PROTOCOL UDP " + "IP " + remoteAddress
												+ " PORT " + remotePort + " "
												+ "FAIL").start();
						}
						break;
					// Passes false, so the error is shown but the session UI and menus stay as
					// they are.
					case StreamingError:
						Log.d(TAG, "Streaming error " + msg.obj);
						showAlertDialog(MainActivity.this,
								getString(R.string.msg_streaming_error),
								(String) msg.obj, false);
						break;
					// Success and device-deleted replies persist phoneName and pushSetting for the
					// selected entry. Failure replies only toast, leaving pushSetting as the
					// dialog set it until the next loadDB.
					case RegisterNotificationSuccess:
						settingDB.update(dbUid, phoneName, pushSetting);
						showToastMsg(Gravity.CENTER, Toast.LENGTH_LONG,
								getString(R.string.msg_push_add_success));
						break;
					case RegisterNotificationSuccessButDeviceTurnedOff:
						settingDB.update(dbUid, phoneName, pushSetting);
						showToastMsg(Gravity.CENTER, Toast.LENGTH_LONG,
								getString(R.string.msg_push_add_success)
										+ "\n"
										+ getString(R.string.msg_push_turn_off_on_device));
						break;
					case RegisterNotificationFailTooManyIDs:
						showToastMsg(Gravity.CENTER, Toast.LENGTH_LONG,
								getString(R.string.msg_push_add_fail));
						break;
					case RegisterNotificationFailStorageErr:
						showToastMsg(Gravity.CENTER, Toast.LENGTH_LONG,
								getString(R.string.msg_push_add_fail_storage_error));
						break;
					case UnregisterNotificationSuccess:
						settingDB.update(dbUid, phoneName, pushSetting);
						showToastMsg(Gravity.CENTER, Toast.LENGTH_LONG,
								getString(R.string.msg_push_remove_success));
						break;
					case UnregisterNotificationFail:
						showToastMsg(Gravity.CENTER, Toast.LENGTH_LONG,
								getString(R.string.msg_push_remove_fail));
						break;
					case QueryNotificationSettingSuccessButDeviceTurnedOff:
						showToastMsg(Gravity.CENTER, Toast.LENGTH_LONG,
								getString(R.string.msg_push_turn_off_on_device));
						break;
					// The device no longer has this phone, so push is marked off locally and in
					// the database; the turned-off variant below does the same without a toast.
					case QuertNotificationSettingDeviceDeleted:
						showToastMsg(Gravity.CENTER, Toast.LENGTH_LONG,
								getString(R.string.msg_push_remove_from_device));
						pushSetting = 0;
						settingDB.update(dbUid, phoneName, pushSetting);
						break;
					case QuertNotificationSettingDeviceDeletedAndTirnedOff:
						pushSetting = 0;
						settingDB.update(dbUid, phoneName, pushSetting);
						break;
					// Built by the push dialog or queryPushNotificationSetting, with the command
					// byte and phone name in the bundle.
					case SetNotification:
						byte _setCommand = msg.getData().getByte("SetCommand");
						String _phoneName = msg.getData()
								.getString("PhoneName");
						// 0: unregister, 1: register, 2: query
						switch (_setCommand) {
						case 0:
							(new Thread(new StreamingTx(streamingRx
									.getSocketChannel()).unregisterNotification(
									_phoneName, getString(R.string.app_id),
									regId))).start();
							break;
						case 1:
							(new Thread(new StreamingTx(streamingRx
									.getSocketChannel()).registerNotification(
									_phoneName, getString(R.string.app_id),
									regId))).start();
							break;
						case 2:
							(new Thread(new StreamingTx(streamingRx
									.getSocketChannel()).queryNotification(
									_phoneName, getString(R.string.app_id),
									regId))).start();
							break;
						}

						break;
					// Registration uses the server from preferences or the entry, this device's
					// Wi-Fi MAC and the hex remote id.
					case StartRegister:
						(new RegisterTaskCompatible("RAC", handler,
								serverAddress, serverPort, getMACID(), remoteID))
								.start();

						break;
					// A registrar that fails or cannot be reached leads to the register agent in
					// both cases.
					case RegisterFail:
						handler.sendEmptyMessage(MessageType.StartShutgunRegister
								.ordinal());
						break;
					case RegisterConnectedFail:
						handler.sendEmptyMessage(MessageType.StartShutgunRegister
								.ordinal());
						break;
					// Re-posts the peer bundle unchanged as StartTCPConnection or
					// StartUDPConnection, chosen by its Mode entry; when neither branch matches,
					// nothing is sent.
					case GotPeerAddress:
						Log.d(TAG, "GotPeerAddress");
						if (msg.getData().getString("Mode") == "TCP") {
							Message newMessage = handler
									.obtainMessage(MessageType.StartTCPConnection
											.ordinal());
							newMessage.setData(msg.getData());
							newMessage.sendToTarget();
						} else if (msg.getData().getString("Mode") == "UDP") {
							Message newMessage = handler
									.obtainMessage(MessageType.StartUDPConnection
											.ordinal());
							newMessage.setData(msg.getData());
							newMessage.sendToTarget();
						}
						break;
					// Uses the name server from resources; registration failures in this flow end
					// in one of the Shutgun failure cases below.
					case StartShutgunRegister:
						shotgunRegisterAgent = new ShotgunRegisterAgent(handler,
								"SRA", NAMESERVER_HOSTNAME,
								NAMESERVER_SERVICEPORT, getMACID(), remoteID,
								true);
						shotgunRegisterAgent.start();
						break;
					// The message lists the host, the count of server addresses tried and the list
					// itself, all from the bundle.
					case ShutgunFailNotConnectServer:
						showAlertDialog(
								MainActivity.this,
								getString(R.string.msg_search_fail),
								getString(R.string.msg_cannot_connect_to_server)
										+ " (" + NAMESERVER_HOSTNAME + ")"
										+ "("
										+ msg.getData().getInt(
												"Server IP List Number")
										+ ")"
										+ msg.getData().getString(
												"Server IP List"), true);
						break;
					case ShutgunFailDeviceOffline:
						showAlertDialog(MainActivity.this,
								getString(R.string.msg_search_fail),
								getString(R.string.msg_device_offline) + " "
										+ NAMESERVER_HOSTNAME + "(" + remoteID
										+ ")", true);
						break;
					// Both login results reset the storage list, so only storages reported in this
					// session count. LoginOk then re-queries push status when push is on.
					case LoginFail:
						storageArrayList = new ArrayList<String>();
						showAlertDialog(
								MainActivity.this,
								getString(R.string.msg_invalid_username_password),
								(String) msg.obj, true);
						break;
					case LoginOk:
						storageArrayList = new ArrayList<String>();
						queryPushNotificationSetting();
						break;
					case ShutgunRegisterFail:
						findViewById(R.id.progressBarLoading).setVisibility(
								View.GONE);
						showAlertDialog(MainActivity.this,
								getString(R.string.msg_searching_failed),
								(String) msg.obj, true);
						break;
					case ShutgunFailGetServerIpFail:
						findViewById(R.id.progressBarLoading).setVisibility(
								View.GONE);
						showAlertDialog(MainActivity.this,
								getString(R.string.msg_search_fail),
								msg.obj + "\n"
										+ getString(R.string.msg_cannot_access_internet), true);
						break;
					// Writes the server that registration reports as preferred into the entry and
					// the database, so the next loadDB starts from it.
					case SavePreferAddress:
						serverAddress = msg.getData().getString("serverAddress");
						serverPort = msg.getData().getInt("serverPort");
						selectedDBItem.setServerAddress(serverAddress);
						selectedDBItem.setServerPort(serverPort);
						settingDB.updateServerInfo(dbUid, serverAddress,serverPort);
						break;
					case LocalDiscoverFail:
						handler.sendEmptyMessage(MessageType.StartRegister
								.ordinal());
						break;
					// Asks discovery to return the peer in a bundle, the shape that GotPeerAddress
					// forwards.
					case StartLocalDiscover:
						LocalDiscover ld = new LocalDiscover(remoteID, handler);
						ld.setSendAddressByBundle(true);
						ld.start();
						break;
					// Sets Relay mode before the agent starts, so any StartTCPConnection that
					// follows keeps relay mode.
					case StartRelay:
						connectionMode = ConnectionMode.Relay;
						(new RelayAgent("RlA", handler, serverAddress,
								serverPort, remoteID)).start();
						break;
					case RelayConnecting:
						address = (InetSocketAddress) msg.obj;
						Log.d(TAG, "Relay connecting to " + address.toString());
						break;
					// Mirrors TCPConnected's receiver setup, but the UI is enabled
					// unconditionally. connectionState is left for the Disconnection case
					// described above.
					case RelayConnected:
						Log.d(TAG, "Relay connected");
						connectionMode = ConnectionMode.Relay;
						streamingRx = new StreamingRx("SR", handler,
								(SocketChannel) msg.obj, (HashMap) packetSinks,
								remotePassword);
						streamingRx.setPlaybackPipe((HashMap) playbackPacketSinks);
						for (int i = 0; i < cameraCount; i++) {
							streamingRx.setDecoder(i, cameras.get(i)
									.getDecoder());
							streamingRx.setPlaybackDecoder(i,
									playbackCameras.get(i).getDecoder());
						}
						streamingRx.start();
						findViewById(R.id.progressBarLoading).setVisibility(
								View.GONE);
						imageGetPhotoButton.setVisibility(View.VISIBLE);
						toggleImageViewOnClickListener(true);
						if (sendLog == true)
							(new LogTask("LA", serverAddress, serverPort,
									getMACID(), remoteID)).setLog(
									"PROTOCOL RELAY " + "IP " + remoteAddress
											+ " " + "SUCCESS").start();
						for (int i = 0; i < cameraCount; i++)
							if (cameraActived.get(i) == true)
								displayMode.put(i, DisplayMode.Live);
						break;
					case RelayConnectionFail:
						Log.d(TAG, "Relay connection fail: " + msg.obj);
						showAlertDialog(MainActivity.this,
								getString(R.string.msg_relay_fail),
								(String) msg.obj, true);
						findViewById(R.id.progressBarLoading).setVisibility(
								View.GONE);
						if (sendLog == true)
							(new LogTask("LA", serverAddress, serverPort,
									getMACID(), remoteID)).setLog(
									"PROTOCOL RELAY " + "IP " + remoteAddress
											+ " " + "FAIL").start();
						break;
					// Each reported storage is appended; the playback picker offers these names
					// and disables OK while the list is empty.
					case StorageIsSDCard:
						storageArrayList
								.add(getString(R.string.storage_sdcard));
						break;
					case StorageIsUSBDevice:
						storageArrayList.add(getString(R.string.storage_usbdevice));
						break;
					// The UI channel is 1-based and the device index 0-based. Picking channel 3
					// sends index 2, and a storage name matching neither resource string sends
					// nothing.
					case PlaybackGetDate:
						String storage = msg.getData().getString("Storage");
						int channel_num = msg.getData().getInt("Channel");
						if (storage.equals(getString(R.string.storage_sdcard))) {
							(new Thread(new StreamingTx(
									streamingRx.getSocketChannel())
									.getSDcardPlaybackDate(channel_num - 1)))
									.start();
						} else if (storage
								.equals(getString(R.string.storage_usbdevice))) {
							(new Thread(new StreamingTx(
									streamingRx.getSocketChannel())
									.getUSBdevicePlaybackDate(channel_num - 1)))
									.start();
						}
						break;
					// Replies carry the 0-based channel, so a reply for index 2 updates the list
					// only while channel 3 is selected; a late reply for another channel is
					// dropped.
					case PlaybackDateList:
						if (playbackInfo != null) {
							if (playbackInfo.getChannel() == msg.getData()
									.getInt("Channel") + 1)
								updatePlaybackDateList(msg.getData()
										.getStringArrayList("DateList"));
						}
						break;
					// Same 1-to-0-based conversion as PlaybackGetDate, plus the chosen year, month
					// and day.
					case PlaybackGetTime:
						String fileStorage = msg.getData().getString("Storage");
						int fileChannel = msg.getData().getInt("Channel");
						int year = msg.getData().getInt("Year");
						short month = msg.getData().getShort("Month");
						short day = msg.getData().getShort("Day");
						if (fileStorage
								.equals(getString(R.string.storage_sdcard))) {
							(new Thread(new StreamingTx(
									streamingRx.getSocketChannel())
									.getSDcardPlaybackTime(fileChannel - 1,
											year, month, day))).start();
						} else if (fileStorage
								.equals(getString(R.string.storage_usbdevice))) {
							(new Thread(new StreamingTx(
									streamingRx.getSocketChannel())
									.getUSBdevicePlaybackTime(fileChannel - 1,
											year, month, day))).start();
						}
						break;
					// A time list is shown only when channel, year, month and day all match the
					// current selection, so a reply for a date left behind is ignored.
					case PlaybackTimeList:
						if (playbackInfo != null) {
							if (playbackInfo.getChannel() == msg.getData()
									.getInt("Channel") + 1
									&& playbackInfo.getYear() == msg.getData()
											.getInt("Year")
									&& playbackInfo.getMonth() == msg.getData()
											.getShort("Month")
									&& playbackInfo.getDay() == msg.getData()
											.getShort("Day"))
								updatePlaybackTimeList(msg.getData()
										.getStringArrayList("TimeList"));
						}
						break;
					// Clears the file-ready flag and disables the time list so a second pick
					// cannot be sent while the device answers; PlaybackSetFileOK or
					// PlaybackSetFileFail enables it again.
					case PlaybackSetFile:
						if (playbackInfo != null) {
							Log.d(TAG, "PlaybackSetFile :"
									+ playbackInfo.getYear()
									+ playbackInfo.getMonth()
									+ playbackInfo.getDay()
									+ playbackInfo.getHour()
									+ playbackInfo.getMinute()
									+ playbackInfo.getSecond());
							playbackInfo.clearSetFile();
							disablePlaybackTimeList();
							if (playbackInfo.getStorage().equals(
									getString(R.string.storage_sdcard))) {
								(new Thread(new StreamingTx(streamingRx
										.getSocketChannel())
										.setPlaybackInSdcard(
												playbackInfo.getChannel() - 1,
												playbackInfo.getYear(),
												playbackInfo.getMonth(),
												playbackInfo.getDay(),
												playbackInfo.getHour(),
												playbackInfo.getMinute(),
												playbackInfo.getSecond())))
										.start();
							} else if (playbackInfo
									.getStorage()
									.equals(getString(R.string.storage_usbdevice))) {
								(new Thread(new StreamingTx(streamingRx
										.getSocketChannel())
										.setPlaybackInUSBdevice(
												playbackInfo.getChannel() - 1,
												playbackInfo.getYear(),
												playbackInfo.getMonth(),
												playbackInfo.getDay(),
												playbackInfo.getHour(),
												playbackInfo.getMinute(),
												playbackInfo.getSecond())))
										.start();
							}
						}
						break;
					// The reply fields are only logged. The view is built from playbackInfo, which
					// must still exist.
					case PlaybackSetFileOK:
						String playbackStorage = msg.getData().getString(
								"Storage");
						int playbackChannel = msg.getData().getInt("Channel");
						int playbackYear = msg.getData().getInt("Year");
						short playbackMonth = msg.getData()
								.getShort("Month");
						short playbackDay = msg.getData().getShort("Day");
						short playbackHour = msg.getData().getShort("Hour");
						short playbackMinute = msg.getData()
								.getShort("Minute");
						short playbackSecond = msg.getData()
								.getShort("Second");
						Log.d(TAG, "set playback ok " + playbackStorage + "/"
								+ playbackChannel + ": " + playbackYear + "/"
								+ playbackMonth + "/" + playbackDay + " "
								+ playbackHour + ":" + playbackMinute + ":"
								+ playbackSecond);
						playbackInfo.setFileOK();
						displayPlaybackView(playbackInfo);
						enablePlaybackTimeList();
						break;
					// msg.obj names the failure kind; kinds other than the three below re-enable
					// the list without a toast.
					case PlaybackSetFileFail:
						MessageType playbackErrorType = (MessageType) msg.obj;
						enablePlaybackTimeList();
						switch (playbackErrorType) {
						case PlaybackSetFileFailNoFile:
							showToastMsg(Gravity.CENTER, Toast.LENGTH_LONG,
									getString(R.string.playback_no_file));
							break;
						case PlaybackSetFileFailFileRecording:
							showToastMsg(Gravity.CENTER, Toast.LENGTH_LONG,
									getString(R.string.playback_recording));
							break;
						case PlaybackSetFileFailFileCrash:
							showToastMsg(Gravity.CENTER, Toast.LENGTH_LONG,
									getString(R.string.playback_crash));
							break;
						}

						break;
					// Picks the command from playbackInfo. Playing sends reverse or
					// play/fast-forward with the current speed, stopped after finishing sends
					// stop, and otherwise pause.
					case PlaybackCommand:
						if (playbackInfo != null) {
							if (playbackInfo.getIsPlayed()) {
								if (playbackInfo.getIsReverse())
									(new Thread(new StreamingTx(streamingRx
											.getSocketChannel())
											.playbackReverseCommand((byte) playbackInfo
													.getSpeed())))
											.start();
								else
									(new Thread(
											new StreamingTx(streamingRx
													.getSocketChannel())
													.playbackPlayAndFastforwardCommand((byte) playbackInfo
															.getSpeed())))
											.start();
							} else {
								if (playbackInfo.getIsFinished())
									(new Thread(new StreamingTx(streamingRx
											.getSocketChannel())
											.playbackStopCommand())).start();
								else
									(new Thread(new StreamingTx(streamingRx
											.getSocketChannel())
											.playbackPauseCommand())).start();
							}
						}
						break;
					// Closes the playback view when the device reports the end of the file.
					case PlaybackPlayFinished:
						if (playbackViewDialog != null) {
							playbackViewDialog.dismiss();
							playbackViewDialog = null;
						}
						break;
					// The device reports its features after connecting; push, playback and record
					// menus appear only when the matching resource flag allows them.
					case CapabilityPush:
						NotifiPushSettingMenu.setVisible(msg.getData()
								.getBoolean("Capability"));
						break;
					case CapabilityRemotePlayback:
						if (res.getBoolean(R.bool.playBackSupport) == true) {
							playbackMenu.setVisible(msg.getData().getBoolean(
									"Capability"));
							playbackMenu.setEnabled(true);
						}
						break;
					case CapabilityRemoteRecordControl:
						if (res.getBoolean(R.bool.recordSupport) == true) {
							recordMenu.setVisible(msg.getData().getBoolean(
									"Capability"));
							recordMenu.setEnabled(true);
						}
						Log.d(TAG, "Record is "
								+ msg.getData().getBoolean("Capability"));
						break;
					case DeviceInMenuSetting:
						showToastMsg(Gravity.CENTER, Toast.LENGTH_LONG,
								getString(R.string.msg_device_in_setting_menu));
						break;
					// Updates recordState and shows the indicator; changeRecordIconByLayout later
					// uses recordState to decide visibility after layout changes.
					case ChannelIsRecording:
						Log.d(TAG, "Channel:" + channel + " is recording");
						recordState[channel] = true;
						recordViews.get(channel).setVisibility(View.VISIBLE);
						recordViews.get(channel).bringToFront();
						break;
					case ChannelIsNotRecording:
						Log.d(TAG, "Channel:" + channel + " is not recording");
						recordState[channel] = false;
						recordViews.get(channel).setVisibility(View.GONE);
						break;
					// Toggles recording: a recording channel is sent disable, any other enable.
					// Senders therefore post it only when the wanted state differs from
					// recordState.
					case SetRecordState:
						Log.d(TAG, "Channel:" + channel + " set record state "
								+ (!recordState[channel]));
						if (recordState[channel] == true) {
							(new Thread(new StreamingTx(streamingRx
									.getSocketChannel())
									.recordDisable((short) channel))).start();
						} else {
							(new Thread(new StreamingTx(streamingRx
									.getSocketChannel())
									.recordEnable((short) channel))).start();
						}
						break;
					default:
						break;
					}
				} catch (Exception e) {
					// error exception
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * loadDB must run before changeOrientationLayout because it sets currentCameraActived.
	 * allocateResource then creates fresh pipes and cameras each start, matching the teardown in
	 * onStop.
	 */
	@Override
	protected void onStart() {
		loadPreference();
		loadDB("onStart");
		// With no entry selected all four channels count as enabled.
		if (dbUid == -1) {
			for (int channel = 0; channel < cameraCount; channel++)
				cameraActived.set(channel, true);
			currentCameraActived = (BitSet) cameraActived.clone();
		}
		changeOrientationLayout(getResources().getConfiguration());
		allocateResource();
		super.onStart();
		// First start with no selection opens the connection list in its add-and-choose-channels
		// mode; start_first keeps this from repeating.
		if (dbUid == -1 && start_first == true) {
			start_first = false;
			dbListIntent.putExtra("SET_CHANNELS", true);
			dbListIntent.putExtra("AUTO_DISPLAY_ADD", true);
			dbListIntent.putExtra("SET_CHANNELS_DEFAULT", 17);
			startActivity(dbListIntent);
		}
	}

	/**
	 * Re-reads the entry, since the list or settings activity may have changed it, and rebuilds
	 * the layout and frames before resuming the cameras.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loadPreference();
		loadDB("onResume");
		changeLayout(currentCameraActived);
		changeFrame(currentCameraActived);
		showFrames(currentCameraActived);
		for (Camera camera : cameras.values())
			camera.resume();
		for (Camera playbackCamera : playbackCameras.values())
			playbackCamera.resume();
		// When idle, the screen returns to its pre-connection state: play button, no photo button,
		// disabled menus, all channels None and the state Disconnected.
		if (connectionMode == ConnectionMode.None) {
			if (streamingRx == null || streamingRx.isAlive() == false) {
				findViewById(R.id.imageButtonPlay).setVisibility(View.VISIBLE);
				findViewById(R.id.imageButtonPlay).bringToFront();
				imageGetPhotoButton.setVisibility(View.GONE);
			}
			findViewById(R.id.progressBarLoading).setVisibility(View.GONE);
			if (NotifiPushSettingMenu != null)
				NotifiPushSettingMenu.setEnabled(false);
			if (gcmFail == true && NotifiPushSettingMenu != null)
				NotifiPushSettingMenu.setVisible(false);
			remoteAddress = "127.0.0.1";
			remotePort = 0;
			for (int channel = 0; channel < cameraCount; channel++) {
				displayMode.put(channel, DisplayMode.None);
			}
			if (playbackMenu != null) {
				playbackMenu.setEnabled(false);
				playbackMenu.setVisible(false);
			}
			if (recordMenu != null) {
				recordMenu.setEnabled(false);
				recordMenu.setVisible(false);
			}
				for (int channel =0;channel <cameraCount;channel++){
					recordViews.get(channel).setVisibility(View.GONE);
				}
			connectionState = ConnectionState.Disconnected;
			return;
		}
	}

	/**
	 * Items start disabled and hidden while idle; the connection and capability handler cases
	 * enable or reveal them later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		NotifiPushSettingMenu = menu
				.findItem(R.id.menu_notification_push_settings);
		NotifiPushSettingMenu.setEnabled(true);
		if (gcmFail == true)
			NotifiPushSettingMenu.setVisible(false);
		if (connectionMode == ConnectionMode.None)
			NotifiPushSettingMenu.setEnabled(false);
		playbackMenu = menu.findItem(R.id.menu_playback);
		if (connectionMode == ConnectionMode.None)
			playbackMenu.setEnabled(false);
		if (connectionMode == ConnectionMode.None)
			playbackMenu.setVisible(false);
		recordMenu = menu.findItem(R.id.menu_record);
		if (connectionMode == ConnectionMode.None) {
			recordMenu.setEnabled(false);
			recordMenu.setVisible(false);
		}
		return true;
	}

	/**
	 * The annotation covers the Switch widgets the record dialog builds on API 14 and later.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Opening settings marks the session idle; onPause, which runs as the new activity
		// appears, disconnects any active transport.
		if (id == R.id.menu_settings) {
			dbListIntent.putExtra("SET_CHANNELS", true);
			dbListIntent.putExtra("SET_CHANNELS_DEFAULT", 17);
			connectionMode = ConnectionMode.None;
			startActivity(dbListIntent);
		} else if (id == R.id.menu_notification_push_settings) {
			loadDB("onOptionsItemSelected push settings");
			// Retries push registration here only when it has not failed before and no id exists
			// yet, with the same failure handling as onCreate.
			if (gcmFail == false && (regId == null || regId.equals(""))) {
				try {
					GCMRegistrar.checkDevice(this);
					GCMRegistrar.checkManifest(this);
					regId = GCMRegistrar.getRegistrationId(getBaseContext());
					if (regId == null) {
						regId = "";
					}
					if (regId.equals("")) {
						GCMRegistrar.register(this, GCMIntentService.SENDER_ID);
					} else {
						Log.v(TAG, "Reg ID : " + regId);
					}
				} catch (Exception e) {
					gcmFail = true;
					showToastMsg(Gravity.CENTER, Toast.LENGTH_LONG,
							getString(R.string.msg_no_gcm_service));
					showToastMsg(
							Gravity.CENTER,
							Toast.LENGTH_LONG,
							getString(R.string.msg_push_set_error)
									+ e.getMessage() + "\n"
									+ getString(R.string.msg_push_disabled));
				}
			}
			// The key listener and length filter limit the name to 12 ASCII letters and digits.
			// checkbox is a one-element array so the anonymous listener can write the choice back.
			final EditText input = new EditText(this);
			final boolean[] checkbox = new boolean[1];
			input.setHint(R.string.gcm_rx_name); // Set hint string in EditText.
			input.setKeyListener(DigitsKeyListener
					.getInstance("1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"));
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					12) });
			input.setText(phoneName);
			if (pushSetting == 1)
				checkbox[0] = true;
			pushSettingDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.gcm_notification_push_setting)
					.setView(input)
					.setMultiChoiceItems(
							new String[] { (String) getResources().getText(
									R.string.gcm_enable_push) }, checkbox,
							new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which, boolean isChecked) {
									checkbox[0] = isChecked;
								}
							})
					.setPositiveButton(R.string.gcm_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})
					.setNegativeButton(R.string.gcm_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			// The positive button's listener is replaced once the dialog shows, so an empty name
			// toasts and leaves the dialog open; the default builder listener would always dismiss
			// it.
			pushSettingDialog
					.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							Button pb = pushSettingDialog
									.getButton(DialogInterface.BUTTON_POSITIVE);
							pb.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Editable value = input.getText();
									if (value.toString().equalsIgnoreCase("")) {
										showToastMsg(Gravity.CENTER,
												Toast.LENGTH_SHORT,
												getString(R.string.msg_push_no_phone_name));
									} else {
										// The bundle carries the name as typed, while phoneName,
										// which success replies persist, is trimmed.
										Bundle data = new Bundle();
										data.putString("PhoneName",
												value.toString());
										// stored without surrounding whitespace
										phoneName = value.toString().trim();
										// A checked box sends register (1), an unchecked one
										// unregister (0), and pushSetting follows the choice at
										// once.
										if (checkbox[0] == true) {
											data.putByte("SetCommand",
													(byte) 1);
											data.putInt("PushSetting", 1);
											pushSetting = 1;
										} else {
											data.putByte("SetCommand",
													(byte) 0);
											data.putInt("PushSetting", 0);
											pushSetting = 0;
										}
										Message msg = handler
												.obtainMessage(MessageType.SetNotification
														.ordinal());
										msg.setData(data);
										msg.sendToTarget();
										pushSettingDialog.cancel();
									}
								}
							});
						}
					});
			pushSettingDialog.show();
		} else if (id == R.id.menu_playback) {

			// Builds the storage and channel picker. Channels are listed 1-based from the entry's
			// enabled set, not from the channels on screen.
			ArrayList<Integer> channelNumberList;
			channelNumberList = new ArrayList<Integer>();
			LayoutInflater inflater = LayoutInflater.from(this);
			final View playback_select_view = inflater.inflate(
					R.layout.playback_select, null);
			for (int channel = 0; channel < cameraCount; channel++)
				if (cameraActived.get(channel) == true)
					channelNumberList.add(channel + 1);
			final Integer[] channelNumbers = channelNumberList
					.toArray(new Integer[channelNumberList.size()]);
			String[] storageList = storageArrayList
					.toArray(new String[storageArrayList.size()]);
			ArrayAdapter<String> storageListAdapter = new ArrayAdapter<String>(
					this, R.layout.playback_select_spinner, storageList);
			ArrayAdapter<Integer> channelListAdapter = new ArrayAdapter<Integer>(
					this, R.layout.playback_select_spinner, channelNumbers);
			storageListAdapter
					.setDropDownViewResource(R.layout.playback_select_spinner);
			channelListAdapter
					.setDropDownViewResource(R.layout.playback_select_spinner);
			final Spinner storageSelect = (Spinner) playback_select_view
					.findViewById(R.id.storageSpinner);
			final Spinner channelSelect = (Spinner) playback_select_view
					.findViewById(R.id.channelSpinner);
			storageSelect.setAdapter(storageListAdapter);
			channelSelect.setAdapter(channelListAdapter);
			// Frames are hidden and streaming stopped while playback is chosen; Cancel reverses
			// both.
			hideFrames();
			handler.sendEmptyMessage(MessageType.SendStop.ordinal());
			playbackDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.menu_playback)
					.setView(playback_select_view)
					.setPositiveButton(R.string.playback_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})
					.setNegativeButton(R.string.playback_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Restores the frames and restarts streaming for the channels
									// on screen, passing the mask in arg2.
									showFrames(currentCameraActived);
									handler.obtainMessage(
											MessageType.SendStart.ordinal(), 0,
											(int) Bits
													.convert(currentCameraActived))
											.sendToTarget();
								}
							}).create();
			playbackDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button pb = playbackDialog
							.getButton(DialogInterface.BUTTON_POSITIVE);
					// Replaces the positive button's listener so the picker stays open beneath the
					// date list; it closes only by Cancel or closeAllDialog.
					pb.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							Log.d(TAG,
									"Stprage : "
											+ storageSelect.getSelectedItem()
											+ ",  Channel : "
											+ channelSelect.getSelectedItem());

							onPlaybackDateView((String) storageSelect
									.getSelectedItem(),
									(Integer) channelSelect.getSelectedItem());
						}
					});
				}
			});
			playbackDialog.setCancelable(false);
			playbackDialog.show();
			// The button exists only once the dialog is shown, so OK is disabled after show() when
			// the device reported no storage.
			if (storageArrayList.isEmpty())
				playbackDialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setEnabled(false);
			//add record
		}else if (id == R.id.menu_record){
			View playback_record_view = View.inflate(this,
					R.layout.remote_record, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(playback_record_view);
			builder.setTitle(R.string.title_record_setting);
			
			toggleRLayout_ch[0] = (RelativeLayout) playback_record_view
					.findViewById(R.id.toggleRLayout_ch0);
			toggleRLayout_ch[1] = (RelativeLayout) playback_record_view
					.findViewById(R.id.toggleRLayout_ch1);
			toggleRLayout_ch[2] = (RelativeLayout) playback_record_view
					.findViewById(R.id.toggleRLayout_ch2);
			toggleRLayout_ch[3] = (RelativeLayout) playback_record_view
					.findViewById(R.id.toggleRLayout_ch3);

			toggleButton_ch[0] = (ToggleButton) playback_record_view
					.findViewById(R.id.toggleButton_ch0);
			toggleButton_ch[1] = (ToggleButton) playback_record_view
					.findViewById(R.id.toggleButton_ch1);
			toggleButton_ch[2] = (ToggleButton) playback_record_view
					.findViewById(R.id.toggleButton_ch2);
			toggleButton_ch[3] = (ToggleButton) playback_record_view
					.findViewById(R.id.toggleButton_ch3);
			
			toggleTextView_ch[0] = (TextView) playback_record_view
					.findViewById(R.id.toggleText_ch0);
			toggleTextView_ch[1] = (TextView) playback_record_view
					.findViewById(R.id.toggleText_ch1);
			toggleTextView_ch[2] = (TextView) playback_record_view
					.findViewById(R.id.toggleText_ch2);
			toggleTextView_ch[3] = (TextView) playback_record_view
					.findViewById(R.id.toggleText_ch3);
			// On API 14 and later each ToggleButton is swapped for a Switch placed at the row's
			// right and aligned to the channel label's baseline, and each row gets 10 px top and
			// bottom margins.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				Switch[] switchButton_ch = new Switch[MaxChannel];
				for (int i = 0; i < MaxChannel; i++) {
					RelativeLayout.LayoutParams RLparams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					RLparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					switch (i) {
					case 0:
						RLparams.addRule(RelativeLayout.ALIGN_BASELINE,
								R.id.toggleText_ch0);
						break;
					case 1:
						RLparams.addRule(RelativeLayout.ALIGN_BASELINE,
								R.id.toggleText_ch1);
						break;
					case 2:
						RLparams.addRule(RelativeLayout.ALIGN_BASELINE,
								R.id.toggleText_ch2);
						break;
					case 3:
						RLparams.addRule(RelativeLayout.ALIGN_BASELINE,
								R.id.toggleText_ch3);
						break;
					}
					RLparams.rightMargin = 10;
					switchButton_ch[i] = new Switch(this);
					toggleRLayout_ch[i].removeView(toggleButton_ch[i]);
					switchButton_ch[i].setLayoutParams(RLparams);
					toggleRLayout_ch[i].addView(switchButton_ch[i]);
					recordButton_ch[i] = switchButton_ch[i];
					LinearLayout.LayoutParams LLparams = (LinearLayout.LayoutParams) toggleRLayout_ch[i]
							.getLayoutParams();
					LLparams.topMargin = 10;
					LLparams.bottomMargin = 10;
					toggleRLayout_ch[i].setLayoutParams(LLparams);
				}
				LinearLayout.LayoutParams LLparams = (LinearLayout.LayoutParams) playback_record_view
						.findViewById(R.id.scrollView1).getLayoutParams();
				LLparams.bottomMargin = 10;
				playback_record_view.findViewById(R.id.scrollView1)
						.setLayoutParams(LLparams);
			} else {
				for (int i = 0; i < MaxChannel; i++) {
					recordButton_ch[i] = toggleButton_ch[i];
				}
			}
			// Pending choices per channel, starting from recordState; the listener updates them
			// and OK compares them with recordState.
			final boolean[] toggleButton_record = new boolean[cameraCount];
			for (int i = 0; i < MaxChannel; i++) {
				if (recordState[i] == true) {
					toggleButton_record[i] = true;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						Switch recordSwitch = (Switch) recordButton_ch[i];
						recordSwitch.setChecked(true);
					} else {
						toggleButton_ch[i].setChecked(true);
					}
				} else {
					toggleButton_record[i] = false;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						Switch recordSwitch = (Switch) recordButton_ch[i];
						recordSwitch.setChecked(false);
					} else {
						toggleButton_ch[i].setChecked(false);
					}
				}
			}
			CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Finds which channel's widget fired by identity against recordButton_ch.
					int index = -1;
					for (int i = 0; i < MaxChannel; i++) {
						if (recordButton_ch[i] == buttonView) {
							index = i;
						}
					}
					Log.d(TAG, "Toggle/Switch index " + index);
					if (isChecked == true) {
						toggleButton_record[index] = true;
					} else {
						toggleButton_record[index] = false;
					}
				}
			};
			for (int i = 0; i < MaxChannel; i++) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					Switch recordSwitch = (Switch) recordButton_ch[i];
					recordSwitch.setOnCheckedChangeListener(checkListener);
				} else {
					toggleButton_ch[i].setOnCheckedChangeListener(checkListener);
				}
			}
			// 設定 Button
			// 取消 Button
			builder.setPositiveButton(R.string.gcm_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Only channels on screen are considered, and SetRecordState goes out
							// only where the choice differs from recordState, because that message
							// toggles rather than sets.
							for (int i = 0; i < MaxChannel; i++) {
								if (currentCameraActived.get(i) == true) {
									if (toggleButton_record[i] == true) {
										if (recordState[i] == false) {
											handler.obtainMessage(
													MessageType.SetRecordState
															.ordinal(), i, 0)
													.sendToTarget();
										}
									} else {
										if (recordState[i] == true) {
											handler.obtainMessage(
													MessageType.SetRecordState
															.ordinal(), i, 0)
													.sendToTarget();
										}
									}
								}
							}
						}
					}).setNegativeButton(R.string.gcm_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			// Rows for channels not on screen are hidden to match the OK filter.
			for(int i=0;i<recordViews.size();i++)
				if(currentCameraActived.get(i) == false)
					toggleRLayout_ch[i].setVisibility(View.GONE);
			recordSettingDialog = builder.create();
			recordSettingDialog.show();
		} else if (id == R.id.menu_about) {
			PackageManager manager = this.getPackageManager();
			aboutDialog = new Dialog(this);
			aboutDialog.setTitle(getString(R.string.menu_about) + " "
					+ getString(R.string.app_name));
			aboutDialog.setContentView(R.layout.about);
			TextView appVersion = (TextView) aboutDialog
					.findViewById(R.id.appVersion);
			try {
				PackageInfo info = manager.getPackageInfo(
					    this.getPackageName(), 0);
				appVersion.setText(info.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			TextView connectionName = (TextView) aboutDialog
					.findViewById(R.id.connectionName);
			// selectedDBItem is read only when an entry is selected.
			if (dbUid != -1)
				connectionName.setText(selectedDBItem.getName());
			TextView protocolName = (TextView) aboutDialog
					.findViewById(R.id.protocolName);
			if (connectionMode == ConnectionMode.TCP)
				protocolName.setText("TCP");
			else if (connectionMode == ConnectionMode.UDP)
				protocolName.setText("UDP");
			else if (connectionMode == ConnectionMode.Relay)
				protocolName.setText("Relay");
			// remote IP & port
			TextView ipName = (TextView) aboutDialog
					.findViewById(R.id.ipName);
			TextView portName = (TextView) aboutDialog
					.findViewById(R.id.portName);
			if (connectionMode == ConnectionMode.TCP || connectionMode == ConnectionMode.UDP) {
				ipName.setText(remoteAddress);
				portName.setText(Integer.toString(remotePort));
			} 
			aboutDialog.show();
			// shrink title font for long app names
			if (getString(R.string.app_name).length() > 18){
			// 15 px is subtracted from the title and app-name sizes when the app name is longer than
			// 18 characters.
			int titleFontSize = 50 - 35;
			TextView titleView = (TextView) aboutDialog.findViewById(android.R.id.title);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() - titleFontSize);
			TextView appName = (TextView) aboutDialog.findViewById(R.id.appName);
			Log.d(TAG,"about : name text size " + appName.getTextSize());
			appName.setTextSize(TypedValue.COMPLEX_UNIT_PX, appName.getTextSize()- titleFontSize);
			}
		}
		return true;
	}
	/**
	 * Re-applies the layout for the new orientation without reloading the entry.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		changeOrientationLayout(newConfig);
	}
	
	/**
	 * The disconnect command is only posted here and runs when the handler reaches it. The mode
	 * then goes idle, cameras pause and every dialog closes.
	 */
	@Override
	protected void onPause() {
		if (connectionMode == ConnectionMode.TCP
				|| connectionMode == ConnectionMode.UDP
				|| connectionMode == ConnectionMode.Relay) {
			handler.sendEmptyMessage(MessageType.SendDisconnect.ordinal());
		}
		connectionMode = ConnectionMode.None;
		super.onPause();
		for (Camera camera : cameras.values())
			camera.pause();
		for (Camera playbackCamera : playbackCameras.values())
			playbackCamera.pause();
		closeAllDialog();
	}
	/**
	 * Interrupts the receiver, quits the UDP transport, turns off touch zoom and stops and forgets
	 * every camera, releasing all per-session resources.
	 */
	@Override
	protected void onStop() {
		connectionMode = ConnectionMode.None;

		if (streamingRx != null) {
			streamingRx.interrupt();
			streamingRx = null;
		}
		if (pseudoWp != null) {
			pseudoWp.quit();
			pseudoWp = null;
		}
		toggleImageViewOnClickListener(false);
		for (Camera camera : cameras.values())
			camera.stop();
		for (Camera playbackCamera : playbackCameras.values())
			playbackCamera.stop();
		cameras.clear();
		playbackCameras.clear();
		// The decoders have quit, so both ends of each pipe are closed; onStart opens new ones.
		try {
			for (Pipe pipe : pipes.values()) {
				pipe.sink().close();
				pipe.source().close();
			}
			for (Pipe pipe : playbackPipes.values()) {
				pipe.sink().close();
				pipe.source().close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onStop();
	}

	/**
	 * Leaves the mode idle.
	 */
	@Override
	protected void onDestroy() {
		connectionMode = ConnectionMode.None;
		super.onDestroy();
	}

	/**
	 * Opens the date dialog with its spinner first, then replaces playbackInfo, which
	 * PlaybackDateList replies are matched against, then requests the dates.
	 */
	private void onPlaybackDateView(String storage, int channel_num) {
		ArrayList<String> dateArrayList = new ArrayList<String>();
		displayPlaybackDateList(storage, channel_num, dateArrayList);
		playbackInfo = new Playback(storage, channel_num);
		Bundle data = new Bundle();
		data.putString("Storage", storage);
		data.putInt("Channel", channel_num);
		Message msg = handler.obtainMessage(MessageType.PlaybackGetDate
				.ordinal());
		msg.setData(data);
		msg.sendToTarget();
	}

	/**
	 * The dialog starts with the spinner shown and the list hidden; updatePlaybackDateList swaps
	 * them when dates arrive.
	 */
	private void displayPlaybackDateList(String storage, int channel_num,
			ArrayList<String> dateArrayList) {
		playbackDateList = new Dialog(this);
		playbackDateList.setTitle(getString(R.string.menu_playback));
		playbackDateList.setContentView(R.layout.playback_date_list);
		TextView dateChannel = (TextView) playbackDateList
				.findViewById(R.id.dateChannel);
		dateChannel.setText(getString(R.string.title_channel) + " "
				+ channel_num);
		TextView dateListTitle = (TextView) playbackDateList
				.findViewById(R.id.dateListTitle);
		dateListTitle.setText("");
		ImageButton refreshButton = (ImageButton) playbackDateList
				.findViewById(R.id.dateRefreshButton);
		ImageButton returnButton = (ImageButton) playbackDateList
				.findViewById(R.id.dateReturnButton);
		final ListView dateListView = (ListView) playbackDateList
				.findViewById(R.id.dateListView);
		// Refresh asks for the dates again and brings the spinner back until the reply arrives.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle data = new Bundle();
				data.putString("Storage", storage);
				data.putInt("Channel", channel_num);
				Message msg = handler
						.obtainMessage(MessageType.PlaybackGetDate.ordinal());
				msg.setData(data);
				msg.sendToTarget();
				playbackDateList.findViewById(R.id.playbackDateProgressBar)
						.setVisibility(View.VISIBLE);
				dateListView.setVisibility(View.GONE);
			}
		});
		// Return is the only way out, since the dialog is not cancelable; playbackDateList is
		// nulled so updatePlaybackDateList ignores later replies.
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playbackDateList.cancel();
				playbackDateList = null;
			}
		});
		ArrayAdapter<String> dateListAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1, dateArrayList);
		dateListView.setAdapter(dateListAdapter);
		// Each row is split by the separator resource into year, month and day numbers, which open
		// the time list for that date.
		dateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView date = (TextView) view;
				String[] items = date.getText().toString()
						.split(getString(R.string.playback_date_separated_symbol));
				Playback selectedPlayback = new Playback(storage, channel_num);
				selectedPlayback.setDate(Integer.parseInt(items[0]),
						(short) Integer.parseInt(items[1]),
						(short) Integer.parseInt(items[2]));
				Log.d(TAG, "get date : " + date.getText().toString());
				onPlaybackFileView(selectedPlayback);
			}
		});
		playbackDateList.setCancelable(false);
		playbackDateList.findViewById(R.id.playbackDateProgressBar)
				.setVisibility(View.VISIBLE);
		dateListView.setVisibility(View.GONE);
		playbackDateList.show();
	}

	/**
	 * Does nothing once the date dialog has been closed or never opened.
	 */
	private void updatePlaybackDateList(ArrayList<String> dateArrayList) {
		if (playbackDateList != null) {
			ListView dateListView = (ListView) playbackDateList
					.findViewById(R.id.dateListView);
			ArrayAdapter<String> dateListAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_expandable_list_item_1,
					dateArrayList);
			dateListView.setAdapter(dateListAdapter);
			dateListView.setVisibility(View.VISIBLE);
			playbackDateList.findViewById(R.id.playbackDateProgressBar)
					.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the time dialog, records the date in playbackInfo and asks the device for that day's
	 * times.
	 */
	private void onPlaybackFileView(final Playback playback) {
		ArrayList<String> timeArrayList = new ArrayList<String>();
		displayPlaybackTimeList(playback, timeArrayList);
		playbackInfo.setDate(playback.getYear(), playback.getMonth(),
				playback.getDay());
		Bundle data = new Bundle();
		data.putString("Storage", playback.getStorage());
		data.putInt("Channel", playback.getChannel());
		data.putInt("Year", playback.getYear());
		data.putShort("Month", playback.getMonth());
		data.putShort("Day", playback.getDay());
		Message msg = handler.obtainMessage(MessageType.PlaybackGetTime
				.ordinal());
		msg.setData(data);
		msg.sendToTarget();
	}

	/**
	 * Mirrors the date dialog: the spinner is shown until updatePlaybackTimeList fills the list.
	 */
	private void displayPlaybackTimeList(final Playback playback,
			ArrayList<String> timeArrayList) {
		playbackTimeList = new Dialog(this);
		final String storage = playback.getStorage();
		final int channel_num = playback.getChannel();
		final int year = playback.getYear();
		final short month = playback.getMonth();
		final short day = playback.getDay();
		playbackTimeList.setTitle(getString(R.string.menu_playback));
		playbackTimeList.setContentView(R.layout.playback_time_list);
		TextView timeListChannel = (TextView) playbackTimeList
				.findViewById(R.id.timeListChannel);
		// Month and day are zero-padded to two digits, so month 5 shows as 05.
		timeListChannel.setText(getString(R.string.title_channel) + " "
				+ playback.getChannel() + "\n"
				+ getString(R.string.title_date_list) + " :\""
				+ playback.getYear() + " "
				+ String.format("%02d", playback.getMonth()) + " "
				+ String.format("%02d", playback.getDay()) + "\"");
		TextView timeListTitle = (TextView) playbackTimeList
				.findViewById(R.id.timeListTitle);
		timeListTitle.setText("");
		ImageButton refreshButton = (ImageButton) playbackTimeList
				.findViewById(R.id.timeRefreshButton);
		ImageButton returnButton = (ImageButton) playbackTimeList
				.findViewById(R.id.timeReturnButton);
		final ListView timeListView = (ListView) playbackTimeList
				.findViewById(R.id.timeListView);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle data = new Bundle();
				data.putString("Storage", playback.getStorage());
				data.putInt("Channel", playback.getChannel());
				data.putInt("Year", playback.getYear());
				data.putShort("Month", playback.getMonth());
				data.putShort("Day", playback.getDay());
				Message msg = handler
						.obtainMessage(MessageType.PlaybackGetTime.ordinal());
				msg.setData(data);
				msg.sendToTarget();
				playbackTimeList.findViewById(R.id.playbackTimeProgressBar)
						.setVisibility(View.VISIBLE);
				timeListView.setVisibility(View.GONE);
			}
		});
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playbackTimeList.cancel();
				playbackTimeList = null;
			}
		});
		ArrayAdapter<String> timeListAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1, timeArrayList);
		timeListView.setAdapter(timeListAdapter);
		// Each row is split by the time separator into hour, minute and second, combined with the
		// captured date and passed to onPlaybackView.
		timeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView time = (TextView) view;
				String[] items = time.getText().toString()
						.split(getString(R.string.playback_time_separated_symbol));
				Playback selectedPlayback = new Playback(storage, channel_num);
				selectedPlayback.setDate(year, month, day);
				selectedPlayback.setTime((short) Integer.parseInt(items[0]),
						(short) Integer.parseInt(items[1]),
						(short) Integer.parseInt(items[2]));
				Log.d(TAG, "get time : " + time.getText().toString());
				onPlaybackView(selectedPlayback);
			}
		});
		playbackTimeList.setCancelable(false);
		playbackTimeList.findViewById(R.id.playbackTimeProgressBar)
				.setVisibility(View.VISIBLE);
		timeListView.setVisibility(View.GONE);
		playbackTimeList.show();
	}

	/**
	 * Needs the time dialog, since playbackTimeList is used without a null check.
	 */
	private void enablePlaybackTimeList() {
		ListView timeListView = (ListView) playbackTimeList
				.findViewById(R.id.timeListView);
		timeListView.setEnabled(true);
	}

	private void disablePlaybackTimeList() {
		ListView timeListView = (ListView) playbackTimeList
				.findViewById(R.id.timeListView);
		timeListView.setEnabled(false);
	}

	/**
	 * Also re-enables the list, so a list disabled by PlaybackSetFile becomes usable when new
	 * times arrive.
	 */
	private void updatePlaybackTimeList(ArrayList<String> timeArrayList) {
		ListView timeListView = (ListView) playbackTimeList
				.findViewById(R.id.timeListView);
		ArrayAdapter<String> timeListAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1, timeArrayList);
		timeListView.setAdapter(timeListAdapter);
		timeListView.setVisibility(View.VISIBLE);
		timeListView.setEnabled(true);
		playbackTimeList.findViewById(R.id.playbackTimeProgressBar)
				.setVisibility(View.GONE);
	}

	/**
	 * Copies the chosen time into playbackInfo and asks the device to open that file; the view
	 * opens only on PlaybackSetFileOK.
	 */
	private void onPlaybackView(final Playback playback) {
		playbackInfo.setTime(playback.getHour(), playback.getMinute(),
				playback.getSecond());
		// display playback status dialog
		handler.sendEmptyMessage(MessageType.PlaybackSetFile.ordinal());
	}

	/**
	 * Builds a full-screen view for one playback channel, wires play/pause, fast-forward and
	 * review to playbackInfo and PlaybackCommand, and starts playing at once.
	 */
	private void displayPlaybackView(final Playback playback) {
		playbackViewDialog = new Dialog(this, android.R.style.Theme_Light);
		playbackViewDialog.setContentView(R.layout.playback_view);
		final ImageButton playpauseButton = (ImageButton) playbackViewDialog
				.findViewById(R.id.playbackPlayPauseButton);
		final ImageButton fastforwardButton = (ImageButton) playbackViewDialog
				.findViewById(R.id.playbackFastForwardButton);
		final ImageButton reviewButton = (ImageButton) playbackViewDialog
				.findViewById(R.id.playbackReviewButton);
		playbackInfo.clearFinished();
		// Returns true for every key, so the dialog consumes all keys. Back sets the channel to
		// Live, detaches the playback camera and marks playback finished before posting
		// PlaybackCommand.
		playbackViewDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					android.view.KeyEvent event) {
				Log.d(TAG, "playback View back key");
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					isPlaybackPlayed = false;
					displayMode.put(playback.getChannel() - 1,
							DisplayMode.Live);
					playbackViewDialog.dismiss();
					playbackCameras.get(playback.getChannel() - 1).removeView();
					playbackInfo.setFinished();
					handler.sendEmptyMessage(MessageType.PlaybackCommand
							.ordinal());

					playbackViewDialog = null;
				}
				return true;
			}
		});
		isPlaybackPlayed = false;
		// Buttons act only after the device confirms the file. Pausing refreshes and clears the
		// frame-rate readout; playing switches the channel to Playback so images are drawn.
		playpauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageButton thisButton = (ImageButton) v;
				if (playbackInfo.isSetFileOK()) {
					if (isPlaybackPlayed == true) {
						thisButton.setImageResource(android.R.drawable.ic_media_play);
						isPlaybackPlayed = false;
						playbackInfo.setPlayed(false);
						playbackCameras.get(playback.getChannel() - 1).updateFps();
						playbackCameras.get(playback.getChannel() - 1).clearFps(); 
						showImageToast(getBaseContext(), android.R.drawable.ic_media_pause, 0, Toast.LENGTH_SHORT);
					} else {
						thisButton.setImageResource(android.R.drawable.ic_media_pause);
						isPlaybackPlayed = true;
						playbackInfo.setPlayed(true);
						displayMode.put(playback.getChannel() - 1,DisplayMode.Playback);
						showImageToast(getBaseContext(), android.R.drawable.ic_media_play, 0, Toast.LENGTH_SHORT);
					}
					handler.sendEmptyMessage(MessageType.PlaybackCommand.ordinal());
				}
			}
		});
		// Fast-forward also starts playback if paused, then lets playbackInfo pick the forward
		// speed that PlaybackCommand sends.
		fastforwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playbackInfo.isSetFileOK()) {
					if (!playbackInfo.getIsPlayed()) {
						playbackInfo.setPlayed(true);
						isPlaybackPlayed = true;
						playpauseButton
								.setImageResource(android.R.drawable.ic_media_pause);
					}
					playbackInfo.setForward();
					displayMode.put(playback.getChannel() - 1,DisplayMode.Playback);
					handler.sendEmptyMessage(MessageType.PlaybackCommand.ordinal());
					showImageToast(getBaseContext(), android.R.drawable.ic_media_ff, 0, Toast.LENGTH_SHORT);
				}
			}
		});
		// Review mirrors fast-forward in the reverse direction.
		reviewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playbackInfo.isSetFileOK()) {
					if (!playbackInfo.getIsPlayed()) {
						playbackInfo.setPlayed(true);
						isPlaybackPlayed = true;
						playpauseButton
								.setImageResource(android.R.drawable.ic_media_pause);
					}
					playbackInfo.setReverse();
					displayMode.put(playback.getChannel() - 1,DisplayMode.Playback);
					handler.sendEmptyMessage(MessageType.PlaybackCommand.ordinal());
					showImageToast(getBaseContext(), android.R.drawable.ic_media_rew, 0, Toast.LENGTH_SHORT);
				}
			}
		});
		LinearLayout ll = (LinearLayout) playbackViewDialog.findViewById(R.id.playbackFrame).findViewById(R.id.linearLayout);
		// Places the info overlay in the corner that matches the channel's position in the quad
		// layout, as initializeUI does for live frames.
		switch (playback.getChannel()) {
		case 1:
			ll.setGravity(Gravity.TOP | Gravity.LEFT);
			break;
		case 2:
			ll.setGravity(Gravity.TOP | Gravity.RIGHT);
			break;
		case 3:
			ll.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			break;
		case 4:
			ll.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
			break;
		}
		// The playback camera draws into this dialog's frame until Back calls removeView.
		Frame playbackFrame = (Frame) playbackViewDialog.findViewById(R.id.playbackFrame2);
		playbackCameras.get(playback.getChannel() - 1).setView(playbackFrame);
		if (playBackDisplayFastForward == false)
			fastforwardButton.setVisibility(View.GONE);
		if (playBackDisplayReview == false)
			reviewButton.setVisibility(View.GONE);

		playbackViewDialog.show();
		// Starts playback: isPlaybackPlayed was just set false and the file is ready, so the click
		// takes the play branch.
		playpauseButton.performClick();
	}

	/**
	 * With no entry selected, an empty list shows an error and a non-empty one a hint. Otherwise
	 * the id must be exactly 16 characters, all octal digits, before StartProgress begins
	 * connecting.
	 */
	public void onPlayButtonClick(View v) {
		if (dbUid == -1) {
			if (settingDB.getListNumber() == 0)
				showAlertDialog(this, getString(R.string.msg_error),
						getString(R.string.msg_connection_list_empty), false);
			else
				showToastMsg(Gravity.CENTER, Toast.LENGTH_LONG,
						getString(R.string.msg_connection_not_selected));
		} else {
			// check device ID if 16 digits and OCT
			if (selectedDBItem.getRxId().length() == 16
					&& selectedDBItem.getRxId().matches("[0-7]+"))
				handler.sendEmptyMessage(MessageType.StartProgress.ordinal());
			else
				showAlertDialog(this, getString(R.string.msg_error),
						getString(R.string.msg_device_id_is_unavailable), false);
		}
	}

	/**
	 * Takes a photo on every enabled channel; only the first camera error is shown, so several
	 * failing channels produce one dialog.
	 */
	public void onGetPhotoButtonClick(View v) {
		boolean showedErrDialog = false;
		Log.d(TAG, "onGetPhotoButtonClick");
		showToastMsg(Gravity.CENTER, Toast.LENGTH_SHORT,
				getString(R.string.msg_taking_a_photograph) + " in \n\""
						+ APP_SAVE_PATH + "\"");
		for (int channel = 0; channel < cameraCount; channel++) {
			if (cameraActived.get(channel) == true) {
				String resultMsg = cameras.get(channel).takePhoto();
				if (resultMsg != null && !showedErrDialog) {
					showAlertDialog(this, getString(R.string.msg_error),
							resultMsg, false);
					showedErrDialog = true;
				}
			}
		}
	}

	/**
	 * Frames are collected from the quad layout in channel order, and each info overlay goes to
	 * its frame's corner. The photo button is added in code to the root layout.
	 */
	private void initializeUI() {
		topView = findViewById(R.id.quadFrame);
		views.add((Frame) topView.findViewById(R.id.frame1));
		views.add((Frame) topView.findViewById(R.id.frame2));
		views.add((Frame) topView.findViewById(R.id.frame3));
		views.add((Frame) topView.findViewById(R.id.frame4));
		emptyFrame = (EmptyFrame) topView.findViewById(R.id.emptyFrame);
		recordViews.add(0,findViewById(R.id.record0));
		recordViews.add(1,findViewById(R.id.record1));
		recordViews.add(2,findViewById(R.id.record2));
		recordViews.add(3,findViewById(R.id.record3));
		((LinearLayout) findViewById(R.id.frame1)
				.findViewById(R.id.linearLayout)).setGravity(Gravity.TOP
				| Gravity.LEFT);
		((LinearLayout) findViewById(R.id.frame2)
				.findViewById(R.id.linearLayout)).setGravity(Gravity.TOP
				| Gravity.RIGHT);
		((LinearLayout) findViewById(R.id.frame3)
				.findViewById(R.id.linearLayout)).setGravity(Gravity.BOTTOM
				| Gravity.LEFT);
		((LinearLayout) findViewById(R.id.frame4)
				.findViewById(R.id.linearLayout)).setGravity(Gravity.BOTTOM
				| Gravity.RIGHT);
		imageGetPhotoButton = new ImageButton(this);
		imageGetPhotoButton.setImageResource(android.R.drawable.ic_menu_camera);
		// Alpha 128 of 255 makes the photo button's background about half transparent over the
		// video.
		imageGetPhotoButton.getBackground().setAlpha(128);
		imageGetPhotoButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGetPhotoButtonClick(v);
			}
		});
		((RelativeLayout) findViewById(R.id.root)).addView(imageGetPhotoButton);
		// The empty toast exists only to read the platform defaults for later toasts.
		Toast defaultToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toastDefaultGravity = defaultToast.getGravity();
		toastDefaultXOffset = defaultToast.getXOffset();
		toastDefaultYOffset = defaultToast.getYOffset();
		toastDefaultView = defaultToast.getView();
	}

	/**
	 * Creates the save folder, then for each channel a live and a playback pipe-camera pair. An
	 * IOException skips the rest of that channel, leaving it without entries in the maps.
	 */
	private void allocateResource() {
		APP_SAVE_PATH = Environment.getExternalStorageDirectory().toString()
				+ "/" + getString(R.string.app_name);
		File dir = new File(APP_SAVE_PATH);
		if (!dir.exists())
			dir.mkdir();
		for (int channel = 0; channel < cameraCount; channel++) {
			try {
				pipes.put(channel, Pipe.open());
				Camera camera = new Camera(this, channel, pipes.get(channel)
						.source());
				camera.setView(views.get(channel));
				camera.setSavePath(APP_SAVE_PATH);
				camera.start();
				cameras.put(channel, camera);
				packetSinks.put(channel, pipes.get(channel).sink());

				playbackPipes.put(channel, Pipe.open());
				Camera playbackCamera = new Camera(this, channel, playbackPipes
						.get(channel).source(), true);
				playbackCamera.setSavePath(APP_SAVE_PATH);

				playbackCamera.start();
				playbackCameras.put(channel, playbackCamera);
				playbackPacketSinks.put(channel, playbackPipes.get(channel)
						.sink());
				// Channels start in None until a transport connects.
				displayMode.put(channel, DisplayMode.None);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Turns the frames' touch handling on after connecting and off in onStop.
	 */
	private void toggleImageViewOnClickListener(boolean on) {
		for (int channel = 0; channel < cameraCount; channel++) {
			views.get(channel).toggleImageViewOnTouchListener(on);
		}
	}

	/**
	 * A tap on a single frame returns to all enabled channels; a tap while several show zooms to
	 * the tapped frame, whose tag holds its channel index as text.
	 */
	private void toggleFrameZoom(Frame f) {
		if (currentCameraActived.cardinality() == 1) {
			emptyFrame.setVisibility(View.VISIBLE);
			currentCameraActived = (BitSet) cameraActived.clone();
		} else {
			emptyFrame.setVisibility(View.GONE);
			currentCameraActived.clear();
			currentCameraActived.set(Integer.valueOf((String) f.getTag()));
		}
		// Example: all four enabled and frame tag "2" tapped gives the set {2}, count 1, so SINGLE
		// positions are used and SendStart carries a mask for channel 2 alone.
		if (currentCameraActived.cardinality() == 2) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				changeGetPhotoButtonByLayout(LayoutType.DUAL_LANDSCAPE);
				changeRecordIconByLayout(LayoutType.DUAL_LANDSCAPE);
			} else {
				changeGetPhotoButtonByLayout(LayoutType.DUAL_PORTRAIT);
				changeRecordIconByLayout(LayoutType.DUAL_PORTRAIT);
			}
		} else if (currentCameraActived.cardinality() > 2) {
			changeGetPhotoButtonByLayout(LayoutType.QUAD);
			changeRecordIconByLayout(LayoutType.QUAD);
		} else if (currentCameraActived.cardinality() == 1) {
			changeGetPhotoButtonByLayout(LayoutType.SINGLE);
			changeRecordIconByLayout(LayoutType.SINGLE);
		}
		showFrames(currentCameraActived);
		handler.obtainMessage(MessageType.SendStart.ordinal(), 0,
				(int) Bits.convert(currentCameraActived)).sendToTarget();
	}

	/**
	 * Shows exactly the frames whose bits are set in the given set, which may differ from the
	 * field of the same name.
	 */
	private void showFrames(BitSet cameraActived) {
		for (int channel = 0; channel < views.size(); channel++) {
			if (cameraActived.get(channel) == true)
				views.get(channel).setVisibility(View.VISIBLE);
			else
				views.get(channel).setVisibility(View.GONE);
		}
	}

	private void hideFrames() {
		for (int channel = 0; channel < views.size(); channel++) {
			views.get(channel).setVisibility(View.GONE);
		}
	}

	/**
	 * Only a two-channel view changes containers, horizontal in landscape and vertical in
	 * portrait, and refills them. Other counts just move the photo button and record indicators.
	 */
	private void changeOrientationLayout(Configuration conf) {
		if (currentCameraActived.cardinality() == 2) {
			if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				changeLayout(LayoutType.DUAL_LANDSCAPE);
				changeRecordIconByLayout(LayoutType.DUAL_LANDSCAPE);
			}

			else {
				changeLayout(LayoutType.DUAL_PORTRAIT);
				changeRecordIconByLayout(LayoutType.DUAL_PORTRAIT);
			}
			changeFrame(currentCameraActived);
		} else if (currentCameraActived.cardinality() > 2) {
			changeGetPhotoButtonByLayout(LayoutType.QUAD);
			changeRecordIconByLayout(LayoutType.QUAD);
		} else if (currentCameraActived.cardinality() == 1) {
			changeGetPhotoButtonByLayout(LayoutType.SINGLE);
			changeRecordIconByLayout(LayoutType.SINGLE);
		}
	}

	/**
	 * Count 1 and 3 or 4 select fixed layouts, and 2 depends on orientation; an empty set leaves
	 * the layout unchanged.
	 */
	private void changeLayout(BitSet cameraActived) {
		switch (cameraActived.cardinality()) {
		case 1:
			changeLayout(LayoutType.SINGLE);
			break;
		case 2:
			changeOrientationLayout(getResources().getConfiguration());
			break;
		case 3:
		case 4:
			changeLayout(LayoutType.QUAD);
			break;
		}
	}

	/**
	 * Indicator positions are percentages of the screen in pixels with integer division. For a
	 * 1080x1920 portrait QUAD, channel 0 sits at 54,288 and channel 3 at 594,1152.
	 */
	private void changeRecordIconByLayout(LayoutType type) {
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int recordIcon_x, recordIcon_y, offset_x, offset_y, count;
		switch (type) {
		case SINGLE:
			if (height > width) {
				recordIcon_x = width * 5 / 100;
				recordIcon_y = height * 30 / 100;
			} else {
				recordIcon_x = width * 25 / 100;
				recordIcon_y = height * 5 / 100;
			}
			// Off-screen channels always hide their indicator; on-screen ones show it only while
			// recordState is true.
			for (int channel = 0; channel < recordViews.size(); channel++) {
				if (currentCameraActived.get(channel) == true) {
					setViewCoordinate(recordViews.get(channel), recordIcon_x,
							recordIcon_y);
					if (recordState[channel] == true) {
						recordViews.get(channel).setVisibility(View.VISIBLE);
						recordViews.get(channel).bringToFront();
					}
				} else {
					recordViews.get(channel).setVisibility(View.GONE);
				}
			}
			break;
		case DUAL_LANDSCAPE:
			recordIcon_x = width * 5 / 100;
			recordIcon_y = height * 15 / 100;
			offset_x = width * 50 / 100;
			offset_y = 0;
			count = 0;
			for (int channel = 0; channel < recordViews.size(); channel++) {
				if (currentCameraActived.get(channel) == true) {
					// count orders the on-screen channels, so the lower-numbered one gets the base
					// position and the other the offset position, whatever their numbers.
					switch (count) {
					case 0:
						setViewCoordinate(recordViews.get(channel),
								recordIcon_x, recordIcon_y);
						break;
					case 1:
						setViewCoordinate(recordViews.get(channel),
								(recordIcon_x + offset_x), (recordIcon_y + offset_y));
						break;
					}
					count++;
					if (recordState[channel] == true) {
						recordViews.get(channel).setVisibility(View.VISIBLE);
						recordViews.get(channel).bringToFront();
					}
				} else {
					recordViews.get(channel).setVisibility(View.GONE);
				}
			}
			break;
		case DUAL_PORTRAIT:
			recordIcon_x = width * 5 / 100;
			recordIcon_y = height * 10 / 100;
			offset_x = 0;
			offset_y = height * 40 / 100;
			count = 0;
			for (int channel = 0; channel < recordViews.size(); channel++) {
				if (currentCameraActived.get(channel) == true) {
					switch (count) {
					case 0:
						setViewCoordinate(recordViews.get(channel),
								recordIcon_x, recordIcon_y);
						break;
					case 1:
						setViewCoordinate(recordViews.get(channel),
								(recordIcon_x + offset_x), (recordIcon_y + offset_y));
						break;
					}
					count++;
					if (recordState[channel] == true) {
						recordViews.get(channel).setVisibility(View.VISIBLE);
						recordViews.get(channel).bringToFront();
					}
				} else {
					recordViews.get(channel).setVisibility(View.GONE);
				}
			}
			break;
		case QUAD:
			if (height > width) {
				recordIcon_x = width * 5 / 100;
				recordIcon_y = height * 15 / 100;
				offset_x = width * 50 / 100;
				offset_y = height * 45 / 100;
			} else {
				recordIcon_x = width * 15 / 100;
				recordIcon_y = height * 5 / 100;
				offset_x = width * 50 / 100;
				offset_y = height * 45 / 100;
			}
			for (int channel = 0; channel < recordViews.size(); channel++) {
				if (currentCameraActived.get(channel) == true) {
					// In quad view the position follows the channel number: 0 and 1 on the top
					// row, 2 and 3 below.
					switch (channel) {
					// channel = 0
					case 0:
						setViewCoordinate(recordViews.get(channel),
								recordIcon_x, recordIcon_y);
						break;
					// channel = 1
					case 1:
						setViewCoordinate(recordViews.get(channel),
								(recordIcon_x + offset_x), recordIcon_y);
						break;
					// channel = 2
					case 2:
						setViewCoordinate(recordViews.get(channel),
								recordIcon_x, (recordIcon_y + offset_y));
						break;
					// channel = 3
					case 3:
						setViewCoordinate(recordViews.get(channel),
								(recordIcon_x + offset_x),
								(recordIcon_y + offset_y));
						break;
					}
					if (recordState[channel] == true) {
						recordViews.get(channel).setVisibility(View.VISIBLE);
						recordViews.get(channel).bringToFront();
					}
				} else {
					recordViews.get(channel).setVisibility(View.GONE);
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Moves the floating photo button for the layout, then brings it in front of the frames.
	 */
	private void changeGetPhotoButtonByLayout(LayoutType type) {
		switch (type) {
		case SINGLE:
			// get current device orientation
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				setViewRightCenter(imageGetPhotoButton);
			else
				setViewTop(imageGetPhotoButton);
			break;
		case DUAL_LANDSCAPE:
			setViewTop(imageGetPhotoButton);
			// Reads the enabled set, not the on-screen one. When channel 1 and channel 2 or 3 are
			// enabled, the button goes to half the longer screen side; on 1920x1080 that is x 960,
			// y 0.
			if (cameraActived.get(1) == true
					&& (cameraActived.get(2) == true || cameraActived.get(3) == true)) {
				final DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int width = dm.widthPixels;
				if (dm.heightPixels > width) {
					width = dm.heightPixels;
				}
				setViewCoordinate(imageGetPhotoButton, width / 2, 0);
			}
			break;
		case DUAL_PORTRAIT:
			setViewRightCenter(imageGetPhotoButton);
			break;
		case QUAD:
			setViewRightCenter(imageGetPhotoButton);
			break;
		}
		imageGetPhotoButton.bringToFront();
	}

	/**
	 * Clears the old container's rows first so the frames lose their parent before changeFrame
	 * adds them elsewhere, since a view with a parent cannot be added again.
	 */
	private void changeLayout(LayoutType type) {
		Log.d(getLocalClassName(), type.name());
		removeAllViewsInLinearLayout(topView);
		switch (type) {
		case SINGLE:
			topView = findViewById(R.id.singleFrame);
			topView.bringToFront();
			break;
		case DUAL_LANDSCAPE:
			topView = findViewById(R.id.dualFrame);
			topView.bringToFront();
			((LinearLayout)topView.findViewById(R.id.linearLayout1)).setOrientation(LinearLayout.HORIZONTAL);
			break;
		case DUAL_PORTRAIT:
			topView = findViewById(R.id.dualFrame);
			topView.bringToFront();
			((LinearLayout)topView.findViewById(R.id.linearLayout1)).setOrientation(LinearLayout.VERTICAL);
			break;
		case QUAD:
			topView = findViewById(R.id.quadFrame);
			topView.bringToFront();
			break;
		}
		changeGetPhotoButtonByLayout(type);
	}

	/**
	 * New parameters replace any earlier rules, so a view placed by coordinate loses top or right
	 * alignment.
	 */
	private void setViewCoordinate(View view, int x, int y) {
		RelativeLayout.LayoutParams reLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		reLayoutParams.leftMargin = x;
		reLayoutParams.topMargin = y;
		view.setLayoutParams(reLayoutParams);
	}

	/**
	 * Top-centred placement inside the root RelativeLayout.
	 */
	private void setViewTop(View view) {
		Log.d(TAG, "setViewTop");
		RelativeLayout.LayoutParams reLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		reLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		reLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		view.setLayoutParams(reLayoutParams);
	}

	/**
	 * Right edge, vertically centred.
	 */
	private void setViewRightCenter(View view) {
		Log.d(TAG, "setViewRightCenter");
		RelativeLayout.LayoutParams reLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		reLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		reLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		view.setLayoutParams(reLayoutParams);
	}

	/**
	 * Wi-Fi MAC with colons removed and letters upper-cased, used as this client's id; any failure
	 * is printed and null returned.
	 */
	private String getMACID() {
		WifiManager wifiMan;
		WifiInfo wifiInf;
		String MACID = null;
		try {
			wifiMan = (WifiManager) getSystemService(WIFI_SERVICE);
			wifiInf = wifiMan.getConnectionInfo();
			MACID = wifiInf.getMacAddress().toUpperCase(Locale.getDefault())
					.replace(":", "");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return MACID;
	}

	/**
	 * Either row may be absent from a container, hence the null checks.
	 */
	private void removeAllViewsInLinearLayout(View view) {
		LinearLayout ll;
		ll = (LinearLayout) view.findViewById(R.id.linearLayout1);
		if (ll != null)
			ll.removeAllViews();
		ll = (LinearLayout) view.findViewById(R.id.linearLayout2);
		if (ll != null)
			ll.removeAllViews();
	}

	/**
	 * Refills the current container. Quad puts channels 0 and 1 in the first row and 2 and 3 in
	 * the second, with emptyFrame for disabled slots. Dual and single take the set bits in order.
	 */
	private void changeFrame(BitSet cameraActived) {
		removeAllViewsInLinearLayout(topView);
		if (cameraActived.cardinality() > 2) {
			LinearLayout ll;
			ll = (LinearLayout) topView.findViewById(R.id.linearLayout1);
			if (cameraActived.get(0) == true)
				ll.addView(views.get(0));
			else
				ll.addView(emptyFrame);
			if (cameraActived.get(1) == true)
				ll.addView(views.get(1));
			else
				ll.addView(emptyFrame);
			ll = (LinearLayout) topView.findViewById(R.id.linearLayout2);
			ll.removeAllViews();
			if (cameraActived.get(2) == true)
				ll.addView(views.get(2));
			else
				ll.addView(emptyFrame);
			if (cameraActived.get(3) == true)
				ll.addView(views.get(3));
			else
				ll.addView(emptyFrame);
		}
		if (cameraActived.cardinality() == 2) {
			LinearLayout ll;
			ll = (LinearLayout) topView.findViewById(R.id.linearLayout1);
			ll.removeAllViews();
			// Example: with {1,3}, channel1 is 1 and nextSetBit(2) gives 3.
			int channel1 = cameraActived.nextSetBit(0);
			int channel2 = cameraActived.nextSetBit(channel1 + 1);
			ll.addView(views.get(channel1));
			ll.addView(views.get(channel2));
		}
		if (cameraActived.cardinality() == 1) {
			LinearLayout ll;
			ll = (LinearLayout) topView.findViewById(R.id.linearLayout1);
			ll.removeAllViews();
			int channel = cameraActived.nextSetBit(0);
			ll.addView(views.get(channel));
		}
	}

	/**
	 * A positive location sets that gravity with zero offsets, otherwise the captured defaults.
	 * Reusing the toast restores the text view that showImageToast may have replaced.
	 */
	private void showToastMsg(int location, int showTime, String text) {
		if (showToast != null) {
			showToast.setView(toastDefaultView);
			showToast.setText(text);
			showToast.setDuration(showTime);
		} else {
			showToast = Toast.makeText(getBaseContext(), text, showTime);
		}
		if (location > 0) {
			showToast.setGravity(location, 0, 0);
		} else {
			showToast.setGravity(toastDefaultGravity, toastDefaultXOffset,
					toastDefaultYOffset);
		}
		showToast.show();
	}

	/**
	 * Shares the single toast, so an icon replaces any text message on screen.
	 */
	public void showImageToast(Context context, int resource, int location,
			int showTime) {
		ImageView image = new ImageView(context);
		image.setImageResource(resource);
		if (showToast == null)
			showToast = new Toast(getBaseContext());
		showToast.setDuration(showTime);
		showToast.setView(image);
		if (location > 0) {
			showToast.setGravity(location, 0, 0);
		} else {
			showToast.setGravity(toastDefaultGravity, toastDefaultXOffset,
					toastDefaultYOffset);
		}
		showToast.show();
	}

	// ------------functionality------------------
	private void queryPushNotificationSetting() {
		// Runs after login only when push is on, sending the query command (2) so the device's
		// reply can reveal a turned-off or deleted registration.
		if (pushSetting == 1) {
			Bundle data = new Bundle();
			data.putString("PhoneName", phoneName);
			data.putByte("SetCommand", (byte) 2);
			data.putInt("PushSetting", 1);
			Message msg = handler.obtainMessage(MessageType.SetNotification
					.ordinal());
			msg.setData(data);
			msg.sendToTarget();
		}
	}

	/**
	 * Drops every non-octal character and reads the rest as base 8. "17" becomes 15 and then "F",
	 * an empty or fully stripped input gives "0", and a parse error returns "".
	 */
	private String octToHex(String Oct) {
		String Hex = "";
		try {
			long decimal = 0;
			if (!Oct.replaceAll("[^0-7]", "").isEmpty())
				decimal = Long.parseLong(
						Oct.replaceAll("[^0-7]", ""), 8);
			Hex = Long.toHexString(decimal).toUpperCase(Locale.getDefault());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Hex;
	}

	/**
	 * Must run before any register attempt, since the register agent reads these fields.
	 */
	private void loadConstants() {
		NAMESERVER_HOSTNAME = getResources().getString(
				R.string.name_server_hostname);
		NAMESERVER_SERVICEPORT = getResources().getInteger(
				R.integer.name_server_service_port);
	}

	/**
	 * Overwritten by loadDB whenever an entry is selected; remoteAddress keeps its current value
	 * when the key is absent.
	 */
	private void loadPreference() {
		remoteAddress = prefs.getString("remoteAddress", remoteAddress);
		remoteID = octToHex(prefs.getString("remoteID", ""));
		remotePassword = prefs.getString("remotePassword", "");
		serverAddress = prefs.getString("serverAddress", "");
		serverPort = prefs.getInt("serverPort", 0);
	}

	/**
	 * Returns the screen to the ready-to-connect state.
	 */
	private void showPlayButton() {
		findViewById(R.id.progressBarLoading).setVisibility(View.GONE);
		findViewById(R.id.imageButtonPlay).bringToFront();
		findViewById(R.id.imageButtonPlay).setVisibility(View.VISIBLE);
	}

	/**
	 * The builder's show() creates the dialog without keeping a reference, so closeAllDialog
	 * cannot close these alerts.
	 */
	private void showAlertDialog(Context context, String title, String message,
			boolean endSession) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(message);
		alertBuilder.show();
		// When endSession is true, the dialog also ends the session's UI: other dialogs close, the
		// play button returns and the menus are disabled.
		if (endSession) {
			closeAllDialog();
			showPlayButton();
			resetMenu();
		}
	}

	/**
	 * Counts accounts of type com.google, and any count of one or more permits push.
	 */
	private boolean deviceHasGoogleAccount() {
		final AccountManager manager = AccountManager.get(this);
		final Account[] accArray = manager.getAccountsByType("com.google");
		Log.d(TAG, accArray.toString());
		return (accArray.length >= 1);

	}

	/**
	 * Ignores dialogs that were never created.
	 */
	private void closeDialog(Dialog dialog) {
		if (dialog != null)
			dialog.cancel();
	}

	/**
	 * Closes every tracked dialog and hides all record indicators; onPause and session-ending
	 * alerts call it.
	 */
	private void closeAllDialog() {
		closeDialog(playbackViewDialog);
		closeDialog(playbackTimeList);
		closeDialog(playbackDateList);
		closeDialog(playbackDialog);
		closeDialog(pushSettingDialog);
		closeDialog(aboutDialog);
		closeDialog(recordSettingDialog);
		for (int channel =0;channel <cameraCount;channel++){
			recordViews.get(channel).setVisibility(View.GONE);
		}
	}

	/**
	 * Needs the menu items, so it must run after onCreateOptionsMenu.
	 */
	private void resetMenu() {
		playbackMenu.setVisible(false);
		NotifiPushSettingMenu.setEnabled(false);
		recordMenu.setEnabled(false);
	}

	/**
	 * Reloads the selected entry by the id saved in preferences. Nothing changes when none is
	 * selected, so the previous channel sets remain.
	 */
	private void loadDB(String whichFun) {
		// load dbUid
		dbUid = prefs.getLong("dbSelectedId", -1);
		Log.d(TAG, whichFun + " dbUid:" + dbUid);
		if (dbUid != -1) {
			selectedDBItem = settingDB.get(dbUid);
			remoteID = octToHex(selectedDBItem.getRxId());
			remotePassword = selectedDBItem.getRxPw();
			for (int channel = 0; channel < cameraCount; channel++) {
				// Channel n is enabled by bit n*4 of the stored value. Channels 0x1011 has bits 0,
				// 4 and 12 set, which enables channels 0, 1 and 3 and disables channel 2.
				if ((selectedDBItem.getChannels() & (1 << (channel * 4))) != 0) {
					cameraActived.set(channel, true);
				} else {
					cameraActived.set(channel, false);
				}
			}
			Log.d(TAG,
					whichFun + " cameraActived 0x"
							+ cameraActived.toString() + "("
							+ Integer.toHexString(selectedDBItem.getChannels())
							+ ")");

			
			// Resets any zoom to the full enabled set before the layout is re-applied for the
			// current orientation.
			currentCameraActived = (BitSet) cameraActived.clone();
			changeOrientationLayout(getResources().getConfiguration());
			phoneName = selectedDBItem.getPhoneName();
			pushSetting = (short) selectedDBItem.getPushSetting();
			serverAddress = selectedDBItem.getServerAddress();
			serverPort = selectedDBItem.getServerPort();
			// A null server address becomes empty before it reaches the register and log tasks.
			if(serverAddress==null)
				serverAddress ="";
			showToastMsg(Gravity.TOP, Toast.LENGTH_LONG,
					selectedDBItem.getName());
			return;
		}
	}
	
}
