/*
 * Wraps the map the aspects look up by API name. Without a "Camera" entry, the camera aspect logs
 * that it is not enabled and lets calls through.
 */
package com.datatheorem.mobileprotect;

import java.util.Map;

/**
 * The SDK's config: one entry per guarded API, keyed by the API's name, such as "Camera".
 */
public class MobileProtectConfig {
	private final Map<String, IndividualConfig> individualConfigMap;
	public MobileProtectConfig(Map<String, IndividualConfig> individualConfigMap) {
		this.individualConfigMap = individualConfigMap;
	}
	public Map<String, IndividualConfig> getIndividualConfigMap() {
		return individualConfigMap;
	}
}
