/*
 * Checks how RuntimeProperties stores the MAC label, its history, the MAC key, the last acquirer
 * reference and the processed timestamp in the instance folder. It uses a JSON file, a separate
 * key store file, and a migration from a legacy serialized file. Each new RuntimeProperties reads
 * from disk, so a second instance shows what the first one persisted.
 */
package valrorel.eft.pointus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RuntimePropertiesTest extends InstanceFolderTest {
	private static final byte[] KEY1 = "0123456789abcdef".getBytes();
	private static final byte[] KEY2 = "fedcba9876543210".getBytes();

	@Test
	void jsonRoundTrip() {
		RuntimeProperties props = new RuntimeProperties();
		props.setKey("L1", KEY1);
		props.setLastAcquirerReference("ACQ9");
		props.setLastProcessedTimeStamp("20240131", "101500");
		// The reference and timestamp are saved explicitly here, and a fresh instance reads them
		// all back.
		props.save();

		RuntimeProperties loaded = new RuntimeProperties();
		assertEquals("L1", loaded.getMacLabel());
		assertArrayEquals(new String[] { "L1" }, loaded.getMacLabelHistory());
		assertEquals("ACQ9", loaded.getLastAcquirerReference());
		// Date and time are joined with a hyphen. With an empty date, only the time is kept.
		assertEquals("20240131-101500", loaded.getLastProcessedTimeStamp());

		loaded.setLastProcessedTimeStamp("", "101500");
		assertEquals("101500", loaded.getLastProcessedTimeStamp());
	}

	@Test
	void macKeyIsKeptInKeyStoreAndCleared() {
		RuntimeProperties props = new RuntimeProperties();
		props.setKey("L1", KEY1);
		props.setKey("L2", KEY2);
		// Setting a key writes the key store file at once. A new instance reads the key of the
		// latest label, L2.
		assertTrue(Files.isRegularFile(dir.resolve("pointus.runtime.secure")));
		assertArrayEquals(KEY2, new RuntimeProperties().getMacKey());

		// an old label leaves the history only; the key stays
		props.clearMacLabel("L1");
		assertEquals("L2", props.getMacLabel());
		assertArrayEquals(new String[] { "L2" }, props.getMacLabelHistory());
		assertArrayEquals(KEY2, props.getMacKey());

		// Clearing the current label removes the label, the history and the key, and this is what
		// a fresh instance loads.
		props.clearMacLabel("L2");
		RuntimeProperties loaded = new RuntimeProperties();
		assertNull(loaded.getMacLabel());
		assertEquals(0, loaded.getMacLabelHistory().length);
		assertNull(loaded.getMacKey());
	}

	@Test
	void legacyFileIsMigratedToJson() throws Exception {
		// The history's last entry is also the file's current label. After migration, the JSON
		// file exists and the legacy file is deleted.
		writeLegacy(new ArrayList<>(List.of("OLD0", "LEGACY1")));

		RuntimeProperties props = new RuntimeProperties();
		assertEquals("LEGACY1", props.getMacLabel());
		assertArrayEquals(new String[] { "OLD0", "LEGACY1" }, props.getMacLabelHistory());
		assertEquals("ACQ-OLD", props.getLastAcquirerReference());
		assertTrue(Files.exists(dir.resolve("pointus.runtime.json")));
		assertFalse(Files.exists(dir.resolve("pointus.runtime.dat")));

		// Once JSON exists, a new legacy file is ignored.
		writeLegacy(new ArrayList<>(List.of("OTHER")));
		assertArrayEquals(new String[] { "OLD0", "LEGACY1" }, new RuntimeProperties().getMacLabelHistory()); // JSON wins once written
	}

	@Test
	void legacyFileWithForeignClassIsRefusedAndKept() throws Exception {
		// A LinkedList history is not accepted. Nothing is migrated, and the legacy file stays in
		// place.
		writeLegacy(new LinkedList<>(List.of("OLD0")));

		new RuntimeProperties();
		assertFalse(Files.exists(dir.resolve("pointus.runtime.json")));
		assertTrue(Files.exists(dir.resolve("pointus.runtime.dat")));
	}

	/**
	 * Writes the order the migration reads: an int, the current label, the history collection, and
	 * the last acquirer reference.
	 */
	private void writeLegacy(Collection<String> history) throws Exception {
		try (OutputStream out = Files.newOutputStream(dir.resolve("pointus.runtime.dat"));
				ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeInt(5);
			oos.writeObject("LEGACY1");
			oos.writeObject(history);
			oos.writeObject("ACQ-OLD");
		}
	}
}
