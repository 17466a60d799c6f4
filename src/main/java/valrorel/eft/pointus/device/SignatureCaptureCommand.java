/*
 * Requests a customer signature with a SIGNATURE command and unpacks the returned SIGNATUREDATA
 * into one of two forms chosen by its MIME_TYPE. A "3ba" type is decoded into a point array for
 * getSignatureVector. Any other type goes to the inherited unpackImageFile, and the returned path
 * is kept for getSignatureFile. Each failure is logged and leaves the matching field unchanged.
 */
package valrorel.eft.pointus.device;

import java.awt.Point;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.pointus.CounterManager;
import valrorel.eft.pointus.DeviceCommand;
import valrorel.eft.pointus.ResultCode;
import valrorel.eft.pointus.RuntimeProperties;

public class SignatureCaptureCommand extends DeviceCommand {
	// Signature file.
	private String signatureFile;
	private Point[] signatureVector;

	/**
	 * Constructor.
	 * 
	 * @param argRuntimeProperties
	 * @param argConfigProperties
	 * @param argCounterManager
	 */
	public SignatureCaptureCommand(RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties,
			CounterManager argCounterManager) {
		super(argRuntimeProperties, argConfigProperties, argCounterManager);
	}

	public void buildRequest() {
		super.initialiseXML();
		addElement(requestRoot, "COMMAND", "SIGNATURE");
		addMACAuthentication();
	}

	public String getSignatureFile() {
		return signatureFile;
	}

	public Point[] getSignatureVector() {
		return signatureVector;
	}

	public XMLElement sendRequestGetResponse() {

		log.info("signature capture");

		XMLElement resultDoc = super.sendRequestGetResponse();

		if (responseRoot != null && resultCode == ResultCode.OK) {
			XMLElement signatureData = responseRoot.getChild("SIGNATUREDATA");
			String sigFile = null;

			if (signatureData != null) {
				String mimeType = getChildText(responseRoot, "MIME_TYPE");

				if (mimeType != null) {
					// Strips a leading "image/" so "image/3ba" and "3ba" are handled alike; the
					// match below ignores case.
					if (mimeType.startsWith("image/"))
						mimeType = mimeType.substring(6);

					if (mimeType.equalsIgnoreCase("3ba")) {
						// signature data - points array
						try {
							// Any exception from decoding is caught and logged, so a malformed
							// point stream does not leave this method. A null result is logged as
							// an invalid format.
							Point[] sigArray = OPISession.decodeSignature(signatureData.getText());

							if (sigArray != null) {
								this.log.info("signature point array decoded");

								signatureVector = sigArray;
							} else {
								this.log.warn("unrecognised/invalid format for signature data");
							}
						} catch (Exception e) {
							this.log.error("failed to parse signature data", e);
						}
					} else {
						// signature data is an image file
						sigFile = unpackImageFile(signatureData.getText(), mimeType);
						// A null path from unpackImageFile is logged as an unsupported format, and
						// signatureFile keeps its earlier value.
						if (sigFile != null) {
							this.log.info("signature image decoded - " + sigFile);

							signatureFile = sigFile;
						} else
							this.log.error("unrecognised/unsupported signature format <" + mimeType + ">");
					}
				} else
					this.log.error("Signature present, but unknown format - missing MIME_TYPE");
			} else
				this.log.error("no SIGNATUREDATA returned");
		}
		return resultDoc;
	}
}
