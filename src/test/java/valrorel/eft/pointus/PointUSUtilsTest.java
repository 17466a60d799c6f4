/*
 * Checks three static helpers: mapping card entry mode text to numbers, detecting a discount, and
 * finding a result code in a list of strings.
 */
package valrorel.eft.pointus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import valrorel.eft.interfaces.EPSProduct;

class PointUSUtilsTest {

	@Test
	void entryModeMapping() {
		// The text is trimmed and compared regardless of case, and either "FSWIPE" or "Swiped"
		// gives 2. Any text not mapped, and null, gives 0.
		assertEquals(3, PointUSUtils.toEftlinkCardEntryMode(" chip read "));
		assertEquals(4, PointUSUtils.toEftlinkCardEntryMode("CONTACTLESS"));
		assertEquals(2, PointUSUtils.toEftlinkCardEntryMode("FSWIPE"));
		assertEquals(2, PointUSUtils.toEftlinkCardEntryMode("Swiped"));
		assertEquals(1, PointUSUtils.toEftlinkCardEntryMode("KEYED"));
		assertEquals(0, PointUSUtils.toEftlinkCardEntryMode("TAPPED"));
		assertEquals(0, PointUSUtils.toEftlinkCardEntryMode(null));
	}

	@Test
	void discountOnlyWhenOriginalValueIsHigher() {
		// A product with only a value of 8.00 has no discount. An original value of 8.00 also
		// gives none. Only a higher original value, such as 10.00, does, and a null product gives
		// false.
		EPSProduct product = new EPSProduct("1", BigDecimal.ONE, new BigDecimal("8.00"));
		assertFalse(PointUSUtils.hasDiscount(product));
		product.setOriginalValue(new BigDecimal("8.00"));
		assertFalse(PointUSUtils.hasDiscount(product));
		product.setOriginalValue(new BigDecimal("10.00"));
		assertTrue(PointUSUtils.hasDiscount(product));
		assertFalse(PointUSUtils.hasDiscount(null));
	}

	@Test
	void resultCodeListSkipsNonNumericEntries() {
		// Entries that are not numbers, such as "x" or a blank, are skipped rather than failing
		// the search. A null list gives false.
		assertTrue(PointUSUtils.containsResultCode(List.of("x", " ", "59001"), 59001));
		assertFalse(PointUSUtils.containsResultCode(List.of("x", "59002"), 59001));
		assertFalse(PointUSUtils.containsResultCode(null, 59001));
	}
}
