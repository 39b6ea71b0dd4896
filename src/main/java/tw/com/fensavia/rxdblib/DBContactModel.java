/*
 * Carries one row of the settings table between DBHelper and the screens, with a getter and setter
 * for each column. Because it is Serializable, it can be put into an Intent extra.
 */
package tw.com.fensavia.rxdblib;

import java.io.Serializable;

public class DBContactModel implements Serializable {
	private static final long serialVersionUID = 3230279493490016559L;
	/**
	 * Stays 0 until setId is called; DBHelper.get and getById fill it from the row key.
	 */
	private long _id;
	private String _name;
	private String _rxid;
	private String _rxpw;
	/**
	 * One nibble per channel, so 0x1111 means all four channels are on.
	 */
	private int _channels = 0x1111;
	private String _phoneName;
	private int _pushSetting;

	private String _serverAddress;
	private int _serverPort;
	
	public DBContactModel(){
		_pushSetting = 0;
	}
	
	public void setId(long id){
		_id = id;
	}
	
	public long getId(){
		return _id;
	}
	
	public void setName(String name){
		_name = name;
	}
	
	public String getName(){
		return _name;
	}
	
	public void setRxId(String RxId){
		_rxid = RxId;
	}
	
	public String getRxId(){
		// Spaces are removed on every read, so DBHelper.add and update store the ID without them;
		// setRxId must be given a non-null value first.
		return _rxid.replaceAll(" ", "");
	}
	
	public void setRxPw(String RxPw){
		_rxpw = RxPw;
	}
	
	public String getRxPw(){
		return _rxpw;
	}
	
	public void setChannels(int channels){
		_channels = channels;
	}
	
	public int getChannels(){
		return _channels;
	}
	
	public void setServerAddress(String serverAddress){
		_serverAddress = serverAddress;
	}
	
	public String getServerAddress(){
		return _serverAddress;
	}
	
	public void setServerPort(int serverPort){
		_serverPort = serverPort;
	}
	
	public int getServerPort(){
		return _serverPort;
	}
	
	public void setPhoneName(String name){
		_phoneName = name;
	}
	
	public String getPhoneName(){
		return _phoneName;
	}
	
	public void setPushSetting(int setting){
		_pushSetting = setting;
	}
	
	public int getPushSetting(){
		return _pushSetting;
	}
}
