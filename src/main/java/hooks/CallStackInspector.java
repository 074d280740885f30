/*
 * Walks the frames innermost first and returns the first class that no skipped prefix matches. For
 * example, Thread, VMStack, hooks.X, com.app.Main gives com.app.Main. If every frame is skipped,
 * it returns defaultName.
 */
package hooks;

/**
 * Finds the class that made a guarded call, from the stack trace read inside the advice.
 */
public class CallStackInspector {
	// The stack reading itself, the SDK, its aspects and AspectJ's runtime
	private static final String[] SKIPPED_PREFIXES = { "java.lang.Thread", "dalvik.system.VMStack", "com.datatheorem.mobileprotect.", "hooks.", "unnamed.", "org.aspectj." };
	public static String getInvokingClassName(StackTraceElement[] stackTrace, String defaultName) {
		frames:
		for (StackTraceElement frame: stackTrace) {
			for (String skipped: SKIPPED_PREFIXES) {
				if (frame.getClassName().startsWith(skipped)) {
					continue frames;
				}
			}
			return frame.getClassName();
		}
		return defaultName;
	}
}
