package valrorel.eft.pointus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSCore_1_4;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.interfaces.PinpadInput;
import valrorel.eft.opi.messages.OPIParser;
import valrorel.eft.opi.messages.OPISaleStateNotificationSession;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.pointus.device.CancelQRCodeDisplayCommand;
import valrorel.eft.pointus.device.Cancellable;
import valrorel.eft.pointus.device.CaptureEmailCommand;
import valrorel.eft.pointus.device.CustomerButtonsCommand;
import valrorel.eft.pointus.device.CustomerQuestionCommand;
import valrorel.eft.pointus.device.DisplayMessageCommand;
import valrorel.eft.pointus.device.DisplayQRCodeCommand;
import valrorel.eft.pointus.device.DonationCommand;
import valrorel.eft.pointus.device.LoyaltyCaptureCommand;
import valrorel.eft.pointus.device.SignatureCaptureCommand;
import valrorel.eft.pointus.device.SurveyCommand;
import valrorel.eft.pointus.lineitem.LineItemManager;
import valrorel.eft.pointus.lineitem.LineItemUpdate;
import valrorel.eft.pointus.maintenance.AdminMenu;
import valrorel.eft.svc.SVCHelper;

/**
 * Payment core that drives a PointUS PED for the host. It keeps the session, device-request and
 * comms-failure state across calls, and builds every device command from the shared runtime
 * properties, config properties and counter manager.
 */
public class PointUSCore implements EPSCore_1_4 {
	public static final String CORE_ID = "PointUS";
	public static final String CONFIG_FILE = CORE_ID.toLowerCase() + ".properties";

	public static final String DEFAULT_SIGNATURE_CHECK_FLOOR_LIMIT = "0.00";
	public static final String DEFAULT_LINE_ITEM_START_TAG = "QTY DESCRIPTION";
	public static final String DEFAULT_LINE_ITEM_END_TAG = "Total:";
	public static final String GET_LOYALTY_COMMAND_TYPE = "NUMBER";

	public static final int DEFAULT_DISPLAY_MESSAGE_TIMEOUT = 30;
	public static final int DEFAULT_MAX_NUMBER_OF_SURVEY_TEXT_LINE = 5;
	public static final int DEFAULT_MAX_SURVEY_LINE_MESSAGE_LENGTH = 50;
	public static final int DEFAULT_MAX_DONATION_LINE_MESSAGE_LENGTH = 50;
	public static final int DEFAULT_MAX_NUMBER_OF_DONATION_TEXT_LINE = 5;
	public static final int DEFAULT_MAX_NUMBER_OF_DONATION_CHOICES = 5;
	public static final int DEFAULT_MAX_NUMBER_OF_CUSTOMER_BUTTON_CHOICES = 6;
	public static final int DEFAULT_MAX_CUSTOMER_BUTTONS_LINE_MESSAGE_LENGTH = 45;
	public static final int DEFAULT_MAX_NUMBER_OF_CUSTOMER_BUTTONS_TEXT_LINE = 5;
	public static final int DEFAULT_MAX_QR_CODE_DATA_LENGTH = 200;
	public static final int DEFAULT_MAX_QR_CODE_MESSAGE_WITH_TRANSACTION = 72;
	public static final int DEFAULT_MAX_QR_CODE_MESSAGE_WITHOUT_TRANSACTION = 150;
	public static final int DEFAULT_MAX_DISPLAY_MESSAGE_LENGTH = 150;
    public static final int DEFAULT_WAIT_FOR_LINE_DISPLAY_TIMEOUT = 10;

	static public final String BLANK_LINE_SEPARATOR_ID = "BlankLineSeparatorID";
	static public final String TENDERS_HEADER_ID = "TendersHeaderID";

	/**
	 * Static, so the values loaded by the latest init apply to every instance.
	 */
	protected static int maxRetrySendDeviceCommand;
	protected static int retrySendDeviceCommandDelay;

	/* a payment counts as cancelled by the POS when the result text is "CANCELLED" or the result code is 59049 */
	public static boolean isCancelledByPos(PaymentCommand cmd) {
        return "CANCELLED".equalsIgnoreCase(cmd.getResultText())
                || cmd.getResultCode() == 59049;
	}

	private static final EPSLogger log = EPSLogger.getEPSLogger(PointUSCore.class);

	protected EPSProperties configProperties = new EPSProperties();

	protected RuntimeProperties runtimeProperties;

	protected EPSHost host;

	//should the core print the voucher as well as returning it
	protected boolean embeddedPrinting = false;
	protected String[] embeddedPrintFilters = new String[] {};

	protected String[] stringArray = new String[] {};

	protected BigDecimal signatureCheckFloorLimit;

	//should we show line items on the voucher
	protected boolean showLineItemsOnVoucher = false;
	protected String receiptLineItemStartTag = DEFAULT_LINE_ITEM_START_TAG;
	protected String receiptLineItemEndTag = DEFAULT_LINE_ITEM_END_TAG;

	protected boolean showEMVTagsOnVoucher = false;

	// should we wait for the line item display to finish before authorising
	protected boolean waitOnSaleState;

	// Time in ms to wait for the line item display to finish
	protected int waitOnSaleStateTimeOut;

	protected LineItemManager lineItemManager;

	//should captured loyalty data be validated as a card
	protected boolean validateLoyaltyData = false;

	//fixed card type
	protected int fixedCardType = 0;

	/*
	 * Configurable timeout for the display of messages on the pinpad.
	 */
	protected int displayMessageTimeout;

	/*
	 * indicates whether the core is experiencing an device request session.
	 */
	protected volatile boolean isDeviceRequestSession;

	protected DeviceRequest currentDeviceRequest;
	
	/*
	 * Field to hold reference to the current QR code device command
	 */
	protected DeviceCommand currentQRCodeCommand;

	/*
	 * Configurable maximum number of text line to display for survey.
	 */
	protected int maxNumberOfSurveyTextLine;

	/*
	 * Configurable maximum number of characters to display per text line for survey.
	 */
	protected int maxSurveyLineMessageLength;

	/*
	 * Configurable maximum number of characters to display per text line for donation.
	 */
	protected int maxDonationLineMessageLength;

	/*
	 * Configurable maximum number of text line to display for donation.
	 */
	protected int maxNumberOfDonationTextLine;

	/*
	 * Configurable maximum number of choices for donation.
	 */
	protected int maxNumberOfDonationChoices;

	/*
	 * Configurable maximum number of choices for customer buttons.
	 */
	protected int maxNumberOfCustomerButtonChoices;

	/*
	 * Configurable maximum number of characters to display per text line for customer buttons.
	 */
	protected int maxCustomerButtonsLineMessageLength;

	/*
	 * Configurable maximum number of text line to dislay for customer buttons.
	 */
	protected int maxNumberOfCustomerButtonsTextLine;

	/*
	 * Configurable maximum number of QR code data lenght to send to the PED.
	 */
	protected int maxQRCodeDataLength;

	/*
	 * Configurable maximum message text length that we can show with QR code when there is a transaction in progress.
	 */
	protected int displayQRCodeMaxMessageTextWithTransaction;

	/*
	 * Configurable maximum message text length that we can show with QR code when there is no transaction in progress.
	 */
	protected int displayQRCodeMaxMessageTextWithOutTransaction;

	/*
	 * Configurable maximum text length that we can display in the PED.
	 */
	protected int maxDisplayTextLength;

	//an error has already been reported to the operator
	protected boolean errorReported = false;

	//received sale state notification
	protected volatile boolean receivedPosTransactionInProgress;

	//failed comms in last payment
	protected volatile boolean commsErrorInPreviousTransaction;

	//failed EFTLink getTenders
	protected volatile boolean failedEFTLinkGetTenders;

	//tender line Item Id addend
	protected int tenderLineItemIdAddend;

	protected CounterManager counterManager;

	// wait time in ms between checks while the LineItemManager Thread is busy before allowing the next Payment Command
    protected int waitForLineItemManagerToComplete;

    // Array of Signature Line Indicators
    protected String[] signatureLineIndicators;

    // should the merchant receipt be printed
	protected boolean printMerchantReceipt;

	// should signature capture and verification be skipped
	protected boolean ignoreSignatureCapture;

	//restart the session on payment voids
	protected boolean restartSession;

	protected long counterMaxValue;

	protected int connectionIssueRetryAttempts;
	
	//result codes that trigger a voice authorisation
	protected List<String> voiceAuthResultCodesTrigger;

	/*
	 * cancel the current device request, or send a cancel command to the PED
	 */
	@Override
	public void abort() {
		// While a device request is active, abort targets the QR display. Otherwise it sends a
		// Cancel to the PED, but only if the PED status allows it.
		if (isDeviceRequestSession) {
			// Abort the current custom form command if it is a cancellable.
			if (currentDeviceRequest == null) {
				log.warn("There is no device request to cancel.");
			} else if (currentQRCodeCommand instanceof Cancellable) {				
				currentQRCodeCommand.abort();
				log.info("Requesting to abort the current custom form command - " + currentQRCodeCommand.getClass().getSimpleName());
			} else {
				log.warn("Received a request to abort the current device request but the request is not cancellable.");
			}
		} else {
			// This is a do-while, so at least one attempt is made even when
			// MaxRetrySendDeviceCommand is 0. Each attempt first sleeps
			// RetrySendDeviceCommandDelay. With the defaults (2 attempts, 3000 ms) abort can block
			// for about 6 s plus two status requests.
			int myTry = 0;
			do {
				try {
					Thread.sleep(retrySendDeviceCommandDelay);
				} catch (InterruptedException ex) {
				}
				if (isCancellationAllowed()) {
					log.info("Attempt " + (myTry + 1) + " in sending the Cancel command to the PED..");
					CancelCommand cancelCmd = getCancelCommand();
					// Any response counts as cancelled. The loop retries only when there was no
					// response or cancellation was refused.
					if (cancelCmd.sendRequestGetResponse() != null) {
						log.info("point core - aborted last transaction");
						return;
					}
				}
				myTry++;
			} while (myTry < maxRetrySendDeviceCommand);
		}
	}

	/*
	 * process an EPSRequest
	 */
	@Override
	public EPSResult authorise(EPSRequest request) {
		log.info("authorisation");

		//wait for line items
		if (waitOnSaleState) {
			log.info("checking if lineItemManager is busy");
			saleStateWait();
		}

		// reset flag for custom form session
		isDeviceRequestSession = false;
		// Clearing the device-request state makes a later abort() cancel the PED transaction
		// instead of a device request.
		currentDeviceRequest = null;

		EPSResult result = new EPSResult(false);
		boolean isGiftCardRequest = false;

		if (request != null) {
			isGiftCardRequest = isGiftCard(request);

			EPSResult validation = validateRequest(request);
			if (validation.isSuccessful()) {
				// Must run before the switch. It maps action 5 to 1 and sets the action qualifier
				// that decides whether action 1 or 16 goes to svcHelper.
				customiseRequest(request);

				lineItemManager.setActiveRequest(request);

				host.display("TXT_BACKGROUND_MESSAGE");

				//if there is a previous transaction that caused a comms error, we need to determine PED state
				if (commsErrorInPreviousTransaction) {
					// After a comms breakdown, the PED must be connected and idle before a new
					// transaction is sent. If it is not, error 10 is returned, which is the code
					// this class uses when the PED gives no response.
					log.info("Checking state of the PED as previous transaction failed with a communication breakdown");
					if (!isPedReady(StatusCommand.STATUS_RESPONSE_NO_SESSION_IDLE)) {
						log.error("PED communication error");
						// This return and the openSession failure below leave before the session
						// close at the end of this method.
						return new EPSResult(10);
					}
					commsErrorInPreviousTransaction = false;
					log.info("PED is connected and idle");
				}

				// wait for lineItemManager to be done
				if (lineItemManager != null && lineItemManager.isBusy()) {

                    log.info("waiting for LineItemManager to complete");
                    // Waits at most 60 checks of WaitTimeForLineDisplayToFinish each. With the
                    // default 5000 ms that is up to 300 s. After that the transaction goes ahead
                    // even if the manager is still busy.
                    for (int i = 0; i < 60; i++) {
                        if (lineItemManager.isBusy()) {
                            try {
                                Thread.sleep(waitForLineItemManagerToComplete);
                            } catch (InterruptedException ex) {
                            }
                        } else {
                            break;
                        } 
                    }
                }
				

				/*
				 * auto-assist with session management
				 * 
				 * only start session if salestatenotifications are not enabled
				 */
				if (!receivedPosTransactionInProgress) {
					// The session is started and closed here only while no sale state notification
					// is active. posTransactionInProgress sets that flag, and
					// queueSessionFinishCommand clears it.
					log.info("autostarting session as no salestatenotifications have been detected");
					log.info("invoice " + request.getTransactionNumber());
					EPSResult startResult = openSession(String.valueOf(request.getTransactionNumber()));
					if (!startResult.isSuccessful()) {
						return startResult;
					}
				}

				// Action 6 passes validateRequest but matches no case here, so it returns the
				// unsuccessful default result.
				switch (request.getAction()) {
				case 3:
				case 22:
				case 23:
				case 25:
				case 27:
					result = reversal(request);
					break;
				case 1:
				case 16:
					// A fixed card type or an operator choice that yields qualifier 3 sends a sale
					// to the stored value path.
					if (request.getActionQualifier() == 3) {
						result = svcHelper(request);
					} else {
						result = payment(request);
					}
					break;
				case 2:
					result = refund(request);
					break;
				case 4:
				case 15:
				case 17:
				case 24:
				case 26:
					result = svcHelper(request);
					break;
				case 9:
					result = cardSwipe(request);
					break;
				case 10:
					result = loyaltySwipe(request);
					break;
				}

				boolean hasSignatureAlready = hasElectronicSignature(result);

				/**
				 * if embedded printing we should clean the voucher and return it, otherwise print it here.
				 */
				if (embeddedPrinting) {
					if (hasSignatureAlready == true) {
						result.setText(cleanReceipt(result.getText(), false));
					} else {
						result.setText(cleanReceipt(result.getText(), false));
					}
				} else {
					// The receipt is printed here and the text is cleared so that the POS does not
					// print it a second time.
					log.debug("EmbeddedPrinting=" + embeddedPrinting + " so printing the receipt");
					printReceipt(result.getText(), false);

					result.setText((String) null);
				}
			} else {
				result = validation;
			}

			if (!result.isSuccessful()) {
				// The error description becomes the operator message only when none is set and no
				// message has already been shown. reversal() shows its own message.
				if (result.getOperatorMessage() == null && !errorReported) {
					result.setOperatorMessage(result.getErrorDescription());
				}
			}
			// Reset on every request so that a reported error does not suppress the message for
			// the next one.
			errorReported = false;


            if (isGiftCardRequest) {
                log.info("giftcard type request - do not end session");
                if (!receivedPosTransactionInProgress) {
                    log.info("autoclosing session as no salestatenotifications have been detected");
                    closeSession();
                    log.info("session closed");
                }
            } else {
                /*
                 * only close session if salestatenotifications are not enabled
                 */
                if (!receivedPosTransactionInProgress) {
                    log.info("autoclosing session as no salestatenotifications have been detected");
                    closeSession();
                    log.info("session closed");
                }
            }


		} else {
			log.error("detected as NULL type request");
			result = new EPSResult(8);
		}

		return result;
	}

	/*
	 * Wait for LineItemManager Thread to finish off, process LineItems displayed by POS
	 */
	protected void saleStateWait() {
		// The timeout is counted in 200 ms steps, and 0 means wait until idle. With the default of
		// 10 the loop leaves after the first 200 ms sleep. With 1000 it leaves after five.
		int sleepTime = 200;
		int waitTime = 0;
		if (lineItemManager != null && lineItemManager.isBusy()) {
			log.info("waiting for LineItemManager to complete");

			while (lineItemManager.isBusy()) {
				try {
					Thread.sleep(sleepTime);

					if (waitOnSaleStateTimeOut != 0) {
						waitTime += sleepTime;
					}

				} catch (InterruptedException ex) {
					log.error("lineItemManager delay error");
				}

				if (waitOnSaleStateTimeOut != 0 && waitTime >= waitOnSaleStateTimeOut) {
					log.warn("exceeded waitOnSaleStateTimeOut " + waitOnSaleStateTimeOut);
					break;
				}
			}

			log.info("lineItemManager now complete");

		} else
			log.info("lineItemManager was idle");
	}

	/*
	 * called when POS no longer requires EFT
	 */
	@Override
	public boolean closeSession() {
		boolean result = false;
		try {
			log.info("closeSession ");

			SessionFinishCommand sessionFinishCommand = lineItemManager.getSessionFinishCommand();

			// No response shows a comms error and returns false. Any exception also returns false.
			if (sessionFinishCommand.sendRequestGetResponse() != null) {
				// No session on the PED means there is nothing left to close, so this counts as
				// closed.
				if (sessionFinishCommand.getResultCode() == ResultCode.ERROR_NO_SESSION) {
					log.warn("Unable to close down session");
					log.warn("sessionFinishCommand resultcode " + sessionFinishCommand.getResultCode());
					result = true;
				} else if (sessionFinishCommand.getResultCode() == ResultCode.DEVICE_BUSY) {
					log.error("Unable to close down");
					log.error("sessionFinishCommand resultcode " + sessionFinishCommand.getResultCode());
				} else {
					result = true;
				}
			} else {
				host.display("TXT_COMMS_ERROR", true);
			}
		} catch (Exception ex) {
			log.error("SESSION FINISH failed", ex);
		}
		return result;
	}

	/*
	 * process an DeviceRequest
	 */
	@Override
	public DeviceResponse deviceAccess(DeviceRequest request) {
		// Set the flag in case we have a custom form session.
		isDeviceRequestSession = true;

		// From here abort() cancels the QR display instead of a PED transaction.
		currentDeviceRequest = request;
		// Cleared so that an abort cannot reach a QR command from an earlier request.
		currentQRCodeCommand = null;

		DeviceResponse deviceResponse = new DeviceResponse(false);

		switch (request.getAction()) {
		case 40:
			deviceResponse = handlePinPadDisplay(request);
			if (deviceResponse.isSuccessful()) {
				log.info("'" + request.getTextAsString() + "' is displayed successfully in the PED.");
			} else {
				log.error("Error displaying '" + request.getTextAsString() + "' in the PED.");
			}
			break;
		case 42:
		case 44:
			deviceResponse = handleDataCapture(request);
			break;
		default:
			log.warn("Device request action " + request.getAction() + " is not supported.");
			break;
		}

		return deviceResponse;
	}

	@Override
	public boolean getCapCancellation() {
		return false;
	}

	@Override
	public boolean getCapManualPAN() {
		return false;
	}

	@Override
	public boolean getCapReversal() {
		return true;
	}

	public CounterManager getCounterManager() {
		if (counterManager == null) {
			// Created lazily so that getCommand helpers called before init still get a counter.
			counterManager = new CounterManager("pointus.runtime.dat.counter", counterMaxValue);
		}
		return counterManager;
	}

	@Override
	public String getId() {
		return Main.DESCRIPTION;
	}

	@Override
	public void init(EPSHost epsHost, String[] initParameters, EPSProperties epsProperties) {
		this.host = epsHost;

		log.info(this.getId());

		this.configProperties = Utils.setConfigProperties(CONFIG_FILE, initParameters, epsProperties);

		// load property values from configProperties to global properties
		loadPropertyValues();

		// Masks are registered before the properties are logged and before init sends its first
		// PED command.
		loadMaskingRules();

		log.info("Properties = " + configProperties.toString());

		Text.add("PointUS", configProperties);

		// Order matters. The line item manager is built from the runtime properties and counter
		// manager, so both must exist first.
		runtimeProperties = getRuntimeProperties();

		counterManager = getCounterManager();
		lineItemManager = getLineItemManager();

		// Without a MAC label the PED status is not checked at start-up.
		if (runtimeProperties.getMacLabel() != null) {
			//if PED is connected and idle, proceed as normal
			if (isPedReady(StatusCommand.STATUS_RESPONSE_NO_SESSION_IDLE)) {
				log.info("PED is connected and idle");
			} else {
				log.error("PED is connected but not in expected state");
			}
		} else {
			// no MAC label, need to registry device
			log.debug("no Mac label found. Need to registry device");
		}

		// Set last, after the PED check, so that the manager only treats the core as initialised
		// once setup is complete.
		lineItemManager.setCoreInitialised(true);

	}

	public void loadMaskingRules() {
		EPSLogger.addContentMask("SIGNATUREDATA");
		EPSLogger.addContentMask("KEY");
		EPSLogger.addContentMask("MAC_KEY");
		EPSLogger.addContentMask("MAC");
		EPSLogger.addContentMask("CARD_EXP_MONTH");
		EPSLogger.addContentMask("CARD_EXP_YEAR");
		EPSLogger.addContentMask("EMAILDATA");
		EPSLogger.addContentMask("LOYALTY_DATA");
		EPSLogger.addContentMask("TERMINAL_KEY");
		EPSLogger.addContentMask("ENTRY_CODE");
	}

	/*
	 * Reads property values from configProperties and set to the corresponding variables.
	 */
	private void loadPropertyValues() {
		// Check for valid and set floor limit
		try {
			// An unparsable value falls back to 0.00. Any credit tender above zero then needs a
			// signature.
			signatureCheckFloorLimit = new BigDecimal(configProperties.getProperty("SignatureCheckFloorLimit", DEFAULT_SIGNATURE_CHECK_FLOOR_LIMIT));
		} catch (Exception ex) {
			log.error("invalid SignatureCheckFloorLimit");
			signatureCheckFloorLimit = new BigDecimal(DEFAULT_SIGNATURE_CHECK_FLOOR_LIMIT);
		}
		// Truncated to the monetary decimal places. With 2 places, "25.999" becomes 25.99.
		signatureCheckFloorLimit = signatureCheckFloorLimit.setScale(EFTLink.getMonetaryDP(), BigDecimal.ROUND_DOWN);

		// Load embedded printing properties
		embeddedPrinting = configProperties.getBoolean("EmbeddedPrinting", false);

		// Load print line items properties
		showLineItemsOnVoucher = configProperties.getBoolean("ShowlineItemsOnVoucher", false);

		receiptLineItemStartTag = configProperties.getProperty("ReceiptLineItemStartTag", DEFAULT_LINE_ITEM_START_TAG);

		receiptLineItemEndTag = configProperties.getProperty("ReceiptLineItemEndTag", DEFAULT_LINE_ITEM_END_TAG);

		showEMVTagsOnVoucher = configProperties.getBoolean("ShowEMVTagsOnVoucher", false);
		
		// Load pinpad communication retry properties
		maxRetrySendDeviceCommand = configProperties.getInteger("MaxRetrySendDeviceCommand", 2);
		retrySendDeviceCommandDelay = configProperties.getInteger("RetrySendDeviceCommandDelay", 3000);

		// Load display message timeout property
		displayMessageTimeout = configProperties.getInteger("DisplayMessageTimeout", DEFAULT_DISPLAY_MESSAGE_TIMEOUT);
		// Load properties for customizing components
		maxNumberOfSurveyTextLine = configProperties.getInteger("MaxNumberOfSurveyTextLine", DEFAULT_MAX_NUMBER_OF_SURVEY_TEXT_LINE);
		// The property key is read with this exact spelling, "MaxSurveyLineMesageLength".
		maxSurveyLineMessageLength = configProperties.getInteger("MaxSurveyLineMesageLength", DEFAULT_MAX_SURVEY_LINE_MESSAGE_LENGTH);
		maxDonationLineMessageLength = configProperties.getInteger("MaxDonationLineMessageLength", DEFAULT_MAX_DONATION_LINE_MESSAGE_LENGTH);
		maxNumberOfDonationTextLine = configProperties.getInteger("MaxNumberOfDonationTextLine", DEFAULT_MAX_NUMBER_OF_DONATION_TEXT_LINE);
		maxNumberOfDonationChoices = configProperties.getInteger("MaxNumberOfDonationChoices", DEFAULT_MAX_NUMBER_OF_DONATION_CHOICES);
		maxNumberOfCustomerButtonChoices = configProperties.getInteger("MaxNumberOfCustomerButtonChoices", DEFAULT_MAX_NUMBER_OF_CUSTOMER_BUTTON_CHOICES);
		maxCustomerButtonsLineMessageLength = configProperties.getInteger("MaxCustomerButtonsLineMessageLength", DEFAULT_MAX_CUSTOMER_BUTTONS_LINE_MESSAGE_LENGTH);
		maxNumberOfCustomerButtonsTextLine = configProperties.getInteger("MaxNumberOfCustomerButtonsTextLine", DEFAULT_MAX_NUMBER_OF_CUSTOMER_BUTTONS_TEXT_LINE);
		maxQRCodeDataLength = configProperties.getInteger("MaxQRCodeDataLength", DEFAULT_MAX_QR_CODE_DATA_LENGTH);
		displayQRCodeMaxMessageTextWithTransaction = configProperties.getInteger("MaxQRCodeMessageLengthWithTransaction", DEFAULT_MAX_QR_CODE_MESSAGE_WITH_TRANSACTION);
		displayQRCodeMaxMessageTextWithOutTransaction = configProperties.getInteger("MaxQRCodeMessageLengthWithOutTransaction", DEFAULT_MAX_QR_CODE_MESSAGE_WITHOUT_TRANSACTION);
		maxDisplayTextLength = configProperties.getInteger("MaxDisplayTextLength", DEFAULT_MAX_DISPLAY_MESSAGE_LENGTH);

		// configurable embedded print filters
		if (embeddedPrinting) {
			ArrayList<String> filterList = new ArrayList<String>();
			// Reads EmbeddedPrintFilter_1 to EmbeddedPrintFilter_100. Gaps are allowed. The
			// filters are only loaded when EmbeddedPrinting is on.
			for (int i = 0; i < 100; i++) {
				String filter = configProperties.getProperty("EmbeddedPrintFilter_" + (i + 1), null);
				if (filter != null) {
					filterList.add(filter);
				}
			}
			embeddedPrintFilters = filterList.toArray(stringArray);
		}

		//validate captured loyalty data as a card
		validateLoyaltyData = configProperties.getBoolean("ValidateLoyaltyData", false);

		//Fixed card type
		if (configProperties.getProperty("FixedCardType", null) != null) {
			// 0 means no fixed type. Any other value overrides the card type worked out in
			// customiseRequest.
			fixedCardType = OPISession.parseCardCategory(configProperties.getProperty("FixedCardType", null));
		}

		//load tenderLineItemIdAddend
		tenderLineItemIdAddend = configProperties.getInteger("TenderLineItemIdAddend", 1000);

		//Max value of the counter
		counterMaxValue = configProperties.getLong("MCLabelCounterMaxValue", 0xffffffffL);

		//sleep between checks while the line item manager is busy
		waitForLineItemManagerToComplete = configProperties.getInteger("WaitTimeForLineDisplayToFinish", 5000);
		
		//Signature line indicator
		signatureLineIndicators = getSignatureLineIndicator();
		
		//should the merchant receipt be printed
		printMerchantReceipt = configProperties.getBoolean("PrintMerchantReceipt", true);

		// should signature capture and verification be skipped
		ignoreSignatureCapture = configProperties.getBoolean("IgnoreSignatureCapture", false);
		
		//restart the session on payment voids
		restartSession = configProperties.getBoolean("RestartSessionOnVoids", false);

		//timeout waiting for the line item display
		waitOnSaleStateTimeOut = configProperties.getInteger("WaitForLineDisplayTimeOut", DEFAULT_WAIT_FOR_LINE_DISPLAY_TIMEOUT);

		//Wait for POS to finish it's line item display
		waitOnSaleState = configProperties.getBoolean("WaitForLineDisplay", false);

		//retries after a communication failure
		connectionIssueRetryAttempts = configProperties.getInteger("ConnectionIssueRetryAttempts", 1);

		log.debug("Voice auth result code trigger: " + voiceAuthResultCodesTrigger);
	}

	private String[] getSignatureLineIndicator() {
		String[]indicators = {"x  ","x__"};
		String signatureIndicator = configProperties.getProperty("SignatureLineIndicator", "x  ,x__");
		// A plain "x" is expanded to two indicators, "x  " and " x__". isSignatureLine strips the
		// leading space from the second.
		if(signatureIndicator.equalsIgnoreCase("x")){
			signatureIndicator = "x  , x__";
		}
		// A value with no comma is one indicator. An empty value keeps "x  " and "x__". The
		// trailing spaces are part of an indicator, so "x  " only matches x followed by two
		// spaces.
		if (signatureIndicator.contains(","))
		{
			indicators = signatureIndicator.split(",");
		}
		else if(!Utils.isNullOrEmpty(signatureIndicator)){
			indicators = new String[] {signatureIndicator};
		}
		return indicators;
	}

	@Override
	public EPSResult logoff() {
		return new EPSResult(true);
	}

	@Override
	public EPSResult logon(String posID) {
		return new EPSResult(true);
	}

	@Override
	public EPSResult logon(String posID, String operatorID) {
		// Every logon variant ends in logon(posID), which always succeeds.
		return logon(posID);
	}

	@Override
	public EPSResult logon(String posID, String storeID, String operatorID) {
		return logon(posID, null);
	}

	@Override
	public void maintenance() {
		// Reset the flag in case we have a custom form session.
		isDeviceRequestSession = false;
		currentDeviceRequest = null;

		AdminMenu adminMenu = new AdminMenu("EftLink " + EFTLink.VERSION + "\n" + getId(), host, runtimeProperties, configProperties, counterManager);

		adminMenu.showMenu(0);
	}

	/*
	 * this method may be used to open a session without authorising
	 * 
	 * doesn't provide a receipt
	 */
	@Override
	public EPSResult openSession(String invoiceNumber) {
		EPSResult result = new EPSResult(false);
		try {
			log.info("openSession " + invoiceNumber);
			SessionStartCommand sessionStartCommand = lineItemManager.getSessionStartCommand(invoiceNumber);
			// The request is built before sending so that it carries the current counter.
			sessionStartCommand.buildRequest();

			if (sessionStartCommand.sendRequestGetResponse() == null) {
				host.display("TXT_COMMS_ERROR", true);
				result.setErrorCode(10);
				return result;
			}

			// A busy device or a missing session gives error 4 together with the command's result.
			if (sessionStartCommand.getResultCode() == ResultCode.DEVICE_BUSY
					|| sessionStartCommand.getResultCode() == ResultCode.ERROR_NO_SESSION) {
				log.error("Unable to open session");
				log.error("sessionStartCommand resultcode " + sessionStartCommand.getResultCode());

				result = sessionStartCommand.getResult();
				result.setErrorCode(4);

				return result;
			} else if (sessionStartCommand.getResultCode() == ResultCode.SESSION_IN_PROGRESS) {
				log.warn("A session is already open. recycling session. ");
				// An open session is closed and the open is tried again. Each retry needs a
				// successful close first.
				if (closeSession()) {
					return openSession(invoiceNumber);
				}
				return sessionStartCommand.getResult();
			} else if (sessionStartCommand.isInvalidCounter()) {
				log.info("Received an invalid counter response, will try to get the counter from the PED...");
				long maxCounterOnPed = lineItemManager.getCounterFromPED();
				// -1 means the PED counter could not be read. The unsuccessful result is then
				// returned with no error code set.
				if (maxCounterOnPed != -1) {
					// Continues from the PED's highest counter. The request is rebuilt so that the
					// single resend uses the new value.
					counterManager.setCounter(maxCounterOnPed+1);
					sessionStartCommand.buildRequest();
					sessionStartCommand.sendRequestGetResponse();
					if (sessionStartCommand.isSuccessful()) {
						log.info("session start retry succeeds with the new counter");
						result = sessionStartCommand.getResult();
						result.setSuccessful(true);
					} else {
						log.warn("session start retry failed with the new counter.");
						result = sessionStartCommand.getResult();
					}
				}
				
				return result;
			} else {	
				result = sessionStartCommand.getResult();
				if (sessionStartCommand.isSuccessful()) {
					result.setSuccessful(true);
				} 
				return result;
			}		
		} catch (Exception ex) {
			log.error("SESSION START failed", ex);
			// An exception gives error 2.
			result.setErrorCode(2);
			return result;
		}
	}

	/*
	 * a transaction is in progress - display sale/total etc on the payment device
	 */
	@Override
	public void posTransactionInProgress(boolean inProgress) {
		// Reset the flag in case we have a custom form session.
		isDeviceRequestSession = false;
		currentDeviceRequest = null;

		// Set even for inProgress false. queueSessionFinishCommand then clears it again.
		receivedPosTransactionInProgress = true;
		if (inProgress) {
			// Transaction 0 means no transaction has been started, so only a session finish is
			// queued.
			if (lineItemManager.getActiveTransaction() != 0) {
				OPISaleStateNotificationSession saleStateSession = (OPISaleStateNotificationSession) host.getSession();

				List<EPSProduct> activeProducts = saleStateSession.getProducts();

				if (activeProducts.isEmpty()) {
					log.info("transaction in progress, but no item details (yet?)");

					// With no items and no total, zeros are sent so that the line item update has
					// totals to show.
					if (saleStateSession.getRunningTotal() == null) {
						log.warn("transaction in progress, but no running total - assuming zero");
						saleStateSession.setRunningTotal(BigDecimal.ZERO);
						saleStateSession.setRunningTotalTax(BigDecimal.ZERO);
					}
				}

				List<EPSTender> receivedTenders = null;

				// only try to get tenders list if EFTLink will let us
				if (!failedEFTLinkGetTenders) {
					// After one failure, getTenders is never called again for the life of this
					// core, and updates carry null tenders.
					try {
						receivedTenders = saleStateSession.getTenders();
					} catch (Exception ex) {
						log.warn("failed to retrieve tenders from EFTLink, likely due to earlier EFTLink version in use");
						failedEFTLinkGetTenders = true;
					}
				}

				log.info("queueing LineItem update");
				queueLineItemUpdate(activeProducts, saleStateSession.getRunningTotal(), saleStateSession.getRunningTotalTax(), receivedTenders);
			} else {
				log.warn("need proper posTransactionInProgress call with transaction id");

				log.info("queueing SessionFinish");
				queueSessionFinishCommand(runtimeProperties, configProperties);

				// clear the displayed tender list
				if(!lineItemManager.getDisplayedTenders().isEmpty()){
					log.debug("Clearing tender list");
					lineItemManager.getDisplayedTenders().clear();
				}
			}
		} else {
			// clear the displayed tender list
			if(!lineItemManager.getDisplayedTenders().isEmpty()){
				log.debug("Clearing tender list");
				lineItemManager.getDisplayedTenders().clear();
			}				
			log.info("queueing SessionFinish");
			queueSessionFinishCommand(runtimeProperties, configProperties);			
		}
	}

	/*
	 * a transaction is in progress - display sale/total etc on the payment device
	 */
	@Override
	public void posTransactionInProgress(long transactionNumber) {
		// Reset the flag in case we have a custom form session.
		isDeviceRequestSession = false;
		currentDeviceRequest = null;

		receivedPosTransactionInProgress = true;

		OPISaleStateNotificationSession saleStateSession = (OPISaleStateNotificationSession) host.getSession();

		List<EPSProduct> activeProducts = saleStateSession.getProducts();

		List<EPSTender> receivedTenders = null;

		// only try to get tenders list if EFTLink will let us
		if (!failedEFTLinkGetTenders) {
			try {
				receivedTenders = saleStateSession.getTenders();
			} catch (Exception ex) {
				log.warn("failed to retrieve tenders from EFTLink, likely due to earlier EFTLink version in use");
				failedEFTLinkGetTenders = true;
			}
		}

		// active transaction is not valid or there is an id mismatch
		if (transactionNumber == 0
				|| transactionNumber != lineItemManager.getActiveTransaction()) {
			// A transaction number of 0, or one that differs, starts a new session under that
			// number before the items are queued.
			lineItemManager.setActiveTransaction(transactionNumber);

			log.info("queueing SessionStart");
			lineItemManager.queue(lineItemManager.getSessionStartCommand("" + lineItemManager.getActiveTransaction()));

			log.info("queueing LineItem update");
			queueLineItemUpdate(activeProducts, saleStateSession.getRunningTotal(), saleStateSession.getRunningTotalTax(), receivedTenders);
		} else {
			log.info("queueing LineItem update");
			queueLineItemUpdate(activeProducts, saleStateSession.getRunningTotal(), saleStateSession.getRunningTotalTax(), receivedTenders);
		}
	}

	/*
	 * day-end processing
	 */
	@Override
	public EPSResult reconciliation(int shift) {
		EPSResult result = new EPSResult(false);

		// Only shift 1 (end of day) is processed. Any other value reports success and shows an
		// unsupported message.
		if (shift == 1) {
			// end of day
			if (!host.getSession().isBackground()) {
				host.display("TXT_BACKGROUND_MESSAGE");
			}

			// The daily summary is read before settlement and printed only if settlement succeeds
			// or is scheduled.
			DailySummaryCommand dailySummaryCommand = getDailySummaryCommand();
			dailySummaryCommand.sendRequestGetResponse();

			if (dailySummaryCommand.getResultCode() == ResultCode.ERROR_NO_SESSION || dailySummaryCommand.getResultCode() == ResultCode.DEVICE_BUSY) {
				log.info("device nosession|busy when adding line items");
			}

			SettlementCommand settlementCommand = getSettlementCommand();
			settlementCommand.sendRequestGetResponse();

			if (settlementCommand.getResultCode() == ResultCode.ERROR_NO_SESSION || settlementCommand.getResultCode() == ResultCode.DEVICE_BUSY) {
				log.info("device busy when adding line items");
			}

			//if the result is successful, print the summary
			if (settlementCommand.getResultCode() == ResultCode.SETTLED || settlementCommand.getResultCode() == ResultCode.SETTLEMENT_SCHEDULED) {
				log.error("reconciliation successful");

				result.setSuccessful(true);
				if (!host.getSession().isBackground()) {
					host.display("TXT_DAYEND_SUCCESSFUL");
					try {
						// Keeps the success message on screen for 2 s before the report prints.
						Thread.sleep(2000);
					} catch (Exception ex) {

					}
				}

				if (dailySummaryCommand.getReport().length > 0) {
					host.print(dailySummaryCommand.getReport());
				}
			} else {
				log.error("reconciliation failed");
				result.setSuccessful(false);
				if (!host.getSession().isBackground()) {
					host.display("TXT_DAYEND_FAILED", true);
				}
			}
		} else {
			log.info("shift reconciliation not used");
			result.setSuccessful(true);
			// shift reconciliation will not be supported
			if (!host.getSession().isBackground()) {
				host.display("TXT_OPERATION_UNSUPPORTED", true);
			}
		}

		return result;
	}

	/*
	 * clean up the comms if shutting down
	 */
	@Override
	public void shutdown() {
		log.info("point core - shutdown");
		// Shutdown reuses abort, so it can block for the full retry delay when the PED does not
		// answer.
		abort();
	}

	/*
	 * helper to swipe a card and just return the details
	 */
	protected EPSResult cardSwipe(EPSRequest request) {
		EPSResult result = new EPSResult(false);
		GetCardDataCommand currentCommand = getCardDataCommand();
		if (currentCommand.sendRequestGetResponse() != null) {
			// Success requires an account number. Track 2 is optional. No response leaves the
			// result unsuccessful with no message.
			if (currentCommand.getAccountNumber() != null) {
				EPSCard mycard = new EPSCard(currentCommand.getAccountNumber());
				if (currentCommand.getTrack2() != null) {
					mycard.setTrack2(currentCommand.getTrack2());
				}
				result.setCard(mycard);
				result.setSuccessful(true);
			} else {
				if (currentCommand.getResultCode() == ResultCode.DEVICE_BUSY) {
					log.info("device busy when adding line items");
				} else {
					result.setOperatorMessage(currentCommand.getResponseText());
				}
			}
		}
		return result;
	}

	/*
	 * helper method to "tidy up" a voucher
	 */
	protected String[] cleanReceipt(String[] theDirtyWords, boolean signatureCheck) {
		String[] words = theDirtyWords;

		// A null or empty voucher is returned as it is.
		if (words != null && words.length > 0) {
			//remove the line items from the voucher so only showing the payment information
			if (!showLineItemsOnVoucher) {
				for (int i = 0; i < words.length; i++) {
					String word = words[i];
					if (word != null 
							&& word.trim().toLowerCase(Locale.ENGLISH).startsWith(receiptLineItemStartTag.trim().toLowerCase(Locale.ENGLISH))) {
						for (int j = i; j < words.length; j++) {
							word = words[j];
							if (word != null && word.trim().toLowerCase(Locale.ENGLISH).startsWith(receiptLineItemEndTag.trim().toLowerCase(Locale.ENGLISH))) {
								log.info("removing line items from voucher - lines " + i + " to " + j);
								// The start and end tag lines are both removed. Start at 3 and end
								// at 7 in a 20-line voucher removes 5 lines and leaves 15. If no
								// end tag follows the start tag, nothing is removed. Only the
								// first tagged block is handled.
								int lineItemLength = (j - i) + 1;
								String[] temp = words;
								words = new String[temp.length - lineItemLength];
								System.arraycopy(temp, 0, words, 0, i);
								System.arraycopy(temp, j + 1, words, i, words.length - i);
								break;
							}
						}
						break;
					}
				}
			}

			//remove the emv tags from the voucher after this block
			if (!showEMVTagsOnVoucher) {
				for (int i = 0; i < words.length; i++) {
					String word = words[i];
					// Everything from the first line starting with "tag " to the end of the
					// voucher is dropped. The match ignores case, but leading spaces are not
					// trimmed, so EMV tags must be the last part of the voucher.
					if (word != null && word.toLowerCase(Locale.ENGLISH).startsWith("tag ")) {
						log.info("removing emv tags from voucher - truncating at line" + i);
						String[] temp = words;
						words = new String[i];
						System.arraycopy(temp, 0, words, 0, i);
						break;
					}
				}
			}

			//get rid of some unwanted white space, or set a paragraph place holder where the signature goes
			try {
				int excess = 0;
				int wordLength = words.length;
				// Collapses runs of blank lines. A blank line followed by another blank, with at
				// least one more line after the pair, is nulled. So three blanks before "Total:"
				// leave one. If the line two ahead is a signature line, the pair becomes "."
				// placeholders instead and nothing is dropped. The "i < wordLength - 2" test keeps
				// words[i + 2] in range.
				for (int i = 0; i < wordLength - 1; i++) {
					if (words[i] != null && words[i].trim().length() == 0
							&& words[i + 1] != null && words[i + 1].trim().length() == 0
							&& i < wordLength - 2) {
						// Keep blank lines before a signature line as placeholders, else drop the line
						if (isSignatureLine(words[i + 2])) {
							words[i] = ".";
							words[i + 1] = ".";
						} else {
							excess++;
							words[i] = null;
						}
					}
				}
				// Compacts out the nulled lines. excess counts exactly the nulls, so the skip loop
				// over temp always finds a non-null line before running off the end.
				if (excess > 0) {
					String[] temp = words;
					words = new String[words.length - excess];
					for (int i = 0, j = 0; i < words.length; i++, j++) {
						while (temp[j] == null) {
							j++;
						}
						words[i] = temp[j];
					}
				}
			} catch (Exception ex) {
				log.warn("error cleaning up excessive whitespace", ex);
			}

			//filter out lines matching the embedded print filters
			if (embeddedPrinting) {
				List<String> embeddedLines = new ArrayList<String>();
				for (int i = 0; i < words.length; i++) {
					String line = words[i];
					for (int j = 0; j < embeddedPrintFilters.length; j++) {
						// Filters are trimmed-prefix, case-sensitive matches. The literal filter
						// "<blank>" removes empty lines.
						if (line.trim().startsWith(embeddedPrintFilters[j]) || (line.trim().equals("") && embeddedPrintFilters[j].equals("<blank>"))) {
							line = null;
							break;
						}
					}
					if (line != null) {
						embeddedLines.add(line);
					}
				}
				words = embeddedLines.toArray(stringArray);
			}

			if (signatureCheck) {
				boolean bFound = false;
				String[] lines = new String[words.length];
				for (int i = 0; i < words.length; i++) {
					String s = words[i];
					// If the receipt text is not yet found and its contains the signature line 
					if (!bFound && (this.isSignatureLine(s.toLowerCase(Locale.ENGLISH)))) {
						log.info("Found the signature line, replacing with lines");
						lines[i] = getLines(s.length());
						bFound = true;
					} else {
						lines[i] = s;
					}
				}
				if (!bFound) {
					log.warn("Signature line is not found in the receipt lines");
				}
				words = lines;
			}
		}
		return words;
	}

	/*
	 * get the cancel command
	 */
	protected CancelCommand getCancelCommand() {
		return new CancelCommand(runtimeProperties, configProperties, counterManager);
	}
	
	/*
	 * get the cancel QR code display command
	 */
	protected CancelQRCodeDisplayCommand getCancelQRCodeDisplayCommand() {
		return new CancelQRCodeDisplayCommand(runtimeProperties, configProperties, counterManager);
	}	

	/*
	 * get the capture email command
	 */
	protected CaptureEmailCommand getCaptureEmailCommand() {
		return new CaptureEmailCommand(runtimeProperties, configProperties, counterManager);
	}

	/*
	 * get the card data command
	 */
	protected GetCardDataCommand getCardDataCommand() {
		return new GetCardDataCommand(runtimeProperties, configProperties, counterManager);
	}

	/*
	 * get the customer buttons command
	 */
	protected CustomerButtonsCommand getCustomerButtonsCommand(String text, List<String> choices) {
		return new CustomerButtonsCommand(text, choices, maxNumberOfCustomerButtonChoices, maxCustomerButtonsLineMessageLength, maxNumberOfCustomerButtonsTextLine, runtimeProperties, configProperties, counterManager);
	}

	/*
	 * get the CustomerQuestion command
	 */
	protected CustomerQuestionCommand getCustomerQuestionCommand(String text) {
		return new CustomerQuestionCommand(text, runtimeProperties, configProperties, counterManager);
	}

	/*
	 * get the daily summary command
	 */
	protected DailySummaryCommand getDailySummaryCommand() {
		return new DailySummaryCommand(runtimeProperties, configProperties, counterManager);
	}

	/*
	 * get the display message command
	 * @param displayText text to be displayed
	 * @param timeOut specify the time out value to be used (0 = no override)
	 */
	protected DisplayMessageCommand getDisplayMessageCommand(String displayText, int timeOut) {
		// A positive timeout from the device request overrides DisplayMessageTimeout. 0 or less
		// uses the configured value.
		if (timeOut > 0) {
			// Use the timeOut value send by POS.
			log.info("overriding DisplayMessageTimeout with the timeout sent within the DeviceRequest");
		} else {
			// Use the default DisplayMessageTimeout.
			timeOut = displayMessageTimeout;
		}

		return new DisplayMessageCommand(displayText, timeOut, maxDisplayTextLength, runtimeProperties, configProperties, counterManager);
	}

	/*
	 * get the Display QR Code command
	 * @param displayText text to be displayed
	 * @param qrCodeData data to be encoded
	 */
	protected DisplayQRCodeCommand getDisplayQRCodeCommand(String displayText, String qrCodeData) {
		return new DisplayQRCodeCommand(displayText, qrCodeData, maxQRCodeDataLength, runtimeProperties, configProperties, counterManager);
	}
	
	/*
	 * get the donation command
	 */
	protected DonationCommand getDonationCommand(String text, List<String> choices) {
		return new DonationCommand(text, choices, maxNumberOfDonationChoices, maxDonationLineMessageLength, maxNumberOfDonationTextLine, runtimeProperties, configProperties, counterManager);
	}

	/*
	 * get the runtime properties
	 */
	protected RuntimeProperties getRuntimeProperties() {
		return new RuntimeProperties();
	}

	/*
	 * get the line item manager
	 */
	protected LineItemManager getLineItemManager() {
		return new LineItemManager(configProperties, runtimeProperties, counterManager);
	}

	/*
	 * get the line item update command
	 */
	protected LineItemUpdate getLineItemUpdate(List<EPSProduct> products, BigDecimal argRunningTotal, BigDecimal argRunningTotalTax, List<EPSTender> argTenders) {
		return new LineItemUpdate(products, argRunningTotal, argRunningTotalTax, argTenders);
	}

	/*
	 * get the loyalty capture command
	 */
	protected LoyaltyCaptureCommand getLoyaltyCaptureCommand() {
		return new LoyaltyCaptureCommand(null, runtimeProperties, configProperties, counterManager);
	}

	/*
	 * get the payment capture command
	 */
	protected PaymentCaptureCommand getPaymentCaptureCommand(EPSRequest argRequest) {
		return new PaymentCaptureCommand(argRequest, runtimeProperties, configProperties, counterManager);
	}

	/*
	 * get the payment refund/credit command
	 */
	protected PaymentCreditCommand getPaymentCreditCommand(EPSRequest argRequest) {
		return new PaymentCreditCommand(argRequest, runtimeProperties, configProperties, counterManager);
	}

	/*
	 * get the payment void command
	 */
	protected PaymentVoidCommand getPaymentVoidCommand(EPSRequest argRequest) {
		return new PaymentVoidCommand(argRequest, runtimeProperties, configProperties, counterManager);
	}

	/*
	 * helper for reporting back device status
	 */
	private boolean isPedReady(int expectedState) {
		boolean isPedReady = false;
		String status = null;
		// Polls the status up to three times. An empty status counts as a comms failure and polls
		// again. A different state is resolved by closing the session, and a successful close is
		// taken as ready without polling again.
		for (int i = 0; i <= 2; i++) {
			status = getPEDStatus();
			if (Utils.isNullOrEmpty(status)) {
				//Failed to retrieve PED status
				log.error("Comms failure while attempting a StatusCommand request");
			} else if (String.valueOf(expectedState).equals(status)) {
				isPedReady = true;
				break;
			} else {
				log.debug("PED is connected but not in expected state:" + status + "closing session");

				if (closeSession()) {
					log.debug("session closed");
					isPedReady = true;
					break;
				} else {
					log.warn("failed to close session");
				}
			}
		}
		return isPedReady;
	}

	/*
	 * get PED status
	 */
	protected String getPEDStatus() {
		log.info("Requesting PED status");
		StatusCommand statusCmd = getStatusCommand();
		statusCmd.sendRequestGetResponse();
		return statusCmd.getStatus();
	}

	/*
	 * get the settlement command
	 */
	protected SettlementCommand getSettlementCommand() {
		return new SettlementCommand(runtimeProperties, configProperties, counterManager);
	}

	/*
	 * get the signature capture command
	 */
	protected SignatureCaptureCommand getSignatureCaptureCommand() {
		return new SignatureCaptureCommand(runtimeProperties, configProperties, counterManager);
	}

	/*
	 * get the status command
	 */
	protected StatusCommand getStatusCommand() {
		return new StatusCommand(runtimeProperties, configProperties, counterManager);
	}

	/*
	 * get the survey command
	 */
	protected SurveyCommand getSurveyCommand(String text, int size) {
		return new SurveyCommand(text, size, maxSurveyLineMessageLength, maxNumberOfSurveyTextLine, runtimeProperties, configProperties, counterManager);
	}

	/*
	 * get the svc helper
	 */
	protected SVCHelper getSVCHelper() {
		return new SVCHelper(runtimeProperties, configProperties, counterManager);
	}

	/*
	 * handle data capture from the payment device
	 */
	protected DeviceResponse handleDataCapture(DeviceRequest request) {
		int requestAction = request.getAction();
		int inputID = -1;
		PinpadInput[] pedInputList = request.getPinpadInputList();
		if (pedInputList != null && pedInputList.length > 0) {
			// Only the first pinpad input decides the capture type, and -1 means there was none.
			inputID = pedInputList[0].getId();
		}
		DeviceCommand cmd = null;
		if (requestAction == 44) {

			switch (inputID) {
			case 4:
				cmd = getLoyaltyCaptureCommand();
				break;
			case 5:
				cmd = getCaptureEmailCommand();
				break;
			case 6:
				cmd = getSignatureCaptureCommand();
				break;
			case 7:
				cmd = getSurveyCommand(request.getTextAsString(), request.getPinpadInputList()[0].getChoices().size());
				break;
			case 8:
			case 10:
				cmd = getDonationCommand(request.getTextAsString(), request.getPinpadInputList()[0].getChoices());
				break;
			case 9:
				cmd = getCustomerButtonsCommand(request.getTextAsString(), request.getPinpadInputList()[0].getChoices());
				break;
			case 17:
				String qrCodeData = request.getPinpadInputList()[0].getValue();
				if (qrCodeData == null) {
					log.error("Received a display QR code request with no QR code data.");
					return new DeviceResponse(false);
				} else {
					String displayText = request.getTextAsString();

					if (displayText != null) {
						int maxDisplayText;
						// The text limit depends on whether a transaction is active. With the
						// defaults, a 100-character message is cut to 72 during a transaction and
						// kept whole outside one.
						if (lineItemManager.getActiveTransaction() != 0) {
							maxDisplayText = displayQRCodeMaxMessageTextWithTransaction;
							if (displayText.length() > maxDisplayText) {
								displayText = displayText.substring(0, maxDisplayText);
							}
						} else {
							maxDisplayText = displayQRCodeMaxMessageTextWithOutTransaction;
							if (displayText.length() > maxDisplayText) {
								displayText = displayText.substring(0, maxDisplayText);
							}
						}
					} else {
						log.warn("Received a display QR code request with an empty display text.");
						displayText = "";
					}

					cmd = getDisplayQRCodeCommand(displayText, qrCodeData);
					
					// Kept so that abort() can cancel the QR display while it is shown.
					currentQRCodeCommand = cmd;
				}
				break;
			default:
				//report unsupported input types as such
				log.warn("Unsupported input type - " + Utils.decodeDeviceRequestAction(requestAction, inputID));
				DeviceResponse response = new DeviceResponse(false);
				response.setUnsupported(true);
				return response;
			}
		} else if (requestAction == 42) {
			if (Utils.isNullOrEmpty(request.getTextAsString())) {
				log.warn("Received a customer question request from POS but the question text is missing!");
			}
			cmd = getCustomerQuestionCommand(request.getTextAsString());
		} else {
			log.warn("Unsupported action - " + Utils.decodeDeviceRequestAction(requestAction, inputID));
			DeviceResponse response = new DeviceResponse(false);
			response.setUnsupported(true);
			return response;
		}

		cmd.sendRequestGetResponse();

		// Only a QR display has a cancel command. Other aborted commands fall through to normal
		// response handling.
		if (cmd.isAbort()) {
			if (cmd instanceof DisplayQRCodeCommand) 
				return sendCancelQRCode(cmd);
			else
				log.warn("The command has no equivalent cancel command. Ignoring the abort request.");
		}
		return processDataCaptureResponse(cmd, requestAction, inputID);
	}

	/*
	 * handle a request to display to the pinpad
	 */
	protected DeviceResponse handlePinPadDisplay(DeviceRequest request) {
		DeviceResponse response = new DeviceResponse(false);

		String[] textArray = request.getText();
		String text = null;

		// Only the first text line is shown. An empty array sends null text.
		if (textArray.length > 0) {
			text = textArray[0];
		}

		int timeout = request.getTimeout();

		DisplayMessageCommand cmd = getDisplayMessageCommand(text, timeout);
		cmd.sendRequestGetResponse();

		// Success needs result code OK. No response also gives false.
		response.setSuccessful(cmd.getResultCode() == ResultCode.OK);

		return response;
	}

	/*
	 * helper for reporting back cancellation status
	 */
	protected boolean isCancellationAllowed() {
		boolean cancellationAllowed = false;

		String status = getPEDStatus();

		if (!Utils.isNullOrEmpty(status)) {
			// Only these PED status values allow a cancel. Any other value, or a failed status
			// request, refuses it.
			switch (status) {
			case "30":
			case "24":
			case "23":
			case "28":
			case "29":
			case "25":
			case "20":
			case "18":
			case "27":
			case "31":
			case "13":
			case "16":
			case "32":
			case "35":
				//Approved to cancel the current transaction
				cancellationAllowed = true;
				log.info("cancellation request approved.");
				break;
			default:
				log.warn("cancellation request rejected.");
			}
		} else {
			//The Status request failed, so no cancellation command is sent to the PED.
			log.debug("cancellation request rejected. Status command failed to provide valid status.");
		}
		return cancellationAllowed;
	}

	protected boolean isGiftCard(EPSRequest request) {
		boolean isGiftCard = false;

		// These actions skip the automatic session close in authorise, and svcHelper handles their
		// display.
		switch (request.getAction()) {
		case 4:
		case 15:
		case 16:
		case 17:
		case 24:
		case 26:
			log.info("detected as giftcard type request");
			log.info("giftcard type request - do not start session");
			isGiftCard = true;
			break;
		default:
			log.info("this request requires auto start session when salestatenotifications are disabled");
			break;
		}
		return isGiftCard;
	}

	/** checks if the signature is rejected
	 * @param request request contains all the information sent
	 * @param result the result object contains the signature and the manual particulars if any
	 * @return true is signature is rejected
	 */
    protected boolean isSignatureRejected(EPSRequest request, EPSResult result) {
        boolean reversal = false;
        // Customer-not-present payments are never rejected here. A failed dialog counts as a
        // rejection, which leads to a reversal.
        if (request != null && !request.isCustomerNotPresent()) {
            DeviceRequest dialog = new DeviceRequest(3, "TXT_SIGNATURE_OK");
            if (result != null) {
                if (result.getSignature() != null) {
                    dialog.setSignature(result.getSignature());
                } else if (result.getMiscellaneousData("Signature") != null) {
                    dialog.setImageFile(new File(result.getMiscellaneousData("Signature")));
                }
            }
            DeviceResponse response = host.deviceAccess(dialog);
            if (response.isSuccessful() && response.getOperatorInputBoolean()) {
                log.info("signature verified");
            } else {
                log.warn("signature rejected");
                reversal = true;
            }
        } else {
            log.info("CNP signature not verified");
        }
        return reversal;
    }

    /** checks if signature required
     * @param request contains all the information provided
     * @param result contains the signature and manual particulars if any
     * @param paymentCaptureCommand processed payment command
     * @return true if signature required
     */
    protected boolean isSignatureRequired(EPSRequest request, EPSResult result, PaymentCaptureCommand paymentCaptureCommand) {
        boolean signature = false;
        if (!ignoreSignatureCapture) {
            if (!request.isCustomerNotPresent() && result.getSignature() != null) {
                log.info("signature captured on PinPad");
            } else if (!request.isCustomerNotPresent() && result.getMiscellaneousData("Signature") == null
                    && paymentCaptureCommand.getCardholderVerificationMethod() != PointCommand.CVM_PIN) {
                // PIN-verified payments never need one. Otherwise a signature is needed when the
                // PED asks for one, or for an untokenised category 1 card whose tender is strictly
                // above the floor limit. With a limit of 25.00, 25.00 needs none and 25.01 does.
                if (paymentCaptureCommand.getCardholderVerificationMethod() == PointCommand.CVM_SIGNATURE) {
                    //Signature required.
                    log.info("chip card needs signature");
                    signature = true;
                } else if (result.getCard() != null
                        && result.getCard().getCategory() == 1
                        && (request.getCard() == null || request.getCard().getToken() == null)
                        && result.getTender().compareTo(signatureCheckFloorLimit) > 0) {
                    log.info("credit card payment exceeds " + signatureCheckFloorLimit + " floor limit - signature required");
                    signature = true;
                }
            }
        }
        return signature;
    }

    /** Retry the payment as keyed entry when the card read failed and the terminal allows fallback
     * @param request request contains all the information provided
     * @param paymentCaptureCommand processed payment command
     * @return PaymentCaptureCommand with updated responses
     */
    protected PaymentCaptureCommand keyedEntryCheck(EPSRequest request, PaymentCaptureCommand paymentCaptureCommand) {
        // Resends once as customer not present after a bad card read, when the command allows key
        // entry.
        if (paymentCaptureCommand.fallbackToKeyEntry && !request.isCustomerNotPresent()
                && paymentCaptureCommand.getResultCode() == ResultCode.ERROR_BAD_CARD_READ) {
            request.setCustomerNotPresent(true);
            paymentCaptureCommand = getPaymentCaptureCommand(request);
            paymentCaptureCommand.sendRequestGetResponse();
            if (paymentCaptureCommand.getResult().getErrorCode() == 10) {
                handleCommsError(request, paymentCaptureCommand, false, 0);
            }
            // Restored to false, which the condition above guarantees was its value before.
            request.setCustomerNotPresent(false);
        }
        return paymentCaptureCommand;
    }

    /** swipe the loyalty card and set the results accordingly
     * @param request request contains all the information provided
     * @return is result object containing card details if any
     */
    protected EPSResult loyaltySwipe(EPSRequest request) {
        EPSResult result = new EPSResult(false);
        LoyaltyCaptureCommand currentCommand = getLoyaltyCaptureCommand();
        if (currentCommand.sendRequestGetResponse() != null) {
            if (currentCommand.getLoyaltyID() != null) {
                host.display(currentCommand.getResponseText(), false, 1);
                if (validateLoyaltyData) {
                    // Action 20 asks the host to validate the captured ID as a card.
                    DeviceRequest validateCard = new DeviceRequest(20);
                    validateCard.setCard(new EPSCard(currentCommand.getLoyaltyID()));
                    DeviceResponse dialogResponse = host.deviceAccess(validateCard);
                    // Only category 6 from the host validation is accepted as a loyalty card.
                    if (dialogResponse.getCard().getCategory() == 6) {
                        log.info("loyalty response identified as valid card");
                        result.setCard(dialogResponse.getCard());
                        result.setSuccessful(true);
                    } else {
                        log.info("loyalty response not recognised as valid card");
                        result.setSuccessful(false);
                        result.putMiscellaneousData("LoyaltyID", currentCommand.getLoyaltyID());
                        result.setSuccessful(false);
                        result.setOperatorMessage("TXT_INVALID_CARD" + " [" + currentCommand.getLoyaltyID() + "]");
                    }
                } else {
                    result.setCard(new EPSCard(currentCommand.getLoyaltyID()));
                    result.setSuccessful(true);
                }
            } else {
                if (currentCommand.getResultCode() == ResultCode.DEVICE_BUSY) {
                    log.info("device busy when adding line items");
                } else {
                    result.setOperatorMessage(currentCommand.getResponseText());
                }
            }
        } else {
            result.setErrorCode(10);
        }
        return result;
    }

    /** Process authorization code for a manually declined transactions
     * @param request request contains all the information provided
     * @param paymentCaptureCommand processed payment command
     * @return PaymentCaptureCommand with updated responses
     */
    protected PaymentCaptureCommand manualAuthCheck(EPSRequest request, PaymentCaptureCommand paymentCaptureCommand) {
        if (paymentCaptureCommand.isManualAuth()) {
            host.display(paymentCaptureCommand.getResponseText(), false, 1);
            // The entered authorisation code is stored on the request's original transaction. One
            // is created if missing, so the request changes for later use.
            DeviceRequest dialog = new DeviceRequest(5, Text.translate("TXT_ENTER_AUTHORIZATION_CODE"));
            DeviceResponse dialogResponse = host.deviceAccess(dialog);
            String authInput = dialogResponse.getOperatorInput();
            if (dialogResponse.isSuccessful() && authInput != null && !authInput.isEmpty()) {
                log.info("authorisation code captured");
                if (request.getOriginalTransaction() == null) {
                    request.setOriginalTransaction(new EPSOriginalTransaction());
                }
                request.getOriginalTransaction().setAuthorisationCode(authInput);
                String paymentType = paymentCaptureCommand.getPaymentType();
                paymentCaptureCommand = getPaymentCaptureCommand(request);
                // The new command keeps the first command's payment type for the voice
                // authorisation resend.
                paymentCaptureCommand.setPaymentTypeForVoiceAuth(paymentType);
                paymentCaptureCommand.sendRequestGetResponse();
                if (paymentCaptureCommand.getResult().getErrorCode() == 10) {
                    handleCommsError(request, paymentCaptureCommand, false, 0);
                }
            } else {
                log.warn("no auth code entered so just continue to decline");
            }
        }
        return paymentCaptureCommand;
    }

    /** Send PaymentCaptureCommand to payment terminal and set EPSResult accordingly
     * @param request request contains all the information provided
     * @return result of the payment
     */
    protected EPSResult payment(EPSRequest request) {
        EPSResult result = new EPSResult(false);

        PaymentCaptureCommand paymentCaptureCommand = getPaymentCaptureCommand(request);

        paymentCaptureCommand.sendRequestGetResponse();

        // The order matters. The keyed fallback and manual authorisation can each replace the
        // command, and comms recovery must see the final one.
        paymentCaptureCommand = keyedEntryCheck(request, paymentCaptureCommand);

        paymentCaptureCommand = manualAuthCheck(request,paymentCaptureCommand);

        // Errors 9 and 10 go to LAST_TRAN recovery, which may replace the command's result.
        if(9 == paymentCaptureCommand.getResult().getErrorCode() || 10 == paymentCaptureCommand.getResult().getErrorCode()){
            handleCommsError(request, paymentCaptureCommand, false, 0);
        }

        if (paymentCaptureCommand.getResponseText() != null) {
            if (paymentCaptureCommand.getResult().isSuccessful()) {
                host.display(paymentCaptureCommand.getResponseText(), false, 1);
            } else {
                // With error 3 no operator message is set.
                if (paymentCaptureCommand.getResult().getErrorCode() == 3) {
                    log.info("device unavailable when adding line items");
                } else {
                    //See if it was cancelled by the POS - no display required, but we need to know it was not a user cancellation
                    if (isCancelledByPos(paymentCaptureCommand)) {
                        paymentCaptureCommand.getResult().setErrorCode(6);//set POS cancellation
                    }
                    paymentCaptureCommand.getResult().setOperatorMessage(paymentCaptureCommand.getResponseText());
                }
            }
        }

        result = paymentCaptureCommand.getResult();

        if (paymentCaptureCommand.getResult().isSuccessful()) {
            // Saved so that a later LAST_TRAN recovery can compare acquirer references.
            runtimeProperties.setLastAcquirerReference(result.getAcquirerTransactionReference());

            // A signature already captured on the PED is checked even when isSignatureRequired
            // says no.
            if ((isSignatureRequired(request, result, paymentCaptureCommand))
                    || (hasElectronicSignature(result))) {//support electronic signature
                result = validateSignature(request, result, paymentCaptureCommand);
            } else {
                if (printMerchantReceipt) {
                    log.info("printing merchant receipt");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException iex) {
                    }

                    printReceipt(paymentCaptureCommand.getMerchantReceipt(), false);

                }
            }

            // A tender allocated to cash is reported as zero, so that the POS takes the cash
            // itself.
            if (result.isSuccessful()
                    && result.getTenderAllocation().size() > 0
                    && result.getTenderAllocation().get(0).getId().equalsIgnoreCase("CASH")) {
                host.display("TXT_PAYMENT_BY_CASH", true);
                result.setTender(BigDecimal.ZERO);
            }

        }
        return result;
    }

    protected boolean printReceipt(String[] merchantReceipt, boolean signatureCheck) {
        // Returns true only when the host reports that printing succeeded. validateSignature
        // reverses the payment on false.
        if (merchantReceipt != null) {
            String[] receipt = cleanReceipt(merchantReceipt, signatureCheck);
            DeviceRequest printRequest = new DeviceRequest(30, receipt);

            DeviceResponse printResponse = host.deviceAccess(printRequest);

            if (printResponse.isSuccessful()) {
                log.info("Receipt is printed");
                return true;
            } else {
                log.warn("Error printing receipt");
            }
        } else {
            log.warn("Nothing to print as receipt lines is null");
        }
        return false;
    }

    /*
	 * process a completed data capture from the PinPad
	 */
	protected DeviceResponse processDataCaptureResponse(DeviceCommand cmd, int requestAction, int inputID) {
		DeviceResponse deviceResponse = new DeviceResponse(false);
		String capturedData = null;
		if (requestAction == 44) {
			// Wait 5000ms for cancellable commands before reading the response
			if (cmd instanceof Cancellable) {
				// Cancellable commands get 5 s before their response is read.
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
			}

			switch (inputID) {
			case 4:
				LoyaltyCaptureCommand loyaltyCaptureCmd = (LoyaltyCaptureCommand) cmd;
				PinpadInput input = new PinpadInput(4);
				input.setValue(loyaltyCaptureCmd.getLoyaltyID());
				PinpadInput[] pinpadInputList = { input };
				deviceResponse.setPinpadInputList(pinpadInputList);
				break;
			case 5:
				CaptureEmailCommand emailCmd = (CaptureEmailCommand) cmd;
				input = new PinpadInput(5);
				input.setValue(emailCmd.getEmailAddress());
				pinpadInputList = new PinpadInput[] { input };
				deviceResponse.setPinpadInputList(pinpadInputList);
				break;
			case 6:
				SignatureCaptureCommand signatureCaptureCmd = (SignatureCaptureCommand) cmd;
				if (signatureCaptureCmd.getSignatureVector() != null) {
					input = new PinpadInput(6);
					input.setValue(OPIParser.encodeSignature((signatureCaptureCmd.getSignatureVector())));
					pinpadInputList = new PinpadInput[] { input };
					deviceResponse.setPinpadInputList(pinpadInputList);
				} else {
					// No signature: just log a warning and return no input.
					log.warn("Signature not captured or returned by PointUS.");
				}
				break;
			case 7:
				SurveyCommand surveyCmd = (SurveyCommand) cmd;
				input = new PinpadInput(7);
				input.setValue(surveyCmd.getChoice());
				pinpadInputList = new PinpadInput[] { input };
				deviceResponse.setPinpadInputList(pinpadInputList);
				break;
			case 8:
			case 10:
				DonationCommand donationCmd = (DonationCommand) cmd;
				input = null;
				if (inputID == 8) {
					input = new PinpadInput(8);
				} else {
					input = new PinpadInput(10);
				}
				input.setValue(donationCmd.getSelectedDonation());
				pinpadInputList = new PinpadInput[] { input };
				deviceResponse.setPinpadInputList(pinpadInputList);
				break;
			case 9:
				CustomerButtonsCommand customerButtonsCmd = (CustomerButtonsCommand) cmd;
				input = new PinpadInput(9);
				input.setValue(customerButtonsCmd.getChoice());
				pinpadInputList = new PinpadInput[] { input };
				deviceResponse.setPinpadInputList(pinpadInputList);
				break;
			case 17:
				// The response for an aborted QR display is the cancel response.
				if (cmd.isAbort() && cmd instanceof Cancellable) 
					return sendCancelQRCode(cmd);
				break;
			default:
				log.warn("Processing response for unsupported input type!");
				deviceResponse.setUnsupported(true);
				break;
			}
		} else if (requestAction == 42) {
			CustomerQuestionCommand custQuestionCmd = (CustomerQuestionCommand) cmd;
			capturedData = custQuestionCmd.getAnswer();
		}

		// Set common response data here.
		if (cmd.getResultCode() == ResultCode.OK) {
			deviceResponse.setSuccessful(true);
			deviceResponse.setOperatorInput(capturedData);
		}
		// Success requires result code OK. Operator input is only filled for action 42. The
		// cancelled flag follows the result code whether or not the result was OK.
		deviceResponse.setCancelled(cmd.getResultCode() == ResultCode.CANCELED);
		return deviceResponse;
	}

	protected void queueLineItemUpdate(List<EPSProduct> products, BigDecimal argRunningTotal, BigDecimal argRunningTotalTax, List<EPSTender> argTenders) {
		lineItemManager.queue(getLineItemUpdate(products, argRunningTotal, argRunningTotalTax, argTenders));
	}

	/*
	 * queue a session finish command
	 */
	protected void queueSessionFinishCommand(RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties) {
		lineItemManager.queue(lineItemManager.getSessionFinishCommand());
		// Turns automatic session start and close in authorise back on.
		receivedPosTransactionInProgress = false;
	}

	/** Send PaymentCreditCommand to payment terminal and set EPSResult accordingly
     * @param request request contains all the information provided
     * @return result of the refund
     */
    protected EPSResult refund(EPSRequest request) {
        log.debug("attempting refund transaction");
        EPSResult result = new EPSResult(false);

        PaymentCreditCommand paymentCreditCommand = getPaymentCreditCommand(request);

        paymentCreditCommand.sendRequestGetResponse();

        if (paymentCreditCommand.getResult().getErrorCode() == 10) {
            handleCommsError(request, paymentCreditCommand, false, 0);
        }

        if (paymentCreditCommand.getResult().isSuccessful()) {
            log.debug("refund successful.");
            runtimeProperties.setLastAcquirerReference(paymentCreditCommand.getResult().getAcquirerTransactionReference());
            host.display(paymentCreditCommand.getResponseText(), false, 1);
            if (printMerchantReceipt) {
                log.debug("printing merchant receipt.");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException iex) {
                }
                // add a signature line only for unreferenced refunds
                if (request.getOriginalTransaction() == null) {
                    // Unreferenced refunds are printed with the signature line turned into
                    // underscores.
                    printReceipt(paymentCreditCommand.getMerchantReceipt(), true);
                } else {
                    printReceipt(paymentCreditCommand.getMerchantReceipt(), false);
                }
            }
        } else {
            log.debug("refund failed");
            if (paymentCreditCommand.getResult().getErrorCode() == 3) {
                log.info("device unavailable when adding line items");
            } else {
                //See if it was cancelled by the POS - no display required, but we need to know it was not a user cancellation
                if (isCancelledByPos(paymentCreditCommand)) {
                    paymentCreditCommand.getResult().setErrorCode(6);//set POS cancellation
                }
                paymentCreditCommand.getResult().setOperatorMessage(paymentCreditCommand.getResponseText());
            }
        }

        result = paymentCreditCommand.getResult();

        if (result.isSuccessful()
                && result.getTenderAllocation().size() > 0
                && result.getTenderAllocation().get(0).getId().equalsIgnoreCase("CASH")) {
            host.display("TXT_PAYMENT_BY_CASH", true);
            result.setTender(BigDecimal.ZERO);
        }

        return result;
    }

    /** Send PaymentVoidCommand to payment terminal and set EPSResult accordingly
     * @param request request contains all the information provided
     * @return result of the void
     */
    protected EPSResult reversal(EPSRequest request) {
        log.debug("attempting void transaction");

        // With RestartSessionOnVoids, the session is recycled before the void. The results of the
        // close and the open are not checked.
        if (restartSession) {
            closeSession();
            openSession(String.valueOf(request.getTransactionNumber()));
        }

        PaymentVoidCommand paymentVoidCommand = null;

        EPSOriginalTransaction originalTransaction = request.getOriginalTransaction();

        // The void is still sent without an original transaction.
        if (originalTransaction == null) {
            log.warn("missing OriginalTransaction in reversal request");
        }

        paymentVoidCommand = getPaymentVoidCommand(request);

        paymentVoidCommand.sendRequestGetResponse();

        if (paymentVoidCommand.getResult().getErrorCode() == 10) {
            handleCommsError(request, paymentVoidCommand, false, 0);
        }

        if (paymentVoidCommand.getResult().isSuccessful()) {
            log.debug("void successful.");
            host.display(paymentVoidCommand.getResponseText(), false, 1);
            if (printMerchantReceipt) {
                log.debug("printing merchant receipt.");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException iex) {
                }
                printReceipt(paymentVoidCommand.getMerchantReceipt(), false);
            }
        } else {
            if (paymentVoidCommand.getResult().getErrorCode() == 3) {
                log.info("device unavailable when adding line items");
            } else if (paymentVoidCommand.getResponseText() != null) {
                host.display(paymentVoidCommand.getResponseText(), true);
            }
            host.display("TXT_TRANSACTION_NOT_VOIDED", true);
            // The failure has already been shown, so authorise does not add an operator message.
            errorReported = true;
        }

        return paymentVoidCommand.getResult();
    }

    /** Reverse the last payment if the signature is rejected
     * @param result is the result object that needs to be reversed
     */
    protected void reverseLastTransaction(EPSResult result) {
        log.info("reversing authorisation");
        host.display("TXT_VOIDING_TRANSACTION");
        // Voids the payment described by result. The outcome is written back into result, so
        // callers must check result.isSuccessful().
        EPSRequest voidRequest = new EPSRequest(3);
        voidRequest.setOriginalTransaction(new EPSOriginalTransaction(result));
        PaymentVoidCommand paymentVoidCommand = getPaymentVoidCommand(voidRequest);
        if (paymentVoidCommand.sendRequestGetResponse() != null) {
            host.display(paymentVoidCommand.getResponseText(), false, 2);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException iex) {
            }
        }

        EPSResult reversalResult = paymentVoidCommand.getResult();
        if (reversalResult.isSuccessful()) {
            log.info("reversal successful");
            // The payment is marked unsuccessful and its voucher cleared, so that only the
            // reversal receipt is printed.
            result.setSuccessful(false);
            result.setText((String) null);
            if (reversalResult.getText() != null) {
                // print the reversal receipt
                DeviceRequest printRequest = new DeviceRequest(30, reversalResult.getText());
                host.deviceAccess(printRequest);
            }
        } else {
            host.display("TXT_TRANSACTION_NOT_VOIDED", true);
        }
    }

    /** Process a stored value card request through the SVC helper and set EPSResult accordingly
     * @param request request contains all the information provided
     * @return result of the SVC request
     */
    protected EPSResult svcHelper(EPSRequest request) {
        EPSResult result = new EPSResult(false);
        SVCHelper paymentHelper = getSVCHelper();
        result = paymentHelper.processSVCRequest(request,
                lineItemManager.getDisplayedProducts(),
                host, receivedPosTransactionInProgress,
                lineItemManager.getDisplayedTenders(),//pass the tenders
                tenderLineItemIdAddend);//pass the in-sale tender id addend for display
        // Action 17 never prints a merchant receipt here.
        if (result.getErrorCode() == 3) {
            log.info("device unavailable when adding line items");
        } else if (result.isSuccessful() && printMerchantReceipt && request.getAction() != 17) {
            log.debug("printing merchant receipt.");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException iex) {
            }
            printReceipt(paymentHelper.getMerchantReceipt(), false);
        }
        return result;
    }

    /** Perform basic check on request sent by POS
     * @param request request contains all the information provided
     * @return result of the checks performed
     */
	protected EPSResult validateRequest(EPSRequest request) {
		EPSResult result = new EPSResult(true);
		//can the request be handled ?
		boolean supported = request.getAction() == 1 ||
				request.getAction() == 5 ||
				request.getAction() == 2 ||
				request.getAction() == 16 ||
				request.getAction() == 23 ||
				request.getAction() == 22 ||
				request.getAction() == 27 ||
				request.getAction() == 25 ||
				request.getAction() == 15 ||
				request.getAction() == 17 ||
				request.getAction() == 24 ||
				request.getAction() == 26 ||
				request.getAction() == 27 ||
				request.getAction() == 3 ||
				request.getAction() == 9 ||
				request.getAction() == 10 ||
				request.getAction() == 6;
		// Unsupported actions are rejected before any PED traffic or session handling.
		if (!supported) {
			log.error("unsupported operation - " + request.getAction());
			result.setSuccessful(false);
			result.setOperatorMessage("TXT_UNSUPPORTED_OPERATION");
		}
		return result;
	}

	protected EPSResult validateSignature(EPSRequest request, EPSResult result, PaymentCaptureCommand paymentCaptureCommand) {

		boolean reversalRequired = false;
		// This local copy shadows the field so that a receipt already printed with a signature
		// line is not printed again.
		boolean printMerchantReceipt = this.printMerchantReceipt;

		boolean hasSignatureLine = paymentCaptureCommand.hasSignatureLine();
		if (!ignoreSignatureCapture) {
			if (result.getSignature() == null && result.getMiscellaneousData("Signature") == null) {
				//Signature not captured on PED already
				if (hasSignatureLine) {
					//got signature line 
					log.warn("Got the signature line. This device does not support electronic signature");

					//print the receipt with a signature line
					boolean receiptPrinted = printReceipt(paymentCaptureCommand.getMerchantReceipt(), true);
					// If the receipt cannot be printed, the signature cannot be checked, so the
					// payment is reversed.
					printMerchantReceipt = false;
					if (!receiptPrinted) {
						//reverse transaction
						log.warn("Failed to print the merchant receipt, no way to verify the signature so we reverse this transaction");
						reversalRequired = true;
					} else {
						//display yes/no dialog
						reversalRequired = isSignatureRejected(request, result);
					}
				} else {   
            		// A signature capture that returns nothing, or throws, also reverses the
            		// payment.
            		if (result.getSignature() == null) {//need to prompt
						//prompt for signature
						try {
							host.display("TXT_SIGNATURE_NEEDED");
							SignatureCaptureCommand signatureCaptureCommand = getSignatureCaptureCommand();
							if (signatureCaptureCommand.sendRequestGetResponse() != null) {
								if (signatureCaptureCommand.getSignatureVector() != null) {
									result.setSignature(signatureCaptureCommand.getSignatureVector());
								} else if ((signatureCaptureCommand.getSignatureFile() != null) && (result.getMiscellaneousData() == null)) {
									result.putMiscellaneousData("Signature", signatureCaptureCommand.getSignatureFile());
								} else {
									//capture failed
									log.error("signature capture failed");
									reversalRequired = true;
								}
							} else {
								//capture failed
								log.error("signature capture failed");
								reversalRequired = true;
							}
						} catch (Exception ex) {
							log.error("signature capture failed\n", ex);
							reversalRequired = true;
						}
					}
					if (!reversalRequired) {
						//display yes/no dialog
						reversalRequired = isSignatureRejected(request, result);
					}
                }

			} else {
				//has signature (on the PED)
				//a bmp signature file is converted to png
				String sigFile = result.getMiscellaneousData("Signature");
				// A BMP signature from the PED is stored as PNG. If conversion fails, the BMP path
				// is kept.
				if (sigFile != null 
						&& sigFile.endsWith("bmp")) {
					try {
						File input = new File(result.getMiscellaneousData("Signature"));
						BufferedImage image = ImageIO.read(input);
						sigFile = sigFile.replaceAll("bmp", "png");
						File output = new File(sigFile);
						ImageIO.write(image, "png", output);
						result.putMiscellaneousData("Signature", sigFile);
					} catch (Exception ex) {
						log.error("failed to convert signature file to png", ex);
					}
				}
				//let the screen clear
				try {
					// Lets the PED screen clear before the verification dialog opens.
					Thread.sleep(1000);
				} catch (InterruptedException iex) {
				}

				//display it
				reversalRequired = isSignatureRejected(request, result);
			}
		}
		if (reversalRequired) {
			log.debug("reversal required.");
			// The session is recycled before the void when RestartSessionOnVoids is set.
			if (restartSession) {
				closeSession();
				openSession(String.valueOf(request.getTransactionNumber()));
			}
			reverseLastTransaction(result);
			// TXT_BAD_SIGNATURE is only set once the reversal has succeeded. A failed reversal
			// keeps the payment successful.
			if (!result.isSuccessful()) {
				result.setOperatorMessage("TXT_BAD_SIGNATURE");
			}
		} else if (printMerchantReceipt) {
			log.info("printing merchant receipt");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException iex) {
			}
			printReceipt(paymentCaptureCommand.getMerchantReceipt(), false);
		}
		return result;
	}

    /** Adjust the action and action qualifier of the request sent by POS
     * @param request request contains all the information provided
     */
    protected void customiseRequest(EPSRequest request) {
        // Action 5 is handled as action 1 from here on.
        if (request.getAction() == 5) {
            request.setAction(1);
        }
        if (request.getAction() == 1
                || request.getAction() == 2) {
            if (fixedCardType != 0) {
                log.info("fixed card type " + fixedCardType);
                request.setActionQualifier(fixedCardType);
            } else {
                // With an original transaction, qualifier 1 is always used.
                if (request.getOriginalTransaction() != null) {//Post Void Only for Credit
                    log.info("post-void not allowed with DEBIT, so we will just assume this is CREDIT"
                            + " and leave it to fail if it is not");
                    request.setActionQualifier(1);
                } else if (request.getCard() != null && request.getCard().getToken() != null) {//tokenised
                    // Tokenised cards use the card category, so the terminal is not asked.
                    // Category 8 keeps qualifier 8.
                    EPSCard oldCard = request.getCard();
                    if (oldCard != null && oldCard.getCategory() == 1) {
                        //we have credit
                        log.info("is credit");
                        request.setActionQualifier(1);
                    } else if (oldCard != null && oldCard.getCategory() == 2) {
                        log.info("is debit");
                        request.setActionQualifier(2);
                    } else if (oldCard != null && oldCard.getCategory() == 8) {//is gift card
                        log.info("is debit");
                        request.setActionQualifier(8);
                    } else {
                        log.info("tokenised payment/refund - want to avoid terminal interaction - prompt the operator for card type instead");
                        // Menu choice 3 gives qualifier 8, choice 2 gives 2, and anything else
                        // gives 1. A failed menu gives 1.
                        DeviceRequest menu = new DeviceRequest(4);
                        menu.setText("TXT_SELECT_CARD_TYPE");
                        String[] labels = new String[]{"TXT_CREDIT", "TXT_DEBIT", "TXT_GIFT"};
                        menu.setLabels(labels);
                        DeviceResponse response = host.deviceAccess(menu);
                        if (response.isSuccessful()) {
                            int selection = response.getOperatorInputInt();
                            if (selection == 3) {
                                //is gift
                                request.setActionQualifier(8);
                            } else if (selection == 2) {
                                //is debit
                                request.setActionQualifier(2);
                            } else {
                                //assume is credit
                                request.setActionQualifier(1);
                            }
                        } else {
                            //something went amiss with the menu
                            log.error("dialog failed - fallback to CREDIT");
                            request.setActionQualifier(1);
                        }
                    }
                } else {
                    //need to ask during cmd creation		
                    request.setActionQualifier(0);
                }
            }
        }
        // Action 15, and action 16 without qualifier 3, always get qualifier 8.
        if ((request.getAction() == 16
                && request.getActionQualifier() != 3)
                || request.getAction() == 15) {
            request.setActionQualifier(8);
        }
    }

	//~ Helper methods ==========================================================================================

	private LastTranCommand getLastTranCommand() {
		return new LastTranCommand(runtimeProperties, configProperties, counterManager);
	}

	/** method to return a line of underscores of the given size
	 * @param size number of characters
	 * @return the line, or an empty string if size is not positive
	 */
	private String getLines(int size) {
		String result = "";
		// A size of 0 or less returns an empty line.
		if (size > 0) {
			StringBuilder sb = new StringBuilder(size);
			for (int i = 0; i < size; i++) {
				sb.append("_");
			}
			result = sb.toString();
		} else {
			log.warn("size is negative");
		}
		return result;
	}

	private int getOperatorConfirmation(String prompt, String[] options, int time) {
		DeviceRequest request = new DeviceRequest(3);
		request.setText(prompt);
		request.setLabels(options);
		request.setTimeout(time);
		DeviceResponse result = host.deviceAccess(request);
		if (result.isSuccessful()) {
			// 1 means yes, 2 means no, and 0 means the dialog failed.
			return result.getOperatorInputBoolean() ? 1 : 2;
		} else {
			return 0;
		}
	}

	/** Recover the outcome of a payment after a communication failure
     * @param request the original request
     * @param pointCommand the command that failed
     * @param recurring whether to prompt the operator to retry or decline
     * @param counter number of recovery attempts so far
     */
    protected void handleCommsError(EPSRequest request, PointCommand pointCommand, boolean recurring, int counter) {
        boolean reversal = false;

        if (pointCommand instanceof PaymentCommand) {

            if (recurring) {

                // On an abort that carries an error message, that message is shown and no recovery
                // is tried.
                if (pointCommand.isAbort() && !Utils.isNullOrEmpty(pointCommand.getErrorMessage())) {
                    //Abort button press
                    host.display(pointCommand.getErrorMessage(), true);
                    return;
                }

                //ask the operator whether to retry or decline
                int selection = getOperatorConfirmation("TXT_NO_RESPONSE", new String[]{"TXT_RETRY", "TXT_DECLINE"}, 0);
                // Only an explicit decline (2) leads to a reversal. A failed dialog (0) is treated
                // like retry.
                if (selection == 2) {//else retry
                    reversal = true;
                }
                log.debug("selected option: " + selection);
            }
            PaymentCommand paymentCommand = (PaymentCommand) pointCommand;
            //we need to try LAST_TRAN here to get the previous response
            log.info("trying to recover last message response");

            // Recovery replaces the command's result, CVM and receipts. Callers must therefore
            // read them from the command again after this returns.
            boolean recoverySuccess = recoverLastTransaction(paymentCommand);

            if (recoverySuccess == false) {
                // Each failed recovery recurses once with recurring set, so the operator is asked
                // to retry or decline before every further LAST_TRAN. The counter starts at 0.
                // With ConnectionIssueRetryAttempts = 1 the counter runs 0, 1, 2, which gives
                // three LAST_TRAN attempts before giving up.
                if (counter <= connectionIssueRetryAttempts) {
                    counter++;
                    handleCommsError(request, pointCommand, true, counter);
                } else {
                    log.error("Comunications with provided appears to be down.");
                    // Makes the next authorise check the PED status before sending anything.
                    commsErrorInPreviousTransaction = true;
                }
            } else {

                EPSResult result = paymentCommand.getResult();

                if (result.isSuccessful()) {
                    // The host already approved this payment, but the operator chose decline, so
                    // it is voided here.
                    if (reversal) {

                        if (restartSession) {
                            closeSession();
                            openSession(String.valueOf(request.getTransactionNumber()));
                        }

                        reverseLastTransaction(result);
                    } else {
                        host.display("TXT_RESPONSE_APPROVED", true);
                    }
                } else {
                    host.display("TXT_RESPONSE_DECLINED", true);
                }
            }
        } else {
            log.debug("no recovery for this command type");
        }
    }

    /** check electronic signature support
     * @param result result object containing the signature
     * @return true if result object contains the signature
     */
    private boolean hasElectronicSignature(EPSResult result) {
        if (result == null) {
            return false;
        } else {
            return result.getSignature() != null || result.getMiscellaneousData("Signature") != null;
        }
    }

    /** check signature line
     * @param textLine line of text to check
     * @return true if line contains signature line otherwise false
     */
    protected boolean isSignatureLine(String textLine) {
        boolean hasSignature = false;
        if (!Utils.isNullOrEmpty(textLine)) {
            for (String indicator : signatureLineIndicators) {
                // Leading whitespace in the indicator is ignored, but trailing whitespace must
                // match.
                indicator = indicator.replaceFirst("^\\s*", "");
                if (textLine.toLowerCase(Locale.ENGLISH).contains(indicator)) {
                    log.debug("matched signature indicator: " + indicator);
                    hasSignature = true;
                    break;
                }
            }
        }
        return hasSignature;
    }

    /** try to get last transaction in case of comms error
     * @param paymentCommand processed payment command
     * @return true if the last transaction was recovered
     */
    protected boolean recoverLastTransaction(PaymentCommand paymentCommand) {
        LastTranCommand lastTranCommand;
        log.info("trying LAST_TRAN recovery");
        lastTranCommand = getLastTranCommand();
        lastTranCommand.sendRequestGetResponse();
        EPSResult recoveredPaymentResult = lastTranCommand.getRecoveredPaymentResult();
        // A recovered result with error code 10 is treated the same as no recovery.
        if (recoveredPaymentResult != null
                && recoveredPaymentResult.getErrorCode() != 10) {
            log.info("recovered last processed transaction");
            boolean isSuccess = isCorrectTransaction(lastTranCommand, runtimeProperties, paymentCommand);
            if (isSuccess) {
                paymentCommand.updateResult(lastTranCommand.getRecoveredPaymentResult());
                // The CVM is copied so that the signature checks in payment() use the recovered
                // value.
                paymentCommand.setCardholderVerificationMethod(lastTranCommand.getCardholderVerificationMethod());
                paymentCommand.merchantReceipt = lastTranCommand.getMerchantReceipt();
                paymentCommand.customerReceipt = lastTranCommand.getCustomerReceipt();
            }
            return isSuccess;
        }
        return false;
    }

    /** Helper for LAST_TRAN recovery - checks the recovered transaction matches the current one
     * @param lastTranCommand processed command
     * @param argRuntimeProperties runtime properties
     * @param paymentCommand processed command
     * @return true if the recovered transaction matches
     */
    protected boolean isCorrectTransaction(LastTranCommand lastTranCommand, RuntimeProperties argRuntimeProperties, PaymentCommand paymentCommand) {
        log.info("checking transaction matches current request");

        //Check timestamp to make sure you haven't got the same thing twice
        if (!Utils.isNullOrEmpty(runtimeProperties.getLastProcessedTimeStamp())) {
            // If the timestamp equals the last processed one, the PED returned an earlier
            // transaction again.
            if (lastTranCommand.getRecoveredTimeStamp().equals(runtimeProperties.getLastProcessedTimeStamp())) {
                log.warn("Not the transaction we're looking for! time stamp matches previous processed transaction");
                return false;
            }
        } else {
            log.debug("We have no previously processed timeStamp to compare");
        }

        // The acquirer reference match is only logged. Acceptance rests on the timestamp and
        // transaction-number checks. invoiceNumber must parse as a long, or Long.parseLong throws
        // NumberFormatException.
        String recoveredAcquirerTransactionReference = lastTranCommand.getRecoveredPaymentResult().getAcquirerTransactionReference();
        if (recoveredAcquirerTransactionReference.equals(runtimeProperties.getLastAcquirerReference())) {
            log.info("Recovered transaction details match historic sale");
        }

        //Check the Transaction Number matches
        if (lastTranCommand.getRecoveredTransactionNumber() == lineItemManager.getActiveTransaction()) {
            log.info("Recovered transaction details matches the active transaction");
        } else if (lastTranCommand.getRecoveredTransactionNumber()
                == Long.parseLong(paymentCommand.invoiceNumber)) {
            log.info("Recovered transaction details matches the current transaction number");
        } else {
            log.info("Recovered transaction details do not match our transaction");
            return false;
        }
        return true;
    }

    /** 
     * Sends the CancelQRCodeDisplayCommand will set the deviceResponse cancel flag to true and set the local Qr code command to null;
     * @param cmd which can be Cancellable
     * @return DeviceResponse with cancelled flag set to true
     * */
    protected DeviceResponse sendCancelQRCode(DeviceCommand cmd) {		

    	// The cancelled response is returned whatever the cancel command answers. Clearing the QR
    	// command and the abort flag lets later device requests run.
    	CancelQRCodeDisplayCommand cancelQRCode = getCancelQRCodeDisplayCommand();
    	log.info("Sending the cancel QR code to the PED");
		cancelQRCode.sendRequestGetResponse();
    	DeviceResponse response = new DeviceResponse(false);
    	// Flag the deviceResponse as aborted to inform the PaymentCore that this request has been cancelled.
    	response.setCancelled(true);
    	// Reset the QR code command to process further device requests.
    	currentQRCodeCommand = null;
    	// Reset the abort flag on the command
    	cmd.clearAbort();
    	
    	return response;
    }
}
