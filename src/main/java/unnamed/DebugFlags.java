/*
 * Process-wide debug flag, volatile so that a write on one thread is seen by later reads on other
 * threads.
 */
package unnamed;

/**
 * Global debug switch. MainActivity turns it on or off once at start-up; AppUtils' logging methods
 * write to logcat only while it is on (errors are always written).
 */
public class DebugFlags {

	private static volatile boolean enabled = false;

	public static void enable(boolean enable) {
		enabled = enable;
	}

	public static boolean isEnabled() {
		return enabled;
	}
}
