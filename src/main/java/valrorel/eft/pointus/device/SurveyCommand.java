/*
 * Runs a customer survey on the PIN pad, sending a SURVEY5 or SURVEY10 command with the message
 * split into DISPLAY_TEXTn lines, and keeps the customer's choice. buildRequest rounds the
 * requested count to 5 or 10 before anything else reads it. Both the default message and the
 * response tag read by sendRequestGetResponse depend on that rounded count, so buildRequest has to
 * run first.
 */
package valrorel.eft.pointus.device;

import valrorel.eft.common.Utils;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.pointus.CounterManager;
import valrorel.eft.pointus.DeviceCommand;
import valrorel.eft.pointus.ResultCode;
import valrorel.eft.pointus.RuntimeProperties;

/**
 * 
 * SurveyCommand that returns the customer's choice among 5 or 10 survey
 * options.
 * 
 *
 */
public class SurveyCommand extends DeviceCommand {
	// Number of choices.
	private int numberOfChoices;

	// Customer choice.
	private String choice;

	// Message that will be displayed in the PIN pad.
	private String message;

	private final int maxDisplayTextLineLength;
	private final int maxNumberOfDisplayTextLine;

	/**
	 * Constructor.
	 * 
	 * @param argNumberOfChoices
	 */
	public SurveyCommand(String argMessage, int argNumberOfChoices, int argMaxDisplayTextLineLength,
			int argMaxNumberOfDisplayTextLine, RuntimeProperties argRuntimeProperties,
			EPSProperties argConfigProperties, CounterManager argCounterManager) {
		super(argRuntimeProperties, argConfigProperties, argCounterManager);
		this.numberOfChoices = argNumberOfChoices;
		this.message = argMessage;
		this.maxDisplayTextLineLength = argMaxDisplayTextLineLength;
		this.maxNumberOfDisplayTextLine = argMaxNumberOfDisplayTextLine;
	}

	public void buildRequest() {
		super.initialiseXML();

		if (this.numberOfChoices != 5 && this.numberOfChoices != 10) {
			this.log.warn("Number of choices for a survey is either 5 or 10. We got " + this.numberOfChoices);
		}

		String command = "SURVEY";
		// A count of 5 or less, including zero and negatives, becomes 5, and anything larger
		// becomes 10, so a request for 7 is sent as SURVEY10. The field is overwritten so that
		// later steps see the rounded value.
		if (numberOfChoices <= 5) {
			command += 5;
			this.numberOfChoices = 5;
		} else {
			command += 10;
			this.numberOfChoices = 10;
		}

		addElement(requestRoot, "COMMAND", command);
		addDisplayText();
		addMACAuthentication();
	}

	public String getChoice() {
		return this.choice;
	}

	public XMLElement sendRequestGetResponse() {
		XMLElement resultDoc = super.sendRequestGetResponse();
		if (responseRoot != null && resultCode == ResultCode.OK) {
			// Before rounding, a count such as 3 would not equal 5, and SURVEY10_DATA would be
			// read instead.
			if (numberOfChoices == 5) {
				this.choice = getChildText(responseRoot, "SURVEY5_DATA");
			} else {
				this.choice = getChildText(responseRoot, "SURVEY10_DATA");
			}
			this.log.info("Customer choice is " + this.choice);
		}
		return resultDoc;
	}

	private void addDisplayText() {
		int start = 0;
		int end = this.maxDisplayTextLineLength;
		String remainingMsg;

		if (Utils.isNullOrEmpty(message)) {
			this.log.warn("Received a survey request with no message text. Will use the default message.");
			// The default text is chosen by the rounded count, so this step relies on the rounding
			// done earlier in buildRequest.
			if (this.numberOfChoices == 5) {
				message = Text.translate("TXT_SURVEY_DEFAULT_MSG1");
			} else {
				message = Text.translate("TXT_SURVEY_DEFAULT_MSG2");
			}
		}

		// Width 20, 2 lines and a 45-character message give characters 0-19 and 20-39, and the
		// last 5 characters are not sent.
		String[] displayTextArray = new String[this.maxNumberOfDisplayTextLine];
		remainingMsg = message;
		for (int i = 0; i < this.maxNumberOfDisplayTextLine; i++) {
			if (message.length() <= end) {
				displayTextArray[i] = remainingMsg;
				break;
			}
			displayTextArray[i] = message.substring(start, end);
			start = end;
			end = end + maxDisplayTextLineLength;
			remainingMsg = message.substring(start, message.length());
		}

		for (int i = 0; i < this.maxNumberOfDisplayTextLine; i++) {
			if (displayTextArray[i] != null) {
				addElement(requestRoot, "DISPLAY_TEXT" + (i + 1), displayTextArray[i]);
			} else {
				break;
			}
		}
	}
}
