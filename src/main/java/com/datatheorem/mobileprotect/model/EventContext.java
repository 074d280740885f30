/*
 * Holds the map that SdkEvent turns into the event_context JSON object, such as is_from_sdk and
 * sensitive_api_name.
 */
package com.datatheorem.mobileprotect.model;

import java.util.Map;

/**
 * The key-value details recorded with an SDK event.
 */
public class EventContext {
	private final Map<String, String> contextMap;
	public EventContext(Map<String, String> contextMap) {
		this.contextMap = contextMap;
	}
	public Map<String, String> getContextMap() {
		return contextMap;
	}
}
