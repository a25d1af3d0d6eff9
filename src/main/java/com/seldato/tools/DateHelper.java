package com.seldato.tools;

import android.content.Context;

import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpResponse;
import com.uplaysdklib.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Server dates and the server clock. The two start fields hold the device and the server UTC time
 * taken at the same moment, so that the server time can be told later.
 */
public class DateHelper {

	public static long mStartTimeMillisDevice;
	public static long mStartTimeMillisUTC;

	private static final Pattern JSON_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");

	/**
	 * Milliseconds of a service date, given as "/Date(ms+zone)/" or as ISO 8601 in UTC; 0 when
	 * neither form reads.
	 */
	public static long milliSeconds(String date) {
		if (date == null) {
			return 0;
		}
		Matcher m = JSON_DATE.matcher(date);
		if (m.find()) {
			return Long.parseLong(m.group(1));
		}
		String iso = date.trim().replace("Z", "");
		int dot = iso.indexOf('.');
		if (dot > 0) {
			iso = iso.substring(0, dot);
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.parse(iso).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The server time now, from the start fields, or the device time when they are not set.
	 */
	public static long nowUtc() {
		if (mStartTimeMillisUTC == 0) {
			return System.currentTimeMillis();
		}
		return mStartTimeMillisUTC + (System.currentTimeMillis() - mStartTimeMillisDevice);
	}

	/**
	 * Asks the server for its UTC time and keeps it in the start fields.
	 */
	public static void requestUtcDate(String token) {
		HttpRequest request = new HttpRequest(UplayData.INSTANCE.externalServiceUrl + "GetUtcDateTime" + "/");
		request.setmHttpMethod("GET");
		request.setHttpHeader("Content-Type", "application/json");
		request.setHttpHeader("Token", token);
		request.setmCallback(new HttpResponse() {
			@Override
			public void onTaskComplete(String response) {
				if (response == null || response.startsWith("Error")) {
					return;
				}
				try {
					String text = response.replaceAll("<[^>]*>", "").trim();
					SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
					formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date parsed = formatter.parse(text);
					mStartTimeMillisDevice = System.currentTimeMillis();
					mStartTimeMillisUTC = parsed.getTime();
				} catch (Exception e) {
				}
			}
		});
		request.execute();
	}

	/**
	 * How long ago a service date lies, in whole days: "Today", "1 day ago", "n days ago"; empty
	 * when the date does not read.
	 */
	public static String getDaysPassedString(String date, Context context) {
		long millis = milliSeconds(date);
		if (millis == 0) {
			return "";
		}
		long days = Math.max(0, (nowUtc() - millis) / (24L * 60 * 60 * 1000));
		if (days == 0) {
			return context.getString(R.string.sdk_DaysPassedToday);
		}
		return context.getResources().getQuantityString(R.plurals.sdk_DaysPassed, (int) days, (int) days);
	}
}
