/*
 * Checks that CounterManager starts at 1, counts up to its maximum and then wraps back to 1, and
 * that each new value is written at once to the counter file in the test's own instance folder, so
 * that a second manager on the same file reads it.
 */
package valrorel.eft.pointus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CounterManagerTest extends InstanceFolderTest {
	private static final String FILE = "pointus.runtime.dat.counter";

	@Test
	void countsUpWrapsToOneAndPersists() {
		CounterManager counter = new CounterManager(FILE, 3);
		assertEquals(1, counter.getCurrentCounter());
		assertEquals(2, counter.getNextCounter());
		// A second manager reads the file afresh, so 2 here shows that getNextCounter saved the
		// value before it returned.
		assertEquals(2, new CounterManager(FILE, 3).getCurrentCounter());
		assertEquals(3, counter.getNextCounter());
		// With a maximum of 3, the step after 3 gives 1, not 0 or 4.
		assertEquals(1, counter.getNextCounter());
		assertEquals(1, new CounterManager(FILE, 3).getCurrentCounter());
	}

	@Test
	void setCounterIsSavedAndContinuedFrom() {
		new CounterManager(FILE, 100).setCounter(42);
		CounterManager reloaded = new CounterManager(FILE, 100);
		assertEquals(42, reloaded.getCurrentCounter());
		assertEquals(43, reloaded.getNextCounter());
	}

	@Test
	void invalidStoredValueRestartsAtOne() throws Exception {
		// Writes the counter file in properties form with a value that is not a number.
		Files.writeString(dir.resolve(FILE), "COUNTER=abc\n");
		assertEquals(1, new CounterManager(FILE, 100).getCurrentCounter());
	}
}
