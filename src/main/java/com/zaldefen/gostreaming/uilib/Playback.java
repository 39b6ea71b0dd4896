/*
 * Holds the state of one recorded-stream playback: storage and channel, a target date and time,
 * play, reverse and finish flags, and a speed. setPlayed(true) sets forward speed 1, and
 * setPlayed(false) stops at speed 0. setForward and setReverse raise speed to 4 only from a
 * playing or reversing state. Other setters and getters just store and return values.
 */
package com.zaldefen.gostreaming.uilib;

public class Playback {
	
	private String storage;
	private int channelId = -1;
	private int year = 0;
	private short month = 0;
	private short day = 0;
	private short hour = 0;
	private short minute = 0;
	private short second = 0;
	private boolean isPlayed = false;
	private boolean isReverse = false;
	private boolean isFinish = false;
	private int speed = 0;
	private boolean setFileOk = false;

	public Playback(String storage, int channelId){
		this.storage = storage;
		this.channelId = channelId;
	}
	
	public void setDate(int year, short month, short day){
		this.year = year;
		this.month = month;
		this.day = day;
	}
	
	public void setTime(short hour, short minute, short second){
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}
	
	public void setPlayed(boolean flag){
		isPlayed = flag;
		if(isPlayed){
			isReverse = false;
			speed = 1;
		}
		else{
			isReverse = false;
			speed = 0;
		}
	}
	
	/**
	 * Switches a reverse play to forward at speed 4. Otherwise it speeds up forward play to 4 and
	 * leaves a stopped playback unchanged.
	 */
	public void setForward(){
		if(isReverse){
			isReverse = false;
			speed = 4;
		}
		else if(isPlayed)
			speed = 4;
	}
	
	/**
	 * Does nothing when already reversing or when not playing, so reverse starts only from forward
	 * play.
	 */
	public void setReverse(){
		if(!isReverse && isPlayed){
			isReverse = true;
			speed = 4;
		}
	}
	
	/**
	 * Clears isPlayed but leaves speed and isReverse as they were; clearFinished resets only the
	 * finish flag.
	 */
	public void setFinished(){
		isFinish = true;
		isPlayed = false;
	}
	
	public void clearFinished(){
		isFinish = false;
	}
	
	public String getStorage(){
		return storage;
	}
	
	public int getChannel(){
		return channelId;
	}
	
	public void clearSetFile(){
		setFileOk = false;
	}
	
	public void setFileOK(){
		setFileOk = true;
	}
	
	public boolean isSetFileOK(){
		return setFileOk;
	}
	
	public int getYear(){
		return year;
	}
	
	public short getMonth(){
		return month;
	}
	
	public short getDay(){
		return day;
	}
	
	public short getHour(){
		return hour;
	}
	
	public short getMinute(){
		return minute;
	}
	
	public short getSecond(){
		return second;
	}
	
	public boolean getIsPlayed(){
		return isPlayed;
	}
	
	public boolean getIsReverse(){
		return isReverse;
	}
	
	public boolean getIsFinished(){
		return isFinish;
	}
	
	public int getSpeed(){
		return speed;
	}
	
	private void changeSpeed() {
		int speed = this.speed;
	}
	
}
