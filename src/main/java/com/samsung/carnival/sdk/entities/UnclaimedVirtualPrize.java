/*
 * Wraps a prize JSON payload and exposes its award time and message, both read through the
 * parent's bundle.
 */
package com.samsung.carnival.sdk.entities;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class UnclaimedVirtualPrize extends VirtualPrize {
	static private final String TAG = "### UnclaimedVirtualPrize";
	
	
	public UnclaimedVirtualPrize(JSONObject payload) {
		super(payload);
		
	}

	public Date getAwardDate(){
		Date awardDate = null;
		try {
			// Parses awarded_at as yyyy-MM-ddTHH:mm:ss in the device's default time zone; a
			// missing or malformed value is logged and null is returned.
			awardDate=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(getBundle().optString("awarded_at"));
		} catch (ParseException e) {
			Log.i("### ", "Was not able to parse award_date " + getBundle().optString("awarded_at"));
		}
		return awardDate;	
	}
	
	
	public String getMessage(){
		return getBundle().optString("message");
	}

}
