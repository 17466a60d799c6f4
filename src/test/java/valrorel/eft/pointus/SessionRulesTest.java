/*
 * Runs two scenarios on a paired rig in a temporary folder, where the host's lines and the
 * terminal's lines are compared. One checks that a session left open on the terminal is closed and
 * reopened around a payment. The other restarts the host with an old counter file and checks that
 * a counter rejected outside a session start is not read back from the terminal.
 */
package valrorel.eft.pointus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valrorel.eft.pointus.RuleLines.count;
import static valrorel.eft.pointus.RuleLines.find;
import static valrorel.eft.pointus.RuleLines.indexOf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.ConsoleHost;

/** How the core reacts to a session left open on the terminal and to a counter the terminal has seen already. */
class SessionRulesTest {

	@Test
	void openSessionIsClosedAndReopenedForThePayment(@TempDir Path dir) throws Exception {
		try (CoreRig rig = CoreRig.paired(dir.toFile())) {
			// Session 5 is opened and left open when the sale starts.
			find(rig.run("open 5"), "RESULT: success=true .*");
			List<String> host = rig.runWithCustomer("", "sale 1.00");
			List<String> terminal = rig.terminal.sinceMark();
			int closed = indexOf(terminal, "PED> Session 5 closed");
			int reopened = indexOf(terminal, "PED> Welcome - invoice \\d+");
			// The close must come before the reopening, and the reopening before the capture.
			assertTrue(closed >= 0 && closed < reopened && reopened < indexOf(terminal, "PED> CAPTURED APPROVAL \\d+"), terminal.toString());
			assertNotEquals("PED> Welcome - invoice 5", terminal.get(reopened), "the payment's own invoice");
			find(host, "RESULT: success=true error=0 tender=1.00 .*");
		}
	}

	@Test
	void counterRejectedOutsideSessionStartIsNotResynchronised(@TempDir Path dir) throws Exception {
		try (CoreRig rig = CoreRig.paired(dir.toFile())) {
			// Six MAC tests move the counter well past its start.
			for (int i = 0; i < 6; i++) {
				find(rig.run("admin TEST MAC"), "DISPLAY: MAC VERIFIED");
			}
			rig.host.mark();
			// The rig's host is shut down before a second host is started on the same folder.
			rig.type("quit");
			rig.host.await("RESULT: shut down");

			// the host comes back with an old counter file: below what the terminal has seen for this label
			long used = rig.savedCounter();
			assertTrue(used > 8, "counter used before the restart: " + used);
			// The counter file is overwritten with 1.
			Files.writeString(dir.resolve("pointus.runtime.dat.counter"), "COUNTER=1\n");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The new host reads no console input, and its output is captured as ISO-8859-1. It
			// starts with the rig's host properties, so it uses the same instance and pairing.
			ConsoleHost restarted = new ConsoleHost(new StringReader(""), new PrintStream(out, true, StandardCharsets.ISO_8859_1));
			restarted.start(new String[0], rig.hostProperties());
			restarted.execute("admin TEST MAC");
			restarted.execute("admin TEST MAC");

			List<String> lines = out.toString(StandardCharsets.ISO_8859_1).lines().toList();
			// Both MAC tests are rejected for the counter.
			assertEquals(2, count(lines, "DISPLAY: INVALID TRAN COUNTER"), lines.toString());
			// The saved counter stays below its value before the restart, so no counter was taken
			// from the terminal.
			assertTrue(rig.savedCounter() < used, "no counter read back from the terminal");
		}
	}
}
