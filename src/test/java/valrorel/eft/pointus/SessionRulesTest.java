package valrorel.eft.pointus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valrorel.eft.pointus.RuleLines.count;
import static valrorel.eft.pointus.RuleLines.find;
import static valrorel.eft.pointus.RuleLines.indexOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.ConsoleHost;
import valrorel.eft.interfaces.EPSProperties;

/** How the core reacts to a session left open on the terminal and to a counter the terminal has seen already. */
class SessionRulesTest {

	@Test
	void openSessionIsClosedAndReopenedForThePayment(@TempDir Path dir) throws Exception {
		try (CoreRig rig = new CoreRig(dir.toFile())) {
			rig.pair();
			find(rig.run("open 5"), "RESULT: success=true .*");
			rig.terminal.mark();
			rig.customer("");
			List<String> host = rig.run("sale 1.00");
			List<String> terminal = rig.terminal.sinceMark();
			int closed = indexOf(terminal, "PED> Session 5 closed");
			int reopened = indexOf(terminal, "PED> Welcome - invoice \\d+");
			assertTrue(closed >= 0 && closed < reopened && reopened < indexOf(terminal, "PED> CAPTURED APPROVAL \\d+"), terminal.toString());
			assertNotEquals("PED> Welcome - invoice 5", terminal.get(reopened), "the payment's own invoice");
			find(host, "RESULT: success=true error=0 tender=1.00 .*");
		}
	}

	@Test
	void counterRejectedOutsideSessionStartIsNotResynchronised(@TempDir Path dir) throws Exception {
		try (CoreRig rig = new CoreRig(dir.toFile())) {
			rig.pair();
			for (int i = 0; i < 6; i++) {
				find(rig.run("admin TEST MAC"), "DISPLAY: MAC VERIFIED");
			}
			rig.host.mark();
			rig.type("quit");
			rig.host.await("RESULT: shut down");

			// the host comes back with an old counter file: below what the terminal has seen for this label
			File counterFile = new File(dir.toFile(), "pointus.runtime.dat.counter");
			long used = counter(counterFile);
			assertTrue(used > 8, "counter used before the restart: " + used);
			Files.writeString(counterFile.toPath(), "COUNTER=1\n");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ConsoleHost restarted = new ConsoleHost(new StringReader(""), new PrintStream(out, true, StandardCharsets.ISO_8859_1));
			restarted.start(new String[0], settings(rig));
			restarted.execute("admin TEST MAC");
			restarted.execute("admin TEST MAC");

			List<String> lines = out.toString(StandardCharsets.ISO_8859_1).lines().toList();
			assertEquals(2, count(lines, "DISPLAY: INVALID TRAN COUNTER"), lines.toString());
			assertTrue(counter(counterFile) < used, "no counter read back from the terminal");
		}
	}

	private static long counter(File file) throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return Long.parseLong(properties.getProperty("COUNTER").trim());
	}

	/** The host properties the rig gives its own host. */
	private static EPSProperties settings(CoreRig rig) {
		EPSProperties properties = new EPSProperties();
		properties.setProperty("TerminalIP", "127.0.0.1");
		properties.setProperty("PortNumber", "" + rig.port);
		properties.setProperty("SecondaryPortNumber", "" + rig.secondaryPort);
		properties.setProperty("ResponseTimeout", "3");
		properties.setProperty("RetrySendDeviceCommandDelay", "100");
		properties.setProperty("LargeMessageLatency", "50");
		return properties;
	}
}
