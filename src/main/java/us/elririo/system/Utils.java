/*
 * Static helpers for millisecond time constants, for writing and reading "yyyy-MM-dd HH:mm:ssZ"
 * timestamps in the default time zone, for short elapsed-time text and for an Android API level
 * check.
 */
package us.elririo.system;

import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils
{
    private static final String TAG = "AlertUsUtils";

	public static final int  MILISECOND = 1;
	
	public static final int  SECOND = 1000 * MILISECOND;
	
	public static final long MINUTE = SECOND * 60;
	
	public static final long HOUR = MINUTE * 60;
	
	public static final long DAY = HOUR * 24;
	
	/**
	 * Builds a new formatter on every call; Z writes the zone offset, e.g. +0200.
	 */
	public static synchronized String timeFormatFormat (Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		return formatter.format(date);
	}
	
	public static synchronized Date timeFormatParse (String dateStr) throws ParseException
	{	
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
	    // Throws ParseException when the start of the string doesn't match the pattern.
	    return formatter.parse(dateStr);
	}
	
	public static String getTimeDelta(Date date) {
		// milliseconds until now
		long msecs = Calendar.getInstance().getTimeInMillis() - date.getTime();
		return Utils.getTimeDelta(msecs);
	}
	
	public static String getTimeDelta (long msecs) {
		
		// 90,061,000 ms gives "1d 1h", 5,400,000 gives "1h 30m", and under a minute gives "0m";
		// seconds are always dropped.
		long minutes = (msecs % HOUR) / MINUTE;
		long hours = (msecs % DAY) / HOUR;
		long days = msecs / DAY;
			
		if (days > 0) return String.format("%dd %dh", days, hours);
        else if (hours > 0) return String.format("%dh %dm", hours, minutes);
		else return String.format("%dm", minutes);
		
	}
	
	@SuppressWarnings("deprecation")
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

}
