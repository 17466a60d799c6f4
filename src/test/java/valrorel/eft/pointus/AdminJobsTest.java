package valrorel.eft.pointus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valrorel.eft.pointus.RuleLines.last;

import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.host.ConsoleHost;
import valrorel.eft.interfaces.EPSProperties;

/** Start, pairing, the admin menu, abort, log on/off, capabilities and shutdown. */
class AdminJobsTest extends PairedRigTest {
	/**
	 * The whole RESULT line a successful logon or logoff prints: success with error 0 and every
	 * other field null.
	 */
	private static final String OK = "RESULT: success=true error=0 tender=null ref=null card=null message=null";

	/** A core started in a paired instance folder resumes pairing and counter, and its idle check ends an open session. */
	@Test
	void start() throws Exception {
		// The second host below sets no eftlink.root of its own, so it loads its core in this
		// rig's folder and finds the pairing and counter stored there.
		try (CoreRig first = CoreRig.paired(Files.createDirectories(dir.resolve("start")).toFile())) {
			// Session 7 is left open so that the second core's idle check has a session to close.
			first.run("open 7");
			// Marked before the second host starts, so the await below can only match a closing
			// that came after it.
			first.terminal.mark();
			CoreRig.Lines lines = new CoreRig.Lines();
			// The second host reads just this one operator line, so its run ends after the admin
			// command, hence the final "RESULT: shut down".
			ConsoleHost second = new ConsoleHost(new StringReader("admin TEST MAC\n"), lines.stream());
			// The terminal address and ports come as start arguments; only the timeouts are given
			// as properties, with the same values CoreRig uses.
			EPSProperties timeouts = new EPSProperties();
			timeouts.setProperty("ResponseTimeout", "3");
			timeouts.setProperty("RetrySendDeviceCommandDelay", "100");
			second.start(new String[] { "TerminalIP=127.0.0.1", "PortNumber=" + first.port, "SecondaryPortNumber=" + first.secondaryPort },
					timeouts);
			// Awaited before run(), because the session is closed during start, before any
			// operator line is read.
			first.terminal.await("PED> Session 7 closed");
			second.run();
			// The lines were never marked, so this is everything the second host printed; the
			// READY banner is checked only by its start.
			List<String> printed = lines.sinceMark();
			assertTrue(printed.get(0).startsWith("READY PointUSCore"), printed.toString());
			assertEquals(List.of("DISPLAY: MAC VERIFIED", "RESULT: admin done", "RESULT: shut down"), printed.subList(1, printed.size()));
		}
	}

	/** Pairing stores the label and key, the MAC test passes with them, unpairing removes both. */
	@Test
	void pairing() throws Exception {
		try (CoreRig fresh = CoreRig.paired(Files.createDirectories(dir.resolve("pairing")).toFile())) {
			assertTrue(fresh.host.sinceMark().contains("DISPLAY: REGISTERED P_1"));
			RuntimeProperties stored = new RuntimeProperties();
			assertEquals("P_1", stored.getMacLabel());
			assertArrayEquals(new String[] { "P_1" }, stored.getMacLabelHistory());
			assertEquals(16, stored.getMacKey().length);
			assertEquals(List.of("DISPLAY: MAC VERIFIED", "RESULT: admin done"), fresh.run("admin TEST MAC"));

			// The "1" picks the first label of the list the command prints ("  1 P_1").
			List<String> lines = fresh.run("admin UNREGISTER", "1");
			assertTrue(lines.contains("  1 P_1") && lines.contains("DISPLAY: UNREGISTERED P_1"), lines.toString());
			// The stored values are read again only once the unpairing has reached the terminal.
			fresh.terminal.await("PED> Unpaired P_1");
			stored = new RuntimeProperties();
			assertNull(stored.getMacLabel());
			assertArrayEquals(new String[0], stored.getMacLabelHistory());
			assertNull(stored.getMacKey());
			assertEquals(List.of("DISPLAY: Terminal not paired", "RESULT: admin done"), fresh.run("admin TEST MAC"));
		}
	}

	/** Numbered menu choices run reports and a sub-menu's session actions; a preselected action skips the menu. */
	@Test
	void adminMenu() throws Exception {
		List<String> sale = rig.runWithCustomer("", "sale 4.56");
		assertTrue(last(sale).startsWith("RESULT: success=true"), sale.toString());
		// Marked so that the session lines awaited below come from this admin run only.
		rig.terminal.mark();
		// last transaction, day report, Session > open, close, cancel, cancel
		List<String> lines = rig.run("admin", "1", "2", "4", "1", "2", "5", "6");
		assertTrue(lines.containsAll(List.of("  1 Last transaction", "  4 Session", "  6 Cancel", "? Session", "  5 Cancel",
				"PRINT: LAST TRANSACTION REPORT", "PRINT: APPROVED_AMOUNT 4.56", "PRINT: DAILY SUMMARY REPORT",
				"PRINT:   TRANS_AMOUNT 4.56", "DISPLAY: SESSION STARTED", "DISPLAY: SESSION FINISHED")), lines.toString());
		// The reports print in the order they were chosen.
		assertTrue(lines.indexOf("PRINT: LAST TRANSACTION REPORT") < lines.indexOf("PRINT: DAILY SUMMARY REPORT"));
		assertEquals("RESULT: admin done", last(lines));
		rig.terminal.await("PED> Welcome - invoice 12345");
		rig.terminal.await("PED> Session 12345 closed");

		// A preselected action prints no "? " menu prompt; the report starts with an empty print
		// line.
		lines = rig.run("admin DAY REPORT");
		assertEquals(List.of("PRINT: ", "PRINT: DAILY SUMMARY REPORT"), lines.subList(0, 2));
		assertTrue(lines.contains("PRINT:   TRANS_AMOUNT 4.56") && lines.stream().noneMatch(line -> line.startsWith("? ")), lines.toString());
	}

	/** Abort while the terminal waits for the card cancels it there; the payment fails with error 6. */
	@Test
	void abort() throws Exception {
		rig.host.mark();
		rig.terminal.mark();
		rig.type("sale 9.99");
		// The abort must arrive while the terminal is still waiting for the card.
		rig.terminal.await("Card: .*\\?");
		rig.type("abort");
		rig.terminal.await("PED> Cancelled by the POS");
		// The abort command prints its own "RESULT: abort sent"; the lookahead skips it to reach
		// the sale's result.
		String result = rig.host.await("RESULT: (?!abort sent).*").group();
		assertTrue(result.startsWith("RESULT: success=false error=6 "), result);
	}

	/** Log on and off succeed, the capabilities are reversal only, quit shuts the core down. */
	@Test
	void logonCapabilitiesShutdown() throws Exception {
		// Not paired: logon, logoff and caps need no pairing.
		try (CoreRig fresh = new CoreRig(Files.createDirectories(dir.resolve("logon")).toFile())) {
			assertEquals(List.of(OK), fresh.run("logon"));
			assertEquals(List.of(OK), fresh.run("logoff"));
			assertEquals(List.of("RESULT: cancellation=false manualPAN=false reversal=true"), fresh.run("caps"));
			fresh.type("quit");
			fresh.host.await("RESULT: shut down");
		}
	}
}
