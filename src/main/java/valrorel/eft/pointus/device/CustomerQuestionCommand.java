/*
 * Sends a CUST_QUESTION request with the question text as DISPLAY_BULKDATA and keeps the
 * customer's reply. getAnswer returns the CUST_QUESTION_DATA text from the last OK exchange, and
 * null before any has succeeded.
 */
package valrorel.eft.pointus.device;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.pointus.CounterManager;
import valrorel.eft.pointus.DeviceCommand;
import valrorel.eft.pointus.ResultCode;
import valrorel.eft.pointus.RuntimeProperties;

/**
 * Represents commands that is used to send prompt requests to customers.
 */
public class CustomerQuestionCommand extends DeviceCommand {
	/** Question/prompt. */
	private String question;
	/** Answer from customer. */
	private String answer;

	public CustomerQuestionCommand(String question, RuntimeProperties argRuntimeProperties,
			EPSProperties argConfigProperties, CounterManager argCounterManager) {
		super(argRuntimeProperties, argConfigProperties, argCounterManager);
		this.question = question;
	}

	public void buildRequest() {
		super.initialiseXML();
		addElement(requestRoot, "COMMAND", "CUST_QUESTION");
		// The question goes out as given, with no line splitting or length limit applied here.
		addElement(requestRoot, "DISPLAY_BULKDATA", this.question);
		addMACAuthentication();
	}

	public String getAnswer() {
		return answer;
	}

	public XMLElement sendRequestGetResponse() {
		XMLElement resultDoc = super.sendRequestGetResponse();
		if (responseRoot != null) {
			// On success the reply is logged in full. On failure only a warning is written and any
			// earlier answer remains.
			if (resultCode == ResultCode.OK) {
				answer = getChildText(responseRoot, "CUST_QUESTION_DATA");
				log.info("Customer answer is " + answer);
			} else {
				log.warn("Failed processing the customer question request!");
			}
		}
		return resultDoc;
	}
}
