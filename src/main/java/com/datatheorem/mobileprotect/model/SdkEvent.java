/*
 * Appends each event as one JSON line with its name, its context map and the current time in
 * milliseconds, so the file grows across calls.
 */
package com.datatheorem.mobileprotect.model;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records SDK events in the host application's private files, one JSON object a line.
 */
public class SdkEvent {
	public static final String EVENTS_FILE_NAME = "sdk_events.jsonl";
	public static void logNewEvent(String eventName, EventContext eventContext, Context context) {
		// MODE_APPEND keeps the earlier lines, and the trailing newline below ends each record, so
		// every line parses on its own.
		try (OutputStream out = context.openFileOutput(EVENTS_FILE_NAME, Context.MODE_APPEND)) {
			JSONObject event = new JSONObject();
			event.put("event_name", eventName);
			event.put("event_context", new JSONObject(eventContext.getContextMap()));
			event.put("timestamp", System.currentTimeMillis());
			out.write((event.toString() + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			Log.e("MP_ANDROID", "could not record event " + eventName, e);
		}
	}
}
