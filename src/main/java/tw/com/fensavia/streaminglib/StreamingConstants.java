package tw.com.fensavia.streaminglib;

import android.provider.BaseColumns;

/**
 * Bundle keys and values used in handler messages. Several of them must match the literal strings
 * written by the tasks, for example the keys RegisterTaskCompatible puts into its GotPeerAddress
 * bundle.
 */
public interface StreamingConstants extends BaseColumns {

	/**
	 * Same key strings as GotPeerAddress_RemoteIP and GotPeerAddress_RemotePort, so a
	 * GotPeerAddress bundle can be read with either set.
	 */
	public static final String StartTCPConnection_RemoteIP = "RemoteIP";
	public static final String StartTCPConnection_RemotePort = "RemotePort";
	
	public static final String GotPeerAddress_serverAddress = "serverAddress";
	public static final String GotPeerAddress_serverPort = "serverPort";
	public static final String GotPeerAddress_Mode = "Mode";
	/**
	 * Mode values match the literals "TCP" and "UDP" put in the Mode field, and they are compared
	 * as exact strings.
	 */
	public static final String GotPeerAddress_Mode_TCP = "TCP";
	public static final String GotPeerAddress_Mode_UDP = "UDP";
	public static final String GotPeerAddress_RemoteIP = "RemoteIP";
	public static final String GotPeerAddress_RemotePort = "RemotePort";
	/**
	 * Present only when Mode is UDP, as is ConversationNumber.
	 */
	public static final String GotPeerAddress_LocalUDPPort = "LocalUDPPort";
	public static final String GotPeerAddress_ConversationNumber = "ConversationNumber";
	
	public static final String DateTime_Day = "day";
	public static final String DateTime_Month = "month";
	public static final String DateTime_Year = "year";
	public static final String DateTime_Hour = "hour";
	public static final String DateTime_Minute = "minute";
	public static final String DateTime_Second = "second";
	
	public static final String Capability = "Capability";

	public static final String Notification_Phones = "Phones";
	
	public static final String Playback_Storage = "Storage";
	public static final String Playback_Storage_SDCard = "SD Card";
	public static final String Playback_Storage_USBDevice = "USB Device";
	
	public static final String Playback_Year = "Year";
	public static final String Playback_Month = "Month";
	public static final String Playback_Day = "Day";
	
	public static final String Playback_DateList = "DateList";
	public static final String Playback_TimeList = "TimeList";
	
	public static final String Playback_Hour = "Hour";
	public static final String Playback_Minute = "Minute";
	public static final String Playback_Second = "Second";
	
	public static final String Playback_Channel = "Channel";
	
	public static final String SystemInfo_Camera_Version = "Camera_Version";
	public static final String SystemInfo_Device_Version = "Device_Version";
	public static final String SystemInfo_Device_DID = "Device_DID";
	
}
