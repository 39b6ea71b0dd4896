/*
 * Mutable holder for one recording-schedule entry: an enable mode, a day selection from
 * RemoteSetting, and start and end times kept as separate hour and minute fields. A new item
 * defaults to Clear, Everyday and 00:00 to 00:00. Getters and setters pass values straight
 * through, with no range check and no check that the end comes after the start.
 */
package tw.com.fensavia.streaminglib;

import tw.com.fensavia.streaminglib.RemoteSetting.RecordSchedulerDate;
import tw.com.fensavia.streaminglib.RemoteSetting.RecordSchedulerEnable;

public class RecordSchedulerItem {
	private RecordSchedulerEnable recordMode = RecordSchedulerEnable.Clear;
	private RecordSchedulerDate recordDate = RecordSchedulerDate.Everyday;
	private int startHourOfDate = 0;
	private int startMinuteOfHour = 0;
	private int endHourOfDate = 0;
	private int endMinuteOfHour = 0;
	
	public RecordSchedulerItem() {
		super();
	}
	
	/**
	 * Arguments are stored exactly as given, null enum values included.
	 */
	public RecordSchedulerItem(RecordSchedulerEnable recordEnable, RecordSchedulerDate dateIdx, int startHour, int startMin, int endHour, int endMin) {
		super();
		this.recordMode = recordEnable;
		this.recordDate = dateIdx;
		this.startHourOfDate = startHour;
		this.startMinuteOfHour = startMin;
		this.endHourOfDate = endHour;
		this.endMinuteOfHour = endMin;
	}
	
	public RecordSchedulerEnable recordEnableMode() {
		return this.recordMode;
	}
	public RecordSchedulerDate recordDateIndex() {
		return this.recordDate;
	}
	public int recordStartHour() {
		return this.startHourOfDate;
	}
	public int recordStartMinute() {
		return this.startMinuteOfHour;
	}
	public int recordEndHour() {
		return this.endHourOfDate;
	}
	public int recordEndMinute() {
		return this.endMinuteOfHour;
	}
	
	////////////////////////////// Set //////////////////////////////////////
	public void setRecordEnableMode(RecordSchedulerEnable mode) {
		this.recordMode = mode;
	}
	public void setRecordDateIndex(RecordSchedulerDate index) {
		this.recordDate = index;
	}
	/**
	 * Hour and minute are stored as passed; setStartTime(25, 90), for example, is kept unchanged.
	 */
	public void setStartTime(int hour,int minute) {
		this.startHourOfDate = hour;
		this.startMinuteOfHour = minute;
	}
	public void setEndTime(int hour,int minute) {
		this.endHourOfDate = hour;
		this.endMinuteOfHour = minute;
	}
}
