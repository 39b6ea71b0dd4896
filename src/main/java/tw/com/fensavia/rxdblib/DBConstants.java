/*
 * Holds the table and column names shared by DBHelper's SQL and cursor reads, plus the Intent
 * extra keys read by DBAddActivity; extending BaseColumns supplies the _ID row-key column.
 */
package tw.com.fensavia.rxdblib;

import android.provider.BaseColumns;

public interface DBConstants extends BaseColumns{
	/**
	 * Sets both the number of channel check boxes and the number of nibbles in the channel mask.
	 */
	public final static Integer CHANNEL_NUMBER = 4;
	public final static String TABLE_NAME = "RX_settings";
	public final static String NAME = "setting_name";
	public final static String ID = "RX_ID";
	public final static String PASSWORD = "RX_PW";
	public final static String CHANNELS = "channels";
	public final static String PHONENAME = "phone_name";
	public final static String PUSH_SETTING = "push_setting";
	public final static String SERVER_ADDRESS = "serverAddress";
	public final static String SERVER_PORT = "serverPort";

	public final static String AUTO_DISPLAY_ADD = "AUTO_DISPLAY_ADD";
	public final static String SET_CHANNELS = "SET_CHANNELS";
	public final static String SET_CHANNELS_DEFAULT = "SET_CHANNELS_DEFAULT";
}
