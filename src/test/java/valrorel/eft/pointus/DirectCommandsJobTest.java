/*
 * Drives a line-item override and a payment pre-authorisation straight against a paired rig's
 * terminal, outside the console host's command path. Both commands are built from the loaded
 * core's runtime properties, configuration and counter manager, so they share its pairing and
 * transaction counter. The terminal's screen lines show what each command did.
 */
package valrorel.eft.pointus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.pointus.lineitem.LineItemOverrideCommand;

/** The commands the core never sends itself, built like the core builds its commands, work against the terminal. */
class DirectCommandsJobTest {

	@TempDir
	Path dir;

	@Test
	void preAuthorisationAndLineItemOverride() throws Exception {
		// Declared outside the try block so that the same command can be sent again after close
		// has stopped the terminal.
		PaymentAuthCommand auth;
		try (CoreRig rig = CoreRig.paired(dir.toFile())) {
			rig.terminal.mark();
			rig.run("item Apple 1.50");
			rig.terminal.await("PED> 10 Apple 1 x 1\\.50 = 1\\.50");
			rig.terminal.await("PED> Total 1\\.50 tax 0\\.00");
			PointUSCore core = rig.core();

			EPSProduct apples = new EPSProduct("1", new BigDecimal("3"), new BigDecimal("1.50"));
			LineItemOverrideCommand override = new LineItemOverrideCommand(apples, 10, new BigDecimal("4.50"), new BigDecimal("0.00"),
					core.getRuntimeProperties(), core.configProperties, core.getCounterManager());
			override.sendRequestGetResponse();
			// The override's answer carries result code -1 here; the display lines that follow are
			// what show the change took effect.
			assertEquals(-1, override.getResultCode());
			rig.terminal.await("PED> 10 Apple 3 x 1\\.50 = 4\\.50");
			rig.terminal.await("PED> Total 4\\.50 tax 0\\.00");

			EPSRequest request = new EPSRequest(1);
			request.setValue(new BigDecimal("25.00"));
			auth = new PaymentAuthCommand(request, core.getRuntimeProperties(), core.configProperties,
					core.getCounterManager());
			// Queues the customer's empty line before sending, so that the terminal's card prompt
			// is answered as soon as it asks.
			rig.customer("");
			auth.sendRequestGetResponse();
			assertEquals(5, auth.getResultCode());
			assertTrue(auth.getResult().isSuccessful());
			assertEquals(new BigDecimal("25.00"), auth.getResult().getTender());
			// The reference joins the payment type and a number with a hyphen, as in CREDIT-17.
			assertTrue(auth.getResult().getAcquirerTransactionReference().matches("CREDIT-\\d+"));
			rig.terminal.await("PED> PRE-AUTH 25\\.00 - insert, swipe or tap card");
			rig.terminal.await("PED> APPROVED APPROVAL \\d{6}");
		}
		// with the terminal gone, a command sent without waiting for its answer reports the failure
		assertFalse(auth.sendRequest());
	}
}
