/* Stand-in for the Facebook SDK 3.x app-event logger: there is no server, the events are kept in `logged`. */
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class AppEventsLogger {
    /** Every event logged, as "name", "name valueToSum" or "name valueToSum {param=value, ...}". */
    public static final List<String> logged = Collections.synchronizedList(new ArrayList<String>());

    AppEventsLogger() {
    }

    public static void activateApp(Context context) {
        logged.add("fb_mobile_activate_app");
    }

    public static void deactivateApp(Context context) {
        logged.add("fb_mobile_deactivate_app");
    }

    public void logEvent(String eventName, double valueToSum) {
        logged.add(eventName + " " + valueToSum);
    }

    public void logEvent(String eventName, Bundle parameters) {
        logged.add(eventName + " " + params(parameters));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        logged.add(eventName + " " + valueToSum + " " + params(parameters));
    }

    private static String params(Bundle parameters) {
        TreeMap<String, Object> sorted = new TreeMap<String, Object>();
        for (String key : parameters.keySet())
            sorted.put(key, parameters.get(key));
        return sorted.toString();
    }
}
