/*
 * Shows a text message on the PIN pad for a given timeout with a DISPLAY_MESSAGE request.
 * buildRequest normalises the text before writing DISPLAY_TEXT and TIMEOUT_DATA.
 * sendRequestGetResponse only logs the outcome and returns the base result.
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
 * DisplayMessage command.
 * 
 */
public class DisplayMessageCommand extends DeviceCommand {

	private String displayText;
	private final int timeout;
	private final int maxDisplayTextLength;

	public DisplayMessageCommand(String argDisplayText, int argTimeout, int argMaxDisplayTextLength,
			RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties,
			CounterManager argCounterManager) {
		super(argRuntimeProperties, argConfigProperties, argCounterManager);
		this.displayText = argDisplayText;
		this.timeout = argTimeout;
		this.maxDisplayTextLength = argMaxDisplayTextLength;
	}

	public void buildRequest() {
		super.initialiseXML();
		addElement(requestRoot, "COMMAND", "DISPLAY_MESSAGE");
		// A null text is sent as an empty string, and longer text is cut to the limit: with a
		// limit of 20, a 30-character text keeps its first 20 characters. The field itself is
		// changed, so a repeated build sends the already-cut text.
		if (this.displayText == null) {
			this.displayText = "";
		} else if (this.displayText.length() > this.maxDisplayTextLength) {
			this.displayText = this.displayText.substring(0, this.maxDisplayTextLength);
		}
		addElement(requestRoot, "DISPLAY_TEXT", this.displayText);
		// The timeout is sent as its decimal string, so 30 becomes "30".
		addElement(requestRoot, "TIMEOUT_DATA", String.valueOf(this.timeout));
		addMACAuthentication();
	}

	public XMLElement sendRequestGetResponse() {
		XMLElement resultDoc = super.sendRequestGetResponse();
		if (responseRoot != null) {
			if (resultCode == ResultCode.OK) {
				log.info("Message is displayed in the PIN pad");
			} else {
				log.warn("Message is not displayed in the PIN pad");
			}
		}

		return resultDoc;
	}
}
