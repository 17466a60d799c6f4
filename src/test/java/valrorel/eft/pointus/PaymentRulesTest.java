/*
 * Runs the branches of card payments, refunds, gift redemption and pairing on one paired rig.
 * runWithCustomer queues the customer's lines for the terminal console, types the host command and
 * supplies any operator answers. Each test then matches the host lines, or the terminal lines
 * since the mark, with the whole-line patterns of RuleLines. Two tests build their own rig in a
 * temporary folder instead: one with a short response timeout and a status port the test controls,
 * and one with full packet encryption.
 */
package valrorel.eft.pointus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valrorel.eft.pointus.RuleLines.count;
import static valrorel.eft.pointus.RuleLines.find;
import static valrorel.eft.pointus.RuleLines.indexOf;
import static valrorel.eft.pointus.RuleLines.none;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The branches of a card payment, refund and gift redemption beyond the approved main path, on one paired rig. */
class PaymentRulesTest extends PairedRigTest {

	/**
	 * Card number, expiry and entry mode, with a trailing blank so that each test can append the
	 * verification word or flags, such as "pin", "sign", "paper" or "none".
	 */
	private static final String CARD = "4111111111111111 1230 chip ";
	private static final String GIFT_CARD = "6006491234567891 1230 swipe";
	/**
	 * Escaped for whole-line regex use, because "?" and the parentheses would otherwise be regex
	 * syntax.
	 */
	private static final String SIGNATURE_OK = "\\? Is the signature OK\\? \\(y/n\\)";

	PaymentRulesTest() {
		// The bad-read test relies on this setting: after two failed swipes, the payment is
		// expected to finish as ENTRY KEYED.
		super("SwipeFallbackToKeyed=true");
	}

	@Test
	void declineReportsTheTerminalText() throws Exception {
		// A card number one digit off the usual test card is declined with the terminal's own
		// text. The decline still carries a CREDIT reference and the card, but tender=null.
		List<String> host = rig.runWithCustomer("4111111111111112 1230 chip pin", "sale 10.00");
		find(host, "RESULT: success=false error=0 tender=null ref=CREDIT-\\d+ card=\\*+1112 message=INVALID CARD NUMBER");
	}

	@Test
	void customerCancelIsNotAPosCancel() throws Exception {
		List<String> host = rig.runWithCustomer("cancel", "sale 10.00");
		find(rig.terminal.sinceMark(), "PED> Cancelled by the customer");
		find(host, "RESULT: success=false error=0 .* message=CANCELLED BY CUSTOMER");
	}

	@Test
	void voiceReferralSendsTheOperatorsAuthCode() throws Exception {
		// The first customer line presents the card and triggers the referral. The empty second
		// line answers the card prompt of the referred CAPTURE. "654321" is what the operator
		// types at the authorisation code question.
		List<String> host = rig.runWithCustomer(List.of(CARD + "pin referral", ""), "sale 11.00", "654321");
		List<String> terminal = rig.terminal.sinceMark();
		find(terminal, "PED> Call for authorisation");
		assertEquals(2, count(terminal, "Card: .*\\?"), "the card is presented again for the referred CAPTURE");
		assertTrue(indexOf(host, "\\? .*authori[sz]ation code") >= 0, "auth code prompt in " + host);
		find(host, "DISPLAY: APPROVAL 654321");
		find(host, "PRINT: CAPTURED AUTH 654321");
		find(host, "RESULT: success=true error=0 tender=11.00 ref=CREDIT-\\d+ .*");
	}

	@Test
	void badReadFallsBackToKeyedEntry() throws Exception {
		String badRead = "4111111111111111 1230 swipe pin badread";
		// The bad read is queued twice because the terminal prompts for the card twice, and both
		// reads fail before keyed entry.
		List<String> host = rig.runWithCustomer(List.of(badRead, badRead), "sale 12.00");
		find(rig.terminal.sinceMark(), "PED> Card read error");
		find(host, "PRINT: ENTRY KEYED");
		find(host, "RESULT: success=true error=0 tender=12.00 .*");
	}

	@Test
	void lostAnswerIsRecoveredByLastTranWithoutAsking() throws Exception {
		List<String> host = rig.runWithCustomer(CARD + "pin noanswer", "sale 13.00");
		find(rig.terminal.sinceMark(), "PED> Connection to the POS lost - no answer sent");
		// The recovery runs without any operator question. It shows "Approved" rather than the
		// "APPROVAL n" display of a normal answer.
		none(host, "\\? .*");
		find(host, "DISPLAY: Approved");
		// The printed REF number must be the same number as the CREDIT reference in the result.
		String reference = find(host, "PRINT: REF (\\d+)").group(1);
		find(host, "RESULT: success=true error=0 tender=13.00 ref=CREDIT-" + reference + " .*");
	}

	@Test
	void answerArrivingWhileTheStatusIsCheckedIsTakenNotRecovered(@TempDir Path dir) throws Exception {
		// the status port answers late: the payment's answer comes while the core waits for the status
		try (ServerSocket status = new ServerSocket(0);
				CoreRig slow = CoreRig.paired(dir.toFile(), "ResponseTimeout=1", "SecondaryPortNumber=" + status.getLocalPort())) {
			slow.host.mark();
			slow.type("sale 4.00");
			// The test accepts the status connection but never replies. Reading one byte proves
			// the core is already checking the status before the customer's answer is released.
			try (Socket check = status.accept()) {
				check.getInputStream().read(); // the STATUS request is on its way
				slow.customer("");
				slow.host.await("RESULT: .*");
			}
			List<String> host = slow.host.sinceMark();
			// Had the core recovered the payment, it would show "Approved". "APPROVAL n" shows it
			// took the late answer instead.
			none(host, "DISPLAY: Approved");
			find(host, "DISPLAY: APPROVAL \\d+");
			find(host, "RESULT: success=true error=0 tender=4.00 .*");
		}
	}

	@Test
	void rejectedSignatureVoidsThePayment() throws Exception {
		// The customer signs and the operator answers "n" at the signature question.
		List<String> host = rig.runWithCustomer(CARD + "sign", "sale 14.00", "n");
		find(host, SIGNATURE_OK);
		String reference = find(host, "RESULT: success=false error=0 tender=14.00 ref=CREDIT-(\\d+) .* message=Signature rejected").group(1);
		// The voided transaction number on the terminal must equal the reference of the failed
		// result.
		find(rig.terminal.sinceMark(), "PED> VOIDED transaction " + reference + " 14.00");
	}

	@Test
	void creditAboveTheFloorLimitWithoutCvmIsSignedOnTheTerminal() throws Exception {
		// The second customer line is the name typed as the signature on the terminal. The
		// operator then accepts it with "y".
		List<String> host = rig.runWithCustomer(List.of(CARD + "none", "Jane Doe"), "sale 16.00", "y");
		find(host, "DISPLAY: Signature needed");
		find(rig.terminal.sinceMark(), "Signature \\(type your name\\)\\?");
		assertTrue(indexOf(host, "DISPLAY: Signature needed") < indexOf(host, SIGNATURE_OK));
		find(host, "RESULT: success=true error=0 tender=16.00 .*");
	}

	@Test
	void tokenPaymentAsksTheOperatorForTheCardType() throws Exception {
		List<String> admin = rig.runWithCustomer("", "admin TOKEN CAPTURE");
		// The token is read back from the admin display (a "T" followed by hex digits) and reused
		// as the sale's reference.
		String token = find(admin, "DISPLAY: (T[0-9A-F]+)").group(1);

		// No customer lines are queued, because the stored card is used. The operator's "1"
		// answers the card type menu, which also lists Gift as entry 3.
		List<String> host = rig.runWithCustomer(List.of(), "sale 5.00 " + token, "1");
		find(host, "\\? Select card type");
		find(host, "  3 Gift");
		List<String> terminal = rig.terminal.sinceMark();
		none(terminal, "Card: .*");
		find(terminal, "PED> SALE 5.00 - stored card \\*+1111");
		// a token payment needs no signature, though the stored card is credit without CVM
		none(host, SIGNATURE_OK);
		find(host, "RESULT: success=true error=0 tender=5.00 .*");
	}

	@Test
	void onlyTheUnreferencedRefundGetsASignatureLine() throws Exception {
		List<String> referenced = rig.runWithCustomer(CARD + "paper", "refund 2.00 CREDIT-1");
		// The referenced refund prints an "x" line followed by underscores and no bare underscore
		// line. The unreferenced one prints exactly fifteen underscores and no "x" line.
		find(referenced, "PRINT: x  _+");
		none(referenced, "PRINT: _+");
		find(referenced, "RESULT: success=true error=0 tender=2.00 .*");

		List<String> unreferenced = rig.runWithCustomer(CARD + "paper", "refund 3.00");
		find(unreferenced, "PRINT: _{15}");
		none(unreferenced, "PRINT: x .*");
		find(unreferenced, "RESULT: success=true error=0 tender=3.00 .*");
	}

	@Test
	void giftRedemptionAboveTheBalanceTendersTheBalance() throws Exception {
		// Activating 5.00 and then redeeming 8.00 yields a partial approval that tenders only the
		// 5.00 balance under a GIFT reference.
		find(rig.runWithCustomer(GIFT_CARD, "gift-activate 5.00"), "RESULT: success=true .*");
		List<String> host = rig.runWithCustomer(GIFT_CARD, "gift-redeem 8.00");
		find(host, "DISPLAY: PARTIAL APPROVAL \\d+");
		find(host, "RESULT: success=true error=0 tender=5.00 ref=GIFT-\\d+ .*");
	}

	@Test
	void fullPacketEncryptionPairsWithAnEightCharacterCodePaysEncryptedAndKeepsThePairingOnAWrongCode(@TempDir Path dir) throws Exception {
		// This rig starts unpaired, so pair() shows the eight-hex-digit entry code and the
		// registered label first.
		try (CoreRig encrypted = new CoreRig(dir.toFile(), "FullPacketEncryption=true")) {
			encrypted.pair();
			find(encrypted.host.sinceMark(), "DISPLAY: Entry code [0-9A-F]{8}");
			find(encrypted.host.sinceMark(), "DISPLAY: REGISTERED P_\\d+");
			find(encrypted.runWithCustomer("", "sale 7.00"), "RESULT: success=true error=0 tender=7.00 .*");

			// The log is read as ISO-8859-1, keeping only the lines of sent messages. At least
			// three messages must be wrapped with the MAC label, and none may go out as a plain
			// PAYMENT or SESSION transaction.
			List<String> sent = Files.readAllLines(dir.resolve("eftlink.log"), StandardCharsets.ISO_8859_1).stream()
					.filter(line -> line.contains("sending<")).toList();
			assertTrue(count(sent, ".*sending<ETRANSACTION><MAC_LABEL>P_\\d+</MAC_LABEL><PAYLOAD>.*") >= 3, "START, CAPTURE, FINISH encrypted: " + sent);
			none(sent, ".*sending<TRANSACTION><FUNCTION_TYPE>(PAYMENT|SESSION)<.*");

			// a pairing whose entry code does not match is undone, and the lane stays paired as it was
			encrypted.host.mark();
			encrypted.type("admin REGISTER");
			encrypted.host.await("DISPLAY: Entry code \\S+");
			encrypted.customer("00000000");
			encrypted.host.await("DISPLAY: Entry code mismatch, registration cancelled");
			encrypted.host.await("RESULT: admin done");
			// A sale after the cancelled registration still succeeds, which shows the earlier
			// pairing is kept.
			find(encrypted.runWithCustomer("", "sale 8.00"), "RESULT: success=true error=0 tender=8.00 .*");
		}
	}

	@Test
	void paperSignaturePrintsTheMerchantCopyWithASignatureLineFirstForThatPaymentOnly() throws Exception {
		List<String> host = rig.runWithCustomer(CARD + "paper", "sale 15.00", "y");
		// The fifteen-underscore line must come before the operator's signature question, so the
		// merchant copy is printed first.
		int signatureLine = indexOf(host, "PRINT: _{15}");
		assertTrue(signatureLine >= 0 && signatureLine < indexOf(host, SIGNATURE_OK), "signature line printed before the question: " + host);
		none(host, "PRINT: x .*");
		find(host, "RESULT: success=true error=0 tender=15.00 .*");

		// The next PIN payment prints a normal merchant copy, which shows the paper signature
		// setting applied to the previous payment only.
		List<String> next = rig.runWithCustomer(CARD + "pin", "sale 15.50");
		find(next, "PRINT: MERCHANT COPY");
		find(next, "RESULT: success=true error=0 tender=15.50 .*");
	}
}
