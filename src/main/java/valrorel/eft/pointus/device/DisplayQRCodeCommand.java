/*
 * Shows a QR code with a text and a done button on the PIN pad with a DISPLAY_QRCODE request.
 * Implementing Cancellable marks it as a command that may be cancelled. buildRequest writes the QR
 * data, the text and the button label, and sendRequestGetResponse only logs whether the result was
 * OK.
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
 * Displays a QR code with a text and a done button on the PIN pad.
 * 
 *
 */
public class DisplayQRCodeCommand extends DeviceCommand implements Cancellable {
	private String displayText;
	private String qrCodeData;
	private int maxQRCodeDataLength;

	public DisplayQRCodeCommand(String argDisplayText, String argQRCodeData, int argMaxQRCodeDataLength,
			RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties,
			CounterManager argCounterManager) {
		super(argRuntimeProperties, argConfigProperties, argCounterManager);
		this.displayText = argDisplayText;
		this.qrCodeData = argQRCodeData;
		this.maxQRCodeDataLength = argMaxQRCodeDataLength;
	}

	public void buildRequest() {
		super.initialiseXML();

		// qrCodeData must not be null, since its length is read here. An over-long value is only
		// logged and still sent whole: with a limit of 100, all 120 characters of a 120-character
		// value are sent.
		if (this.qrCodeData.length() > this.maxQRCodeDataLength) {
			this.log.warn("The length of QR code data exceeds the limit of " + this.maxQRCodeDataLength);
		}
		addElement(requestRoot, "COMMAND", "DISPLAY_QRCODE");
		addElement(requestRoot, "QRCODE_DATA", qrCodeData);
		addElement(requestRoot, "DISPLAY_TEXT", this.displayText);
		// The button label comes from a field inherited from the base command, not from a
		// constructor argument.
		addElement(requestRoot, "BUTTON_LABEL", this.displayQRCodeDoneButtonLabel);
		addMACAuthentication();
	}

	public XMLElement sendRequestGetResponse() {
		XMLElement resultDoc = super.sendRequestGetResponse();
		if (responseRoot != null) {
			if (resultCode == ResultCode.OK) {
				log.info("QR code is captured.");
			} else {
				log.warn("QR code was not captured or was cancelled!");
			}
		}
		return resultDoc;
	}
}
