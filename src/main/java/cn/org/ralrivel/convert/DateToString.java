package cn.org.ralrivel.convert;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateToString {

	private DateToString() {
	}

	/** The time to the whole second, as yyyyMMddHHmmss in UTC. */
	public static String getFullTime(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}
}
