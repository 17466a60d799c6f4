/*
 * Checks how an unpaired core refuses or rewrites host requests before any terminal command is
 * sent. Actions and qualifiers are given as plain numbers. Each test checks the result, the device
 * response, or the request as changed in place by customiseRequest.
 */
package valrorel.eft.pointus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.PinpadInput;

/**
 * The checks and adjustments of a host request before any terminal command (an unpaired core, no terminal).
 * A dialog that should not come would wait for an operator that never answers: hence the timeout.
 */
@Timeout(20)
class RequestRulesTest extends InstanceFolderTest {

	/**
	 * Collects what the core writes to the host, so a test can check which messages it sent.
	 */
	private final ByteArrayOutputStream hostOutput = new ByteArrayOutputStream();

	private static EPSRequest request(int action, int qualifier) {
		EPSRequest request = new EPSRequest(action);
		request.setActionQualifier(qualifier);
		return request;
	}

	@Test
	void unsupportedActionIsRefusedWithItsOwnMessage() {
		// Action 7 is refused with its own operator message, and no "Please wait" message appears
		// in the host output.
		EPSResult result = core(hostOutput).authorise(new EPSRequest(7));
		assertFalse(result.isSuccessful());
		assertEquals("TXT_UNSUPPORTED_OPERATION", result.getOperatorMessage());
		assertFalse(hostOutput.toString(StandardCharsets.ISO_8859_1).contains("Please wait"), "no background message for a refused request");
	}

	@Test
	void unsupportedCaptureInputAnswersUnsupported() {
		// A capture asking for pinpad input type 99 must be marked as unsupported, not just
		// failed.
		DeviceRequest capture = new DeviceRequest(44, "Your number");
		capture.setPinpadInputList(new PinpadInput[] { new PinpadInput(99) });
		DeviceResponse response = core().deviceAccess(capture);
		assertFalse(response.isSuccessful());
		assertTrue(response.isUnsupported());
	}

	@Test
	void requestsAreCustomisedByActionCardAndOriginal() {
		PointUSCore core = core();
		EPSRequest preAuthorisedSale = request(5, 7);
		// The pre-authorised sale becomes action 1 with qualifier 0, so the card type is asked
		// during the command rather than taken from the request.
		core.customiseRequest(preAuthorisedSale);
		assertEquals(1, preAuthorisedSale.getAction());
		assertEquals(0, preAuthorisedSale.getActionQualifier(), "card type asked during the command");

		EPSRequest redeem = request(16, 0);
		core.customiseRequest(redeem);
		assertEquals(8, redeem.getActionQualifier());
		// A redeem or add value with qualifier 0 is set to 8, but a redeem with qualifier 3 keeps
		// it.
		EPSRequest unload = request(16, 3);
		core.customiseRequest(unload);
		assertEquals(3, unload.getActionQualifier(), "the unload qualifier is kept");
		EPSRequest addValue = request(15, 0);
		core.customiseRequest(addValue);
		assertEquals(8, addValue.getActionQualifier());

		// A refund with an original transaction changes from qualifier 2 to 1.
		EPSRequest referencedRefund = request(2, 2);
		referencedRefund.setOriginalTransaction(new EPSOriginalTransaction());
		core.customiseRequest(referencedRefund);
		assertEquals(1, referencedRefund.getActionQualifier(), "a referenced request is taken as credit");

		// A token card's category, 2 here, becomes the qualifier without an operator dialog.
		EPSRequest debitToken = request(1, 0);
		EPSCard card = new EPSCard();
		card.setToken("T123");
		card.setCategory(2);
		debitToken.setCard(card);
		core.customiseRequest(debitToken);
		assertEquals(2, debitToken.getActionQualifier(), "the token's card category, without asking the operator");
	}

	@Test
	void fixedCardTypeWinsOverTheOriginalTransaction() {
		EPSRequest referencedRefund = request(2, 0);
		referencedRefund.setOriginalTransaction(new EPSOriginalTransaction());
		// With FixedCardType DEBIT, the referenced refund ends with qualifier 2 instead of the 1
		// an original transaction would give.
		core("FixedCardType", "DEBIT").customiseRequest(referencedRefund);
		assertEquals(2, referencedRefund.getActionQualifier());
	}
}
