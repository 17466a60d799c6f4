/*
 * Checks when SETUP DEVICE PARAMETERS may send parameters, against payments the terminal stored
 * while offline. Each admin run first removes the forwarded records. It sends the parameters only
 * once no stored record is still waiting, and each step is checked against the exact terminal
 * lines.
 */
package valrorel.eft.pointus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static valrorel.eft.pointus.RuleLines.count;
import static valrorel.eft.pointus.RuleLines.find;
import static valrorel.eft.pointus.RuleLines.none;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SETUP DEVICE PARAMETERS against the terminal's store-and-forward records (AdminMenu.isOkToSetParam). */
class SafRulesTest {

	/**
	 * The terminal lines expected after the record removal once the parameters are finally set.
	 */
	private static final List<String> PARAMETERS = List.of("PED> PARM_HOST_IND = VANTIV", "PED> PARM_LANE = 1", "PED> PARM_MID = MERCHANT01",
			"PED> PARM_TID = TERMINAL01");

	@Test
	void parametersWaitForForwardingAndForwardedRecordsAreRemoved(@TempDir Path dir) throws Exception {
		try (CoreRig rig = CoreRig.paired(dir.toFile())) {
			switchTo(rig, "offline", "PED> Offline.*");
			rig.customer("");
			find(rig.run("sale 4.00"), "RESULT: success=true .*");
			// Expiry 0120 makes this card approved offline but declined when forwarded.
			rig.customer("4111111111111111 0120"); // expired: approved offline, declined when forwarded
			find(rig.run("sale 5.00"), "RESULT: success=true .*");
			assertEquals(2, count(rig.terminal.sinceMark(), "PED> CAPTURED .* \\(stored offline\\)"));

			// SAF 1 and 2 ELIGIBLE: no removal, no SET_PARM
			rig.terminal.mark();
			none(rig.run("admin SETUP DEVICE PARAMETERS"), "DISPLAY: .*PARAMETERS SET");
			// While records wait, the terminal shows no line at all, not even a removal.
			assertEquals(List.of(), rig.terminal.sinceMark());

			switchTo(rig, "online", "PED> Online");
			rig.terminal.await("PED> SAF 1 PROCESSED");
			rig.terminal.await("PED> SAF 2 DECLINED EXPIRED CARD");
			switchTo(rig, "offline", "PED> Offline.*");
			rig.customer("");
			find(rig.run("sale 6.00"), "RESULT: success=true .*");

			// PROCESSED 1 and DECLINED 2 are removed in one range, but ELIGIBLE 3 still holds SET_PARM back
			rig.terminal.mark();
			none(rig.run("admin SETUP DEVICE PARAMETERS"), "DISPLAY: .*PARAMETERS SET");
			// The processed and declined records give one removal line for both.
			assertEquals(List.of("PED> Removed 2 SAF records"), rig.terminal.sinceMark());

			switchTo(rig, "online", "PED> Online");
			rig.terminal.await("PED> SAF 3 PROCESSED");
			rig.terminal.mark();
			// Success shows OK, then record 3 is removed, then the four parameter lines follow in
			// order.
			find(rig.run("admin SETUP DEVICE PARAMETERS"), "DISPLAY: OK-PARAMETERS SET");
			List<String> terminal = rig.terminal.sinceMark();
			assertEquals("PED> Removed 1 SAF records", terminal.get(0));
			assertEquals(PARAMETERS, terminal.subList(1, terminal.size()));
		}
	}

	/** Types offline or online at the idle terminal console. */
	private static void switchTo(CoreRig rig, String mode, String shown) throws Exception {
		// The mark comes before typing, so await only sees lines the switch produced.
		rig.terminal.mark();
		rig.customer(mode);
		rig.terminal.await(shown);
	}
}
