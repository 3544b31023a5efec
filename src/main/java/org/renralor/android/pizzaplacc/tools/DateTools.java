/*
 * Formats a Date as Hungarian-style text, "year. month day.", a 24-hour clock, or both, read
 * through a Calendar in the default time zone. The month is a lowercase Hungarian name or a number
 * followed by a dot. Minutes and seconds are zero-padded; the hour and day are not.
 */
package org.renralor.android.pizzaplacc.tools;

import java.util.Calendar;
import java.util.Date;

public class DateTools {
	
	public static String formatDate(Date date, boolean show_day_month_year, boolean show_clock, boolean longMonthName, boolean clockSeconds)
	{
		String time = "";
		String year = "";
		String month = "";
		String day = "";
		String hour = "";
		String minute = "";

		// Indexed by Calendar.MONTH, which is zero-based, so index 2 is "március".
		String[] monthNames = new String[12];
		monthNames[0] = "január";
		monthNames[1] = "február";
		monthNames[2] = "március";
		monthNames[3] = "április";
		monthNames[4] = "május";
		monthNames[5] = "június";
		monthNames[6] = "július";
		monthNames[7] = "augusztus";
		monthNames[8] = "szeptember";
		monthNames[9] = "október";
		monthNames[10] = "november";
		monthNames[11] = "december";

		// Get the time
		Calendar myDate = Calendar.getInstance();
		myDate.setTime(date);

		year = myDate.get(Calendar.YEAR) + "";
		if(longMonthName)
			month = monthNames[myDate.get(Calendar.MONTH)];
		else
			month = (myDate.get(Calendar.MONTH)+1) + ".";

		day = myDate.get(Calendar.DAY_OF_MONTH) + "";
		hour = myDate.get(Calendar.HOUR_OF_DAY) + "";
		minute = myDate.get(Calendar.MINUTE) + "";
		// Pads single digits, so minute 7 becomes "07" and the clock reads "9:07" (the hour has no
		// padding).
		if(minute.length() == 1)
			minute = "0"+minute;
		if(!clockSeconds)
			time = hour + ":" + minute;
		else				
		{
			String sec = myDate.get(Calendar.SECOND) + "";
			if(sec.length() == 1)
				sec = "0"+sec;
			time = hour + ":" + minute + ":" + sec;
		}

		// Create output
		String output = "";
		// When both flags are false, the result is the empty string.
		if(show_day_month_year)
			output = year + ". " + month + " " + day + ".";

		if(show_clock){
			// Two spaces separate the date from the clock only when a date part is already
			// present.
			if(output.length() > 0) output += "  ";
			output += time;
		}

		return output;
	}

}
