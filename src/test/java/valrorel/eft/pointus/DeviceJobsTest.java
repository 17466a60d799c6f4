package valrorel.eft.pointus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static valrorel.eft.pointus.RuleLines.last;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Messages, questions and captures on the terminal (device requests). */
class DeviceJobsTest extends PairedRigTest {
	/**
	 * The input value is appended. Captures add "id=value" after it.
	 */
	private static final String OK = "RESULT: success=true cancelled=false unsupported=false input=";

	/** The text is shown on the terminal. */
	@Test
	void message() throws Exception {
		// A message waits for no customer line.
		assertEquals(OK + "null", last(rig.runWithCustomer(List.of(), "display Hello there")));
		rig.terminal.await("PED> Hello there");
	}

	/** The question is shown and the customer's answer is the operator input. */
	@Test
	void question() throws Exception {
		assertEquals(OK + "yes", last(rig.runWithCustomer("yes", "question Do you like it?")));
		rig.terminal.await("PED> Do you like it\\?");
	}

	/** Each capture returns what the customer entered or chose; a QR code is cleared on abort. */
	@Test
	void captures() throws Exception {
		// For a list, the customer types a 1-based position: "2" of 1.00,2.00,5.00 gives 2.00, and
		// "3" gives 5.00.
		String[][] cases = { // customer's line, command, captured input
				{ "5550001", "capture 4 Phone", "4=5550001" },
				{ "a@b.c", "capture 5 E-mail", "5=a@b.c" },
				{ "Jane", "capture 6 Sign", "6=FBMIx4MhEQRIUBYXxgbhcfRw" }, // the stand-in's stroke for "Jane"
				{ "4", "capture 7 Rate us; 1,2,3,4,5", "7=4" },
				{ "2", "capture 8 Donate; 1.00,2.00,5.00", "8=2.00" },
				{ "3", "capture 10 Round up; 1.00,2.00,5.00", "10=5.00" },
				{ "2", "capture 9 Pick; Yes,No", "9=No" } };
		for (String[] c : cases) {
			// The input stays null; the captured value follows the input.
			assertEquals(OK + "null " + c[2], last(rig.runWithCustomer(c[0], c[1])), c[1]);
		}
		rig.terminal.await("PED> 2: No");

		// A QR code takes no customer input.
		assertEquals(OK + "null", last(rig.runWithCustomer(List.of(), "capture 17 Scan me; https://x.y/z")));
		rig.terminal.await("PED> QR code: https://x\\.y/z");

		rig.host.mark();
		rig.terminal.mark();
		// Typed rather than run, because the abort must come while the QR code is still shown.
		rig.type("capture 17 Scan again; https://x.y/2");
		rig.terminal.await("PED> QR code: https://x\\.y/2");
		rig.type("abort");
		rig.terminal.await("PED> QR code cleared");
		rig.host.await("RESULT: success=false cancelled=true unsupported=false input=null");
	}
}
