package support;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;

/** Waits, with a bound, for what another thread does. */
public class Poll {

	/**
	 * Checks every 20 ms and fails once a check still comes back false after five seconds.
	 */
	public static void until(BooleanSupplier _condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !_condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
		}
	}
}
