/*
 * Sends a CAPTURE payment request and turns the reply into result details such as cashback,
 * loyalty card, customer e-mail, signature and DCC tender. sendRequestGetResponse drives the flow:
 * after the inherited exchange it branches on resultCode and calls buildResponse for approved,
 * captured or declined replies. For any other code it checks a configured list of
 * voice-authorization codes, and on a match it switches the payment type and sets the manualAuth
 * flag. The setResult methods read responseRoot, so they need a completed exchange with a non-null
 * reply.
 */
package valrorel.eft.pointus;

import java.awt.Point;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import valrorel.eft.common.Utils;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.opi.messages.xml.XMLElement;

public class PaymentCaptureCommand extends PaymentCommand {

	/**
	 * Starts false and is set true only when a reply's code is in the voice-authorization list;
	 * callers read it through isManualAuth.
	 */
	private boolean manualAuth = false;

	public PaymentCaptureCommand(EPSRequest argRequest, RuntimeProperties argRuntimeProperties,
			EPSProperties argConfigProperties, CounterManager argCounterManager) {

		super(argRequest, argRuntimeProperties, argConfigProperties, argCounterManager);

	}

	@Override
	public void buildRequest() {

		super.initialiseXML();

		addElement(requestRoot, "COMMAND", "CAPTURE");
		addAmount();
		addCTROUTD();
		addAuthCode();
		addPaymentType();
		addCardToken();
		addBankUserData();
		addCardEXP();
		addManualEntry();
		addMACAuthentication();
		addTaxAmount();
		addTaxIndicator();
		addDCCNotAllowed();
		addCustomerCode();
	}

	@Override
	public void buildResponse() {

		super.buildResponse();

		setResultCashBackDetails();
		setResultLoyaltyDetails();
		setResultSignatureDetails();
		setResultDCCTender();

	}

	public void setResultCashBackDetails() {

		String value = getChildText(responseRoot, "CASHBACK_AMNT");
		if(isPopulated(value, "CASHBACK_AMNT")) {

			// The text must be a decimal number, otherwise the BigDecimal constructor throws
			// NumberFormatException.
			BigDecimal cashback = new BigDecimal(value);

			value = getChildText(responseRoot, "DIFF_AMOUNT_DUE");
			if (isPopulated(value, "DIFF_AMOUNT_DUE")) {

				log.info("only partial payment, " + value + " undertender");
				BigDecimal undertender = new BigDecimal(value);
				// Cashback is reduced by the amount still due: 20.00 cashback with 5.00 due leaves
				// 15.00, and if 25.00 were due the cashback would be dropped entirely.
				if (cashback.compareTo(undertender) >= 0) {
					cashback = cashback.subtract(undertender);
					log.info("undertender - cashback reduced to " + cashback);
				} else {
					log.info("undertender - cashback dropped");
					cashback = null;
				}
				// This note is appended whether the cashback was reduced or dropped.
				responseText = resultText + ", TXT_CASHBACK_REDUCED";
			}

			result.setCashback(cashback);
		}

	}

	public void setResultLoyaltyDetails() {

		String value = getChildText(responseRoot, "LTY_ACCT_NUM");
		if(isPopulated(value, "LTY_ACCT_NUM")) {

			result.setLoyaltyCard(new EPSCard(value));

			value = getChildText(responseRoot, "LTY_TOKEN_ID");
			// The token is looked up only after a loyalty account number has created the card,
			// while the e-mail below is read independently of both.
			if (isPopulated(value, "LTY_TOKEN_ID")) {
				result.getLoyaltyCard().setToken(value);
			}
		}

		value = getChildText(responseRoot, "LTY_EMAIL");
		if (isPopulated(value, "LTY_EMAIL")) {
			result.setCustomerReference(value);
		}
	}

	public void setResultSignatureDetails() {
		// Check for signature
		String value = null;

		XMLElement signatureData = responseRoot.getChild("SIGNATUREDATA");

		if(signatureData!=null) {

			// MIME_TYPE is read from the response root, not from inside SIGNATUREDATA.
			value = getChildText(responseRoot, "MIME_TYPE");
			if (isPopulated(value, "MIME_TYPE")) {

				if (value.startsWith("image/")) {
					// Strips the prefix so that, for example, image/png becomes png, which serves
					// both as the switch key and as the format handed to unpackImageFile.
					value = value.substring(6);
				}

				switch (value.toLowerCase(Locale.ENGLISH)) {

				case "3ba":
					try {
						Point[] sigArray = OPISession.decodeSignature(signatureData.getText());
						if (sigArray != null) {
							log.info("signature point array decoded");
							result.setSignature(sigArray);
						} else {
							log.warn("unrecognised/invalid format for signature data");
						}
					} catch(Exception e) {
						log.error("failed to parse signature data", e);
					}
					break;
				default:
					// The format passed here keeps its original case, since only the switch key is
					// lower-cased.
					String sigFile = unpackImageFile(signatureData.getText(), value);
					if (sigFile != null) {
						log.info("signature image decoded - " + sigFile);
						result.putMiscellaneousData("Signature", sigFile);
					} else {
						log.error("unrecognised/unsupported signature format <" + value + ">");
					}
					break;
				}

			} else {
				// missing MIME_TYPE
				log.error("Signature present, but unknown format - missing MIME_TYPE");
			}

		}

	}

	@Override
	public XMLElement sendRequestGetResponse() {

		XMLElement resultDoc = super.sendRequestGetResponse();
		if (responseRoot != null) {
			switch(resultCode){
				// approved result codes
				case ResultCode.CAPTURED:
				case ResultCode.APPROVED:
					result.setSuccessful(true);
					buildResponse();
					// setLastTransLookupDetails runs only for successful replies, not for
					// declines.
					setLastTransLookupDetails();
					break;
				// declined
				case ResultCode.DECLINED:
					result.setSuccessful(false);
					buildResponse();
					break;
				default:
					// check if result code matches manual Auth
					if(checkManualAuth(configProperties.getProperty("VoiceAuthorizationResultCodes", "59024,59074"))){
						// we need to adjust the paymentType to enable a MACed VOICE request
						setPaymentTypeForVoiceAuth();
						setManualAuth(true);
					}
					break;
			}
		} else {
			// something went wrong in processing - see resultText for messages
			log.warn("response root is null, setting error code to communication error");
			result.setErrorCode(10);// communication error
		}

		return resultDoc;
		
	}

	protected boolean checkManualAuth(String voiceAuthorizationResultCodes) {

		if(Utils.isNullOrEmpty(voiceAuthorizationResultCodes)){
			log.error("Unable to obtain list of known manual Auth result codes");
			return false;
		}

		// The list is split on commas with no trimming, and PointUSUtils.containsResultCode
		// compares its entries against resultCode.
		List<String> resultCodes = Arrays.asList(voiceAuthorizationResultCodes.split(","));
		return PointUSUtils.containsResultCode(resultCodes, resultCode);
	}

	protected void setManualAuth(boolean manualAuth) {
		this.manualAuth = manualAuth;
	}

	protected boolean isManualAuth(){
		return manualAuth;
	}

}
