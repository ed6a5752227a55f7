/*
 * Sends named analytics events with string parameters to Firebase Analytics and echoes each one to
 * the debug log. Every public helper builds a parameter map and passes it to logEvent(String, Map,
 * boolean). That method drops the call when the static userImprovementEnabled flag is off or the
 * name is null, adds the device id under "mobileId", copies the map into a Bundle and adds a
 * "_START" suffix for timed events. endTimedEvent sends the matching "_END" event as a plain
 * event.
 */
package com.calvanor.flurry;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calvanor.calvanor.CalvaNorApp;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.models.PRUser;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FlurryManager {
	/**
	 * Shared by every caller and starts on; once setUserImprovementEnabled clears it, no event is
	 * sent or debug-logged.
	 */
	private static boolean userImprovementEnabled = true;
	private static final String eventLogTag="FlurryEvent";

	/**
	 * Builds the name, then the map's toString, then a timing note; a timed start with {a=b} gives
	 * "X{a=b}  Timed Event Start". Nothing is built unless PRLog.ENABLE_LOGS is set.
	 */
	private static void logEventDebug(String eventName, Map<String, String> params, boolean timedEvent, boolean endEvent){
		if(PRLog.ENABLE_LOGS) {
			StringBuilder sb = new StringBuilder(eventName);
			if(params != null && !params.isEmpty()){
				sb.append(params.toString());
				sb.append(" ");
			}
			if(timedEvent){
				sb.append(" Timed Event ");
				if(endEvent) sb.append("End");
				else sb.append("Start");
			}
			PRLog.d(eventLogTag, sb.toString());
		}
	}

	public static Map<String, String> getDataMap(String key, String val) {
		Map<String, String> params = new HashMap<>();
		params.put(key, val);
		return params;
	}

	/**
	 * Returns whole elapsed seconds as text, truncated by integer division: a date 90,500 ms ago
	 * gives "90". A null date gives null.
	 */
	public static String getTimeDifference(Date pastDate){
		String differenceInSeconds = null;

        if (pastDate == null) {
			return differenceInSeconds;
		}

		Date currDate =new Date();
		differenceInSeconds = (currDate.getTime() - pastDate.getTime())/(1000) + "";
		return differenceInSeconds;
	}

	public static void logEvent(String eventName) {
		logEvent(eventName, null);
	}

	public static void logEventWithAction(String eventName, String action) {
		logEvent(eventName, getDataMap("action", action));
	}

	public static void logEventWithLayout(String eventName, String layout) {
		logEvent(eventName, getDataMap("layout", layout));
	}

	public static void logEventWithScreen(String eventName, String screen) {
		logEvent(eventName, getDataMap("screen", screen));
	}

	public static void logEventWithScreenAndSource(String eventName, String screen, String source){
		Map<String, String> screenParams = getDataMap("screen", screen);
		screenParams.put("source", source);
		logEvent(eventName, screenParams);
	}

	public static void logEventWithSource(String eventName, String source) {
		logEvent(eventName, getDataMap("source", source));
	}

	public static void logEventWithType(String eventName, String type) {
		logEvent(eventName, getDataMap("type", type));
	}

	public static void trackUserStatus(String eventName, PRUser user) {
		Map<String, String> params = new HashMap<>();
		// EMAIL is sent only for a user with a non-empty address; otherwise the event carries just
		// mobileId.
		if (user != null && !TextUtils.isEmpty(user.getEmail())) {
			params.put("EMAIL", user.getEmail());
		}

		logEvent(eventName, params);
	}

	/**
	 * Here key is sent under "type" and status under "status".
	 */
	public static void logEvent(String eventName, String key, String status) {
		Map<String, String> params = getDataMap("status", status);
		params.put("type", key);
		logEvent(eventName, params);
	}

	public static void logEventWithScreen(String eventName, String screen, String campaignName){
		Map<String, String> params = getDataMap("screen", screen);
		if(campaignName != null) {
			params.put("campaign", campaignName);
		}
		logEvent(eventName, params);
	}

	public static void logEvent(String eventName, Map<String, String> params){
		logEvent(eventName, params, false);
	}

	public static void logEvent(String eventName, Map<String, String> params, boolean timedEvent){
		if(!userImprovementEnabled) return;
		if(eventName == null){
			return;
		}
		if(params == null) {
			params = new HashMap<>();
		}
		// Written into the caller's own map, so that map gains mobileId, and any caller value
		// under that key is replaced.
		params.put("mobileId", Utils.getAndroidId(CalvaNorApp.getAppContext()));
		Bundle b = new Bundle();
		for(Map.Entry<String, String> entry:params.entrySet()){
			b.putString(entry.getKey(), entry.getValue());
		}

		if(timedEvent){
			// The suffix is applied after the Bundle is built, so the debug line also shows the
			// suffixed name.
			eventName = eventName+"_START";
		}
		FirebaseAnalytics.getInstance(CalvaNorApp.getAppContext()).logEvent(eventName, b);
		logEventDebug(eventName, params, timedEvent, false);
	}

	public static void endTimedEvent(String eventName, Map<String, String> params){
		eventName = eventName + "_END";
		logEvent(eventName, params, false);
	}

	public static void setUserImprovementEnabled(boolean enabled) {
		userImprovementEnabled = enabled;
	}
}
