/*
 * Sends a device request whose COMMAND is CANCEL_QRCODE, with only the MAC authentication added,
 * and logs whether the QR code display was cleared. sendRequestGetResponse leaves the exchange to
 * the base class and returns its result unchanged.
 */
package valrorel.eft.pointus.device;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.pointus.CounterManager;
import valrorel.eft.pointus.DeviceCommand;
import valrorel.eft.pointus.ResultCode;
import valrorel.eft.pointus.RuntimeProperties;

public class CancelQRCodeDisplayCommand extends DeviceCommand {

	public CancelQRCodeDisplayCommand(RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties,
			CounterManager argCounterManager) {
		super(argRuntimeProperties, argConfigProperties, argCounterManager);
	}

	public void buildRequest() {
		super.initialiseXML();
		addElement(requestRoot, "COMMAND", "CANCEL_QRCODE");
		addMACAuthentication();
	}

	public XMLElement sendRequestGetResponse() {
		XMLElement resultDoc = super.sendRequestGetResponse();
		// Nothing is logged when there is no response root, and TERMINATION_STATUS is read only
		// for a result other than OK.
		if (responseRoot != null) {
			if (resultCode == ResultCode.OK) {
				log.info("QR code display is cleared.");
			} else {
				log.warn("Failed in clearing the QR code display. Result code =  " + resultCode + ". Status = "
						+ getChildText(responseRoot, "TERMINATION_STATUS"));
			}
		}

		return resultDoc;
	}
}
