package valrorel.eft.pointus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valrorel.eft.pointus.RuleLines.last;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Gift card, card swipe and loyalty swipe. */
class GiftAndSwipeJobsTest extends PairedRigTest {
	/**
	 * Results mask all but the last four digits: ************9424.
	 */
	private static final String GIFT = "6011000990139424";

	/** Presents the card, runs the command and checks the RESULT line and the printed lines. */
	List<String> gift(String command, String result, String... printed) throws Exception {
		List<String> lines = rig.runWithCustomer(GIFT, command);
		assertEquals("RESULT: " + result + " card=************9424 message=null", last(lines));
		for (String line : printed) {
			// Printed lines are given bare and matched with "PRINT: " added. "DISPLAY: " lines are
			// matched as they stand.
			assertTrue(lines.contains(line.startsWith("DISPLAY: ") ? line : "PRINT: " + line), line + " in " + lines);
		}
		return lines;
	}

	/** The card's balance follows activate, add, redeem and unload; a deactivation pays the rest out. */
	@Test
	void giftCard() throws Exception {
		// The references count up by one per command, so the order matters. The balance goes 50 +
		// 10 = 60, then - 20 = 40, then the unload pays out 40, leaving 0. Reactivated at 15, the
		// deactivation pays out 15.
		gift("gift-activate 50.00", "success=true error=0 tender=50.00 ref=GIFT-1", "DISPLAY: CARD ACTIVATED 50.00", "BALANCE 50.00");
		gift("gift-balance", "success=true error=0 tender=null ref=GIFT-2", "DISPLAY: BALANCE 50.00");
		gift("gift-add 10.00", "success=true error=0 tender=10.00 ref=GIFT-3", "DISPLAY: VALUE ADDED 60.00", "BALANCE 60.00");
		gift("gift-redeem 20.00", "success=true error=0 tender=20.00 ref=GIFT-4", "AMOUNT 20.00", "BALANCE 40.00");
		gift("gift-unload", "success=true error=0 tender=null ref=GIFT-5", "PAID OUT 40.00", "BALANCE 0.00");
		gift("gift-activate 15.00", "success=true error=0 tender=15.00 ref=GIFT-6", "BALANCE 15.00");
		gift("gift-deactivate", "success=true error=0 tender=null ref=GIFT-7", "PAID OUT 15.00", "BALANCE 0.00");
	}

	/** The swiped card's number comes back, after the swipe prompt was shown. */
	@Test
	void cardSwipe() throws Exception {
		assertEquals("RESULT: success=true error=0 tender=null ref=null card=6035710000000007 message=null",
				last(rig.runWithCustomer("6035710000000007 1230 swipe", "swipe")));
		rig.terminal.await("PED> Please swipe");
	}

	/** The loyalty number comes back as the card; with ValidateLoyaltyData the operator may reject it. */
	@Test
	void loyaltySwipe() throws Exception {
		assertEquals("RESULT: success=true error=0 tender=null ref=null card=5551234 message=null", last(rig.runWithCustomer("5551234", "loyalty")));

		// Settings are fixed per rig, so a second rig is made. It sets its own eftlink.root and
		// gives back the class rig's root on close. The "n" answers the operator's validity
		// question.
		try (CoreRig validating = CoreRig.paired(Files.createDirectories(dir.resolve("validating")).toFile(), "ValidateLoyaltyData=true")) {
			List<String> lines = validating.runWithCustomer("5551234", "loyalty", "n");
			assertTrue(lines.contains("? Card 5551234 valid (y/n)"), lines.toString());
			assertEquals("RESULT: success=false error=0 tender=null ref=null card=null message=Invalid card [5551234]", last(lines));
		}
	}
}
