package valrorel.eft.pointus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valrorel.eft.pointus.RuleLines.last;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Card payment, refunds and voids, against one paired terminal. */
class PaymentJobsTest extends PairedRigTest {

	PaymentJobsTest() {
		// Every test here runs with this setting; refunds() expects a CREDIT-n reference from a
		// refund as from a sale.
		super("AddCtroutdToCreditRefunds=true");
	}

	/** Checks that the RESULT line approves the tender with the card and returns its acquirer reference. */
	static String approved(List<String> lines, String tender, String card) {
		// The tender's dots are escaped so 12.34 matches only a literal dot. The card must be one
		// or more asterisks then these digits, as in card=************1111.
		Matcher result = Pattern.compile("RESULT: success=true error=0 tender=" + tender.replace(".", "\\.")
				+ " ref=(CREDIT-\\d+) card=\\*+" + card + " message=null").matcher(last(lines));
		assertTrue(result.matches(), lines.toString());
		return result.group(1);
	}

	/** The terminal's transaction number (CTROUTD) in an acquirer reference such as CREDIT-3. */
	static String number(String ref) {
		// Everything after the first dash: CREDIT-3 gives 3. With no dash indexOf is -1, so the
		// whole string comes back.
		return ref.substring(ref.indexOf('-') + 1);
	}

	String sale(String amount) throws Exception {
		// An empty customer answer presents the terminal's default card, ending in 1111.
		return approved(rig.runWithCustomer("", "sale " + amount), amount, "1111");
	}

	/** The default chip and PIN card is approved; merchant then customer receipt; the reference is stored. */
	@Test
	void cardPayment() throws Exception {
		List<String> lines = rig.runWithCustomer("", "sale 12.34");
		String ref = approved(lines, "12.34", "1111");
		String number = number(ref);
		int merchant = lines.indexOf("PRINT: MERCHANT COPY");
		int customer = lines.indexOf("PRINT: CUSTOMER COPY");
		// merchant > 0 keeps the first slice non-empty, and a missing heading (-1) fails here too.
		assertTrue(0 < merchant && merchant < customer, lines.toString());
		// Lines before MERCHANT COPY form one receipt, and lines from it up to CUSTOMER COPY form
		// the other. Each must hold amount, reference, masked card and verification.
		for (List<String> receipt : List.of(lines.subList(0, merchant), lines.subList(merchant, customer))) {
			assertTrue(receipt.contains("PRINT: AMOUNT 12.34") && receipt.contains("PRINT: REF " + number)
					&& receipt.contains("PRINT: VISA ************1111") && receipt.contains("PRINT: PIN VERIFIED"), receipt.toString());
		}
		// A fresh instance reads the reference back, so it must have been saved, not only held in
		// memory.
		assertEquals(ref, new RuntimeProperties().getLastAcquirerReference());
	}

	/** An unreferenced refund reads the customer's card; a referenced one reuses the card of the sale. */
	@Test
	void refunds() throws Exception {
		List<String> lines = rig.runWithCustomer("5555555555554444 1230 swipe none", "refund 5.00");
		approved(lines, "5.00", "4444");
		assertTrue(lines.contains("PRINT: AMOUNT 5.00") && lines.contains("PRINT: ENTRY SWIPED"), lines.toString());

		String sale = sale("8.00");
		// Marked so the terminal line awaited below comes from this refund and not from the sale.
		rig.terminal.mark();
		lines = rig.run("refund 2.00 " + sale);
		approved(lines, "2.00", "1111");
		// The terminal names the sale's transaction and card; no new card is read, hence ENTRY
		// KEYED below.
		rig.terminal.await("PED> REFUND 2\\.00 - card of transaction " + number(sale) + " \\*+1111");
		assertTrue(lines.contains("PRINT: AMOUNT 2.00") && lines.contains("PRINT: ENTRY KEYED"), lines.toString());
	}

	/** A sale is voided by its reference, once; the void receipt names the voided transaction. */
	@Test
	void voids() throws Exception {
		String sale = sale("7.00");
		rig.terminal.mark();
		List<String> lines = rig.run("void " + sale);
		assertTrue(last(lines).startsWith("RESULT: success=true error=0"), lines.toString());
		assertTrue(lines.contains("PRINT: VOIDED REF " + number(sale)) && lines.contains("PRINT: AMOUNT 7.00"), lines.toString());
		rig.terminal.await("PED> VOIDED transaction " + number(sale) + " 7\\.00");

		// The same reference a second time must fail with ALREADY VOIDED.
		lines = rig.run("void " + sale);
		assertTrue(lines.contains("DISPLAY: ALREADY VOIDED") && last(lines).startsWith("RESULT: success=false"), lines.toString());
	}
}
