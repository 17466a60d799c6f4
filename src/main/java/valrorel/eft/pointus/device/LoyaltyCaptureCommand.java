/*
 * Asks the customer for a loyalty ID with a LOYALTY request and keeps the LOYALTY_DATA text from
 * an OK response for getLoyaltyID. getType returns the type passed in, unchanged.
 */
package valrorel.eft.pointus.device;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.pointus.CounterManager;
import valrorel.eft.pointus.DeviceCommand;
import valrorel.eft.pointus.ResultCode;
import valrorel.eft.pointus.RuntimeProperties;

/**
 * 
 * Captures a loyalty ID from the customer.
 * 
 *
 */
public class LoyaltyCaptureCommand extends DeviceCommand {
	private String loyaltyID;
	private final String type;

	public LoyaltyCaptureCommand(String argType, RuntimeProperties argRuntimeProperties,
			EPSProperties argConfigProperties, CounterManager argCounterManager) {
		super(argRuntimeProperties, argConfigProperties, argCounterManager);
		this.type = argType;
	}

	public void buildRequest() {
		super.initialiseXML();
		addElement(requestRoot, "COMMAND", "LOYALTY");
		// TYPE is added only for exactly "NUMBER", matched case-sensitively. Any other value,
		// including null, sends the request with no TYPE element.
		if ("NUMBER".equals(this.type)) {
			addElement(requestRoot, "TYPE", "NUMBER");
		}
		addMACAuthentication();
	}

	public String getLoyaltyID() {
		return this.loyaltyID;
	}

	public String getType() {
		return this.type;
	}

	public XMLElement sendRequestGetResponse() {
		XMLElement resultDoc = super.sendRequestGetResponse();
		if (responseRoot != null && resultCode == ResultCode.OK) {
			this.loyaltyID = getChildText(responseRoot, "LOYALTY_DATA");
		}
		return resultDoc;
	}
}
