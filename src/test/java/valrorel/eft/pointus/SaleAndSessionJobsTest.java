package valrorel.eft.pointus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valrorel.eft.pointus.RuleLines.last;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Line display during a sale, sessions, day end, and an invalid counter at session start. */
class SaleAndSessionJobsTest extends PairedRigTest {
	/**
	 * Plain success with no tender, reference, card or message; the unsupported shift ends with it
	 * too.
	 */
	private static final String OPENED = "RESULT: success=true error=0 tender=null ref=null card=null message=null";

	/** Types a sale command and awaits the terminal lines the line display shows for it, in order. */
	void shows(String command, String... screen) throws Exception {
		rig.terminal.mark();
		rig.run(command);
		for (String line : screen) {
			// Dots are escaped so amounts match literally, while a \\d+ in a given line stays a
			// pattern.
			rig.terminal.await("PED> " + line.replace(".", "\\."));
		}
	}

	/** Items, a discount, a price change, a removal and a tender reach the line display; end of sale ends it. */
	@Test
	void lineDisplay() throws Exception {
		shows("item Apple 1.50", "Welcome - invoice \\d+", "10 Apple 1 x 1.50 = 1.50", "Total 1.50 tax 0.00");
		shows("item Pear 2.00 3", "20 Pear 3 x 2.00 = 6.00", "Total 7.50 tax 0.00");
		// Apple from 1.50 to 1.20 keeps the old line and adds a -0.30 discount; the total drops
		// from 7.50 to 7.20.
		shows("price 1 1.20", "10 Apple 1 x 1.50 = 1.50", "11 Discount -0.30", "Total 7.20 tax 0.00");
		// A price rise rewrites the line with no discount line: 3 x 2.50 = 7.50, and the total is
		// 1.20 + 7.50 = 8.70.
		shows("price 2 2.50", "20 Pear 3 x 2.50 = 7.50", "Total 8.70 tax 0.00");
		shows("remove 1", "All lines removed", "10 Pear 3 x 2.50 = 7.50", "Total 7.50 tax 0.00");
		// The tender does not lower the total shown.
		shows("tender CASH 5.00", "1001 Tenders", "1002 CASH = 5.00", "Total 7.50 tax 0.00");
		shows("end-sale", "Session \\d+ closed");
	}

	/** A session opens with the invoice number and closes. */
	@Test
	void session() throws Exception {
		rig.terminal.mark();
		assertEquals(OPENED, last(rig.run("open 42")));
		rig.terminal.await("PED> Welcome - invoice 42");
		assertEquals("RESULT: success=true", last(rig.run("close")));
		rig.terminal.await("PED> Session 42 closed");
	}

	/** Day end prints the day summary and settles the batch; shift reconciliation is not supported. */
	@Test
	void dayEnd() throws Exception {
		assertTrue(last(rig.runWithCustomer("", "sale 3.00")).startsWith("RESULT: success=true"));
		rig.terminal.mark();
		List<String> lines = rig.run("dayend");
		assertEquals(OPENED, last(lines));
		assertTrue(lines.containsAll(List.of("DISPLAY: Day end successful", "PRINT: DAILY SUMMARY REPORT", "PRINT: COMMAND CAPTURE",
				"PRINT:   TRANS_AMOUNT 3.00")), lines.toString());
		// The settled batch holds the one 3.00 sale.
		rig.terminal.await("PED> SETTLED 1 TRANSACTIONS NET 3.00");

		lines = rig.run("shift");
		// Shift gives only the unsupported display and the plain success line.
		assertEquals(List.of("DISPLAY: Operation not supported", OPENED), lines);
	}

	/** After the POS counter fell behind the terminal's, a session start reads the terminal's counter and retries. */
	@Test
	void invalidCounter() throws Exception {
		rig.run("admin TEST MAC"); // the terminal has seen a counter above 1
		CounterManager counter = rig.core().getCounterManager();
		long known = counter.getCurrentCounter(); // the last counter the terminal accepted
		// Puts the POS counter behind the terminal's.
		counter.setCounter(1);
		rig.terminal.mark();
		assertEquals(OPENED, last(rig.run("open 77")));
		rig.terminal.await("PED> Welcome - invoice 77");
		assertEquals(known + 2, counter.getCurrentCounter()); // the terminal's counter + 1, then + 1 for the retry
		assertEquals(known + 2, rig.savedCounter());
		rig.run("close");

		// the same at the start of a sale's line display
		known = counter.getCurrentCounter();
		counter.setCounter(1);
		shows("item Tea 2.00", "Welcome - invoice \\d+", "10 Tea 1 x 2.00 = 2.00");
		// The counter was read back from the terminal, so the saved value passes the one before
		// the reset.
		assertTrue(rig.savedCounter() > known);
		shows("end-sale", "Session \\d+ closed");
	}
}
