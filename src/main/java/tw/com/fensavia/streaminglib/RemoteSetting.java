/*
 * Parses a fixed-layout settings block for a device that has four camera channels, edits it
 * through typed getters and setters, and encodes only the edited fields for sending back.
 * setBinarySetting copies the raw bytes and decodes each field at a fixed offset into enums,
 * flags, schedule lists and address strings. Each setter stores the new value and records the
 * field's offset and length in _modifyMap, sometimes also raising a per-channel flag.
 * modifySettingbinary then walks the recorded offsets in the order they were first added and emits
 * big-endian records of the form [short offset][short length][bytes], rebuilding each byte from
 * the decoded fields. Call setBinarySetting before the getters or the encoder, since most fields
 * stay null or zero until it runs.
 */
package tw.com.fensavia.streaminglib;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteSetting {
	
	/**
	 * Byte offsets and lengths into the settings block. Interface fields are implicitly static
	 * final, and those set from constant expressions count as compile-time constants, so
	 * modifySettingbinary can use them as case labels.
	 */
	private interface Setting_Offset {
        public int OFFSET_MASTER_ID = 8;
        public int OFFSET_ID_LEN = 4;
        /**
         * Each slave ID is a 4-byte int (OFFSET_ID_LEN) starting at 12, with one slot per channel
         * index 0 to 3. This array cannot be a case label because it is not a constant expression.
         */
        public int[] OFFSET_SLAVE_ID = { 12, 16, 20, 24 };

        /**
         * A single byte in which bit n set means channel n is active; for example 0x05 marks
         * channels 0 and 2.
         */
        public int OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG = 484;
        public int OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG_LEN = 1;

        public int OFFSET_RECORD_SCHEDULE = 1024;

        /**
         * Start of four 16-byte channel records, 64 bytes in total; the field offsets below are
         * relative to the start of a record.
         */
        public int OFFSET_MOTION_DETECTION = 1177;
        public int OFFSET_MOTION_DETECTION_LEN = 64;
        /**
         * Within a record the fields run SET 0, CAMERA 1, ROW_COLUMN 2, SENSITIVITY 3, ENABLE 4,
         * PRE_TIME 5, POST_TIME 6, STOP_CONDITION 7 and AREA 8 to 15. For example, channel 1's
         * enable byte is at 1177 + 16 + 4 = 1197.
         */
        public int OFFSET_MOTION_DETECTION_CHANNEL_SET = 0;
        public int OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN = 16;
        public int OFFSET_MOTION_DETECTION_CHANNEL_CAMERA = OFFSET_MOTION_DETECTION_CHANNEL_SET + 1;
        public int OFFSET_MOTION_DETECTION_CHANNEL_ROW_COLUMN = OFFSET_MOTION_DETECTION_CHANNEL_CAMERA + 1;
        public int OFFSET_MOTION_DETECTION_CHANNEL_SENSITIVITY = OFFSET_MOTION_DETECTION_CHANNEL_ROW_COLUMN + 1;
        public int OFFSET_MOTION_DETECTION_CHANNEL_SENSITIVITY_LEN = 1;
        public int OFFSET_MOTION_DETECTION_CHANNEL_ENABLE = OFFSET_MOTION_DETECTION_CHANNEL_SENSITIVITY + 1;
        public int OFFSET_MOTION_DETECTION_CHANNEL_ENABLE_LEN = 1;
        public int OFFSET_MOTION_DETECTION_CHANNEL_PRE_TIME = OFFSET_MOTION_DETECTION_CHANNEL_ENABLE + 1;
        public int OFFSET_MOTION_DETECTION_CHANNEL_POST_TIME = OFFSET_MOTION_DETECTION_CHANNEL_PRE_TIME + 1;
        public int OFFSET_MOTION_DETECTION_CHANNEL_STOP_CONDITION = OFFSET_MOTION_DETECTION_CHANNEL_POST_TIME + 1;
        public int OFFSET_MOTION_DETECTION_CHANNEL_STOP_CONDITION_LEN = 1;
        public int OFFSET_MOTION_DETECTION_CHANNEL_AREA = OFFSET_MOTION_DETECTION_CHANNEL_STOP_CONDITION + 1;
        public int OFFSET_MOTION_DETECTION_CHANNEL_AREA_LEN = 8;

        /**
         * Four 4-byte channel records; channel 2's resolution byte is at 1306 + 2*4 + 1 = 1315 and
         * its quality byte is at 1316.
         */
        public int OFFSET_PIP = 1306;
        public int OFFSET_PIP_LEN = 16;
        public int OFFSET_PIP_CHANNEL_DATA_LEN = 4;
        public int OFFSET_PIP_CHANNEL_DATA_RESOLUTION = 1;
        public int OFFSET_PIP_CHANNEL_DATA_RESOLUTION_LEN = 1;
        public int OFFSET_PIP_CHANNEL_DATA_QUALITY = 2;
        public int OFFSET_PIP_CHANNEL_DATA_QUALITY_LEN = 1;

        public int OFFSET_RECORD_MODE = 1154;
        public int OFFSET_RECORD_MODE_LEN = 1;

        public int OFFSET_MAIN_STORAGE = 1164;
        public int OFFSET_MAIN_STORAGE_LEN = 1;

        public int OFFSET_LOST_LINK = 1159;
        public int OFFSET_LOST_LINK_LEN = 1;
        /**
         * The alarm period bytes sit near the end of the block, apart from their on/off bytes at
         * 1159 and 1160, so each of these settings produces two modify records.
         */
        public int OFFSET_LOST_LINK_ALARM_PERIOD = 2046;
        public int OFFSET_LOST_LINK_ALARM_PERIOD_LEN = 1;

        public int OFFSET_ALARM_MOTION_DETECTION = 1160;
        public int OFFSET_ALARM_MOTION_DETECTION_LEN = 1;
        public int OFFSET_MOTION_ALARM_PERIOD = 2047;
        public int OFFSET_MOTION_ALARM_PERIOD_LEN = 1;
        public int OFFSET_ALARM_PIR_DETECTION = 1165;

        public int OFFSET_LANGUAGE = 1153;
        public int OFFSET_LANGUAGE_LEN = 1;
        public int OFFSET_DISP_RSSI = 1168;
        public int OFFSET_DISP_RSSI_LEN = 1;
        public int OFFSET_RECORD_DATE_TIME = 1158;
        public int OFFSET_RECORD_DATE_TIME_LEN = 1;
        public int OFFSET_DISP_DATE_TIME = 1170;
        public int OFFSET_DISP_DATE_TIME_LEN = 1;

        public int OFFSET_IDLE_DISPLAY_ACTION = 1161;
        public int OFFSET_IDLE_DISPLAY_ACTION_LEN = 1;
        public int OFFSET_MODE2_SCHEDULE_RECORD = 1326;
        public int OFFSET_PIR_RECORDING_1 = 1322;
        public int OFFSET_PIR_RECORDING_2 = OFFSET_PIR_RECORDING_1 + 1;
        public int OFFSET_PIR_RECORDING_3 = OFFSET_PIR_RECORDING_2 + 1;
        public int OFFSET_PIR_RECORDING_4 = OFFSET_PIR_RECORDING_3 + 1;
        public int OFFSET_IDLE_MODE_INTERVAL = 1167;

        /**
         * Five groups of five 6-byte items, 5*5*6 = 150 bytes, which matches
         * OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_LEN.
         */
        public int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD = 1826;
        public int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_LEN = 150;
        public int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_GROUP = 5;
        public int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEMS_PER_GROUP = 5;
        public int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ENABLE_TYPE = 0;
        public int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_DATE_INDEX = 1;
        public int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_START_HOUR = 2;
        public int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_START_MINUTE = 3;
        public int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_END_HOUR = 4;
        public int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_END_MINUTE = 5;
        /**
         * The item field offsets 0 to 5 fill this 6-byte stride exactly: enable, date, start hour,
         * start minute, end hour, end minute.
         */
        public int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEM_LEN = 6;

        public int OFFSET_SCREEN_POWER_SAVE_INTERVAL = 1815;
        public int OFFSET_SCREEN_POWER_SAVE_INTERVAL_LEN = 1;

        /**
         * These network offsets are decoded by setBinarySetting, but modifySettingbinary writes
         * nothing for them.
         */
        public int OFFSET_NETWORK_DHCP_OR_STATIC_IP = 2015;
        public int OFFSET_NETWORK_DHCP_OR_STATIC_IP_LEN = 1;
        public int OFFSET_NETWORK_IP_ADDRESS = 2018;
        public int OFFSET_NETWORK_IP_ADDRESS_LEN = 4;
        public int OFFSET_NETWORK_NETWORK_SUBNET_MASK = 2022;
        public int OFFSET_NETWORK_NETWORK_SUBNET_MASK_LEN = 4;
        public int OFFSET_NETWORK_NETWORK_DEFAULT_GATEWAY = 2026;
        public int OFFSET_NETWORK_NETWORK_DEFAULT_GATEWAY_LEN = 4;
        public int OFFSET_NETWORK_NETWORK_DNS_SERVER = 2030;
        public int OFFSET_NETWORK_NETWORK_DNS_SERVER_LEN = 4;
        public int OFFSET_NETWORK_NETWORK_SECURITY_CODE = 2034;
        public int OFFSET_NETWORK_NETWORK_SECURITY_CODE_LEN = 12;
    }	
	
	public enum CameraResolution {
		Error,
		VGA,
		CIF;
	    private final static CameraResolution[] values = CameraResolution.values();
	    /**
	     * Maps a raw ordinal to a constant by indexing values(). A negative or too-large ordinal
	     * hits ArrayIndexOutOfBoundsException and yields Error, and ordinal 0 also yields Error
	     * because Error is declared first. The other enums below repeat this pattern.
	     */
	    public static CameraResolution get(int ordinal) {
	        CameraResolution value;
	        try {
	            value = values[ordinal];
	        } catch(ArrayIndexOutOfBoundsException e) {
	            value = Error;
	        }
	        return value;
	    }
	}

	public enum CameraQuality {
		Error,
		HIGH,
		MIDDLE,
		LOW;
	    private final static CameraQuality[] values = CameraQuality.values();
	    public static CameraQuality get(int ordinal) {
	        CameraQuality value;
	        try {
	            value = values[ordinal];
	        } catch(ArrayIndexOutOfBoundsException e) {
	            value = Error;
	        }
	        return value;
	    }			
	}

	public enum MotionSensitivity {
		Error,
		OFF,
		PIR_ON,
		PIR_ON_OR_MOTION_LOW,
		PIR_ON_OR_MOTION_HIGH;
	    private final static MotionSensitivity[] values = MotionSensitivity.values();
	    public static MotionSensitivity get(int ordinal) {
	        MotionSensitivity value;
	        try {
	            value = values[ordinal];
	        } catch(ArrayIndexOutOfBoundsException e) {
	            value = Error;
	        }
	        return value;
	    }			
	}
	
	public enum MotionRecordTime {
		Error,
		Time_30_sec,
		Time_60_sec,
		Time_120_sec;
	    private final static MotionRecordTime[] values = MotionRecordTime.values();
	    public static MotionRecordTime get(int ordinal) {
	        MotionRecordTime value;
	        try {
	            value = values[ordinal];
	        } catch(ArrayIndexOutOfBoundsException e) {
	            value = Error;
	        }
	        return value;
	    }			
	}

	/**
	 * Error comes first, so the wire code is ordinal minus one; the list recordSchedulerEnableMap
	 * does this translation.
	 */
	public enum RecordSchedulerEnable {
		Error,
		Clear,
		Continuous_Recording,
		Motion_Detection_Recording;
	    private final static RecordSchedulerEnable[] values = RecordSchedulerEnable.values();
	    public static RecordSchedulerEnable get(int ordinal) {
	        RecordSchedulerEnable value;
	        try {
	            value = values[ordinal];
	        } catch(ArrayIndexOutOfBoundsException e) {
	            value = Error;
	        }
	        return value;
	    }			
	}

	/**
	 * The constructor's recordSchedulerDateMap lists these constants in the same order without
	 * Error, so wire byte 0 is Mon_Fri and 10 is Everyday.
	 */
	public enum RecordSchedulerDate {
		Error,
		Mon_Fri,
		Mon_Sat,
		Sat_Sun,
		Sun,
		Mun,
		Tue,
		Wed,
		Thr,
		Fri,
		Sat,
		Everyday;
	    private final static RecordSchedulerDate[] values = RecordSchedulerDate.values();
	    public static RecordSchedulerDate get(int ordinal) {
	        RecordSchedulerDate value;
	        try {
	            value = values[ordinal];
	        } catch(ArrayIndexOutOfBoundsException e) {
	            value = Error;
	        }
	        return value;
	    }			
	}

	public enum MainStorage {
		Error,
		USB_Device,
		SD_Card;
	    private final static MainStorage[] values = MainStorage.values();
	    public static MainStorage get(int ordinal) {
	        MainStorage value;
	        try {
	            value = values[ordinal];
	        } catch(ArrayIndexOutOfBoundsException e) {
	            value = Error;
	        }
	        return value;
	    }			
	}

	public enum StorageStatus {
		Error,
		Disable,
		Enable_Without_Cycle,
		Enable_With_Cycle;
	    private final static StorageStatus[] values = StorageStatus.values();
	    public static StorageStatus get(int ordinal) {
	        StorageStatus value;
	        try {
	            value = values[ordinal];
	        } catch(ArrayIndexOutOfBoundsException e) {
	            value = Error;
	        }
	        return value;
	    }			
	}

	public enum MotionDetect {
		Error,
		OFF,
		Time_5_sec,
		Time_10_sec;
	    private final static MotionDetect[] values = MotionDetect.values();
	    public static MotionDetect get(int ordinal) {
	    	MotionDetect value;
	        try {
	            value = values[ordinal];
	        } catch(ArrayIndexOutOfBoundsException e) {
	            value = Error;
	        }
	        return value;
	    }			
	}

	public enum VideoLoss {
		Error,
		OFF,
		Time_5_sec,
		Time_10_sec;
	    private final static VideoLoss[] values = VideoLoss.values();
	    public static VideoLoss get(int ordinal) {
	    	VideoLoss value;
	        try {
	            value = values[ordinal];
	        } catch(ArrayIndexOutOfBoundsException e) {
	            value = Error;
	        }
	        return value;
	    }			
	}

	public enum Language {
		Error,
		English,
		French,
		Spnish,
		German,
		Simp_Ch,
		Trad_Ch,
		Japanese;
	    private final static Language[] values = Language.values();
	    public static Language get(int ordinal) {
	    	Language value;
	        try {
	            value = values[ordinal];
	        } catch(ArrayIndexOutOfBoundsException e) {
	            value = Error;
	        }
	        return value;
	    }			
	}

	public enum IdleDisplay {
		Error,
		Display_QUAD,
		Display_Smart_QUAD,
		Time_10_Sec_Intervals,
		Time_5_Sec_Intervals;
	    private final static IdleDisplay[] values = IdleDisplay.values();
	    public static IdleDisplay get(int ordinal) {
	    	IdleDisplay value;
	        try {
	            value = values[ordinal];
	        } catch(ArrayIndexOutOfBoundsException e) {
	            value = Error;
	        }
	        return value;
	    }			
	}

	public enum PowerSaving {
		Error,
		Screen_Off_Acter_5_Minutes,
		Screen_Off_Acter_10_Minutes,
		Screen_Always_On;
	    private final static PowerSaving[] values = PowerSaving.values();
	    public static PowerSaving get(int ordinal) {
	    	PowerSaving value;
	        try {
	            value = values[ordinal];
	        } catch(ArrayIndexOutOfBoundsException e) {
	            value = Error;
	        }
	        return value;
	    }			
	}	
	
	private String TAG = "RemoteSetting";
    /**
     * Lookup tables from wire byte to enum. List position equals the wire code, so lookup()
     * decodes and indexOf() encodes, and a constant missing from a list, such as Error, encodes as
     * -1, which is the byte 0xFF.
     */
    private ArrayList<RecordSchedulerEnable> recordSchedulerEnableMap = new ArrayList<RecordSchedulerEnable>();
    private ArrayList<RecordSchedulerDate> recordSchedulerDateMap = new ArrayList<RecordSchedulerDate>();
    private ArrayList<Language> languageMap = new ArrayList<Language>();
    private ArrayList<IdleDisplay> idleDisplayMap = new ArrayList<IdleDisplay>();
    private ArrayList<PowerSaving> powerSavingMap = new ArrayList<PowerSaving>();
	
	/**
	 * Only type 3 is decoded; setBinarySetting leaves the schedule lists unchanged for any other
	 * value.
	 */
	private int _schedulerType;
	private boolean _modified;
	/**
	 * Key is a field's offset and value is its length. A LinkedHashMap keeps first-insertion
	 * order, and putting an existing key again keeps its place, so records are emitted in the
	 * order the fields were first changed.
	 */
	private LinkedHashMap<Integer,Integer> _modifyMap;
	/**
	 * Raw copy of the last block passed to setBinarySetting. Every read uses an absolute index, so
	 * the buffer's position does not affect decoding.
	 */
	private ByteBuffer _settings;

	/**
	 * Per-channel state for indices 0 to 3. The ...Modify arrays tell modifySettingbinary which
	 * channels' sub-fields to emit when the shared PIP or motion detection entry is pending.
	 */
	private int[] channelId;
	private boolean[] channelActive;
	private CameraResolution[] channelResolution;
	private boolean[] channelResolutionModify;
	private CameraQuality[] channelQuality;
	private boolean[] channelQualityModify;
	private byte[] channelStopCondition;
	private boolean[] channelStopConditionModify;
	/**
	 * Five lists: indices 0 to 3 hold channels 0 to 3 and index 4 holds the all-channels schedule,
	 * which is group 0 on the wire.
	 */
	private ArrayList<ArrayList<RecordSchedulerItem>> recordSchedulerM3;
	private MotionSensitivity[] channelMotionSensitivity;
	private boolean[] channelMotionSensitivityModify;
	/**
	 * Grid [channel][row][column] of motion detection cells, three by three per channel.
	 */
	private boolean[][][] channelMotionArea = new boolean[4][3][3];
	private boolean[] channelMotionAreaModify = new boolean[4];

	private MainStorage mainStorage;
	private StorageStatus SDCardStorageStatus;
	private StorageStatus USBStorageStatus;
	private VideoLoss videoLoss;
	private MotionDetect motionDetect;
	private Language language;
	private boolean RSSI;
	private boolean recordDateTime;
	private boolean displayDateTime;
	private IdleDisplay idleDisplay;
	private MotionRecordTime motionRecordTime;
	private PowerSaving powerSaving;	
	
	private boolean isStaticIp;
	private String ipAddress;
	private String netMask;
	private String defaultGw;
	private String dnsServer;
	private String securityCode;
	
	/**
	 * Allocates four slots for each per-channel array, fills the lookup tables in wire order, and
	 * creates the five empty schedule lists. Enum fields such as language stay null until
	 * setBinarySetting runs.
	 */
	public RemoteSetting() {
		recordSchedulerM3 = new ArrayList<ArrayList<RecordSchedulerItem>>();
		channelId = new int[4];
		channelActive = new boolean[4];
		channelResolution = new CameraResolution[4];
		channelResolutionModify = new boolean[4];
		channelQuality = new CameraQuality[4];
		channelQualityModify = new boolean[4];
		channelStopCondition = new byte[4];
		channelStopConditionModify = new boolean[4];
		channelMotionSensitivity = new MotionSensitivity[4];
		channelMotionSensitivityModify = new boolean[4];

		// Type 3 is the default, so setBinarySetting decodes the schedule block unless
		// setRecordSchedulerType changes this first.
		_schedulerType = 3;
		
        _modifyMap = new LinkedHashMap<Integer,Integer>();
        
		ipAddress = new String();
		netMask = new String();
		defaultGw = new String();
		dnsServer = new String();
		securityCode = new String();

		// 2052 bytes cover the highest offset read, 2047. ByteBuffer defaults to big-endian, which
		// sets how getInt reads the slave IDs.
		_settings = ByteBuffer.allocate(2052);
		
		recordSchedulerEnableMap.add(RecordSchedulerEnable.Clear);
		recordSchedulerEnableMap.add(RecordSchedulerEnable.Continuous_Recording);
		recordSchedulerEnableMap.add(RecordSchedulerEnable.Motion_Detection_Recording);
		
        recordSchedulerDateMap.add(RecordSchedulerDate.Mon_Fri);
        recordSchedulerDateMap.add(RecordSchedulerDate.Mon_Sat);
        recordSchedulerDateMap.add(RecordSchedulerDate.Sat_Sun);
        recordSchedulerDateMap.add(RecordSchedulerDate.Sun);
        recordSchedulerDateMap.add(RecordSchedulerDate.Mun);
        recordSchedulerDateMap.add(RecordSchedulerDate.Tue);
        recordSchedulerDateMap.add(RecordSchedulerDate.Wed);
        recordSchedulerDateMap.add(RecordSchedulerDate.Thr);
        recordSchedulerDateMap.add(RecordSchedulerDate.Fri);
        recordSchedulerDateMap.add(RecordSchedulerDate.Sat);
        recordSchedulerDateMap.add(RecordSchedulerDate.Everyday);
        
        languageMap.add(Language.English);
        languageMap.add(Language.French);
        languageMap.add(Language.Spnish);
        languageMap.add(Language.German);
        languageMap.add(Language.Simp_Ch);
        languageMap.add(Language.Trad_Ch);
        languageMap.add(Language.Japanese);
        
        idleDisplayMap.add(IdleDisplay.Display_QUAD);
        idleDisplayMap.add(IdleDisplay.Display_Smart_QUAD);
        idleDisplayMap.add(IdleDisplay.Time_10_Sec_Intervals);
        idleDisplayMap.add(IdleDisplay.Time_5_Sec_Intervals);
        
        powerSavingMap.add(PowerSaving.Screen_Off_Acter_5_Minutes);
        powerSavingMap.add(PowerSaving.Screen_Off_Acter_10_Minutes);
        powerSavingMap.add(PowerSaving.Screen_Always_On);		
        
		// one schedule list per channel plus one for all channels
		for(int index = 0; index < Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_GROUP; index++) {
			recordSchedulerM3.add(new ArrayList<RecordSchedulerItem>());
		}		
	}
	
	public void setRecordSchedulerType(int type) {
		_schedulerType = type;
	}
	
	public int getRecordSchedulerType() {
		return _schedulerType;
	}
	
	/**
	 * Copies the block and decodes every field into the typed members, while clearing all pending
	 * modifications. Any byte that matches no case of a switch leaves the previous value in place,
	 * which is null or false before the first call.
	 */
	public void setBinarySetting(ByteBuffer setting) {		
		int index,row,col,channel,day,activeFlags;	
		byte stopCondition = 30;

		// clear, put and flip replace the old contents. put consumes the argument's remaining
		// bytes, and throws BufferOverflowException if more than 2052 remain.
		_settings.clear();
		_settings.put(setting);
		_settings.flip();
		// Resets the change tracking so that only edits made after this parse get encoded.
		_modified = false;
		_modifyMap.clear();
		for(index = 0; index < 4; index++) {
			channelResolutionModify[index] = false;
			channelQualityModify[index] = false;
			channelStopConditionModify[index] = false;
			channelMotionSensitivityModify[index] = false;
			channelMotionAreaModify[index] = false;
		}
		
		// The byte is sign-extended into an int, but only bits 0 to 3 are tested, so the sign does
		// not matter.
		activeFlags = _settings.get(Setting_Offset.OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG);
		for(index = 0; index < 4; index++) {
			byte[] motionArea = new byte[3];
			if((activeFlags & (1 << index)) != 0)
				channelActive[index] = true;
			else
				channelActive[index] = false;
			// Reads 4 bytes big-endian; channel 3 reads offsets 24 to 27.
			channelId[index] = _settings.getInt(Setting_Offset.OFFSET_SLAVE_ID[index]);

			// Resolution byte 0 becomes VGA and 1 becomes CIF; quality bytes 0, 1 and 2 become
			// HIGH, MIDDLE and LOW. modifySettingbinary uses the same codes when it writes them
			// back.
			byte resolution = _settings.get(Setting_Offset.OFFSET_PIP + (index * Setting_Offset.OFFSET_PIP_CHANNEL_DATA_LEN) + Setting_Offset.OFFSET_PIP_CHANNEL_DATA_RESOLUTION);
			byte quality = _settings.get(Setting_Offset.OFFSET_PIP + (index * Setting_Offset.OFFSET_PIP_CHANNEL_DATA_LEN) + Setting_Offset.OFFSET_PIP_CHANNEL_DATA_QUALITY);
			switch(resolution) {
			case 0:
				channelResolution[index] = CameraResolution.VGA;
				break;
			case 1:
				channelResolution[index] = CameraResolution.CIF;
				break;
			}
			switch(quality) {
			case 0:
				channelQuality[index] = CameraQuality.HIGH;
				break;
			case 1:
				channelQuality[index] = CameraQuality.MIDDLE;
				break;
			case 2:
				channelQuality[index] = CameraQuality.LOW;
				break;
			}
			
			// The enable byte (0 off, 1 on) and the sensitivity byte together give one
			// MotionSensitivity. Enable 1 with sensitivity 0 is high, 1 is low and 2 is PIR only.
			byte motionEnable = _settings.get(Setting_Offset.OFFSET_MOTION_DETECTION + (index * Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN) + Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_ENABLE);
			byte motionSensitivity = _settings.get(Setting_Offset.OFFSET_MOTION_DETECTION + (index * Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN) + Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_SENSITIVITY);
			switch (motionEnable){
			case 0://off
				channelMotionSensitivity[index] = MotionSensitivity.OFF;
				break;
			case 1:
				switch (motionSensitivity){
				case 0://h
					channelMotionSensitivity[index] = MotionSensitivity.PIR_ON_OR_MOTION_HIGH;
					break;
				case 1://l
					channelMotionSensitivity[index] = MotionSensitivity.PIR_ON_OR_MOTION_LOW;
					break;
				case 2:
					channelMotionSensitivity[index] = MotionSensitivity.PIR_ON;
					break;
				}
				break;
			}
			
			// the 3x3 area is packed as 9 bits, row by row, starting at the top bit of the first byte
			byte motionArea1 = _settings.get(Setting_Offset.OFFSET_MOTION_DETECTION + (index * Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN) + Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_AREA + 0);
			byte motionArea2 = _settings.get(Setting_Offset.OFFSET_MOTION_DETECTION + (index * Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN) + Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_AREA + 1);
			// For example, motionArea1 = 0xA0 gives row 0 = 0b101 and row 1 = 0. The & 0x07 masks
			// the sign bits that >> copies in from a negative byte.
			motionArea[0] = (byte)((motionArea1 >> 5) & 0x07);
			motionArea[1] = (byte)((motionArea1 >> 2) & 0x07);
			// Row 2 takes bits 1 and 0 of the first byte, shifted up one place, plus bit 7 of the
			// second byte as its lowest bit.
			motionArea[2] = (byte)((((motionArea1 << 1) | ((motionArea2 >> 7) & 0x01)) & 0x07));
			// Bit 2 of each row value maps to column 0, so row value 0b101 sets columns 0 and 2.
			for(row=0; row<3; row++) {
				for(col = 2; col >= 0 ;col--) {
		            if((motionArea[row] & (1 << col)) != 0)
		            	channelMotionArea[index][row][2-col] = true;
		            else
		            	channelMotionArea[index][row][2-col] = false;
				}
			}

			// stopCondition keeps the last channel's value after the loop, so motionRecordTime
			// below is taken from channel 3's byte.
			stopCondition = _settings.get(Setting_Offset.OFFSET_MOTION_DETECTION + (index * Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN) + Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_STOP_CONDITION);
			channelStopCondition[index] = stopCondition;
		}

		switch(_schedulerType) {
		case 3:
			for(channel = 0; channel < Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_GROUP; channel++) {
				// group 0 holds the all-channels schedule, kept at the last list index
				int recordScheduleChannel;
				if(channel == 0)
					recordScheduleChannel = Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_GROUP - 1;
				else
					recordScheduleChannel = channel - 1;
				recordSchedulerM3.get(recordScheduleChannel).clear();
				for(day = 0; day < Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEMS_PER_GROUP; day++) {
		            // For example, wire group 1 (channel 0) at item 2 starts at 1826 + 1*5*6 + 2*6
		            // = 1868.
		            int scheduleItemOffset = Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD + (channel * Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEMS_PER_GROUP * Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEM_LEN) + (day * Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEM_LEN);

		            int enableMode = _settings.get(scheduleItemOffset + Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ENABLE_TYPE);
		            int dateIndex = _settings.get(scheduleItemOffset + Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_DATE_INDEX);
		            int startHour = _settings.get(scheduleItemOffset + Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_START_HOUR);
		            int startMinute = _settings.get(scheduleItemOffset + Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_START_MINUTE);
		            int endHour = _settings.get(scheduleItemOffset + Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_END_HOUR);
		            int endMinute = _settings.get(scheduleItemOffset + Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_END_MINUTE);
	                // Unknown enable or date codes become Error, and the hour and minute bytes are
	                // passed through as signed values.
	                RecordSchedulerItem item = new RecordSchedulerItem();
	                item.setRecordEnableMode(lookup(recordSchedulerEnableMap, enableMode, RecordSchedulerEnable.Error));
	                item.setRecordDateIndex(lookup(recordSchedulerDateMap, dateIndex, RecordSchedulerDate.Error));
	                item.setStartTime(startHour,startMinute);
	                item.setEndTime(endHour,endMinute);
	                recordSchedulerM3.get(recordScheduleChannel).add(item);
				}
			}
			break;
		}
		
        // 30, 60 and 120 all fit in a signed byte. Any other value leaves motionRecordTime
        // unchanged.
        switch(stopCondition) {
        case 30:
        	motionRecordTime = MotionRecordTime.Time_30_sec;
            break;
        case 60:
        	motionRecordTime = MotionRecordTime.Time_60_sec;
            break;
        case 120:
        	motionRecordTime = MotionRecordTime.Time_120_sec;
            break;
        }		

		// Record mode 0 means enabled without cycling and 1 means with cycling; any other value
		// stays Error. The main storage byte then picks which device receives this status (0 = SD
		// card, 1 = USB), and the other device becomes Disable.
		StorageStatus status = StorageStatus.Error;
		byte mainStorage = _settings.get(Setting_Offset.OFFSET_MAIN_STORAGE);
		byte recordMode = _settings.get(Setting_Offset.OFFSET_RECORD_MODE);
        switch(recordMode) {
        case 0:
            status = RemoteSetting.StorageStatus.Enable_Without_Cycle;
            break;
        case 1:
        	status = RemoteSetting.StorageStatus.Enable_With_Cycle;
            break;
        }            
        switch(mainStorage) {
        case 0:
            this.mainStorage = RemoteSetting.MainStorage.SD_Card;
            this.USBStorageStatus = RemoteSetting.StorageStatus.Disable;
            this.SDCardStorageStatus = status;
            break;
        case 1:
            this.mainStorage = RemoteSetting.MainStorage.USB_Device;
            this.SDCardStorageStatus = RemoteSetting.StorageStatus.Disable;
            this.USBStorageStatus = status;
            break;
        }
        
		// Link loss is on only when the on/off byte is 1 and the period byte is 5 or 10. Byte 0
		// gives OFF, and other combinations keep the previous value. The motion alarm below
		// decodes the same way.
		byte lossLink = _settings.get(Setting_Offset.OFFSET_LOST_LINK);
		byte lossLinkAlarm = _settings.get(Setting_Offset.OFFSET_LOST_LINK_ALARM_PERIOD);
        switch (lossLink){
        case 0:
            this.videoLoss = RemoteSetting.VideoLoss.OFF;
            break;
        case 1:
            switch (lossLinkAlarm){
            case 5:
                this.videoLoss = RemoteSetting.VideoLoss.Time_5_sec;
                break;
            case 10:
                this.videoLoss = RemoteSetting.VideoLoss.Time_10_sec;
                break;
            }
            break;
        }
        byte alarmMotion = _settings.get(Setting_Offset.OFFSET_ALARM_MOTION_DETECTION);
        byte alarmPeriod = _settings.get(Setting_Offset.OFFSET_MOTION_ALARM_PERIOD);
        switch (alarmMotion){
        case 0:
            this.motionDetect = RemoteSetting.MotionDetect.OFF;
            break;
        case 1:
            switch (alarmPeriod){
            case 5:
                this.motionDetect = RemoteSetting.MotionDetect.Time_5_sec;
                break;
            case 10:
                this.motionDetect = RemoteSetting.MotionDetect.Time_10_sec;
                break;
            }
            break;
        }
        
        // lookup handles negative bytes from values of 128 and up and falls back to Error, so byte
        // 2 gives Spnish, for example.
        this.language = lookup(languageMap, _settings.get(Setting_Offset.OFFSET_LANGUAGE), Language.Error);
        
        switch (_settings.get(Setting_Offset.OFFSET_DISP_RSSI)){
        case 0:
            this.RSSI = false;
            break;
        case 1:
            this.RSSI = true;
            break;
        }
        
        switch (_settings.get(Setting_Offset.OFFSET_RECORD_DATE_TIME)){
        case 0:
            this.recordDateTime = false;
            break;
        case 1:
            this.recordDateTime = true;
            break;
        }
        
        switch (_settings.get(Setting_Offset.OFFSET_DISP_DATE_TIME)){
        case 0:
            this.displayDateTime = false;
            break;
        case 1:
            this.displayDateTime = true;
            break;
        }
        
        // Only the idle display action is decoded; the interval byte read here does not reach any
        // field.
        int idleMode = _settings.get(Setting_Offset.OFFSET_IDLE_DISPLAY_ACTION);
        int idleInterval = _settings.get(Setting_Offset.OFFSET_IDLE_MODE_INTERVAL);
        this.idleDisplay = lookup(idleDisplayMap, idleMode, IdleDisplay.Error);
        
        int powerSavingMode = _settings.get(Setting_Offset.OFFSET_SCREEN_POWER_SAVE_INTERVAL);
        this.powerSaving = lookup(powerSavingMap, powerSavingMode, PowerSaving.Error);
        
		// Any non-zero byte counts as static IP.
		int ip_dhcp_setting = _settings.get(Setting_Offset.OFFSET_NETWORK_DHCP_OR_STATIC_IP);
		byte[] addressBytes = new byte[4];
		char[] securityCodeChars = new char[Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE_LEN + 1];
		int securityCodeLength = 0;
		if(ip_dhcp_setting == 0)
			isStaticIp = false;
		else
			isStaticIp = true;
		for(index = 0; index < 4; index++)
			addressBytes[index] = _settings.get(Setting_Offset.OFFSET_NETWORK_IP_ADDRESS + index);
		// & 0xff turns signed bytes into the range 0 to 255, so byte -64 prints as 192.
		this.ipAddress = String.format("%d.%d.%d.%d",
				addressBytes[0] & 0xff, addressBytes[1] & 0xff, addressBytes[2] & 0xff, addressBytes[3] & 0xff);
		for(index = 0; index < 4; index++)
			addressBytes[index] = _settings.get(Setting_Offset.OFFSET_NETWORK_NETWORK_SUBNET_MASK + index);
		this.netMask = String.format("%d.%d.%d.%d",
				addressBytes[0] & 0xff, addressBytes[1] & 0xff, addressBytes[2] & 0xff, addressBytes[3] & 0xff);
		for(index = 0; index < 4; index++)
			addressBytes[index] = _settings.get(Setting_Offset.OFFSET_NETWORK_NETWORK_DEFAULT_GATEWAY + index);
		this.defaultGw = String.format("%d.%d.%d.%d", 
				addressBytes[0] & 0xff, addressBytes[1] & 0xff, addressBytes[2] & 0xff, addressBytes[3] & 0xff);
		for(index = 0; index < 4; index++)
			addressBytes[index] = _settings.get(Setting_Offset.OFFSET_NETWORK_NETWORK_DNS_SERVER + index);
		this.dnsServer = String.format("%d.%d.%d.%d", 
				addressBytes[0] & 0xff, addressBytes[1] & 0xff, addressBytes[2] & 0xff, addressBytes[3] & 0xff);
		// A 0xFF byte is stored as 0. Only non-zero characters are counted, and the string is then
		// cut to that many characters from the start.
		for(index = 0; index < Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE_LEN; index++) {
			char securityCodeC = (char)(_settings.get(Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE + index) & 0xff);
			if(securityCodeC != 255) {
				securityCodeChars[index] = securityCodeC;
				if(securityCodeChars[index] != 0)
					securityCodeLength++;
			}
			else
				securityCodeChars[index] = 0;
		}
		this.securityCode = String.copyValueOf(securityCodeChars, 0, securityCodeLength);
	}
	
	/**
	 * Returns fallback for any index outside the list, including negative values from signed
	 * bytes.
	 */
	private static <T> T lookup(ArrayList<T> map, int index, T fallback) {
		if((index < 0) || (index >= map.size()))
			return fallback;
		return map.get(index);
	}
	
	/**
	 * True while any field is waiting to be encoded. It becomes false after setBinarySetting or
	 * modifySettingbinary.
	 */
	public boolean isModified() {
		return !_modifyMap.isEmpty();
	}
	
	private ByteBuffer binarySetting() {
		return _settings;
	}
	
	/**
	 * Builds the change packet from the current field values, not from _settings, so a field that
	 * setBinarySetting could not decode still goes out as its current value. Each call consumes
	 * the pending set, and a second call without new setters returns an empty buffer.
	 */
	public ByteBuffer modifySettingbinary() {
		int index,channel,row,column,day;
		byte value;
		// 2072 bytes is room for every case's records at once. The buffer is returned flipped, so
		// its limit is the packet length and an empty packet has a limit of 0.
		ByteBuffer modifyBinary = ByteBuffer.allocate(2072).order(ByteOrder.BIG_ENDIAN);
		LinkedHashMap<Integer,Integer> modifyMap = new LinkedHashMap<Integer,Integer>();
		modifyBinary.clear();
		// Copying and then clearing _modifyMap lets setters called later start a fresh set while
		// this loop works from its snapshot.
		if(!_modifyMap.isEmpty()) {
			Log.d("Remote Setting", "modifySettingbinary");
			modifyMap.putAll(_modifyMap);
			_modifyMap.clear();
			
			for(Map.Entry<Integer, Integer> entry: modifyMap.entrySet()){
				int offset = entry.getKey();
				int len = entry.getValue();
				int type = 0;
				value = 0;
				Log.d("Remote Setting", "Offset " + offset + " len " + len);
				// Offsets that match no case, and the cases that only break, add nothing to the
				// packet.
				switch(offset) {
				// Rebuilds the whole flag byte from all four channels, so a change to one channel
				// also resends the other three bits.
				case Setting_Offset.OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG:
					modifyBinary.putShort((short)Setting_Offset.OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG);
					modifyBinary.putShort((short)Setting_Offset.OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG_LEN);
					for(index = 0; index < 4; index++) {
						if(channelActive[index] == true)
							value |= 1 << index;
					}
					modifyBinary.put(value);
					break;
				// A single PIP entry covers all channels; only channels with a raised flag emit
				// 1-byte resolution or quality records. The flags are reset only by
				// setBinarySetting, so a channel flagged once is written again each time this
				// entry is pending.
				case Setting_Offset.OFFSET_PIP:
					for(index = 0; index < 4; index++) {
						if(channelResolutionModify[index] == true) {
							modifyBinary.putShort((short) (Setting_Offset.OFFSET_PIP + (index * Setting_Offset.OFFSET_PIP_CHANNEL_DATA_LEN) + Setting_Offset.OFFSET_PIP_CHANNEL_DATA_RESOLUTION));
							modifyBinary.putShort((short) (Setting_Offset.OFFSET_PIP_CHANNEL_DATA_RESOLUTION_LEN));
							switch(channelResolution[index]) {
							case VGA:
								type = 0;
								break;
							case CIF:
								type = 1;
								break;
							}
							modifyBinary.put((byte) type);
						}
						value = 0;
						type = 0;
						if(channelQualityModify[index] == true) {
							modifyBinary.putShort((short) (Setting_Offset.OFFSET_PIP + (index * Setting_Offset.OFFSET_PIP_CHANNEL_DATA_LEN) + Setting_Offset.OFFSET_PIP_CHANNEL_DATA_QUALITY));
							modifyBinary.putShort((short) (Setting_Offset.OFFSET_PIP_CHANNEL_DATA_QUALITY_LEN));
							switch(channelQuality[index]) {
							case HIGH:
								type = 0;
								break;
							case MIDDLE:
								type = 1;
								break;
							case LOW:
								type = 2;
								break;
							}
							modifyBinary.put((byte) type);
						}
					}
					break;
				// Writes the cycle code for whichever device mainStorage names: 1 for
				// Enable_With_Cycle, and 0 for both Enable_Without_Cycle and Disable.
				case Setting_Offset.OFFSET_RECORD_MODE:
					modifyBinary.putShort((short)offset);
					modifyBinary.putShort((short)len);
					switch(mainStorage) {
					case USB_Device:
						switch(USBStorageStatus) {
						case Disable:
							break;
						case Enable_Without_Cycle:
							value = 0;
							break;
						case Enable_With_Cycle:
							value = 1;
							break;
						}
						break;
					case SD_Card:
						switch(SDCardStorageStatus) {
						case Disable:
							break;
						case Enable_Without_Cycle:
							value = 0;
							break;
						case Enable_With_Cycle:
							value = 1;
							break;
						}
						break;
					}
					modifyBinary.put(value);
					break;
				case Setting_Offset.OFFSET_MAIN_STORAGE:
					modifyBinary.putShort((short)offset);
					modifyBinary.putShort((short)len);
					switch(mainStorage) {
					case USB_Device:
						value = 1;
						break;
					case SD_Card:
						value = 0;
						break;
					}
					modifyBinary.put(value);
					break;
				case Setting_Offset.OFFSET_LOST_LINK:
					modifyBinary.putShort((short)offset);
					modifyBinary.putShort((short)len);
					if(videoLoss == RemoteSetting.VideoLoss.OFF)
						value = 0;
					else
						value = 1;
					modifyBinary.put(value);
					break;
				// VideoLoss OFF leaves value at 0, so no period record is written and only the
				// on/off byte goes out. The motion alarm period case works the same way.
				case Setting_Offset.OFFSET_LOST_LINK_ALARM_PERIOD:
					switch(videoLoss) {
					case Time_5_sec:
						value = 5;
						break;
					case Time_10_sec:
						value = 10;
						break;
					}
					if(value > 0) {
						modifyBinary.putShort((short)offset);
						modifyBinary.putShort((short)len);
						modifyBinary.put(value);
					}
					break;
				case Setting_Offset.OFFSET_ALARM_MOTION_DETECTION:
					modifyBinary.putShort((short)offset);
					modifyBinary.putShort((short)len);
					if(motionDetect == RemoteSetting.MotionDetect.OFF)
						value = 0;
					else
						value = 1;
					modifyBinary.put(value);
					break;
				case Setting_Offset.OFFSET_MOTION_ALARM_PERIOD:
					switch(motionDetect) {
					case Time_5_sec:
						value = 5;
						break;
					case Time_10_sec:
						value = 10;
						break;
					}
					if(value > 0) {
						modifyBinary.putShort((short)offset);
						modifyBinary.putShort((short)len);
						modifyBinary.put(value);
					}
					break;
				// indexOf gives the wire code, for example German becomes 3.
				case Setting_Offset.OFFSET_LANGUAGE:
					modifyBinary.putShort((short)offset);
					modifyBinary.putShort((short)len);
					value = (byte)languageMap.indexOf(language);
					modifyBinary.put(value);
					break;
				case Setting_Offset.OFFSET_DISP_RSSI:
					modifyBinary.putShort((short)offset);
					modifyBinary.putShort((short)len);
					if(RSSI == false)
						value = 0;
					else
						value = 1;
					modifyBinary.put(value);
					break;
				case Setting_Offset.OFFSET_RECORD_DATE_TIME:
					modifyBinary.putShort((short)offset);
					modifyBinary.putShort((short)len);
					if(recordDateTime == false)
						value = 0;
					else
						value = 1;
					modifyBinary.put(value);
					break;
				case Setting_Offset.OFFSET_DISP_DATE_TIME:
					modifyBinary.putShort((short)offset);
					modifyBinary.putShort((short)len);
					if(displayDateTime == false)
						value = 0;
					else
						value = 1;
					modifyBinary.put(value);
					break;
				case Setting_Offset.OFFSET_IDLE_DISPLAY_ACTION:
					modifyBinary.putShort((short)offset);
					modifyBinary.putShort((short)len);
					value = (byte)idleDisplayMap.indexOf(idleDisplay);
					modifyBinary.put(value);
					break;
				case Setting_Offset.OFFSET_IDLE_MODE_INTERVAL:
					break;
				// One motion detection entry covers every channel. For each flagged channel this
				// writes the enable byte, then the sensitivity byte only when enabled, then the
				// area and the stop condition, each as its own record.
				case Setting_Offset.OFFSET_MOTION_DETECTION:
					for(channel = 0; channel < 4; channel++) {
						if(channelMotionSensitivityModify[channel]) {
							modifyBinary.putShort((short) (offset + channel * Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_ENABLE));
							modifyBinary.putShort((short) Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_ENABLE_LEN);
							switch (channelMotionSensitivity[channel]){
							case OFF:
								value = 0;
								break;
							case PIR_ON:
								value = 1;
								type = 2;
								break;
							case PIR_ON_OR_MOTION_HIGH:
								value = 1;
								type = 0;
								break;
							case PIR_ON_OR_MOTION_LOW:
								value = 1;
								type = 1;
								break;
							}
							modifyBinary.put(value);
							if(value == 1) {
								modifyBinary.putShort((short) (offset + channel * Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_SENSITIVITY));
								modifyBinary.putShort((short) Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_SENSITIVITY_LEN);
								modifyBinary.put((byte) type);
							}
						}
						if(channelMotionAreaModify[channel]) {
							modifyBinary.putShort((short) (offset + channel * Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_AREA));
							modifyBinary.putShort((short) Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_AREA_LEN);
							value = 0;
							type = 0;
							// This inverts the decode: cells (0,0) to (2,1) fill bits 7 down to 0
							// of the first byte, and cell (2,2) becomes bit 7 of the second byte.
							// For example, cells (0,0) and (0,2) alone give 0xA0 and 0x00.
							for(row = 0; row < 3; row++) {
								for(column = 0; column < 3; column++) {
									if((row == 2) && (column == 2)) {
										if(channelMotionArea[channel][row][column] == true)
											type |= 1 << 7;
									}
									else {
										if(channelMotionArea[channel][row][column] == true)
											value |= 1 << (7 - (row * 3 + column));
									}
								}
							}
							modifyBinary.put(value);
							modifyBinary.put((byte) type);
							value = 0;
							// Zero-fills area bytes 2 to 7 so the record carries the full 8-byte
							// length it declares.
							for(index = 2; index < Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_AREA_LEN; index++) {
								modifyBinary.put(value);								
							}
						}						
						// The stop condition byte is copied as stored; setMotionRecordTime sets
						// all four channels to the same value.
						if(channelStopConditionModify[channel]) {
							modifyBinary.putShort((short) (offset + channel * Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_STOP_CONDITION));
							modifyBinary.putShort((short) Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_STOP_CONDITION_LEN);
							value = channelStopCondition[channel];
							modifyBinary.put(value);
						}
					}
					break;
				case Setting_Offset.OFFSET_MODE2_SCHEDULE_RECORD:
					break;
				// Always writes the full 150 bytes in wire group order: the all-channels list
				// (index 4) first, then channels 0 to 3, matching the read mapping. Each list
				// needs at least five items, or get(day) throws IndexOutOfBoundsException.
				case Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD:
					modifyBinary.putShort((short) Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD);
					modifyBinary.putShort((short) Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_LEN);
					for(day = 0; day < Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEMS_PER_GROUP; day++) {
						RecordSchedulerItem item = recordSchedulerM3.get(Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_GROUP - 1).get(day);
						modifyBinary.put((byte) recordSchedulerEnableMap.indexOf(item.recordEnableMode()));
						modifyBinary.put((byte) recordSchedulerDateMap.indexOf(item.recordDateIndex()));
						modifyBinary.put((byte) item.recordStartHour());
						modifyBinary.put((byte) item.recordStartMinute());
						modifyBinary.put((byte) item.recordEndHour());
						modifyBinary.put((byte) item.recordEndMinute());
					}
					for(channel = 0; channel < 4; channel++) {
						for(day = 0; day < Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEMS_PER_GROUP; day++) {
							RecordSchedulerItem item = recordSchedulerM3.get(channel).get(day);
							modifyBinary.put((byte) recordSchedulerEnableMap.indexOf(item.recordEnableMode()));
							modifyBinary.put((byte) recordSchedulerDateMap.indexOf(item.recordDateIndex()));
							modifyBinary.put((byte) item.recordStartHour());
							modifyBinary.put((byte) item.recordStartMinute());
							modifyBinary.put((byte) item.recordEndHour());
							modifyBinary.put((byte) item.recordEndMinute());
						}
					}
					break;
				case Setting_Offset.OFFSET_SCREEN_POWER_SAVE_INTERVAL:
					modifyBinary.putShort((short)offset);
					modifyBinary.putShort((short)len);
					value = (byte)powerSavingMap.indexOf(powerSaving);
					modifyBinary.put(value);
					break;
				case Setting_Offset.OFFSET_NETWORK_DHCP_OR_STATIC_IP:
				case Setting_Offset.OFFSET_NETWORK_IP_ADDRESS:				
				case Setting_Offset.OFFSET_NETWORK_NETWORK_SUBNET_MASK:
				case Setting_Offset.OFFSET_NETWORK_NETWORK_DEFAULT_GATEWAY:
				case Setting_Offset.OFFSET_NETWORK_NETWORK_DNS_SERVER:				
				case Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE:
					break;
				}
			}
			modifyBinary.flip();
			Log.d("Remote Setting", "modifyBinary " + modifyBinary.limit());
		}
		else {
			modifyBinary.flip();			
		}
		return modifyBinary;
	}
	
	/**
	 * There is no range check, so a channel outside 0 to 3 throws ArrayIndexOutOfBoundsException.
	 */
	public int getChannelId(int channel) {
		return channelId[channel];
	}
	
	/**
	 * Channels outside 0 to 3 return false instead of throwing, as the other per-channel getters
	 * do with Error or null.
	 */
	public boolean getChannelActive(int channel) {
		boolean active;
		if((channel < 0) || (channel > 3))
			active = false;
		else
			active = channelActive[channel];
		return active;
	}
	
	/**
	 * Out-of-range channels are ignored and nothing is marked for sending.
	 */
	public void setChannelActive(int channel, boolean active) {
		if((channel < 0) || (channel > 3))
			return;
		channelActive[channel] = active;
		_modifyMap.put(Setting_Offset.OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG, Setting_Offset.OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG_LEN);
	}
	
	public CameraResolution getChannelResolution(int channel) {
		CameraResolution resolution;
		if((channel < 0) || (channel > 3))
			resolution = CameraResolution.Error;
		else
			resolution = channelResolution[channel];
		return resolution;
	}

	/**
	 * Sets the channel flag and the shared PIP entry so that only this channel's resolution record
	 * gets emitted.
	 */
	public void setChannelResolution(int channel, CameraResolution resolution) {
		if((channel < 0) || (channel > 3))
			return;
		channelResolution[channel] = resolution;
		channelResolutionModify[channel] = true;
		_modifyMap.put(Setting_Offset.OFFSET_PIP, Setting_Offset.OFFSET_PIP_LEN);
	}
	
	public CameraQuality getChannelQuality(int channel) {
		CameraQuality quality;
		if((channel < 0) || (channel > 3))
			quality = CameraQuality.Error;
		else
			quality = channelQuality[channel];
		return quality;		
	}

	public void setChannelQuality(int channel, CameraQuality quality) {
		if((channel < 0) || (channel > 3))
			return;
		channelQuality[channel] = quality;
		channelQualityModify[channel] = true;
		_modifyMap.put(Setting_Offset.OFFSET_PIP, Setting_Offset.OFFSET_PIP_LEN);		
	}
	
	public MotionSensitivity getChannelMotionSensitivity(int channel) {
		MotionSensitivity sensitivity;
		if((channel < 0) || (channel > 3))
			sensitivity = MotionSensitivity.Error;
		else
			sensitivity = channelMotionSensitivity[channel];
		return sensitivity;
	}
	
	/**
	 * Only the enable and sensitivity bytes are sent for this channel; the stop condition and area
	 * have their own flags.
	 */
	public void setChannelMotionSensitivity(int channel, MotionSensitivity sensitivity) {
		if((channel < 0) || (channel > 3))
			return;
		channelMotionSensitivity[channel] = sensitivity;
		channelMotionSensitivityModify[channel] = true;		
		_modifyMap.put(Setting_Offset.OFFSET_MOTION_DETECTION, Setting_Offset.OFFSET_MOTION_DETECTION_LEN);
	}
	
	/**
	 * Returns the stored list itself. Editing it changes the values that get encoded but does not
	 * mark the schedule as pending, so call a setter to have it sent.
	 */
	public ArrayList<RecordSchedulerItem> getRecordSchedulerM3ByChannel(int channel) {
		ArrayList<RecordSchedulerItem> schedule;
		if((channel < 0) || (channel > 3))
			schedule = null;
		else
			schedule = recordSchedulerM3.get(channel);
		return schedule;
	}
	
	/**
	 * Index 4 is the all-channels slot, which is wire group 0.
	 */
	public ArrayList<RecordSchedulerItem> getRecordSchedulerM3AllChannels() {
		return recordSchedulerM3.get(4);
	}
	
	/**
	 * Replaces the list object and marks the whole 150-byte schedule block, so every group gets
	 * resent.
	 */
	public void setRecordSchedulerM3ByChannel(int channel, ArrayList<RecordSchedulerItem> schedule) {
		if((channel < 0) || (channel > 3))
			return;
		recordSchedulerM3.set(channel, schedule);
		_modifyMap.put(Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD, Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_LEN);
	}	
	
	public void setRecordSchedulerM3AllChannels(ArrayList<RecordSchedulerItem> schedule) {
		recordSchedulerM3.set(4, schedule);		
		_modifyMap.put(Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD, Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_LEN);
	}	
	
	/**
	 * A channel in range returns the live grid, which can be changed without marking it for
	 * sending; out-of-range channels get a new all-false grid.
	 */
	public boolean[][] getChannelMotionArea(int channel) {
		boolean[][] motionArea;
		if((channel < 0) || (channel > 3))
			motionArea = new boolean[3][3];
		else
			motionArea = channelMotionArea[channel];
		return motionArea;
	}
	
	/**
	 * Copies cell by cell, so the caller keeps its own array. motionArea must be at least 3 by 3.
	 */
	public void setChannelMotionArea(int channel, boolean[][] motionArea) {
		if((channel < 0) || (channel > 3))
			return;
		for(int row = 0; row < 3; row++) {
			for(int column = 0; column < 3; column++)
				channelMotionArea[channel][row][column] = motionArea[row][column];
		}
		channelMotionAreaModify[channel] = true;
		_modifyMap.put(Setting_Offset.OFFSET_MOTION_DETECTION, Setting_Offset.OFFSET_MOTION_DETECTION_LEN);
	}

	public MotionRecordTime getMotionRecordTime() {
		return this.motionRecordTime;
	}
	
	/**
	 * Error keeps the default of 30. The value is stored as every channel's stop condition, which
	 * setBinarySetting later reads back from channel 3.
	 */
	public void setMotionRecordTime(MotionRecordTime recordTime) {
		byte value = 30;
		this.motionRecordTime = recordTime;
        switch(recordTime) {
        case Time_30_sec:
        	value = 30;
            break;
        case Time_60_sec:
        	value = 60;
            break;
        case Time_120_sec:
        	value = 120;
            break;
        }
		for(int index = 0; index < 4; index++) {
			this.channelStopCondition[index] = value;
			this.channelStopConditionModify[index] = true;
		}
		_modifyMap.put(Setting_Offset.OFFSET_MOTION_DETECTION, Setting_Offset.OFFSET_MOTION_DETECTION_LEN);
	}
	
	public MotionDetect getMotionDetect() {
		return motionDetect;
	}
	
	/**
	 * Marks both the on/off byte and the period byte. The period record is skipped when detect is
	 * OFF or Error.
	 */
	public void setMotionDetect(MotionDetect detect) {
		motionDetect = detect;
		_modifyMap.put(Setting_Offset.OFFSET_ALARM_MOTION_DETECTION, Setting_Offset.OFFSET_ALARM_MOTION_DETECTION_LEN);
		_modifyMap.put(Setting_Offset.OFFSET_MOTION_ALARM_PERIOD, Setting_Offset.OFFSET_MOTION_ALARM_PERIOD_LEN);
	}
	
	public VideoLoss getVideoLoss() {
		return videoLoss;
	}
	
	/**
	 * Works like setMotionDetect, using the link-loss on/off byte and its period byte.
	 */
	public void setVideoLoss(VideoLoss loss) {
		videoLoss = loss;
		_modifyMap.put(Setting_Offset.OFFSET_LOST_LINK, Setting_Offset.OFFSET_LOST_LINK_LEN);
		_modifyMap.put(Setting_Offset.OFFSET_LOST_LINK_ALARM_PERIOD, Setting_Offset.OFFSET_LOST_LINK_ALARM_PERIOD_LEN);
	}
	
	public Language getLanguage() {
		return language;
	}
	
	public void setLanguage(Language lang) {
		language = lang;
		_modifyMap.put(Setting_Offset.OFFSET_LANGUAGE, Setting_Offset.OFFSET_LANGUAGE_LEN);
	}
	
	public boolean getRSSI() {
		return RSSI;
	}
	
	public void setRSSI(boolean rssi) {
		RSSI = rssi;
		_modifyMap.put(Setting_Offset.OFFSET_DISP_RSSI, Setting_Offset.OFFSET_DISP_RSSI_LEN);
	}
	
	public boolean getDisplayDateTime() {
		return displayDateTime;
	}
	
	public void setDisplayDateTime(boolean dateTime) {
		displayDateTime = dateTime;
		_modifyMap.put(Setting_Offset.OFFSET_DISP_DATE_TIME, Setting_Offset.OFFSET_DISP_DATE_TIME_LEN);
	}
	
	public boolean getRecordDateTime() {
		return recordDateTime;
	}
	
	public void setRecordDateTime(boolean dateTime) {
		recordDateTime = dateTime;
		_modifyMap.put(Setting_Offset.OFFSET_RECORD_DATE_TIME, Setting_Offset.OFFSET_RECORD_DATE_TIME_LEN);
	}
	
	public IdleDisplay getIdleDisplay() {
		return idleDisplay;
	}
	
	public void setIdleDisplay(IdleDisplay idle) {
		idleDisplay = idle;
		_modifyMap.put(Setting_Offset.OFFSET_IDLE_DISPLAY_ACTION, Setting_Offset.OFFSET_IDLE_DISPLAY_ACTION_LEN);
	}
	
	public PowerSaving getPowerSaving() {
		return powerSaving;
	}
	
	public void setPowerSaving(PowerSaving power) {
		powerSaving = power;
		_modifyMap.put(Setting_Offset.OFFSET_SCREEN_POWER_SAVE_INTERVAL, Setting_Offset.OFFSET_SCREEN_POWER_SAVE_INTERVAL_LEN);
	}

	public RemoteSetting.StorageStatus getUSBStorageStatus() {
		return USBStorageStatus;
	}
	
	/**
	 * Marks main storage and record mode together, since the encoder writes the record mode from
	 * whichever device mainStorage names. A status set for the other device is therefore not sent.
	 */
	public void setUSBStorageStatus(StorageStatus status) {
		USBStorageStatus = status;
		_modifyMap.put(Setting_Offset.OFFSET_MAIN_STORAGE, Setting_Offset.OFFSET_MAIN_STORAGE_LEN);
		_modifyMap.put(Setting_Offset.OFFSET_RECORD_MODE, Setting_Offset.OFFSET_RECORD_MODE_LEN);
	}
	
	public RemoteSetting.StorageStatus getSDCardStorageStatus() {
		return SDCardStorageStatus;
	}
	
	public void setSDCardStorageStatus(StorageStatus status) {
		SDCardStorageStatus = status;
		_modifyMap.put(Setting_Offset.OFFSET_MAIN_STORAGE, Setting_Offset.OFFSET_MAIN_STORAGE_LEN);
		_modifyMap.put(Setting_Offset.OFFSET_RECORD_MODE, Setting_Offset.OFFSET_RECORD_MODE_LEN);
	}
	
	public RemoteSetting.MainStorage getMainStorage() {
		return mainStorage;
	}
	
	/**
	 * Storage byte 0 is the SD card and 1 is USB; the record mode is re-sent from the new device's
	 * status.
	 */
	public void setMainStorage(MainStorage storage) {
		mainStorage = storage;
		_modifyMap.put(Setting_Offset.OFFSET_MAIN_STORAGE, Setting_Offset.OFFSET_MAIN_STORAGE_LEN);
		_modifyMap.put(Setting_Offset.OFFSET_RECORD_MODE, Setting_Offset.OFFSET_RECORD_MODE_LEN);
	}
	
	public boolean netIsStaticIp() {
		return isStaticIp;
	}
	
	/**
	 * In DHCP mode this and the other address getters return an empty string, even though the
	 * parsed address is kept.
	 */
	public String getIpAddress() {
		if(isStaticIp)
			return ipAddress;
		else
			return new String();
	}
	
	public String getNetMask() {
		if(isStaticIp)
			return netMask;
		else
			return new String();
	}
	
	public String getDefaultGw() {
		if(isStaticIp)
			return defaultGw;
		else
			return new String();
	}
	
	public String getDnsServer() {
		if(isStaticIp)
			return dnsServer;
		else
			return new String();	
	}
	
	/**
	 * Holds the characters decoded by setBinarySetting, with 0xFF bytes dropped, whether or not
	 * the IP is static.
	 */
	public String getSecurityCode() {
		return securityCode;
	}
	
		
}
