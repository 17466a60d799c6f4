package valrorel.eft.pointus;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.ConsoleHost;
import valrorel.eft.interfaces.EPSProperties;

/** A test whose every method runs in an instance folder of its own: a temporary folder set as eftlink.root, restored afterwards. */
abstract class InstanceFolderTest {

	@TempDir
	Path dir;
	private String oldRoot;

	@BeforeEach
	void setRoot() {
		// Saved before it is overwritten, so restoreRoot can put it back.
		oldRoot = System.getProperty("eftlink.root");
		System.setProperty("eftlink.root", dir.toString());
	}

	@AfterEach
	void restoreRoot() {
		if (oldRoot == null) {
			System.clearProperty("eftlink.root");
		} else {
			System.setProperty("eftlink.root", oldRoot);
		}
	}

	/** An unpaired core loaded by a console host that reads no operator line, with these host properties (key, value, ...). */
	static PointUSCore core(String... keyValues) {
		// The host output is discarded.
		return core(new ByteArrayOutputStream(), keyValues);
	}

	/** The same, the console host printing to hostOutput. */
	static PointUSCore core(OutputStream hostOutput, String... keyValues) {
		EPSProperties hostProperties = new EPSProperties();
		// The arguments are key, value pairs; an odd count throws at the last key.
		for (int i = 0; i < keyValues.length; i += 2) {
			hostProperties.setProperty(keyValues[i], keyValues[i + 1]);
		}
		PointUSCore core = new PointUSCore();
		// The reader has nothing to read; the host only takes the core's output.
		core.init(new ConsoleHost(new StringReader(""), new PrintStream(hostOutput, true, StandardCharsets.ISO_8859_1)), new String[0], hostProperties);
		return core;
	}
}
