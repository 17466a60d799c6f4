/*
 * Checks how the core cleans receipt text and which lines it takes as signature lines, using a
 * core built by InstanceFolderTest from default or given properties.
 */
package valrorel.eft.pointus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PointUSCoreTest extends InstanceFolderTest {
	/**
	 * A merchant copy with line items, runs of blank lines, an X signature line and trailing tag
	 * lines, which all exercise the cleaning rules.
	 */
	private static final String[] RECEIPT = { "MERCHANT COPY", "QTY DESCRIPTION", "1 APPLE 1.00", "Total: 1.00",
			"AMOUNT 1.00", "", "", "", "APPROVED", "", "", "X_________", "TAG 9F02 000000000100", "tag 9F03" };

	@Test
	void receiptIsCleaned() {
		PointUSCore core = core();
		// line items (start to end tag) gone, cut at the first tag line, blank runs shortened, blanks before the signature kept as "."
		String[] cleaned = { "MERCHANT COPY", "AMOUNT 1.00", "", "APPROVED", ".", ".", "X_________" };
		// Each call gets its own copy, so both calls start from the same lines.
		assertArrayEquals(cleaned, core.cleanReceipt(RECEIPT.clone(), false));

		// With the second argument true, the 10-character "X_________" becomes ten underscores.
		// Everything else stays the same.
		cleaned[6] = "__________";
		assertArrayEquals(cleaned, core.cleanReceipt(RECEIPT.clone(), true));
	}

	@Test
	void lineItemsKeptWhenConfigured() {
		String[] cleaned = core("ShowlineItemsOnVoucher", "true").cleanReceipt(RECEIPT.clone(), false);
		assertArrayEquals(new String[] { "MERCHANT COPY", "QTY DESCRIPTION", "1 APPLE 1.00", "Total: 1.00", "AMOUNT 1.00" },
				Arrays.copyOf(cleaned, 5));
	}

	@Test
	void signatureLineIndicators() {
		PointUSCore core = core();
		assertTrue(core.isSignatureLine("X  Cardholder"));
		assertTrue(core.isSignatureLine("x_______"));
		assertFalse(core.isSignatureLine("Exit"));

		core = core("SignatureLineIndicator", "sign here, ####");
		assertTrue(core.isSignatureLine("SIGN HERE ______"));
		// A configured indicator list replaces the default. "x_______" no longer matches, and
		// "sign here" matches "SIGN HERE" regardless of case.
		assertTrue(core.isSignatureLine("#### cardholder")); // leading blanks of a listed indicator are dropped
		assertFalse(core.isSignatureLine("x_______"));
	}
}
