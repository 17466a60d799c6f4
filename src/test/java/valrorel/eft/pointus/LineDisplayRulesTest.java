package valrorel.eft.pointus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * How LineItemManager turns a removal into LINE_ITEM commands, seen on the terminal's line display
 * (MaxLineItems=2, so that three lines take two ADDs; MaxLineItemUpdates=1, so that a change that takes a removal and an
 * ADD redraws all lines). Each test runs a sale of its own. Price changes,
 * discounts and tenders are in SaleAndSessionJobsTest.
 */
class LineDisplayRulesTest extends PairedRigTest {

	LineDisplayRulesTest() {
		// MaxLineItems=2 sends lines in pairs, each followed by a Total. MaxLineItemUpdates=1
		// makes any change that needs a removal and an ADD redraw everything.
		super("MaxLineItems=2", "MaxLineItemUpdates=1");
	}

	@AfterEach
	void endSale() throws Exception {
		// The sale is ended after each test, so the next test starts with an empty display.
		rig.terminal.mark();
		rig.run("end-sale");
		rig.terminal.await("PED> Session \\d+ closed");
	}

	/** Adds the items one by one ("Apple 1.00"), each shown before the next. */
	private void sell(String... items) throws Exception {
		for (String item : items) {
			rig.terminal.mark();
			rig.run("item " + item);
			String[] words = item.split(" ");
			// The display line is "number name 1 x price = amount"; Pattern.quote keeps the
			// price's dot literal.
			rig.terminal.await("PED> \\d+ " + words[0] + " 1 x " + Pattern.quote(words[1]) + " = .*");
			rig.terminal.await("PED> Total .*");
		}
	}

	/** Runs the command and waits for the display lines it should bring, in order; no other line may come between. */
	private void shows(String command, String... display) throws Exception {
		rig.terminal.mark();
		rig.run(command);
		for (String line : display) {
			rig.terminal.await(Pattern.quote("PED> " + line));
		}
		// substring(5) drops "PED> ". The lists must be equal, so an extra line anywhere fails the
		// test.
		assertEquals(List.of(display), rig.terminal.sinceMark().stream().map(line -> line.substring(5)).toList());
	}

	@Test
	void removingTheLastLineRemovesOnlyIt() throws Exception {
		sell("Apple 1.00", "Pear 2.00");
		shows("remove 2", "Removed line 20", "Total 1.00 tax 0.00");
	}

	@Test
	void removingAnEarlierLineRedrawsAllLinesInChunks() throws Exception {
		sell("Apple 1.00", "Pear 2.00", "Plum 3.00", "Kiwi 4.00");
		shows("remove 1", "All lines removed", "10 Pear 1 x 2.00 = 2.00", "20 Plum 1 x 3.00 = 3.00", "Total 9.00 tax 0.00",
				"30 Kiwi 1 x 4.00 = 4.00", "Total 9.00 tax 0.00");
	}

	@Test
	void changeAboveTheUpdateLimitRedrawsEveryLine() throws Exception {
		sell("Apple 1.00", "Pear 2.00", "Plum 3.00");
		shows("price 2 1.50", "All lines removed", "10 Apple 1 x 1.00 = 1.00", "20 Pear 1 x 2.00 = 2.00", "21 Discount -0.50",
				"Total 5.50 tax 0.00", "30 Plum 1 x 3.00 = 3.00", "Total 5.50 tax 0.00");
	}
}
