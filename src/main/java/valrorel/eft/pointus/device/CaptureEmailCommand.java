/*
 * Asks the device to capture a customer email address with an EMAIL command and keeps the address
 * from the response. buildRequest fills the request. After sendRequestGetResponse, getEmailAddress
 * returns the EMAILDATA text, or null until an OK response has supplied one.
 */
package valrorel.eft.pointus.device;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.pointus.CounterManager;
import valrorel.eft.pointus.DeviceCommand;
import valrorel.eft.pointus.ResultCode;
import valrorel.eft.pointus.RuntimeProperties;

/**
 * Represents commands that is used to capture email address from customers.
 * 
 */
public class CaptureEmailCommand extends DeviceCommand {
	// Customer email address.
	private String emailAddress;

	/**
	 * Constructor.
	 * 
	 * @param argRuntimeProperties
	 * @param argConfigProperties
	 * @param argCounterManager
	 */
	public CaptureEmailCommand(RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties,
			CounterManager argCounterManager) {
		super(argRuntimeProperties, argConfigProperties, argCounterManager);
	}

	public void buildRequest() {
		super.initialiseXML();
		addElement(requestRoot, "COMMAND", "EMAIL");
		addMACAuthentication();
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public XMLElement sendRequestGetResponse() {
		XMLElement resultDoc = super.sendRequestGetResponse();
		if (responseRoot != null) {
			// The address is stored only on an OK result, so a later failed call leaves an earlier
			// address in place.
			if (resultCode == ResultCode.OK) {
				emailAddress = getChildText(responseRoot, "EMAILDATA");
				log.info("Captured email address successfully.");
			} else {
				log.warn("Email capture failed!");
			}
		}
		return resultDoc;
	}
}
