/*
 * Static state that init sets and the aspects read. Neither argument is checked, and a later init
 * replaces both fields, as the tests do between cases.
 */
package com.datatheorem.mobileprotect;

import android.app.Application;

/**
 * The SDK's entry point: the host application hands in itself and its config, which the aspects
 * read on every guarded call.
 */
public class MobileProtect {
	public static Application _hostApplication;
	public static MobileProtectConfig _config;
	public static void init(Application hostApplication, MobileProtectConfig config) {
		_hostApplication = hostApplication;
		_config = config;
	}
}
