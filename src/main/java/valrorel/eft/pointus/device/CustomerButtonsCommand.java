/*
 * Shows a message and labelled buttons on the device with a CUST_BUTTON request, then maps the
 * customer's numeric reply back to a label. buildRequest splits the message into DISPLAY_TEXTn
 * lines and writes BUTTON_LABELn elements within the limits passed in. sendRequestGetResponse
 * stores the raw CUST_BUTTON_DATA index, which getChoice resolves against the list that
 * buildRequest left, possibly the default one.
 */
package valrorel.eft.pointus.device;

import java.util.ArrayList;
import java.util.List;

import valrorel.eft.common.Utils;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.pointus.CounterManager;
import valrorel.eft.pointus.DeviceCommand;
import valrorel.eft.pointus.ResultCode;
import valrorel.eft.pointus.RuntimeProperties;

public class CustomerButtonsCommand extends DeviceCommand {
	private String message;
	private List<String> buttonLabels;
	private String choiceIndex;
	private final int maxDisplayTextLineLength;
	private final int maxNumberOfDisplayTextLine;
	private int maxNumberOfButtonChoices;

	public CustomerButtonsCommand(String argMessage, List<String> argButtonLabels, int argMaxNumberOfButtonChoices,
			int argMaxDisplayTextLineLength, int argMaxNumberOfDisplayTextLine,
			RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties,
			CounterManager argCounterManager) {
		super(argRuntimeProperties, argConfigProperties, argCounterManager);
		this.message = argMessage;
		this.buttonLabels = argButtonLabels;
		this.maxDisplayTextLineLength = argMaxDisplayTextLineLength;
		this.maxNumberOfDisplayTextLine = argMaxNumberOfDisplayTextLine;
		this.maxNumberOfButtonChoices = argMaxNumberOfButtonChoices;
	}

	public void buildRequest() {
		super.initialiseXML();
		addElement(requestRoot, "COMMAND", "CUST_BUTTON");
		addDisplayText();
		addButtonLabels();
		addMACAuthentication();
	}

	/**
	 * The index is one-based: a reply of "2" returns buttonLabels.get(1), while "0" or no reply
	 * returns null. A non-numeric reply makes Integer.parseInt throw.
	 */
	public String getChoice() {
		if (this.choiceIndex != null && !"0".equals(this.choiceIndex)) {
			return this.buttonLabels.get(Integer.parseInt(this.choiceIndex) - 1);
		}
		return null;
	}

	public XMLElement sendRequestGetResponse() {
		XMLElement resultDoc = super.sendRequestGetResponse();
		if (responseRoot != null && resultCode == ResultCode.OK) {
			this.choiceIndex = getChildText(responseRoot, "CUST_BUTTON_DATA");
		}
		return resultDoc;
	}

	private void addButtonLabels() {
		// A null or empty list is replaced by numeric labels. A list over the limit is kept whole
		// and only logged, and the loop below cuts what is sent.
		if (buttonLabels == null || buttonLabels.isEmpty()) {
			log.warn("Received a customer buttons request but the button labels are missing. Using the default list.");
			buttonLabels = getDefaultChoices();
		} else if (buttonLabels.size() > maxNumberOfButtonChoices) {
			log.warn(
					"Received a customer buttons request but the number of choices are more than what the PED can handle. We received "
							+ buttonLabels.size() + " choices but the maximum of choices is "
							+ maxNumberOfButtonChoices + ".");
		}

		for (int counter = 0; counter < buttonLabels.size(); counter++) {
			addElement(requestRoot, "BUTTON_LABEL" + (counter + 1), buttonLabels.get(counter));
			// The label is added before this check, so a limit of 4 with six labels sends only
			// BUTTON_LABEL1 to BUTTON_LABEL4.
			if (counter + 1 >= maxNumberOfButtonChoices) {
				break;
			}
		}
	}

	private void addDisplayText() {
		int start = 0;
		int end = maxDisplayTextLineLength;
		String remainingMsg;

		if (Utils.isNullOrEmpty(message)) {
			log.warn("Received a customer button request with no message text.");
			message = " ";
		}

		// Cuts the message into fixed-width pieces, one per line slot: width 10, 3 lines and 25
		// characters give characters 0-9, 10-19 and the last 5. Text beyond lines times width is
		// not sent.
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

		// Slots after the last filled piece stay null, so the first null ends the output.
		for (int i = 0; i < this.maxNumberOfDisplayTextLine; i++) {
			if (displayTextArray[i] != null) {
				addElement(requestRoot, "DISPLAY_TEXT" + (i + 1), displayTextArray[i]);
			} else {
				break;
			}
		}
	}

	// Create dummy options and labels in case of error.
	private List<String> getDefaultChoices() {
		// For a limit of 4 this gives "1", "2", "3", "4".
		List<String> defaultChoices = new ArrayList<String>();
		for (int i = 0; i < maxNumberOfButtonChoices; i++) {
			defaultChoices.add(String.valueOf(i + 1));
		}
		return defaultChoices;
	}
}
