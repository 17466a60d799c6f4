package valrorel.eft.pointus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CounterManagerTest {
	private static final String FILE = "pointus.runtime.dat.counter";

	@TempDir
	Path dir;
	private String oldRoot;

	@BeforeEach
	void setRoot() {
		oldRoot = System.getProperty("eftlink.root");
		System.setProperty("eftlink.root", dir.toString());
	}

	@AfterEach
	void restoreRoot() {
		if (oldRoot == null)
			System.clearProperty("eftlink.root");
		else
			System.setProperty("eftlink.root", oldRoot);
	}

	@Test
	void countsUpWrapsToOneAndPersists() {
		CounterManager counter = new CounterManager(FILE, 3);
		assertEquals(1, counter.getCurrentCounter());
		assertEquals(2, counter.getNextCounter());
		assertEquals(2, new CounterManager(FILE, 3).getCurrentCounter());
		assertEquals(3, counter.getNextCounter());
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
		Files.writeString(dir.resolve(FILE), "COUNTER=abc\n");
		assertEquals(1, new CounterManager(FILE, 100).getCurrentCounter());
	}
}
