/*
 * Checks that a payment command looks for a signature line in the merchant receipt once one is
 * set, and otherwise in the result text passed to updateResult.
 */
package valrorel.eft.pointus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSResult;

class PaymentCommandTest {

	@Test
	void signatureLineSearchedInMerchantReceiptElseResultText() {
		PaymentCommand command = new PaymentCaptureCommand(null, null, new EPSProperties(), null);
		EPSResult result = new EPSResult(true);
		result.setText(new String[] { "AMOUNT 1.00", "X  ______" });
		command.updateResult(result);
		assertTrue(command.hasSignatureLine());

		// A merchant receipt without a signature line wins over the result text, even though that
		// text still holds "X  ______".
		command.merchantReceipt = new String[] { "AMOUNT 1.00", "NO SIGNATURE REQUIRED" };
		assertFalse(command.hasSignatureLine());
		command.merchantReceipt = new String[] { "X  ______" };
		assertTrue(command.hasSignatureLine());
	}
}
