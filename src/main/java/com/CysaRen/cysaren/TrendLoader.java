/*
 * Turns stored trend records, read from a DataManager by record index, into TrendWidget frames for
 * views from one hour to one year, and works out the time window each view shows. A caller gets
 * the data's extent with getStartAndEndDurat or getStartAndEndIndex and builds or shifts a
 * TimeDuration with adjustDurat2CurrMode or moveDurat. The adjust2legal helpers pull that window
 * back inside the data's extent. trendLoad then picks the loader for the widget's mode. Each
 * loader narrows the record range by year, month, day and hour tags, reads records in blocks, bins
 * their values into per-frame slot arrays and appends the frames. The one-hour view instead works
 * from an Index, moved by getIndexBy10Mins and drawn by trendLoadBy1Hour.
 */
package com.CysaRen.cysaren;

import android.os.Handler;
import android.text.format.Time;
import android.widget.Spinner;

import java.util.ArrayList;

public class TrendLoader 
{
	private final static String TAG = " TrendLoader";
    /**
     * Largest number of records fetched per readTrendBlock call. Every block loop sizes its buffer
     * as readlen × DataManager.RECORD_STANDARD_LEN and advances by readlen, so 75 pending records
     * are read as 30, 30 and 15.
     */
    private static final int STANDARD_NODE_COUNT = 30;
	
	/************************************************************
	 *        intermonth operation                              *
	 * getStartAndEndIndex: get the start and end index         *
	 * getStartAndEndDurat: get the start and end duration      *
	 * getPrevNMonthTime	: get the date of n month ago		*
	 * getNextNMonthTime	: get the date of n month later		*
	 * adjust2legalMonthDurat: make duration legal.             *
	 ***********************************************************/
	/**
	 * get the start and end index.
	 */
	public static DataManager.Index getStartAndEndIndex(DataManager dataManager, int dataType)
	{
		DataManager.Index retIdx = dataManager.new Index();
		
		int total = dataManager.getTrendTotal(dataType);
		
		// The range is inclusive over all records: total 5 gives start 0 and end 4. With no
		// records, start is -1 and end is total - 1, which is -1 when total is 0.
		if (total > 0) {
			retIdx.start = 0;
		} else {
			retIdx.start = -1;
		}
		
		retIdx.end = total - 1;
		
		return retIdx;
	}
	
	/**
	 * get the start and end duration.
	 */
	public static DataManager.TimeDuration getStartAndEndDurat(DataManager dataManager, int dataType) 
	{
		int total = dataManager.getTrendTotal(dataType);
		DataManager.TimeDuration durat = dataManager.new TimeDuration();
		
		// Times come from record 0 and record total - 1, so records are taken as stored oldest to
		// newest. With no records or a failed read, the matching field keeps whatever the
		// TimeDuration constructor gave it.
		if (total > 0) {
			byte[] data = new byte[DataManager.RECORD_STANDARD_LEN];
			// One buffer serves both reads because getTime is taken from it before the second read
			// overwrites it.
			if (dataManager.readTrend(dataType, 0, data, 0)) {
				durat.startTime = dataManager.getTime(data);
			}
			if (dataManager.readTrend(dataType, total-1, data, 0)) {
				durat.endTime = dataManager.getTime(data);
			}
		}
		
		return durat;
	}
	
	/**
	 * get the date of n month ago
	 */
	private static Time getPrevNMonthTime(Time cur, int n)
	{
		Time time = new Time();
		
		// A null cur or a negative n yields null, and moveDurat and adjustDurat2CurrMode assign
		// that result straight to start or end.
		if (cur == null || n < 0) {
			time = null;
		} else {
			// Whole years are taken off as n/12, and the remainder borrows one more year when it
			// exceeds the current month. March 2020 (month 2) minus 14 gives year 2019, n 2 and
			// month 0, which is January 2019. February (1) minus 3 borrows, giving month 1 + 12 -
			// 3 = 10, November of the year before.
			time.year = cur.year - n/12;
			//From n month to recent year only 12 months
			n = n % 12;
			//cur.month[0-11] n[0-11]
			if (cur.month < n) {
				//-1 year always
				time.year -= 1;
				time.month = cur.month + 12 - n;
			} else {
				time.month = cur.month - n;
			}
			// The result is always the first of the month at 00:00:00, whatever cur's day and
			// time. Only fields are assigned; normalize is not called.
			time.monthDay = 1;
			time.hour = 0;
			time.minute = 0;
			time.second = 0;
		}
		
		return time;		
	}
	
	/**
	 * get the date of n month later
	 */
	private static Time getNextNMonthTime(Time cur, int n) 
	{
		Time time=new Time();
		
		if (cur == null || n < 0) {
			time = null;
		} else {
			time.year = cur.year + n/12;
			//From n month to recent year only 12 months
			n = n % 12;
			//cur.month[0-11] n[0-11]
			if (cur.month > 11 - n) {
				//+1 year always
				time.year += 1;
				// The next year is reached when the month would pass 11. November (10) plus 3
				// exceeds 11 - 3 = 8, so the year rolls over and the month becomes 10 + 3 - 12 =
				// 1, February. Whole years from n/12 were already added above.
				time.month = cur.month + n - 12;
			} else {
				time.month = cur.month + n;
			}
			time.monthDay = 1;
			time.hour = 0;
			time.minute = 0;
			time.second = 0;
		}
		
		return time;			
	}
	
	/**
	 * make duration legal.
	 */
	private static void adjust2legalMonthDurat(Time start, Time end, DataManager.TimeDuration allDurat, int moncnt) 
	{
		//Check duration data legal or not.
		if (start.before(allDurat.startTime)) {
			//First n month
			start.set(allDurat.startTime);
			//Default initialization
			if (start.month + moncnt <= 12) {
				// Only the first branch runs when start is before the data, so the window is
				// pinned to the data's first month and ends moncnt - 1 months later. start.month +
				// moncnt <= 12 means that last month still falls in the same year: July (6) with
				// moncnt 6 ends in month 11.
				end.year = start.year;
				end.month = start.month + moncnt - 1;
			} else {
				end.year = start.year + 1;
				// This is the year-crossing case. November (10) with moncnt 3 gives month 10 + 3 -
				// 1 - 12 = 0, January of the next year, so the window covers November, December
				// and January.
				end.month = start.month + moncnt -1 - 12;
			}
			//Clamp end to the available data
			if (end.after(allDurat.endTime)) {
				// Only year and month are clamped; end keeps its own day and time-of-day fields.
				end.year = allDurat.endTime.year;
				end.month = allDurat.endTime.month;
			}
		} else if (end.after(allDurat.endTime)) {
			//Last n month
			end.set(allDurat.endTime);
			//Default initialization
			if (end.month - moncnt + 1 >= 0) {
				// This branch runs only when start was in range but end is past the data, and it
				// counts back from the data's last month. End February (1) with moncnt 6 gives 1 -
				// 6 + 1 = -4, so the else branch takes September (8) of the year before, six
				// months through February.
				start.year = end.year;
				start.month = end.month - moncnt + 1;
			} else {
				start.year = end.year - 1;
				start.month = end.month - moncnt + 1 + 12;
			}
			//Clamp start to the available data
			if (start.before(allDurat.startTime)) {
				// As with end above, only year and month are replaced.
				start.year = allDurat.startTime.year;
				start.month = allDurat.startTime.month;				
			}
		}
	}
	
	/**
	 * make duration legal if day span.
	 */
	private static void adjust2legalDayDurat(Time start, Time end, DataManager.TimeDuration allDurat, int daycnt)
	{
		//Check duration data legal or not.
		if (start.before(allDurat.startTime)) {
			//First n days
			start.set(allDurat.startTime);
			// toMillis(true) gives epoch milliseconds, and subtracting ms % 86,400,000 drops to
			// the start of that UTC day, not local midnight. Then daycnt - 1 whole days are added:
			// daycnt 7 adds 518,400,000 ms. The day product is int arithmetic, which holds while
			// daycnt - 1 is at most 24.
			long ms = start.toMillis(true);
			ms = ms - ms%(24 * 3600 * 1000l) + (daycnt - 1) * 24 * 3600 * 1000;
			end.set(ms);
			//Clamp end to the available data
			if (end.after(allDurat.endTime)) {
				end.set(allDurat.endTime);
			}
		} else if (end.after(allDurat.endTime)) {
			//Last n days
			end.set(allDurat.endTime);
			// This mirrors the forward case: it rounds the data's last record time down to the UTC
			// day start, then steps daycnt - 1 days back to place start.
			long ms = end.toMillis(true);
			ms = ms - ms%(24 * 3600 * 1000l) - (daycnt - 1) * 24 * 3600 * 1000;
			start.set(ms);
			//Clamp start to the available data
			if (start.before(allDurat.startTime)) {
				start.set(allDurat.startTime);
			}
		}
	}
	
	/**
	 * make duration legal if hour span.
	 */
	private static void adjust2legalHourDurat(Time start, Time end, DataManager.TimeDuration allDurat, int hourcnt)
	{
		//Check duration data legal or not.
		if (start.before(allDurat.startTime)) {
			//First n hours
			start.set(allDurat.startTime);
			// There is no rounding here; end lies exactly hourcnt - 1 hours after the data's first
			// record time, so hourcnt 4 adds 10,800,000 ms. The int product holds while hourcnt -
			// 1 is at most 596; adjustDurat2CurrMode passes 145, which gives 144 hours.
			long ms = start.toMillis(true);
			end.set(ms + (hourcnt - 1) * 3600 * 1000);
			//Clamp end to the available data
			if (end.after(allDurat.endTime)) {
				end.set(allDurat.endTime);
			}
		} else if (end.after(allDurat.endTime)) {
			//Last n hours
			end.set(allDurat.endTime);
			// Mirror case: start is placed hourcnt - 1 hours before the data's last record time.
			long ms = end.toMillis(true);
			start.set(ms - (hourcnt - 1) * 3600 * 1000);
			//Clamp start to the available data
			if (start.before(allDurat.startTime)) {
				start.set(allDurat.startTime);
			}
		}
	}
	
	/**
	 * get next/previous interdaily's index by 10 minutes interval point
	 */
	public static DataManager.Index getIndexBy10Mins(DataManager dataManager, int dataType,
													 DataManager.Index index, int frames, boolean next)
	{
		// Only the end of the page is moved, by one 10-minute slot in either direction, and the
		// result is returned in an Index built from index; start is left for the caller. Slots
		// fall on multiples of 600,000 epoch milliseconds.
		int total = dataManager.getTrendTotal(dataType);
		
		byte[] endpoint = new byte[DataManager.RECORD_STANDARD_LEN];
		// The time of the record at index.end, the newest one on the current page, anchors all the
		// slot arithmetic below.
		dataManager.readTrend(dataType, index.end, endpoint, 0);
		Time timeEnd = dataManager.getTime(endpoint);
		
		DataManager.TimeDuration alldurat = getStartAndEndDurat(dataManager, dataType);
		//Align the end to the last second of its 10 minute slot
		long ms = alldurat.endTime.toMillis(true);
		// For example, a last record at 12:34:56 becomes 12:30:00 + 9:59 = 12:39:59, so any target
		// inside the data's final slot does not count as after it.
		ms = ms - ms%(10*60*1000l)+599000l; //10 * 60 * 1000 - 1000 = last second in 10 minutes
		alldurat.endTime.set(ms);

		int offset = 0;
		Time time = new Time();

		DataManager.Index retIndex = dataManager.new Index(index);

		int readStart, readEnd;
		int readlen;
		byte[] datablock;
		Time startTime;
		if (next) {
			// Stepping forward: timeEnd 12:34:56 gives a target of 12:30:00 + 10:00 + 9:59 =
			// 12:49:59, the last second of the following slot.
			ms = timeEnd.toMillis(true);
			//Last second of the next 10 minute slot
			ms = ms - ms%(10*60*1000l)+10*60*1000l+599000l;
			time.set(ms);
			
			//it is to the last one
			if (time.after(alldurat.endTime)) {
				// The following slot already lies past the data's final slot, so the page snaps to
				// the last record.
				retIndex.end = total - 1;
			} else {
				// The scan starts at the record after index.end; offset counts the records
				// scanned, so index.end + offset is the index of the record now held in timeEnd.
				readStart = index.end + 1;
				readEnd = total - 1;
				while (readStart <= readEnd) {
					if (readEnd-readStart+1 > STANDARD_NODE_COUNT) {
						readlen = STANDARD_NODE_COUNT;
					} else {
						readlen = readEnd-readStart+1;
					}
					datablock = new byte[readlen*DataManager.RECORD_STANDARD_LEN];
					if (dataManager.readTrendBlock(dataType, readStart, datablock, readlen)) {
						for (int i=0; i<readlen; i++) {
							timeEnd = dataManager.getTime(datablock, i*DataManager.RECORD_STANDARD_LEN);
							offset++;
							//last one, if it is the next record or lies inside the next slot
							if (index.end + offset == total - 1 && (offset == 1 || !timeEnd.after(time))) {
								retIndex.end = total - 1;
								return retIndex;
							} 
							// A record past the target closes the slot. If it is the very first
							// record scanned, empty slots lie between, so the target moves to the
							// end of that record's own slot. If the following record in the block
							// is later still, the page ends on this one record; otherwise the scan
							// goes on with the new target.
							if (timeEnd.after(time)) {
								if (offset == 1) {
									ms = timeEnd.toMillis(true);
									ms = ms - ms%(10*60*1000l)+599000l;
									time.set(ms);	
									timeEnd = dataManager.getTime(datablock, (i+1)*DataManager.RECORD_STANDARD_LEN);
									if (timeEnd.after(time)) {
										retIndex.end = index.end + offset;
										return retIndex;
									}
								} else {
									// Otherwise the record before this one is the last inside the
									// target slot. With index.end 40, the fourth scanned record
									// being past the target gives a new end of 40 + 4 - 1 = 43.
									retIndex.end = index.end + offset - 1;
									return retIndex;
								}
							}
						}
					}
					readStart += readlen;
				}
			}
		} else {
			// Stepping back: time is the start of timeEnd's slot (12:34:56 gives 12:30:00), and
			// startTime is frames - 1 slots earlier, where a full page ending in that slot would
			// begin; frames 6 gives 11:40:00.
			ms = timeEnd.toMillis(true);
			ms = ms - ms%(10*60*1000l);
			time.set(ms);
			
			startTime = new Time();
			startTime.set(time.toMillis(true) - (frames - 1)*10*60*1000);

			//it is to the first one
			if (startTime.before(alldurat.startTime)) {
				// A full page back would begin before the first record, so index.end is kept and
				// the view stays where it is.
				retIndex.end = index.end;
			} else {
				// The scan goes backwards from index.end - 1. Each block is read from readEnd -
				// readlen + 1 and walked from its last record down. The first record strictly
				// earlier than time is the last one of the previous slot.
				readStart = 0;
				readEnd = index.end - 1;
				while (readStart <= readEnd) {
					if (readEnd-readStart+1 > STANDARD_NODE_COUNT) {
						readlen = STANDARD_NODE_COUNT;
					} else {
						readlen = readEnd-readStart+1;
					}
					datablock = new byte[readlen*DataManager.RECORD_STANDARD_LEN];
					if (dataManager.readTrendBlock(dataType, readEnd-readlen+1, datablock, readlen)) {
						for (int i=readlen-1; i>=0; i--) {
							timeEnd = dataManager.getTime(datablock, i*DataManager.RECORD_STANDARD_LEN);
							offset++;
							if (timeEnd.before(time)) {
								// With index.end 100, if the third record back (index 97) is the
								// first one before 12:30:00, the new end is 100 - 3 = 97.
								retIndex.end = index.end - offset;
								return retIndex;
							}
						}
					}
					readEnd -= readlen;
				}
			}
		}
		
		// A scan that finds no qualifying record also ends here, with end as index gave it.
		return retIndex;
	}
	
	/**
	 * Move duration
	 */
	public static DataManager.TimeDuration moveDurat(DataManager dataManager, int dataType, int mode, 
    												 DataManager.TimeDuration preDurat, boolean left)
	{
		// Shifts preDurat by a step that depends on the mode: left true adds time and false
		// subtracts it. Fixed windows (hour, day, one month) are rebuilt around the shifted end.
		// Sliding windows move both ends by the same step and are then clamped to the data by an
		// adjust2legal helper. A null preDurat returns null.
		DataManager.TimeDuration retdurat = null;
		DataManager.TimeDuration allDurat = getStartAndEndDurat(dataManager, dataType);
		
		if (allDurat == null) {
			return retdurat;
		} else if (preDurat == null) {
			return retdurat;
		}
		
		retdurat = dataManager.new TimeDuration();
		Time start = new Time();
		Time end = new Time();
		 
		switch (mode) {
		case TrendWidget.TREND_MODE_1HOUR: //1 hour
			//Left shift
			if (left) {
				end.set(preDurat.endTime.toMillis(true)+60*60*1000);
			} else {
			//Right shift
				end.set(preDurat.endTime.toMillis(true)-60*60*1000);
			}
			// Hour mode: the window becomes the whole clock hour holding the shifted end. An end
			// at 14:20 moved left gives 15:00:00 to 15:59:59. This window is not clamped to the
			// data.
			start.set(end);
			start.minute = 0;
			start.second = 0;
			end.minute = 59;
			end.second = 59;
			break;
		case TrendWidget.TREND_MODE_4HOURS: //4 hours
			//Left shift
			if (left) {
				// The four-hour window slides one hour per step, then is clamped to four hours
				// within the data.
				end.set(preDurat.endTime.toMillis(true)+60*60*1000);
				start.set(preDurat.startTime.toMillis(true)+60*60*1000);
			} else {
			//Right shift
				end.set(preDurat.endTime.toMillis(true)-60*60*1000);
				start.set(preDurat.startTime.toMillis(true)-60*60*1000);
			}
			//Check duration data legal or not.
			adjust2legalHourDurat(start, end, allDurat, 4);
			break;
		case TrendWidget.TREND_MODE_12HOURS: //12 hours
			//Left shift
			if (left) {
				// The twelve-hour window slides two hours per step.
				end.set(preDurat.endTime.toMillis(true)+2*60*60*1000);
				start.set(preDurat.startTime.toMillis(true)+2*60*60*1000);
			} else {
			//Right shift
				end.set(preDurat.endTime.toMillis(true)-2*60*60*1000);
				start.set(preDurat.startTime.toMillis(true)-2*60*60*1000);
			}
			//Check duration data legal or not.
			adjust2legalHourDurat(start, end, allDurat, 12);
			break;
		case TrendWidget.TREND_MODE_DAY: //1 day
			//Left shift
			if (left) {
				end.set(preDurat.endTime.toMillis(true)+24*60*60*1000);
			} else {
			//Right shift
				end.set(preDurat.endTime.toMillis(true)-24*60*60*1000);
			}
			// Day mode: the window becomes the whole calendar day of the shifted end, 00:00:00 to
			// 23:59:59, without clamping.
			start.set(end);
			start.hour = 0;
			start.minute = 0;
			start.second = 0;
			end.hour = 23;
			end.minute = 59;
			end.second = 59;
			break;
		case TrendWidget.TREND_MODE_WEEK: //1 week
			//Left shift
			if (left) {
				// The week window slides one day per step; adjust2legalDayDurat then keeps seven
				// days inside the data.
				end.set(preDurat.endTime.toMillis(true)+24*60*60*1000);
				start.set(preDurat.startTime.toMillis(true)+24*60*60*1000);
			} else {
			//Right shift
				end.set(preDurat.endTime.toMillis(true)-24*60*60*1000);
				start.set(preDurat.startTime.toMillis(true)-24*60*60*1000);
			}
			//Check duration data legal or not.
			adjust2legalDayDurat(start, end, allDurat, 7);
			break;
		case TrendWidget.TREND_MODE_1MONTH: //1 month
			//Left shift
			if (left) {
				end = getNextNMonthTime(preDurat.endTime, 1);
			} else {
			//Right shift
				end = getPrevNMonthTime(preDurat.endTime, 1);
			}
			// end is a new first-of-month Time at 00:00:00 from the month helper, and start copies
			// it. end then moves to the month's last day through getActualMaximum, so shifting a
			// June window left gives July 1 to July 31.
			start.set(end);
			start.monthDay = 1;
			end.monthDay = end.getActualMaximum(Time.MONTH_DAY);
			//Check duration data legal or not.
			adjust2legalMonthDurat(start, end, allDurat, 1);
			break;
		case TrendWidget.TREND_MODE_3MONTH: //3 months
			//Left shift
			if (left) {
				// Three- and six-month windows slide one month per step, and both ends come back
				// as first-of-month times at 00:00:00 before clamping.
				end = getNextNMonthTime(preDurat.endTime, 1);
				start = getNextNMonthTime(preDurat.startTime, 1);
			} else {
			//Right shift
				end = getPrevNMonthTime(preDurat.endTime, 1);
				start = getPrevNMonthTime(preDurat.startTime, 1);
			}
			//Check duration data legal or not.
			adjust2legalMonthDurat(start, end, allDurat, 3);
			break;
		case TrendWidget.TREND_MODE_6MONTH: //6 months
			//Left shift
			if (left) {
				end = getNextNMonthTime(preDurat.endTime, 1);
				start = getNextNMonthTime(preDurat.startTime, 1);
			} else {
			//Right shift
				end = getPrevNMonthTime(preDurat.endTime, 1);
				start = getPrevNMonthTime(preDurat.startTime, 1);
			}
			//Check duration data legal or not.
			adjust2legalMonthDurat(start, end, allDurat, 6);
			break;
		case TrendWidget.TREND_MODE_YEAR: //1 year
			//Left shift
			if (left) {
				// The year window slides two months per step; adjust2legalMonthDurat then keeps
				// twelve months in range.
				end = getNextNMonthTime(preDurat.endTime, 2);
				start = getNextNMonthTime(preDurat.startTime, 2);
			} else {
			//Right shift
				end = getPrevNMonthTime(preDurat.endTime, 2);
				start = getPrevNMonthTime(preDurat.startTime, 2);
			}
			//Check duration data legal or not.
			adjust2legalMonthDurat(start, end, allDurat, 12);
			break;
		// Any other mode returns the two freshly constructed Time objects unchanged.
		default:
			break;
		}
		
		retdurat.startTime = start;
		retdurat.endTime = end;
		
		return retdurat;
	}
	
	/**
	 * reload duration to fit current mode
	 */
	public static DataManager.TimeDuration adjustDurat2CurrMode(DataManager dataManager, int dataType, int mode,
			  													int frames, DataManager.TimeDuration preDurat)
	{
		// Builds a window for the given mode anchored on preDurat's end. The sliding modes count
		// back from that end and clamp to the data. Day and one-month modes take the whole
		// calendar unit holding the earlier of preDurat's end and the data's last record. A null
		// preDurat returns null.
		DataManager.TimeDuration retdurat = null;
		DataManager.TimeDuration allDurat = getStartAndEndDurat(dataManager, dataType);
		
		if (allDurat == null) {
			return retdurat;
		} else if (preDurat == null) {
			return retdurat;
		}
		
		retdurat =  dataManager.new TimeDuration();
		Time start = new Time();
		Time end = new Time();

		switch (mode) {
		case TrendWidget.TREND_MODE_1HOUR: //1 hour
			// Hour mode sets only end, capped at the data's last record time; start stays a
			// freshly constructed Time.
			if (preDurat.endTime.after(allDurat.endTime)) {
				end.set(allDurat.endTime);
			} else {
				end.set(preDurat.endTime);
			}
			break;
		case TrendWidget.TREND_MODE_4HOURS: //4 hours
			end.set(preDurat.endTime);
			// Start is end minus 3 hours so the inclusive span covers four hours, for example
			// 15:00 to 18:00.
			start.set(preDurat.endTime.toMillis(true) - 3*60*60*1000);
			//Check duration data legal or not.
			adjust2legalHourDurat(start, end, allDurat, 4);
			break;
		case TrendWidget.TREND_MODE_12HOURS: //12 hours
			end.set(preDurat.endTime);
			// Start is end minus 11 hours, so an end at 18:00 gives a start at 07:00, twelve hours
			// inclusive.
			start.set(preDurat.endTime.toMillis(true) - 11*60*60*1000);
			//Check duration data legal or not.
			adjust2legalHourDurat(start, end, allDurat, 12);
			break;
		case TrendWidget.TREND_MODE_DAY: //1 day
			if (preDurat.endTime.after(allDurat.endTime)) {
				// The day taken is that of the earlier of preDurat's end and the data's last
				// record.
				start.set(allDurat.endTime);
			} else {
				start.set(preDurat.endTime);
			}
			start.hour = 0;
			start.minute = 0;
			start.second = 0;
			end.set(start);
			end.hour = 23;
			end.minute = 59;
			end.second = 59;
			break;
		case TrendWidget.TREND_MODE_WEEK: //1 week
			end.set(preDurat.endTime);
			// Start is exactly six days of milliseconds (518,400,000) before end, with the same
			// time of day: an end on the 20th at 10:00 gives a start on the 14th at 10:00. Unlike
			// adjust2legalDayDurat, nothing is rounded to a day boundary.
			start.set(preDurat.endTime.toMillis(true) - 6*24*60*60*1000);
			//Check duration data legal or not; 6 days back, as above.
			adjust2legalHourDurat(start, end, allDurat, 24*6+1);
			break;
		case TrendWidget.TREND_MODE_1MONTH: //1 month
			if (preDurat.endTime.after(allDurat.endTime)) {
				// Month mode: start becomes the first of the month holding the earlier end, but
				// keeps that end's hour, minute and second. end is the same moment on the month's
				// last day.
				start.set(allDurat.endTime);
			} else {
				start.set(preDurat.endTime);
			}
			start.monthDay = 1;
			end.set(start);
			end.monthDay = end.getActualMaximum(Time.MONTH_DAY);
			break;
		case TrendWidget.TREND_MODE_3MONTH: //3 months
			end.set(preDurat.endTime);
			// Two months back to the first of that month, so an end in May gives a start of March
			// 1, three months inclusive; end keeps preDurat's day and time.
			start = getPrevNMonthTime(end, 2);
			//Check duration data legal or not.
			adjust2legalMonthDurat(start, end, allDurat, 3);
			break;
		case TrendWidget.TREND_MODE_6MONTH: //6 months
			end.set(preDurat.endTime);
			// Five months back: an end in June gives a start of January 1, six months inclusive.
			start = getPrevNMonthTime(end, 5);
			//Check duration data legal or not.
			adjust2legalMonthDurat(start, end, allDurat, 6);
			break;
		case TrendWidget.TREND_MODE_YEAR: //1 year
			end.set(preDurat.endTime);
			// frames - 1 months back gives one frame per month. frames 12 with an end in June 2021
			// gives July 2020. A frames value below 1 makes the count negative, and start becomes
			// null.
			start = getPrevNMonthTime(end, frames-1);
			//Check duration data legal or not.
			adjust2legalMonthDurat(start, end, allDurat, frames);
			break;
		default:
			break;
		}
		
		retdurat.startTime = start;
		retdurat.endTime = end;
		
		return retdurat;
	}
	
	/**
	 * load trend data to widget: by every year
	 */
	public static void trendLoadByYear(TrendWidget trend, DataManager dataManager, int dataType,
			   						   byte[] dataItems, DataManager.TimeDuration duration)
	{
		// Builds one frame per month from duration's start month through its end month. Each frame
		// has one slot per day of that month, and frames are appended in date order.
		DataManager.Index idx = dataManager.new Index();
		
		int total = dataManager.getTrendTotal(dataType);
		
		// With no records, the widget keeps what it showed, because clearTrend is reached only
		// past this return.
		if (total <= 0) {
			return;
		}
		
		trend.clearTrend();
		
		Time t = new Time();
		
		//Search index, big->small: year, month, day
		t.set(duration.startTime);
		// The day is set to 1 so t steps month by month; its time of day stays as in
		// duration.startTime.
		t.monthDay = 1;
		
		int start = 0;
		int end = total - 1;
		int readStart, readEnd;
		int k, frameCnt = 0;
		
		// On success, searchTrendIndex writes into idx the record range for t's year within
		// [start, end], and that range bounds the month searches. start = total marks the year as
		// absent.
		if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_YEAR, t.year, idx, start, end)) {
			start = idx.start;
			end = idx.end;
		} else {
			start = total;
		}
		
		// The loop runs while t is earlier than the end time or already in the end month, so the
		// end month is included even when t's time of day is later than the end's.
		while (t.before(duration.endTime) 
				|| (t.year == duration.endTime.year && t.month == duration.endTime.month)) {
			// A new zeroed array is made for each month: 31 slots for January, 28 or 29 for
			// February.
			float[][] trendValue = new float[dataItems.length][t.getActualMaximum(Time.MONTH_DAY)];
			int readlen;
			int index;
			float value;
			byte[] datablock;
			
			if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_MONTH, t.month, idx, start, end)) {
				readStart = idx.start;
				readEnd = idx.end;
				while (readStart <= readEnd) {
					if (readEnd-readStart+1 > STANDARD_NODE_COUNT) {
						readlen = STANDARD_NODE_COUNT;
					} else {
						readlen = readEnd-readStart+1;
					}
					datablock = new byte[readlen*DataManager.RECORD_STANDARD_LEN];
					if (dataManager.readTrendBlock(dataType, readStart, datablock, readlen)) {
						for (k=0; k<readlen; k++) {
							// Slot is the record's day of month minus one.
							index = dataManager.getTime(datablock, k*DataManager.RECORD_STANDARD_LEN).monthDay - 1;
							for (int i=0; i<trendValue.length; i++) {
								value = dataManager.getValue(dataItems[i], datablock, k*DataManager.RECORD_STANDARD_LEN);
								// A slot holding 0 counts as empty and takes the value. Later
								// positive values are averaged pairwise with what is there, so 10,
								// 20, 30 give 15 and then 22.5. Zero or negative values are
								// dropped once the slot is filled. The same merge is used by every
								// loader below.
								if (trendValue[i][index] == 0) {
									trendValue[i][index] = value;
								} else if (value > 0) {
									trendValue[i][index] = (trendValue[i][index]+value)/2;
								}
							}
						}
					}
					readStart += readlen;
				}
				// The next month search begins after this month's records, which relies on records
				// being stored in time order.
				start = idx.end + 1;
			}				
			boolean hasTimeTag;
			String tagdate;
			// Every third month frame, counting from the first, carries a tag with its date as
			// yyyy-mm-dd (%F); the others carry none.
			if (frameCnt%3 == 0) {
				hasTimeTag = true;
				tagdate = t.format("%F");
			} else {
				hasTimeTag = false;
				tagdate = null;
			}
			DataManager.TrendFrame frame = dataManager.new TrendFrame(tagdate, null, hasTimeTag, trendValue);
			trend.appendTrend(frame);
			frameCnt++;
			//Process month by one by one
			if (t.month == 11) {
				// In December, the end month stops the load here. Otherwise t rolls to January of
				// the next year and the year tag is searched again.
				if (t.year == duration.endTime.year && t.month == duration.endTime.month) {
					return;
				}
				//t move to next year
				t.year += 1;
				t.month = 0;
				//Search the index of the new year
				if (start == total) {
					// start == total means the previous year had no records, so the new year is
					// searched from record 0.
					start = 0;
				}
				if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_YEAR, t.year, idx, start, total - 1)) {
					start = idx.start;
					end = idx.end;											
				} else {
					start = total;
				}
			} else {
				//next month
				t.month += 1;
			}
		}
	}

	
	/**
	 * load trend data to widget: by every 6 months
	 */
	public static void trendLoadBy6Months(TrendWidget trend, DataManager dataManager, int dataType,
										  byte[] dataItems, DataManager.TimeDuration duration)
	{
		// Walks months just like the yearly load, with one slot per day, but every frame is
		// tagged, and date text appears on alternate months starting with the first.
		DataManager.Index idx = dataManager.new Index();
		
		int total = dataManager.getTrendTotal(dataType);
		
		if (total <= 0) {
			return;
		}
		
		trend.clearTrend();
		
		Time t = new Time();
		
		//Search index, big->small: year, month, day
		t.set(duration.startTime);
		t.monthDay = 1;
		
		int monthIndex = 0;
		int start = 0;
		int end = total - 1;
		int readlen;
		int readStart, readEnd;
		int index;
		byte[] datablock;
		float value;
		DataManager.TrendFrame frame;
		String tagdate;
		Time time;

		if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_YEAR, t.year, idx, start, end)) {
			start = idx.start;
			end = idx.end;
		} else {
			start = total;
		}
		
		while (t.before(duration.endTime) 
				|| (t.year == duration.endTime.year && t.month == duration.endTime.month)) {
			float[][] trendValue = new float[dataItems.length][t.getActualMaximum(Time.MONTH_DAY)];
			if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_MONTH, t.month, idx, start, end)) {
				readStart = idx.start;
				readEnd = idx.end;
				while (readStart <= readEnd) {
					if (readEnd-readStart+1 > STANDARD_NODE_COUNT) {
						readlen = STANDARD_NODE_COUNT;
					} else {
						readlen = readEnd-readStart+1;
					}
					datablock = new byte[readlen*DataManager.RECORD_STANDARD_LEN];
					if (dataManager.readTrendBlock(dataType, readStart, datablock, readlen)) {
						for (int k=0; k<readlen; k++) {
							time = dataManager.getTime(datablock, k*DataManager.RECORD_STANDARD_LEN);
							index = time.monthDay - 1;
							for (int i=0; i<dataItems.length; i++) {
								value = dataManager.getValue(dataItems[i], datablock, k*DataManager.RECORD_STANDARD_LEN);
								// Same zero-as-empty merge as the yearly load.
								if (trendValue[i][index] == 0) {
									trendValue[i][index] = value;
								} else if (value > 0) {
									trendValue[i][index] = (trendValue[i][index]+value)/2;
								}
							}
						}
					}
					readStart += readlen;
				}
				start = idx.end + 1;
			}				
			
			if (monthIndex%2 == 0) {
				tagdate = t.format("%F");
			} else {
				tagdate = null;
			}
			frame = dataManager.new TrendFrame(tagdate, null, true, trendValue);
			trend.appendTrend(frame);
			monthIndex++;
			//Process month by one by one
			if (t.month == 11) {
				if (t.year == duration.endTime.year && t.month == duration.endTime.month) {
					return;
				}
				//t move to next year
				t.year += 1;
				t.month = 0;
				//Search the index of the new year
				if (start == total) {
					start = 0;
				}
				if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_YEAR, t.year, idx, start, total - 1)) {
					start = idx.start;
					end = idx.end;											
				} else {
					start = total;
				}
			} else {
				//next month
				t.month += 1;
			}
		}
	}
	
	/**
	 * load trend data to widget: by every 3 months
	 */
	public static void trendLoadBy3Months(TrendWidget trend, DataManager dataManager, int dataType,
										  byte[] dataItems, DataManager.TimeDuration duration)
	{
		DataManager.Index idx = dataManager.new Index();
		Time t = new Time();
		
		int total = dataManager.getTrendTotal(dataType);
		
		// mult is the whole number of slots per day: a frame size of 120 gives 4, so each month
		// frame has days × 4 slots.
		int mult = trend.getStdFrameSize()/30;
		
		if (total <= 0) {
			return;
		}
		
		trend.clearTrend();
		
		//Search index, big->small: year, month, day
		t.set(duration.startTime);
		t.monthDay = 1;
		
		int start = 0;
		int end = total - 1;
		int readlen;
		int readStart, readEnd;
		int index;
		byte[] datablock;
		Time time;
		float value;
		DataManager.TrendFrame frame;
		String tagdate;

		if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_YEAR, t.year, idx, start, end)) {
			start = idx.start;
			end = idx.end;
		} else {
			start = total;
		}
		
		while (t.before(duration.endTime) 
				|| (t.year == duration.endTime.year && t.month == duration.endTime.month)) {
			// Frame width grows with the month: 31 days × mult 4 is 124 slots, 28 days × 4 is 112.
			float[][] trendValue = new float[dataItems.length][t.getActualMaximum(Time.MONTH_DAY)*mult];
			if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_MONTH, t.month, idx, start, end)) {
				readStart = idx.start;
				readEnd = idx.end;
				while (readStart <= readEnd) {
					if (readEnd-readStart+1 > STANDARD_NODE_COUNT) {
						readlen = STANDARD_NODE_COUNT;
					} else {
						readlen = readEnd-readStart+1;
					}
					datablock = new byte[readlen*DataManager.RECORD_STANDARD_LEN];
					if (dataManager.readTrendBlock(dataType, readStart, datablock, readlen)) {
						for (int k=0; k<readlen; k++) {
							time = dataManager.getTime(datablock, k*DataManager.RECORD_STANDARD_LEN);
							// The slot is the day offset plus a part of the day. With mult 4, day
							// 3 at 14:00 gives 2 × 4 + 14 × 4 / 24 = 8 + 2 = 10, and each slot
							// spans 6 hours.
							index = (time.monthDay - 1)*mult + time.hour*mult/24;
							for (int i=0; i<dataItems.length; i++) {
								value = dataManager.getValue(dataItems[i], datablock, k*DataManager.RECORD_STANDARD_LEN);
								if (trendValue[i][index] == 0) {
									trendValue[i][index] = value;
								} else if (value > 0) {
									trendValue[i][index] = (trendValue[i][index]+value)/2;
								}
							}
						}
					}
					readStart += readlen;
				}
				start = idx.end + 1;
			}				
			// Every month frame in this view is tagged with its date.
			tagdate = t.format("%F");
			frame = dataManager.new TrendFrame(tagdate, null, true, trendValue);
			trend.appendTrend(frame);
			//Process month by one by one
			if (t.month == 11) {
				if (t.year == duration.endTime.year && t.month == duration.endTime.month) {
					return;
				}
				//t move to next year
				t.year += 1;
				t.month = 0;
				//Search the index of the new year
				if (start == total) {
					start = 0;
				}
				if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_YEAR, t.year, idx, start, total - 1)) {
					start = idx.start;
					end = idx.end;											
				} else {
					start = total;
				}
			} else {
				//next month
				t.month += 1;
			}
		}		
	}
	
	/**
	 * load trend data to widget: by 1 month
	 */
	public static void trendLoadByMonth(TrendWidget trend, DataManager dataManager, int dataType,
	   						   byte[] dataItems, DataManager.TimeDuration duration)
	{
		// Builds one frame per day, each splitting the day into stdFrameSize slots. The walk
		// covers daystotal consecutive days starting at startTime's day, so it crosses into the
		// next month when that day is after the 1st.
		DataManager.Index idx = dataManager.new Index();
		Time t = new Time();
		
		int total = dataManager.getTrendTotal(dataType);
		int stdFrameSize = trend.getStdFrameSize();
		
		if (total <= 0) {
			return;
		}
		
		trend.clearTrend();
		
		//Search index, big->small: year, month, day
		t.set(duration.startTime);
		
		int start = 0;
		int end = total - 1;
		int readlen;
		int readStart, readEnd;
		int index;
		byte[] datablock;
		Time time;
		float value;
		int dayIndex = 0, daystotal;
		float[][] trendValue;
		DataManager.TrendFrame frame;
		String tagdate;
		boolean hasTimeTag;
		
		// Narrows by year, then by month inside the year range that the first call wrote into idx.
		// Both must match for start and end to take the month's range; otherwise start = total.
		if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_YEAR, t.year, idx, start, end)
			&& dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_MONTH, t.month, idx, idx.start, idx.end)) {
			start = idx.start;
			end = idx.end;
		} else {
			start = total;
		}
		
		// daystotal is the length of startTime's month, for example 30 for April.
		daystotal = t.getActualMaximum(Time.MONTH_DAY);
		trendValue = new float[dataItems.length][stdFrameSize];
		// Max frames are set to the month's length, matching the one frame appended per day.
		trend.setMaxFrames(daystotal);
		
		while (dayIndex < daystotal) {
			if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_DAY, t.monthDay, idx, start, end)) {
				readStart = idx.start;
				readEnd = idx.end;
				while (readStart <= readEnd) {
					if (readEnd-readStart+1 > STANDARD_NODE_COUNT) {
						readlen = STANDARD_NODE_COUNT;
					} else {
						readlen = readEnd-readStart+1;
					}
					datablock = new byte[readlen*DataManager.RECORD_STANDARD_LEN];
					if (dataManager.readTrendBlock(dataType, readStart, datablock, readlen)) {
						for (int k=0; k<readlen; k++) {
							time = dataManager.getTime(datablock, k*DataManager.RECORD_STANDARD_LEN);
							// The slot comes from seconds since midnight. A frame size of 144
							// gives 600 s per slot, so 06:30:00 is 23,400 × 144 / 86,400 = slot
							// 39. The int product holds for frame sizes up to 24,855.
							index = (time.hour*3600+time.minute*60+time.second)*stdFrameSize/86400;
							for (int i=0; i<dataItems.length; i++) {
								value = dataManager.getValue(dataItems[i], datablock, k*DataManager.RECORD_STANDARD_LEN);
								if (trendValue[i][index] == 0) {
									trendValue[i][index] = value;
								} else if (value > 0) {
									trendValue[i][index] = (trendValue[i][index]+value)/2;
								}
							}
						}
					}
					readStart += readlen;
				}
				start = idx.end + 1;
			}		
			
			// Tags depend on the day's position: days 0, 10 and 20 get date text and a tag; days
			// 5, 15 and 25 get a tag without text; the rest get neither.
			if (dayIndex%10 == 0 && dayIndex < 21) {
				tagdate = t.format("%F");
				hasTimeTag = true;
			} else {
				tagdate = null;
				if (dayIndex%5 == 0 && dayIndex < 26) {
					hasTimeTag = true;
				} else {
					hasTimeTag = false;
				}
			}
			dayIndex++;
			frame = dataManager.new TrendFrame(tagdate, null, hasTimeTag, trendValue);
			trend.appendTrend(frame);
			// A new zeroed array for the next day, so this day's values do not carry over into it.
			trendValue = new float[dataItems.length][stdFrameSize];
			
			Time ttmp = new Time(t); 
			// Steps one day as 86,400,000 ms on toMillis(true); ttmp keeps the old date so year
			// and month changes can be spotted.
			t.set(t.toMillis(true)+24*60*60*1000);
			
			if (t.year != ttmp.year) {
				// On a new year, its range is searched from after the last range used (end + 1).
				if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_YEAR, t.year, idx, end + 1, total -1)) {
					start = idx.start;
					end = idx.end;											
				} else {
					start = total;
				}
			} 
			if (t.month != ttmp.month) {
				// From the first record not yet shown: after a new year, that is the year's first.
				if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_MONTH, t.month, idx, start, total -1)) {
					start = idx.start;
					end = idx.end;											
				} else {
					start = total;
				}
			}
		}		
	}
	
	/**
	 * load trend data to widget: by 1 week
	 */
	public static void trendLoadByWeek(TrendWidget trend, DataManager dataManager, int dataType,
	   						   		   byte[] dataItems, DataManager.TimeDuration duration)
	{
		// Builds one frame per day from duration's start day through its end day, each with
		// stdFrameSize slots placed by time of day, as in the monthly load.
		DataManager.Index resultidx = dataManager.new Index();
		Time t = new Time();
		
		int stdFrameSize = trend.getStdFrameSize();
		int total = dataManager.getTrendTotal(dataType);
		
		if (total <= 0) {
			return;
		}
		
		trend.clearTrend();
		
		//Search index, big->small: year, month, day
		t.set(duration.startTime);
		
		int start = 0;
		int end = total - 1;
		int readStart, readEnd;
		int readlen;
		int index;
		byte[] datablock;
		Time time;
		float value;
		int daystotal, dayIndex = 0;
		DataManager.TrendFrame frame;
		String tagdate;
		int frameCnt = 0;
		
		if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_YEAR, t.year, resultidx, start, end)
			&& dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_MONTH, t.month, resultidx, resultidx.start, resultidx.end)) {
			start = resultidx.start;
			end = resultidx.end;
		} else {
			start = total;
		}
		
		// Day count: within one month it is end day - start day + 1, so the 10th to the 16th is 7.
		// Otherwise it is the rest of the start month plus the end's day, so January 28 to
		// February 3 is 31 - 28 + 1 + 3 = 7.
		if (t.month == duration.endTime.month)  {
			daystotal = duration.endTime.monthDay-t.monthDay+1;
		} else {
			daystotal = t.getActualMaximum(Time.MONTH_DAY)-t.monthDay+1+duration.endTime.monthDay;
		}
		
		while (dayIndex < daystotal) {
			float[][] trendValue = new float[dataItems.length][stdFrameSize];
			if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_DAY, t.monthDay, resultidx, start, end)) {
				readStart = resultidx.start;
				readEnd = resultidx.end;
				while (readStart <= readEnd) {
					if (readEnd-readStart+1 > STANDARD_NODE_COUNT) {
						readlen = STANDARD_NODE_COUNT;
					} else {
						readlen = readEnd-readStart+1;
					}
					datablock = new byte[readlen*DataManager.RECORD_STANDARD_LEN];
					if (dataManager.readTrendBlock(dataType, readStart, datablock, readlen)) {
						for (int k=0; k<readlen; k++) {
							time = dataManager.getTime(datablock, k*DataManager.RECORD_STANDARD_LEN);
							index = (time.hour*3600+time.minute*60+time.second)*stdFrameSize/86400;
							for (int i=0; i<dataItems.length; i++) {
								value = dataManager.getValue(dataItems[i], datablock, k*DataManager.RECORD_STANDARD_LEN);
								if (trendValue[i][index] == 0) {
									trendValue[i][index] = value;
								} else if (value > 0) {
									trendValue[i][index] = (trendValue[i][index]+value)/2;
								}
							}
						}
					}
					readStart += readlen;
				}
				start = resultidx.end + 1;
			}		
			dayIndex++;
			// All frames are tagged, and frames 0, 2, 4 and so on also get the date in %Y-%m-%d
			// form, the same text as %F.
			if (frameCnt%2 == 0) {
				Time t1 = new Time();
				t1.set(t);
				tagdate = t1.format("%Y-%m-%d");
			} else {
				tagdate = null;
			}
			frame = dataManager.new TrendFrame(tagdate, null, true, trendValue);
			trend.appendTrend(frame);			
			frameCnt++;
			
			Time ttmp = new Time(t); 
			t.set(t.toMillis(true)+24*60*60*1000);
			
			// On a month change the range is rebuilt by year and then by month. start falls back
			// to 0 first when the last search left it at total.
			if (t.month != ttmp.month) {
				if (total == start) {
					start = 0;
				}
				if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_YEAR, t.year, resultidx, start, total-1)) {
					if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_MONTH, t.month, resultidx, resultidx.start, resultidx.end)) {
						start = resultidx.start;
						end = resultidx.end;											
					} else {
						start = total;
					}
				} else {
					start = total;
				}
			} 
		}		
	}

	
	/**
	 * load trend data to widget: by 1 day / 24 hours
	 */
	public static void trendLoadByDay(TrendWidget trend, DataManager dataManager, int dataType,
	   						   		  byte[] dataItems, DataManager.TimeDuration duration)
	{
		// Builds 24 hourly frames for the calendar day of duration.endTime, 00:00 through 23:00;
		// duration.startTime is not read.
		DataManager.Index idx = dataManager.new Index();
		Time t = new Time();
		
		int total = dataManager.getTrendTotal(dataType);
		int stdFrameSize = trend.getStdFrameSize();
		
		if (total <= 0) {
			return;
		}
		
		trend.clearTrend();
		
		//Search index, big->small: year, month, day
		t.set(duration.endTime);
		t.hour = 0;
		t.minute = 0;
		t.second = 0;
		
		int start = 0;
		int end = total - 1;
		int readlen;
		int readStart, readEnd;
		int index;
		byte[] datablock;
		Time time;
		float value;
		int hourIndex = 0,totalhours;
		float[][] trendValue;
		DataManager.TrendFrame frame;
		String tagdate, tagtime;
		boolean hasTimeTag;
		
		// All three tags must match for start and end to take the day's range; otherwise start =
		// total marks the day as absent.
		if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_YEAR, t.year, idx, start, end)
			&& dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_MONTH, t.month, idx, idx.start, idx.end)
			&& dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_DAY, t.monthDay, idx, idx.start, idx.end)) {
			start = idx.start;
			end = idx.end;
		} else {
			//No data for this day
			start = total;
		}
		
		totalhours = 24;
		trendValue = new float[dataItems.length][stdFrameSize];
		
		while (hourIndex < totalhours) {
			if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_HOUR, t.hour, idx, start, end)) {
				readStart = idx.start;
				readEnd = idx.end;
				while (readStart <= readEnd) {
					if (readEnd-readStart+1 > STANDARD_NODE_COUNT) {
						readlen = STANDARD_NODE_COUNT;
					} else {
						readlen = readEnd-readStart+1;
					}
					datablock = new byte[readlen*DataManager.RECORD_STANDARD_LEN];
					if (dataManager.readTrendBlock(dataType, readStart, datablock, readlen)) {
						for (int k=0; k<readlen; k++) {
							time = dataManager.getTime(datablock, k*DataManager.RECORD_STANDARD_LEN);
							// The slot comes from seconds into the hour. A frame size of 180 gives
							// 20 s slots, so 12:05:30 is 330 × 180 / 3600 = slot 16.
							index = (time.minute*60+time.second)*stdFrameSize/3600;
							for (int i=0; i<dataItems.length; i++) {
								value = dataManager.getValue(dataItems[i], datablock, k*DataManager.RECORD_STANDARD_LEN);
								if (trendValue[i][index] == 0) {
									trendValue[i][index] = value;
								} else if (value > 0) {
									trendValue[i][index] = (trendValue[i][index]+value)/2;
								}
							}
						}
					}
					readStart += readlen;
				}
				start = idx.end + 1;
			}	
			// Hours 0, 6, 12 and 18 carry a tag with the date (%F) and the time (%T, hh:mm:ss).
			if (hourIndex%6 == 0) {
				hasTimeTag = true;
				t.minute = 0;
				t.second = 0;
				tagdate = t.format("%F");
				tagtime = t.format("%T");
			} else {
				hasTimeTag = false;
				tagdate = null;
				tagtime = null;
			}
			frame = dataManager.new TrendFrame(tagdate, tagtime, hasTimeTag, trendValue);
			trend.appendTrend(frame);			
			trendValue = new float[dataItems.length][stdFrameSize];
			hourIndex++;
			// No range search is repeated: the 24 one-hour steps stay within the day and stop on
			// reaching the next midnight.
			t.set(t.toMillis(true)+60*60*1000);
		}		
	}
	
	/**
	 * load trend data to widget: by 12 hours
	 */
	public static void trendLoadBy12Hours(TrendWidget trend, DataManager dataManager, int dataType,
	   						   byte[] dataItems, DataManager.TimeDuration duration)
	{
		// Builds hourly frames from startTime's hour through endTime's hour; the end may fall on
		// the following day.
		DataManager.Index idx = dataManager.new Index();
		Time t = new Time();
		
		int total = dataManager.getTrendTotal(dataType);
		int stdFrameSize = trend.getStdFrameSize();
		
		if (total <= 0) {
			return;
		}
		
		trend.clearTrend();
		
		//Search index, big->small: year, month, day
		t.set(duration.startTime);
		
		int start = 0;
		int end = total - 1;
		int readlen;
		int readStart, readEnd;
		int index;
		byte[] datablock;
		Time time;
		float value;
		int hourIndex = 0,totalhours;
		float[][] trendValue;
		DataManager.TrendFrame frame;
		String tagdate, tagtime;
		boolean hasTimeTag;
		
		// Hour count: on the same day it is end hour - start hour + 1, so 08 to 19 is 12.
		// Otherwise the window wraps midnight, so 20 to 07 is 24 - 20 + 7 + 1 = 12. Only monthDay
		// is compared.
		if (t.monthDay == duration.endTime.monthDay) {
			totalhours = duration.endTime.hour-t.hour+1;
		} else {
			totalhours = 24-t.hour+duration.endTime.hour+1;
		}
		
		if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_YEAR, t.year, idx, start, end)
			&& dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_MONTH, t.month, idx, idx.start, idx.end)
			&& dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_DAY, t.monthDay, idx, idx.start, idx.end)) {
			start = idx.start;
			end = idx.end;
		} else {
			start = total;
		}
		
		trendValue = new float[dataItems.length][stdFrameSize];
		
		while (hourIndex < totalhours) {
			if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_HOUR, t.hour, idx, start, end)) {
				readStart = idx.start;
				readEnd = idx.end;
				while (readStart <= readEnd) {
					if (readEnd-readStart+1 > STANDARD_NODE_COUNT) {
						readlen = STANDARD_NODE_COUNT;
					} else {
						readlen = readEnd-readStart+1;
					}
					datablock = new byte[readlen*DataManager.RECORD_STANDARD_LEN];
					if (dataManager.readTrendBlock(dataType, readStart, datablock, readlen)) {
						for (int k=0; k<readlen; k++) {
							time = dataManager.getTime(datablock, k*DataManager.RECORD_STANDARD_LEN);
							index = (time.minute*60+time.second)*stdFrameSize/3600;
							for (int i=0; i<dataItems.length; i++) {
								value = dataManager.getValue(dataItems[i], datablock, k*DataManager.RECORD_STANDARD_LEN);
								if (trendValue[i][index] == 0) {
									trendValue[i][index] = value;
								} else if (value > 0) {
									trendValue[i][index] = (trendValue[i][index]+value)/2;
								}
							}
						}
					}
					readStart += readlen;
				}
				start = idx.end + 1;
			}	
			// Every third hour is tagged. Zeroing minute and second changes t itself, so from
			// frame 0 on the hourly steps land on whole hours.
			if (hourIndex%3 == 0) {
				hasTimeTag = true;
				t.minute = 0;
				t.second = 0;
				tagdate = t.format("%F");
				tagtime = t.format("%T");
			} else {
				hasTimeTag = false;
				tagdate = null;
				tagtime = null;
			}
			frame = dataManager.new TrendFrame(tagdate, tagtime, hasTimeTag, trendValue);
			trend.appendTrend(frame);			
			trendValue = new float[dataItems.length][stdFrameSize];
			Time ttmp = new Time(t); 
			t.set(t.toMillis(true)+60*60*1000);
			hourIndex++;
			// Crossing midnight rebuilds the range with year, month and day searches, starting
			// from start, or from 0 if start was left at total.
			if (t.monthDay != ttmp.monthDay) {
				if (total == start) {
					start = 0;
				}
				if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_YEAR, t.year, idx, start, total - 1)) {
					if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_MONTH, t.month, idx, idx.start, idx.end)) {
						if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_DAY, t.monthDay, idx, idx.start, idx.end)) {
							start = idx.start;
							end = idx.end;											
						} else {
							start = total;
						}
					} else {
						start = total;
					}
				} else {
					start = total;
				}
			} 
		}		
	}
	
	/**
	 * load trend data to widget: by 4 hours
	 */
	public static void trendLoadBy4Hours(TrendWidget trend, DataManager dataManager, int dataType,
	   						   				byte[] dataItems, DataManager.TimeDuration duration)
	{
		// Builds one tagged hourly frame per hour from startTime up to endTime's hour, with the
		// day range rebuilt at midnight as in the twelve-hour load.
		DataManager.Index idx = dataManager.new Index();
		Time t = new Time();
		
		int total = dataManager.getTrendTotal(dataType);
		int stdFrameSize = trend.getStdFrameSize();
		
		if (total <= 0) {
			return;
		}
		
		trend.clearTrend();
		
		//Search index, big->small: year, month, day
		t.set(duration.startTime);
		
		int start = 0;
		int end = total - 1;
		int readlen;
		int readStart, readEnd;
		int index;
		byte[] datablock;
		Time time;
		float value;
		float[][] trendValue;
		DataManager.TrendFrame frame;
		String tagdate, tagtime;

		if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_YEAR, t.year, idx, start, end)
			&& dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_MONTH, t.month, idx, idx.start, idx.end)
			&& dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_DAY, t.monthDay, idx, idx.start, idx.end)) {
			start = idx.start;
			end = idx.end;
		} else {
			//No data for this day
			start = total;
		}
		
		trendValue = new float[dataItems.length][stdFrameSize];
		
		// The loop runs while t is before endTime or shares endTime's hour, so the end hour is
		// drawn too.
		while (t.before(duration.endTime) 
				|| (t.hour == duration.endTime.hour)) {

			if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_HOUR, t.hour, idx, start, end)) {
				readStart = idx.start;
				readEnd = idx.end;
				while (readStart <= readEnd) {
					if (readEnd-readStart+1 > STANDARD_NODE_COUNT) {
						readlen = STANDARD_NODE_COUNT;
					} else {
						readlen = readEnd-readStart+1;
					}
					datablock = new byte[readlen*DataManager.RECORD_STANDARD_LEN];
					if (dataManager.readTrendBlock(dataType, readStart, datablock, readlen)) {
						for (int k=0; k<readlen; k++) {
							time = dataManager.getTime(datablock, k*DataManager.RECORD_STANDARD_LEN);
							index = (time.minute*60+time.second)*stdFrameSize/3600;
							for (int i=0; i<dataItems.length; i++) {
								value = dataManager.getValue(dataItems[i], datablock, k*DataManager.RECORD_STANDARD_LEN);
								if (trendValue[i][index] == 0) {
									trendValue[i][index] = value;
								} else if (value > 0) {
									trendValue[i][index] = (trendValue[i][index]+value)/2;
								}
							}
						}
					}
					readStart += readlen;
				}
				start = idx.end + 1;
			}	
			// t is cut to the whole hour before formatting, which labels the frame with its hour
			// start and keeps the next step on the hour.
			t.minute = 0;
			t.second = 0;
			tagdate = t.format("%F");
			tagtime = t.format("%T");
			frame = dataManager.new TrendFrame(tagdate, tagtime, true, trendValue);
			trend.appendTrend(frame);			
			trendValue = new float[dataItems.length][stdFrameSize];
			Time ttmp = new Time(t); 
			t.set(t.toMillis(true)+60*60*1000);
			if (t.monthDay != ttmp.monthDay) {
				if (total == start) {
					start = 0;
				}
				if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_YEAR, t.year, idx, start, total - 1)) {
					if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_MONTH, t.month, idx, idx.start, idx.end)) {
						if (dataManager.searchTrendIndex(dataType, DataManager.TIME_TAG_DAY, t.monthDay, idx, idx.start, idx.end)) {
							start = idx.start;
							end = idx.end;											
						} else {
							start = total;
						}
					} else {
						start = total;
					}
				} else {
					start = total;
				}
			} 
		}		
	}
	
	/**
	 * load trend data to widget: by 1 hour
	 */
	public static void trendLoadBy1Hour(TrendWidget trend, DataManager dataManager, int dataType,
	   						   			byte[] dataItems, DataManager.Index index)
	{
		// Builds 10-minute frames backwards from the record at index.end, each made of
		// stdFrameSize slots of 4 seconds. It stops after getMaxFrames frames or once index.start
		// has been passed.
		int stdFrameSize = trend.getStdFrameSize();
		int totalFrames = trend.getMaxFrames();
		int k;
		int readStart, readEnd;
		int readlen;
		int index1;
		byte[] datablock;
		int frameCnt;
		float value;
		float[][] trendValue;
		DataManager.TrendFrame frame;
		int total = dataManager.getTrendTotal(dataType);
		String tagdate, tagtime;
		Time timeEnd;
		long ms;
		
		// Frames are inserted at position 0 as they are built from newest to oldest, so the list
		// ends up in time order.
		ArrayList<DataManager.TrendFrame> FrameList = new ArrayList<DataManager.TrendFrame>();
		// An empty store, or an index.end outside 0 to total - 1, returns before clearTrend and
		// leaves the widget as it is.
		if (total <= 0 || index.end < 0 || index.end >= total) {
			return;
		}
						
		trend.clearTrend();
		
		//Search index
		byte[] endpoint = new byte[DataManager.RECORD_STANDARD_LEN];
		dataManager.readTrend(dataType, index.end, endpoint, 0);
		timeEnd = dataManager.getTime(endpoint);
		// A last record at 12:34:56 gives 12:40:00. One exactly at 12:30:00 also gives 12:40:00,
		// since its remainder is 0 and a full slot is still added.
		ms = timeEnd.toMillis(true);
		//Align the last one up to the next 10 minute boundary
		ms = ms - ms%(10*60*1000l)+10*60*1000;
		timeEnd.set(ms);
		frameCnt = 0;
		readStart = index.start;
		readEnd = index.end;
		
		trendValue = new float[dataItems.length][stdFrameSize];
		
		while (frameCnt < totalFrames && readStart <= readEnd) {
			if (readEnd-readStart+1 > STANDARD_NODE_COUNT) {
				readlen = STANDARD_NODE_COUNT;
			} else {
				readlen = readEnd-readStart+1;
			}
			datablock = new byte[readlen*DataManager.RECORD_STANDARD_LEN];
			// Stepped back before the read, so a failed read moves on and can't repeat forever.
			readEnd = readEnd - readlen;
			// After the decrement, the block covers records readEnd + 1 through readEnd + readlen.
			if (dataManager.readTrendBlock(dataType, readEnd+1, datablock, readlen)) {
				//Need read reversely: latest->first
				k=readlen-1; 
				//Cannot use for loop since need for 2 layers
				while (k>=0) {
					Time time = dataManager.getTime(datablock, k*DataManager.RECORD_STANDARD_LEN);
					//One slot per 4 seconds, counted back from timeEnd
					index1 = (int)((timeEnd.toMillis(true)-time.toMillis(true))/4000l)+1;
					// With a frame size of 150, a frame spans 150 × 4 s = 600 s. A record 2 s
					// before timeEnd gives index1 1 and lands in the last slot, 149; one 600 s
					// before gives 151 and closes the frame.
					if (index1 <= stdFrameSize) {
						for (int i=0; i<dataItems.length; i++) {
							value = dataManager.getValue(dataItems[i], datablock, k*DataManager.RECORD_STANDARD_LEN);
							if (trendValue[i][stdFrameSize-index1] == 0) {
								trendValue[i][stdFrameSize-index1] = value;
							} else if (value > 0) {
								trendValue[i][stdFrameSize-index1] = (trendValue[i][stdFrameSize-index1]+value)/2;
							}
						}
						k--;
					} else {
						// Records 0 to k of this block are not yet placed, so readEnd is raised
						// back to record k and they are read again for the next frame. timeEnd
						// steps back 10 minutes to the start of the frame just filled, which also
						// labels it. A gap of several slots yields one empty frame per pass until
						// a record fits.
						readEnd = readEnd + k+1;
						timeEnd.set(timeEnd.toMillis(true)-10*60*1000);

						tagdate = timeEnd.format("%F");
						tagtime = timeEnd.format("%T");
						frameCnt++;
						
						//Store to FrameList
						frame = dataManager.new TrendFrame(tagdate, tagtime, true, trendValue);
						FrameList.add(0, frame);
						trendValue = new float[dataItems.length][stdFrameSize];
						break;
					}
				}
			}
		}
		
		//The first node in this screen
		if (readEnd < index.start) {
			// Once every record down to index.start is placed, the partly filled oldest frame is
			// flushed too, labelled 10 minutes before the current timeEnd.
			timeEnd.set(timeEnd.toMillis(true)-10*60*1000);
			tagdate = timeEnd.format("%F");
			tagtime = timeEnd.format("%T");
			frame = dataManager.new TrendFrame(tagdate, tagtime, true, trendValue);
			FrameList.add(0, frame);
			frameCnt++;
		}

		//Display in screen
		for (int i=0; i<frameCnt; i++) {
			frame = FrameList.get(i);
			// Frames at odd positions lose their tag, so labels appear on every second frame
			// counting from the oldest.
			if (i%2 != 0) {
				frame.clearTimeTag();
			}
			trend.appendTrend(frame);
		}
	}
	
	/**
	 * load trend data to widget
	 */
	public static void trendLoad(TrendWidget trend, DataManager dataManager, int dataType,
							     byte[] dataItems, DataManager.TimeDuration duration)
	{
		// Dispatches on the widget's own mode. TREND_MODE_1HOUR has no case and does nothing here;
		// its loader takes an Index rather than a duration.
		switch (trend.getMode()) {
		case TrendWidget.TREND_MODE_4HOURS:
			trendLoadBy4Hours(trend, dataManager, dataType, dataItems, duration);
			break;
		case TrendWidget.TREND_MODE_12HOURS:
			trendLoadBy12Hours(trend, dataManager, dataType, dataItems, duration);
			break;
		case TrendWidget.TREND_MODE_DAY:
			trendLoadByDay(trend, dataManager, dataType, dataItems, duration);
			break;
		case TrendWidget.TREND_MODE_WEEK:
			trendLoadByWeek(trend, dataManager, dataType, dataItems, duration);
			break;
		case TrendWidget.TREND_MODE_1MONTH:
			trendLoadByMonth(trend, dataManager, dataType, dataItems, duration);
			break;
		case TrendWidget.TREND_MODE_3MONTH:
			trendLoadBy3Months(trend, dataManager, dataType, dataItems, duration);
			break;
		case TrendWidget.TREND_MODE_6MONTH:
			trendLoadBy6Months(trend, dataManager, dataType, dataItems, duration);
			break;
		case TrendWidget.TREND_MODE_YEAR:
			trendLoadByYear(trend, dataManager, dataType, dataItems, duration);
			break;
		default:
			break;
		}
		
	}
		
	/**
	 * Polls isReady() every 100 ms, then sends MESSAGE_TRENDWIDGET_READY carrying the spinner to handler. If any
	 * argument is null it ends without sending. It is an inner class, so it needs a TrendLoader
	 * instance.
	 */
	public class WaitForTrendWidgetReadyThread extends Thread {
		private TrendWidget Trend;
		private Spinner spinner;
		private Handler handler;
		
		public WaitForTrendWidgetReadyThread(TrendWidget trend, Spinner sp, Handler hdl) {
			Trend = trend;
			spinner = sp;
			handler = hdl;
		}
		
		@Override
		public void run() {
			if (Trend == null || spinner == null || handler == null) {
					return;
			}
			
			// An interrupt is only printed and polling goes on, so the thread runs until isReady()
			// returns true.
			while (!Trend.isReady()) {
				try {
					sleep(100); //Wait 100 milliseconds
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			//Trend Widget ready, send message to handler
			handler.obtainMessage(MainActivity.MESSAGE_TRENDWIDGET_READY, spinner).sendToTarget();
		}
	}
	
}
