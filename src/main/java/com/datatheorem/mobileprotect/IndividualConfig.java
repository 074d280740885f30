/*
 * Holds the camera aspect's two settings: enabled turns blocking on, and a caller whose class name
 * is in exceptionList passes with no event recorded.
 */
package com.datatheorem.mobileprotect;

import java.util.List;

/**
 * The config of one guarded API: whether access is blocked, and the class names that are excepted.
 */
public class IndividualConfig {
	private final boolean enabled;
	private final List<String> exceptionList;
	public IndividualConfig(boolean enabled, List<String> exceptionList) {
		this.enabled = enabled;
		this.exceptionList = exceptionList;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public List<String> getExceptionList() {
		return exceptionList;
	}
}
