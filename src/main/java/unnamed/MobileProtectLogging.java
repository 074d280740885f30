/*
 * Keeps the single instance in a static field set at class load, and aspectOf always returns that
 * same instance.
 */
package unnamed;

import org.aspectj.lang.annotation.Aspect;

/**
 * Singleton logging aspect; its debug advice stands inlined in the aspects that log.
 */
@Aspect
public class MobileProtectLogging {
	public static MobileProtectLogging ajc$perSingletonInstance = new MobileProtectLogging();
	public static MobileProtectLogging aspectOf() {
		return ajc$perSingletonInstance;
	}
}
