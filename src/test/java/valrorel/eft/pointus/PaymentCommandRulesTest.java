/*
 * Builds PaymentCaptureCommands from a fresh, unpaired core on each call and checks both
 * directions: the CAPTURE XML request built from an EPSRequest, and the EPSResult read back from a
 * hand-written XML response. On the response path the test sets responseRoot itself, then calls
 * analyseBaseResponse and buildResponse in that order, with no terminal involved. Host properties,
 * given as key and value pairs, switch request options such as RestrictToDebitCredit.
 */
package valrorel.eft.pointus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.opi.FormattedXML;
import valrorel.eft.opi.messages.xml.XMLElement;

/** The CAPTURE request the core builds (PointUSCore.getPaymentCaptureCommand) and how a response is read into the result. */
class PaymentCommandRulesTest extends InstanceFolderTest {

	/**
	 * The response text of the last answered() call, kept so that a test can check it beside the
	 * returned result.
	 */
	private String lastResponseText;

	/**
	 * Each call loads a new core that has only the given host properties.
	 */
	private static PaymentCaptureCommand capture(EPSRequest request, String... keyValues) {
		return core(keyValues).getPaymentCaptureCommand(request);
	}

	private static EPSRequest sale(String amount) {
		EPSRequest request = new EPSRequest(1);
		request.setTransactionNumber(3);
		request.setValue(new BigDecimal(amount));
		return request;
	}

	/**
	 * Returns null when the element is absent, so an assertEquals against null also checks that
	 * the element is absent.
	 */
	private static String child(XMLElement root, String name) {
		XMLElement child = root.getChild(name);
		return child == null ? null : child.getText();
	}

	/** The result of a CAPTURE answered with these response elements. */
	private EPSResult answered(String elements) {
		PaymentCaptureCommand command = capture(sale("20.00"));
		String xml = "<RESPONSE><RESULT>CAPTURED</RESULT><RESULT_CODE>4</RESULT_CODE><RESPONSE_TEXT>APPROVAL</RESPONSE_TEXT>" + elements + "</RESPONSE>";
		// Parses the XML from its ISO-8859-1 bytes and sets it as the command's response root, as
		// if the terminal had answered.
		command.responseRoot = command.parseResponse(new FormattedXML(xml.getBytes(StandardCharsets.ISO_8859_1))).getRootElement();
		command.analyseBaseResponse();
		command.buildResponse();
		lastResponseText = command.getResponseText();
		return command.getResult();
	}


	@Test
	void tokenIsSplitIntoCardTokenAndBankUserData() {
		EPSRequest request = sale("12.34");
		EPSCard card = new EPSCard();
		// The token is split at the hyphen: TOK123 goes to CARD_TOKEN and BUD456 to BANK_USERDATA.
		card.setToken("TOK123-BUD456");
		// 0928 in MMYY form becomes month 09 and year 28.
		card.setExpiryMMYY("0928");
		// Category 1 is expected to go out as PAYMENT_TYPE CREDIT.
		card.setCategory(1);
		request.setCard(card);
		PaymentCaptureCommand command = capture(request);
		command.buildRequest();
		XMLElement root = command.requestRoot;
		assertEquals("CAPTURE", child(root, "COMMAND"));
		assertEquals("12.34", child(root, "TRANS_AMOUNT"));
		assertEquals("CREDIT", child(root, "PAYMENT_TYPE"));
		assertEquals("TOK123", child(root, "CARD_TOKEN"));
		assertEquals("BUD456", child(root, "BANK_USERDATA"));
		assertEquals("09", child(root, "CARD_EXP_MONTH"));
		assertEquals("28", child(root, "CARD_EXP_YEAR"));
		assertEquals("FALSE", child(root, "MANUAL_ENTRY"));
	}

	@Test
	void originalReferenceGoesWithoutItsPaymentTypeAsCtroutd() {
		EPSRequest request = sale("9.00");
		EPSOriginalTransaction original = new EPSOriginalTransaction();
		// CREDIT-17 is sent as CTROUTD 17; the payment type and its hyphen are dropped.
		original.setAcquirerTransactionReference("CREDIT-17");
		request.setOriginalTransaction(original);
		PaymentCaptureCommand command = capture(request);
		command.buildRequest();
		assertEquals("17", child(command.requestRoot, "CTROUTD"));
	}

	@Test
	void customerNotPresentIsManualEntryAndRestrictedTypesGoAsPaymentTypes() {
		EPSRequest request = sale("5.00");
		request.setCustomerNotPresent(true);
		// RestrictToDebitCredit makes the request list PAYMENT_TYPES CREDIT|DEBIT in place of a
		// single PAYMENT_TYPE, and customer not present gives MANUAL_ENTRY TRUE with no card
		// token.
		PaymentCaptureCommand command = capture(request, "RestrictToDebitCredit", "true");
		command.buildRequest();
		XMLElement root = command.requestRoot;
		assertEquals("TRUE", child(root, "MANUAL_ENTRY"));
		assertEquals("CREDIT|DEBIT", child(root, "PAYMENT_TYPES"));
		assertNull(root.getChild("PAYMENT_TYPE"));
		assertNull(root.getChild("CARD_TOKEN"));
	}

	@Test
	void approvalIsReadIntoReferenceTenderAndCard() {
		EPSResult result = answered("<TERMID>T1</TERMID><CTROUTD>77</CTROUTD><PAYMENT_TYPE>DEBIT</PAYMENT_TYPE><APPROVED_AMOUNT>18.50</APPROVED_AMOUNT>"
				+ "<PAYMENT_MEDIA>MC</PAYMENT_MEDIA><ACCT_NUM>************5454</ACCT_NUM><CARD_TOKEN>TK9</CARD_TOKEN><BANK_USERDATA>BU1</BANK_USERDATA>"
				+ "<CARD_EXP_MONTH>11</CARD_EXP_MONTH><CARD_EXP_YEAR>29</CARD_EXP_YEAR><CARD_ENTRY_MODE>KEYED</CARD_ENTRY_MODE>");
		// The reference is PAYMENT_TYPE, a hyphen, then CTROUTD: DEBIT and 77 give DEBIT-77.
		assertEquals("DEBIT-77", result.getAcquirerTransactionReference());
		assertEquals(new BigDecimal("18.50"), result.getTender());
		assertEquals("MC", result.getTenderAllocation().get(0).getId());
		EPSCard card = result.getCard();
		assertEquals("************5454", card.getPan());
		// Token and bank user data are joined again with a hyphen, the reverse of the split on the
		// request side, and month 11 with year 29 gives 1129.
		assertEquals("TK9-BU1", card.getToken());
		assertEquals("1129", card.getExpiryMMYY());
		// DEBIT is read as card category 2, and KEYED as entry mode 1.
		assertEquals(2, card.getCategory());
		assertEquals(1, card.getEntryMode(), "KEYED");
	}

	@Test
	void referenceFallsBackToPaymentTypesThenToTheBareCtroutd() {
		// Without PAYMENT_TYPE, the PAYMENT_TYPES text comes before the counter; with neither, the
		// bare CTROUTD is the reference.
		assertEquals("CREDIT|DEBIT-5", answered("<CTROUTD>5</CTROUTD><PAYMENT_TYPES>CREDIT|DEBIT</PAYMENT_TYPES>").getAcquirerTransactionReference());
		assertEquals("6", answered("<CTROUTD>6</CTROUTD>").getAcquirerTransactionReference());
	}

	@Test
	void cashbackIsReducedByTheAmountDueOrDropped() {
		// Cashback of 10.00 less the 4.00 still due gives 6.00, and the response text gains
		// TXT_CASHBACK_REDUCED.
		EPSResult reduced = answered("<CASHBACK_AMNT>10.00</CASHBACK_AMNT><DIFF_AMOUNT_DUE>4.00</DIFF_AMOUNT_DUE>");
		assertEquals(new BigDecimal("6.00"), reduced.getCashback());
		assertEquals("CAPTURED, TXT_CASHBACK_REDUCED", lastResponseText);
		// When the amount due, 12.00, is more than the cashback, no cashback is reported; with no
		// amount due, the cashback stays at 10.00.
		assertNull(answered("<CASHBACK_AMNT>10.00</CASHBACK_AMNT><DIFF_AMOUNT_DUE>12.00</DIFF_AMOUNT_DUE>").getCashback());
		assertEquals(new BigDecimal("10.00"), answered("<CASHBACK_AMNT>10.00</CASHBACK_AMNT>").getCashback());
	}
}
