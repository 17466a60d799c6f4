/*
 * Presents a charity donation prompt (CHARITY) with a message and amount choices, and turns the
 * customer's numeric reply into the chosen amount. buildRequest splits the message into
 * DISPLAY_TEXTn lines and writes AMOUNTn elements. sendRequestGetResponse stores the trimmed
 * AMOUNT_DATA index, and getSelectedDonation maps it back to the choice list, which may by then be
 * the default list.
 */
package valrorel.eft.pointus.device;

import java.util.ArrayList;
import java.util.List;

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
 * Charity donation prompt that returns the donation amount selected from the
 * available choices.
 * 
 *
 */
public class DonationCommand extends DeviceCommand {

	private String message;
	private List<String> amountChoices;
	/**
	 * One-based index of the chosen amount as text; "0" or null means no donation was chosen.
	 */
	private String selectedAmountIndex;
	private final int maxNumberOfChoices;
	private final int maxDisplayTextLineLength;
	private final int maxNumberOfDisplayTextLine;

	public DonationCommand(String argMessage, List<String> argAmountChoices, int argMaxNumberOfChoices,
			int argMaxDisplayTextLineLength, int argMaxNumberOfDisplayTextLine,
			RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties,
			CounterManager argCounterManager) {
		super(argRuntimeProperties, argConfigProperties, argCounterManager);
		this.message = argMessage;
		this.amountChoices = argAmountChoices;
		this.maxNumberOfChoices = argMaxNumberOfChoices;
		this.maxDisplayTextLineLength = argMaxDisplayTextLineLength;
		this.maxNumberOfDisplayTextLine = argMaxNumberOfDisplayTextLine;
	}

	public void buildRequest() {
		super.initialiseXML();
		addElement(requestRoot, "COMMAND", "CHARITY");
		addDisplayText();
		addDonationAmountChoices();
		addMACAuthentication();
	}

	/**
	 * A reply of "3" returns amountChoices.get(2). A reply of "0", no reply or a failed exchange
	 * give "0", not null. A non-numeric reply makes Integer.parseInt throw.
	 */
	public String getSelectedDonation() {
		if (selectedAmountIndex != null && !selectedAmountIndex.equals("0")) {
			return amountChoices.get(Integer.parseInt(selectedAmountIndex) - 1);
		}
		return "0";
	}

	public XMLElement sendRequestGetResponse() {
		XMLElement resultDoc = super.sendRequestGetResponse();
		if (responseRoot != null && resultCode == ResultCode.OK) {
			selectedAmountIndex = getChildText(responseRoot, "AMOUNT_DATA");
			if (selectedAmountIndex != null) {
				// Trimming lets a reply such as " 2 " parse as an index.
				selectedAmountIndex = selectedAmountIndex.trim();
			}
		}
		return resultDoc;
	}

	private void addDisplayText() {
		int start = 0;
		int end = this.maxDisplayTextLineLength;
		String remainingMsg;

		// A null or empty message falls back to a translated default text before it is split.
		if (Utils.isNullOrEmpty(message)) {
			log.warn("Received a charity donation request with no message text. Will use the default message.");
			message = Text.translate("TXT_DONATION_DEFAULT_MSG");
		}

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

	private void addDonationAmountChoices() {
		// A list over the limit is not logged here; only the loop's limit keeps extra amounts out
		// of the request.
		if (amountChoices == null || amountChoices.isEmpty()) {
			log.warn("Received a donation request but the amount choices are missing. Using the default list.");
			amountChoices = getDefaultAmountChoices();
		}

		for (int counter = 0; counter < amountChoices.size(); counter++) {
			addElement(requestRoot, "AMOUNT" + (counter + 1), amountChoices.get(counter));
			// With a limit of 3, only AMOUNT1 to AMOUNT3 are written even if more choices exist.
			if (counter + 1 >= maxNumberOfChoices) {
				break;
			}
		}
	}

	// Create dummy options and labels in case of error.
	private List<String> getDefaultAmountChoices() {
		// For a limit of 4 the defaults are "1", "5", "10", "15". The first entry is "1" whatever
		// the limit.
		List<String> defaultChoices = new ArrayList<String>();
		defaultChoices.add("1");
		for (int i = 1; i < this.maxNumberOfChoices; i++)
			defaultChoices.add(String.valueOf(i * 5));
		return defaultChoices;
	}
}
