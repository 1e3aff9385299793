/*
 * Wraps a millisecond timestamp with a settable offset that is added whenever the date is read.
 * Its parts are formatted with SimpleDateFormat in the JVM default time zone. create turns a
 * DateHolder, Timestamp, Date or numeric string into an instance and returns null when none of
 * these fits.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateHolder {
	private final long timestamp;
	
	private long offset;
	
	public DateHolder(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		// Returns the raw timestamp without the offset, unlike getTimestamp and getDate.
		return String.valueOf(timestamp);
	}

	public Date getDate() {
		return new Date(timestamp + offset);
	}
	
	public static boolean isConvertable(Object timestamp) {
		return create(timestamp) != null;
	}

	public long getTimestamp() {
		return timestamp + offset;
	}
	
	public String getYear() {
		return new SimpleDateFormat("yyyy").format(getDate());
	}
	
	public String getMonth() {
		return new SimpleDateFormat("MM").format(getDate());
	}
	
	public String getDay() {
		return new SimpleDateFormat("dd").format(getDate());
	}
	
	public String getHours() {
		return new SimpleDateFormat("HH").format(getDate());
	}
	
	public String getMinutes() {
		return new SimpleDateFormat("mm").format(getDate());
	}

	public static DateHolder create(Object date) {
		// An existing DateHolder comes back as the same instance, so setOffset on the result also
		// changes the caller's object.
		if (date instanceof DateHolder) {
			return (DateHolder)date;
		} else if (date instanceof Timestamp) {
			return new DateHolder(((Timestamp)date).getTime());
		} else if (date instanceof Date) {
			return new DateHolder(((Date)date).getTime());
		} else {
			// Anything else must print as a whole number: "1700" works, while "12.5" or null
			// yields null, because the NullPointerException from toString is caught too.
			try {
				return new DateHolder(Long.valueOf(date.toString()));
			} catch (Exception ex) {
				return null;
			}
		}
	}
	
	public String toUniversalDate() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(timestamp + offset));
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}
}
