package com.zalnezo.tpt.base.typesandconsts;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represent time values in microseconds and provide conversions between
 * microseconds and String (and back).
 */
public abstract class Time {

	/** convert from seconds */
	public static String doubleToString(double time) {
		return timeToString(doubleToTime(time));
	}

	/**
	 * convert time to string
	 * 
	 * @param time
	 *           in microseconds
	 */
	public static String timeToString(long time) {
		// Zero is shown in seconds, as "0s", rather than "0usec".
		if (time == 0) {
			return timeToStringInSeconds(time);
		}
		if (Math.abs(time) < 1000) { // less than 1ms
			return timeToStringInMicroSeconds(time);
		}
		// For example, 1500 gives "1.5ms" and 2500000 gives "2.5s".
		if (Math.abs(time) < 1000000) { // more or equal to 1ms and less than
																		// 1s
			return timeToStringInMilliSeconds(time);
		}
		// Otherwise
		return timeToStringInSeconds(time);

	}
	
  /**
   * English symbols keep '.' as the decimal separator regardless of the default locale. At most
   * four fraction digits are printed, so 1234567 usec shows as "1.2346s". This DecimalFormat is
   * shared by all callers.
   */
  private static final DecimalFormat FLOAT_FORMAT = new DecimalFormat("0.####", DecimalFormatSymbols
    .getInstance(Locale.ENGLISH));

  /**
	 * convert time to string in seconds
	 * 
	 * @param time
	 *           in microseconds
	 */
	public static String timeToStringInSeconds(long time) {
    synchronized (FLOAT_FORMAT) {
      return FLOAT_FORMAT.format(time/(1000000f)) + "s";
    }
	}

	/**
	 * convert time to string in milliseconds
	 * 
	 * @param time
	 *           in microseconds
	 */
	public static String timeToStringInMilliSeconds(long time) {
		synchronized (FLOAT_FORMAT) {
			return FLOAT_FORMAT.format(time/1000f) + "ms";
		}
	}

	/**
	 * convert time to string in microseconds
	 * 
	 * @param time
	 *           in microseconds
	 */
	public static String timeToStringInMicroSeconds(long time) {
		return time + "usec";
	}

  /**
   * convert from seconds to internal representation <code>microseconds</code>
   * 
   * @param timeInSec time in seconds
   */
	public static long doubleToTime(double timeInSec) {
		// Rounds to the nearest microsecond, e.g. 0.0000015 s gives 2.
		return Math.round(timeInSec * 1000000);
	}

  /**
   * convert from the representation <code>microseconds</code> to double seconds
   * 
   * @param time time in microseconds
   */
	public static double timeToDouble(long time) {
		return (double) time / 1e6;
	}

  /**
   * Create an interval string for the given start and end times.
   * 
   * @param start
   *          start time
   * @param end
   *          end time
   * @return time interval string, currently: "[start .. end]"
   */
	public static String intervalToString(long start, long end) {
		return "[" + timeToString(start) + " .. " + timeToString(end) + "]";
	}

	/**
	 * Parses a number with an optional fraction, exponent and unit into microseconds; seconds is
	 * the default unit. Each unit is a decimal shift plus a multiplier: min is 10^7*6, h is
	 * 10^8*36, d is 10^8*864. Example: "1.5ms" gives shift 3, so 1 -> 15 -> 150 -> 1500 usec.
	 * Fraction digits beyond the shift are dropped, not rounded.
	 */
	public static long stringToTime(String timeString) throws ParseException {
		Pattern pattern = Pattern.compile("(-?\\d*)(\\.(\\d*))?(E(-?\\d+))?(us|usec|ms|msec|s|sec|min|h|d)?");
		Matcher matcher = pattern.matcher(timeString);
		if (!matcher.matches())
			throw new ParseException("time '" + timeString + "' does not meet the required time format", 0);
		String grp = matcher.group(1);
		// The sign is read from the text because "-0.5" parses its integer part as 0 and would
		// otherwise lose the sign; it yields -500000.
		boolean negative = grp.startsWith("-");
		long time;
		try {
			time = Long.parseLong(grp);
		} catch (NumberFormatException e) {
			throw new ParseException("time '" + timeString + "' does not meet the required time format", 0);
		}
		grp = matcher.group(3);
		String post = (grp == null) ? "" : grp;
		grp = matcher.group(5);
		int expo = (grp == null) ? 0 : Integer.parseInt(grp);
		grp = matcher.group(6);
		int shiftBy, scale;
		if (grp == null) {
			shiftBy = 6;
			scale = 1;
		} else if (grp.equals("us") || grp.equals("usec")) {
			shiftBy = 0;
			scale = 1;
		} else if (grp.equals("ms") || grp.equals("msec")) {
			shiftBy = 3;
			scale = 1;
		} else if (grp.equals("s") || grp.equals("sec")) {
			shiftBy = 6;
			scale = 1;
		} else if (grp.equals("min")) {
			shiftBy = 7;
			scale = 6;
		} else if (grp.equals("h")) {
			shiftBy = 8;
			scale = 36;
		} else if (grp.equals("d")) {
			shiftBy = 8;
			scale = 864;
		} else
			throw new IllegalStateException("No unit " + grp + " supported");
		shiftBy = shiftBy + expo;
		if (shiftBy != 0) {
			// A negative shift divides, truncating toward zero; e.g. "15E-7" gives 1 usec.
			if (shiftBy < 0) {
				for (int i = 0; i < -shiftBy; i++) {
					time /= 10;
				}
			} else {
				for (int i = 0; i < shiftBy; i++) {
					time *= 10;
					int digit = 0;
					if (i < post.length())
						digit = post.charAt(i) - '0';
					// fractional digits carry the sign of the integer part
					time += negative ? -digit : digit;
				}
			}
		}
		return time * scale;
	}
}
