package afzkl.development.mVideoPlayer.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class NumberFormatUtils {

	/**
	 * Reads dates such as "4 May 2011". A date that can't be read gives time 0.
	 */
	public static Calendar dateStringToCalendar(String date) {
		Calendar c = Calendar.getInstance();
		c.clear();
		try {
			c.setTime(new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return c;
	}
}
