package valrorel.eft.pointus;

import java.math.BigDecimal;
import java.util.Locale;

import valrorel.eft.common.Utils;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.interfaces.EPSWallet;
import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * <p>Provides functionality to call POINTUS payment messages.</p>
 */
public abstract class PaymentCommand extends PointCommand {
	
	protected EPSRequest request;
	public static final String ALIPAY = "ALIPAY";
	public static final String WECHAT = "WECHAT";
	public static final String PAYPAL = "PAYPAL";
	public static final String KLARNA = "KLARNA";
	public static final String VENMO = "VENMO";

	private int cardholderVerificationMethod=CVM_UNSPECIFIED;
	
	private String paymentTypeForVoiceAuth;

	/**
	 * Constructor.
	 * 
	 * @param argRequest			the request being processed
	 * @param argRuntimeProperties	Interface to RuntimeProperties instance
	 * @param argConfigProperties	Interface to configuration properties instance
	 * @param argCounterManager		counter manager instance
	 */
	public PaymentCommand(EPSRequest argRequest, 
				   		  RuntimeProperties argRuntimeProperties,
				   		  EPSProperties argConfigProperties, 
				   		  CounterManager argCounterManager) {
		super(argRuntimeProperties, argConfigProperties, argCounterManager);
		request = argRequest;
		// An invoice number that is already set is kept. Otherwise the request's transaction
		// number is used.
		if (invoiceNumber == null) {
			if (argRequest == null) {
				log.debug("No transaction number set");
			} 
			else {
				invoiceNumber = String.valueOf(argRequest.getTransactionNumber());
			}
		}
	}

	/**
	 * Get the Cardholder Verification Method.
	 * 
	 * @return int	0 if it failed, 1 for PIN and 2 for SIGNATURE
	 */
	public int getCardholderVerificationMethod() {
		return cardholderVerificationMethod;
	}
	
	/**
	 * Checks if the payment method is one of the EWallet methods supported by this integration.
	 * 
	 * @param walletType Type of the EWallet to check
	 * @return boolean True if is one of the supported EWallets 
	 */
	public boolean isAlternativePaymentMethod(String walletType) {  
		boolean isAPM = true;
		// walletType must not be null, because a switch on a null String throws
		// NullPointerException. The values of split() used in addPaymentType are never null.
		switch(walletType) {
		case ALIPAY:
			break;

		case WECHAT:
			break;

		case PAYPAL:
			break;

		case KLARNA:
			break;

		case VENMO:
			break;

		default:
			isAPM = false;	
		}
		return isAPM;
	}

	/**
	 * Extracts the expected payment type using the following logic:
	 * * If the request contains a wallet then the payment type is the wallet's payment method.
	 * * If limitGiftActionsToGift is set and this is a gift card request then the payment type is GIFT.
	 * * If a payment type for voice authorisation has been set then that one is used.
	 * * Otherwise the payment type is derived from the card of the request (see getPaymentType).
	 * @return String The payment type
	 */
	public String getPaymentType(){
		// The checks run in priority order. A wallet overrides everything, then the gift-only
		// restriction, then a stored voice-auth type, and the card category comes last.
		String paymentType = null;
		EPSWallet wallet = request.getWallet();
		if (wallet != null){
			log.debug("Ewallet transaction detected");
			paymentType =  getAlternativePaymentMethod(wallet.getWalletType());
		} 
		else if (limitGiftActionsToGift && isGiftCardRequest()){
				log.debug("Gift action requested - force GIFT payment type. ");
				paymentType = "GIFT";
		}
		else if (paymentTypeForVoiceAuth != null && !paymentTypeForVoiceAuth.isEmpty()) {
			paymentType = paymentTypeForVoiceAuth;
		}
		else {
			log.debug("standard card transaction detected");
			paymentType = getPaymentType(request.getCard());
		}
		return paymentType;
	}

	/**
	 * Extracts the expected payment type based on the provided card. If no card is provided and
	 * the RestrictToDebitCredit config property is set for a non gift card request then the
	 * payment type is CREDIT|DEBIT.
	 * 
	 * @param card Represents the card to extract the payment type from
	 * @return String The payment type provided in the card
	 */
	public String getPaymentType(EPSCard card){
		String paymentType = null;
		if (card != null) {
			switch (card.getCategory()){
			case 1:
				log.debug("CREDIT card provided - force CREDIT payment type. ");
				paymentType = "CREDIT";
				break;
			case 2:
				log.debug("DEBIT card provided - force DEBIT payment type. ");
				paymentType = "DEBIT";
				break;
			case 8:
				log.debug("GIFT card provided - force GIFT payment type. ");
				paymentType = "GIFT";
			// Category 8 runs into this empty default, which changes nothing. Any other category
			// leaves the type null.
			default:
				// do not set payment type
			}			
		}
		else {
			// With no card, CREDIT|DEBIT is offered only when the property is set and the request
			// is not a gift action. Otherwise the result is null.
			boolean restrictToDebitCredit = configProperties.getBoolean("RestrictToDebitCredit", false);
			if (restrictToDebitCredit && !isGiftCardRequest()){
				log.info("Payment type restricted to CREDIT|DEBIT");
				paymentType = "CREDIT|DEBIT";
			}
		}
		return paymentType;
	}	

	/**
	 * Get the payment method type.
	 * @param walletType wallet type described in EPSWallet object
	 * @return payments method Name
	 */
	public String getAlternativePaymentMethod(EPSWallet.WalletType walletType){
		String name;
		log.info("determining wallet type");
		// walletType must not be null, because a switch on a null enum throws
		// NullPointerException.
		switch (walletType){
		case ALIPAY:
			log.debug("Payment method is ALIPAY");
			name = ALIPAY;
			break;
		case WECHAT_PAY:
			log.debug("Payment method is WECHAT");
			name =  WECHAT;
			break;
		case KLARNA:
			log.debug("Payment method is KLARNA");
			name = KLARNA;
			break;
		case PAYPAL:
			log.debug("Payment method is PAYPAL");
			name =  PAYPAL;
			break;
		case VENMO:
			log.debug("Payment method is VENMO");
			name =  VENMO;
			break;
		default:
			name =  null;
		}
		return name;	
	}

	/**
	 * Get the payment method type.
	 * @param walletType name of the payment method
	 * @return payments method Name
	 */
	public String getAlternativePaymentMethod(String walletType){
		String name;
		switch (walletType) {
		case ALIPAY:
			name = ALIPAY;
			break;
		case WECHAT:
			name = WECHAT;
			break;
		case PAYPAL:
			name = PAYPAL;
			break;
		case KLARNA:
			name = KLARNA;
			break;
		case VENMO:
			name = VENMO;
			break;
		default:
			name = null;
		}
		return name;
	}

	/**
	 * Adds the optional <code>TRANS_AMOUNT</code> element defining requested amount
	 * of the transaction.
	 */
	public void addAmount(){
		BigDecimal amount = request.getValue();
		if (amount != null && !Utils.isNullOrEmpty(String.valueOf(amount))) {
			addElement(requestRoot,"TRANS_AMOUNT", "" + amount);
		}
	}
	
	/**
	 * Adds the optional <code>CTROUTD</code> element containing the acquirer reference
	 * of the original transaction. If an authorisation code has been set then the
	 * <code>CTROUTD</code> element must not be added. 
	 */
	public void addCTROUTD (){
		EPSOriginalTransaction originalTransaction = request.getOriginalTransaction();
		// CTROUTD is sent only when the original transaction has no authorisation code.
		// addAuthCode uses the opposite condition, so at most one of the two elements is added.
		if (originalTransaction != null && originalTransaction.getAuthorisationCode()==null){
			// the reference is the CTROUTD, prefixed with the payment type as in TYPE-CTROUTD
			String reference = originalTransaction.getAcquirerTransactionReference();
			// The reference arrives as TYPE-CTROUTD, so everything after the first '-' is sent.
			// For example, "CREDIT-12345" gives "12345". A reference without '-' is sent whole,
			// because indexOf returns -1 and the cut starts at 0.
			addElement(requestRoot,"CTROUTD", reference == null ? null : reference.substring(reference.indexOf('-') + 1));
			if (Utils.isNullOrEmpty(getPaymentType())){
				log.warn("Payment type is required when sending CTROUTD but is not sent from POS");
			}
		}
	}	

	/**
	 * Adds the optional <code>AUTH_CODE</code> element containing an authorisation code. 
	 */
	public void addAuthCode (){
		EPSOriginalTransaction originalTransaction = request.getOriginalTransaction();
		if (originalTransaction != null && originalTransaction.getAuthorisationCode()!=null){
			addElement(requestRoot,"AUTH_CODE", "" + originalTransaction.getAuthorisationCode()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Adds the optional <code>PAYMENT_TYPE</code> element defining the payment type of the
	 * transaction. It can contain any alphanumerical string and it supports multiple payment
	 * types. In order to define multiple payment types, use character '|' between the
	 * allowed payment types.
	 */
	public void addPaymentType (){
		String paymentType = null;
		EPSOriginalTransaction originalTransaction = request.getOriginalTransaction();
        if (originalTransaction != null && !Utils.isNullOrEmpty(originalTransaction.getAcquirerTransactionReference())) {
            //check if it was an alterative payment method
            if (originalTransaction.getAcquirerTransactionReference().contains("-")){
                try {
                    String[] name = originalTransaction.getAcquirerTransactionReference().split("-");
                    // Only a known wallet prefix is taken from the reference. A prefix such as
                    // "CREDIT" or "CREDIT|DEBIT" falls through to getPaymentType() below.
                    if (isAlternativePaymentMethod(name[0])) {
                        paymentType = getAlternativePaymentMethod(name[0]);
                        log.debug("getting payment type from AcquirerTransactionReference: " + paymentType);
                    }
                }
                catch (Exception e) {
                    log.debug("error in addPaymentType method: " + e.getMessage());
                }
            }
        }
		if (Utils.isNullOrEmpty(paymentType)){
			paymentType = getPaymentType();
		}
		// A value holding '|' lists several allowed types, so it goes in PAYMENT_TYPES. A single
		// type goes in PAYMENT_TYPE, and nothing is added when the type is empty.
		if (!Utils.isNullOrEmpty(paymentType) && paymentType.contains("|")){
			addElement(requestRoot,"PAYMENT_TYPES", paymentType); //$NON-NLS-1$
		}
		else if (!Utils.isNullOrEmpty(paymentType)){
			addElement(requestRoot,"PAYMENT_TYPE", paymentType); //$NON-NLS-1$
		}
	}

	/**
	 * Adds the optional <code>CARD_TOKEN</code> element representing the token of the
	 * card used by the POS. If BankUserData is present at the card token then BankUserData
	 * is excluded.
	 */
	public void addCardToken (){
		EPSCard card = request.getCard();
		if (card != null){
			String token = card.getToken();
			if (!Utils.isNullOrEmpty(token)){ //strip BankUserData if included
				if (token.contains("-")){
					String tokenArray[] = token.split("-");
					// Only the part before the first '-' is the token. Any BankUserData after it
					// is sent separately by addBankUserData.
					token = tokenArray[0];
				}
				addElement(requestRoot,"CARD_TOKEN", token);
			}
		}
	}

	/**
	 * Adds the optional <code>BANK_USERDATA</code> element taken from the part of the card
	 * token following the '-' separator, if present.
	 */
	public void addBankUserData (){
		EPSCard card = request.getCard();
		if (card != null){
			String token = card.getToken();
			String bankUserData=null;
			if (!Utils.isNullOrEmpty(token)){ //extract BankUserData if included
				if (token.contains("-")){
					String tokenArray[] = token.split("-");
					bankUserData = tokenArray[1];
				}
				if (!Utils.isNullOrEmpty(bankUserData)){
					addElement(requestRoot,"BANK_USERDATA", bankUserData);
				}
			}
		}
	}

	/**
	 * Adds the optional <code>MANUAL_ENTRY</code> element defining whether manual entry is
	 * enabled or not.
	 */
	public void addManualEntry (){
		boolean manualEntry = false;
		if (allowManualEntry || request.isCustomerNotPresent()){
			manualEntry = true;
		}
		// The element is always sent, as "TRUE" or "FALSE". The English locale keeps the case
		// mapping independent of the default locale.
		addElement(requestRoot,"MANUAL_ENTRY", String.valueOf(manualEntry).toUpperCase(Locale.ENGLISH)); //$NON-NLS-1$
	}

	/**
	 * Adds the optional <code>TAX_AMOUNT</code> element defining the taxed amount of a transaction.
	 */
	public void addTaxAmount (){
		String taxAmount = request.getMiscellaneousData("TAX_AMOUNT");
		if (!Utils.isNullOrEmpty(taxAmount)){
			addElement(requestRoot,"TAX_AMOUNT", taxAmount);
		}
	}

	/**
	 * Adds the optional <code>TAX_IND</code> element defining the tax payment indicator.
	 */
	public void addTaxIndicator (){
		String taxIndicator = request.getMiscellaneousData("TAX_IND");
		if (!Utils.isNullOrEmpty(taxIndicator)){
			addElement(requestRoot,"TAX_IND", taxIndicator);
		}
	}

	/**
	 * Adds the optional <code>DCC_NOT_ALLOWED</code> element defining the DCC option. This element
	 * is only added when set to "TRUE", therefore disabling DCC.
	 */
	public void addDCCNotAllowed(){
		String dccNotAllowed = request.getMiscellaneousData("DCC_NOT_ALLOWED");
		// Only a value equal to TRUE, ignoring case, is sent. Any other value leaves the element
		// out.
		if (!Utils.isNullOrEmpty(dccNotAllowed) && dccNotAllowed.equalsIgnoreCase("TRUE")){
			addElement(requestRoot,"DCC_NOT_ALLOWED", dccNotAllowed);
		}
	}

	/**
	 * Adds the optional <code>CUSTOMER_CODE</code> element.
	 */
	public void addCustomerCode(){
		String customerCode = request.getMiscellaneousData("CUSTOMER_CODE");
		if (!Utils.isNullOrEmpty(customerCode)){
			addElement(requestRoot,"CUSTOMER_CODE", customerCode);
		}
	}

	/**
	 * Adds the optional <code>CARD_EXP_MONTH</code> and <code>CARD_EXP_YEAR</code> elements defining
	 * respectively the expiry month and year of the card used by the POS.
	 */
	public void addCardEXP(){
		EPSCard card = request.getCard();
		if (card != null && card.hasExpirydate()){
			if (tokenExpiryDate){
				// The expiry is only sent when tokenExpiryDate is set. The first two characters
				// are the month and the rest are the year, taken from MMYY.
				addElement(requestRoot,"CARD_EXP_MONTH",card.getExpiryMMYY().substring(0, 2));
				addElement(requestRoot,"CARD_EXP_YEAR",card.getExpiryMMYY().substring(2));
			}
		}
	}

	/**
	 * Checks if the request is related to Gift cards.
	 * @return True if request contains details related Gift cards
	 */
	private boolean isGiftCardRequest(){
		// This is false for a null request. Only the listed action codes count as gift actions.
		return (request != null && 
				(request.getAction() == 16 || 
				 request.getAction() == 23 || 
				 request.getAction() == 15 ||
				 request.getAction() == 22 || 
				 request.getAction() == 4 || 
				 request.getAction() == 3 ||
				 request.getAction() == 26 ||
				 request.getAction() == 27 ||
				 request.getAction() == 24 ||
				 request.getAction() == 25
		));
	}

	/**
	 * Check whether the reciept data contains the signature line indicator.
	 * 
	 * @return <code>true</code> if data contains signature indicator
	 */
	public boolean hasSignatureLine(){
		log.debug("searching reciept data for Signature Line Indicator: " + signatureLineIndicator);
		if (merchantReceipt != null) {
			// The merchant receipt takes precedence. The result text is searched only when the
			// merchant receipt is null, not when it is empty. Each line is lower-cased before the
			// check, so only a lower-case indicator can match.
			for (String s: merchantReceipt){
				if (s.toLowerCase(Locale.ENGLISH).contains(signatureLineIndicator)){
					log.debug("Merchant receipt contains signature line indicator.");
					return true;
				}
			}
		}
		else if (result.getText() != null){
			for (String s: result.getText()){
				if (s.toLowerCase(Locale.ENGLISH).contains(signatureLineIndicator)){
					log.debug("EPSResult contains signature line indicator.");
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Send the request message and attempt to retrieve the response message.
	 * 
	 * @return XMLElement response message object
	 */
	@Override
	public XMLElement sendRequestGetResponse() {
		XMLElement resultDoc = super.sendRequestGetResponse();
		if (responseRoot != null){
			XMLElement emvCVM = responseRoot.getChild("EMV_CVM");
			if (emvCVM != null){
				// An unrecognised EMV_CVM value is logged and leaves the previous method
				// unchanged.
				if ("SIGNATURE".equals(emvCVM.getText())){
					cardholderVerificationMethod=CVM_SIGNATURE;
				}
				else if ("PIN".equals(emvCVM.getText())){
					cardholderVerificationMethod=CVM_PIN;
				}
				else {
					log.error("Unsupported validation method <"+emvCVM.getText()+">");
				}
			}
			String apm = getChildText(responseRoot,"APM_TRAN");
			if (!Utils.isNullOrEmpty(apm)){
				setAlternativePaymentMethod(apm);
			}
			// The receipt data must be set before it is read back on the next line.
			setReceiptData();
			String [] receiptText = getReceiptData();
			if (receiptText != null){
				result.setText(receiptText);
			}
			// Both result codes are reported to the caller as error code 3.
			if (resultCode == ResultCode.ERROR_NO_SESSION || 
				resultCode == ResultCode.DEVICE_BUSY) {
				result.setErrorCode(3);
			}
		}
		return resultDoc;
	}	

	public void setPaymentTypeForVoiceAuth() {
		String paymentType = null;
		paymentType = getChildText(responseRoot, "PAYMENT_TYPE");
		// This falls back to PAYMENT_TYPES when PAYMENT_TYPE is absent.
		if (!isPopulated(paymentType, "PAYMENT_TYPE"))
			paymentType = getChildText(responseRoot, "PAYMENT_TYPES");
		setPaymentTypeForVoiceAuth(paymentType);
	}

	public void setPaymentTypeForVoiceAuth(String argPaymentType) {
		// An empty type is ignored and any type stored earlier is kept, so getPaymentType() keeps
		// using it.
		if (Utils.isNullOrEmpty(argPaymentType)) {
			log.warn("received a call for voice authorization but with no PAYMENT_TYPE");
			return;
		}
		paymentTypeForVoiceAuth = argPaymentType;
	}

	/**
	 * Update the current response object.
	 */
	public void updateResult(EPSResult argResult) {
		result = argResult;
	}	
	
	/**
	 * Initialise the XML request message
	 */	
	@Override
	protected void initialiseXML() {
		// The base elements are added first, and FUNCTION_TYPE follows them.
		super.initialiseXML();
		addElement(requestRoot,"FUNCTION_TYPE","PAYMENT");
	}	
	
	/**
	 * Set the EPSWallet object with the details of the EWallet method of payment.
	 */
	protected void setResultWalletDetails(String paymentType) {
		log.debug("Adding eWallet details to response.");
		result.setWallet(new EPSWallet());	
		// A card named after the wallet is added only when a payment type is present. The entry
		// mode and the CTROUTD account id are set in either case.
		if (isPopulated(paymentType, "PAYMENT_TYPE")) {
			switch(paymentType) {
			case ALIPAY:
				result.getWallet().setName(EPSWallet.WalletType.ALIPAY);
				result.getWallet().setWalletType(EPSWallet.WalletType.ALIPAY);
				break;
			case KLARNA:
				result.getWallet().setName(EPSWallet.WalletType.KLARNA);	
				result.getWallet().setWalletType(EPSWallet.WalletType.KLARNA);
				break;
			case WECHAT:
				result.getWallet().setName(EPSWallet.WalletType.WECHAT_PAY);	
				result.getWallet().setWalletType(EPSWallet.WalletType.WECHAT_PAY);
				break;
			case PAYPAL:
				result.getWallet().setName(EPSWallet.WalletType.PAYPAL);	
				result.getWallet().setWalletType(EPSWallet.WalletType.PAYPAL);
				break;
			case VENMO:
				result.getWallet().setName(EPSWallet.WalletType.VENMO);	
				result.getWallet().setWalletType(EPSWallet.WalletType.VENMO);
				break;
			default:
				result.getWallet().setName(EPSWallet.WalletType.UNKNOWN);
				result.getWallet().setWalletType(EPSWallet.WalletType.UNKNOWN);
				log.warn("Unexpected wallet type");
			}				
	
			// This replaces any card already on the result with one that carries only the wallet
			// name.
			result.setCard(new EPSCard());
			EPSWallet wallet = result.getWallet();
			result.getCard().setName(wallet.getName().toString(),true);
		}
		result.getWallet().setWalletAccountEntryMode(EPSWallet.EntryMode.SCAN);				
		if (result.getTender() != null) {
			result.getWallet().setForeignCurrencyAmount(result.getTender());
		}
		
		String value = getChildText(responseRoot,"CTROUTD");
		if (isPopulated(value, "CTROUTD")){
			result.getWallet().setWalletAccountId(value);
		}
	}
	
	/**
	 * Set the <code>EPSCard</code> detail in the result object.
	 */
	public void setResultCardDetails() {
		String paymentMedia = getChildText(responseRoot,"PAYMENT_MEDIA");
		log.debug("retrieving card payment information from the response.") ;
		result.setCard(new EPSCard());
		if (isPopulated(paymentMedia, "PAYMENT_MEDIA")) {
			result.getCard().setName(paymentMedia);
		}
		String value = getChildText(responseRoot,"EMBOSSED_ACCT_NUM");
		// The embossed number takes precedence over ACCT_NUM.
		if (!isPopulated(value, "EMBOSSED_ACCT_NUM")) {
			value = getChildText(responseRoot,"ACCT_NUM");
		}
		if (!Utils.isNullOrEmpty(value)) {
			result.getCard().setPan(value);
		}
		value = getToken();
		if (!Utils.isNullOrEmpty(value)) {
			result.getCard().setToken(value);
		}
		value = getChildText(responseRoot,"CARDHOLDER");
		if (isPopulated(value, "CARDHOLDER")) {
			result.getCard().setCardholder(value);
		}
		if (tokenExpiryDate){
			String cardExp = getChildText(responseRoot,"CARD_EXP_MONTH");
			if (isPopulated(cardExp, "CARD_EXP_MONTH")) {
				value = getChildText(responseRoot,"CARD_EXP_YEAR");
				if (isPopulated(value, "CARD_EXP_YEAR")) {
					cardExp += value;
					// Only a four-character MMYY value is stored. For example, "07" and "27" give
					// "0727", while "7" and "27" are dropped.
					if (cardExp.length() == 4) {
						result.getCard().setExpiryMMYY(cardExp);
					}
				}
			}
		}
		// This must run after PAN and token are set, because the category is only written when one
		// of them is present.
		setResultCardCategory();
		value = getChildText(responseRoot,"CARD_ENTRY_MODE");
		if (isPopulated(value, "CARD_ENTRY_MODE")) {
			result.getCard().setEntryMode(PointUSUtils.toEftlinkCardEntryMode(value));
		}
	}
	
	/**
	 * Set the card category for the result object based on the payment type of the response
	 * message. An unrecognised payment type sets the category to UNKNOWN; a missing payment
	 * type leaves the category untouched.
	 */
	protected void setResultCardCategory() {
		String paymentType = getChildText(responseRoot,"PAYMENT_TYPE");
		// Only PAYMENT_TYPE is read. A response carrying only PAYMENT_TYPES leaves the category
		// unchanged.
		if (Utils.isNullOrEmpty(paymentType)){
			return;
		}
		if (result.getCard() != null && (result.getCard().getPan() != null || result.getCard().getToken() != null)) {
			switch (paymentType){
			case "CREDIT":
				result.getCard().setCategory(1);
				break;
			case "DEBIT":
				result.getCard().setCategory(2);
				break;
			case "GIFT":
				result.getCard().setCategory(8);				
				break;
			default:
				result.getCard().setCategory(0);
			}			
		}
	}
	
	/**
	 * Set the DCC (Dynamic Currency Conversion) tender.
	 */
	public void setResultDCCTender() {
		
		String amount = getChildText(responseRoot,"DCC_TRAN_AMOUNT");
		String exchangeRate = getChildText(responseRoot,"DCC_EXCHANGE_RATE");
		String currencyCode = getChildText(responseRoot,"DCC_ALPHA_CURR_CODE");
		if (!Utils.isNullOrEmpty(amount) &&
			!Utils.isNullOrEmpty(exchangeRate) &&
			!Utils.isNullOrEmpty(currencyCode)) {
			// The DCC tender is set only when all three fields are present. A non-numeric amount
			// or rate throws NumberFormatException.
			result.setDCCTender(new EPSTender("DCC",
										   	  new BigDecimal(amount), 
										   	  currencyCode, 
										   	  new BigDecimal(exchangeRate)));
		}			
	}

	/**
	 * Get the card token from the response message along with the BankUserData (if the
	 * includeBankUserDataWithCardToken property is set to True).
	 * 
	 * @return Card Token
	 */
	public String getToken (){
		String cardToken = getChildText(responseRoot, "CARD_TOKEN");
		if (includeBankUserDataWithCardToken){
			String bankUserData = getChildText(responseRoot, "BANK_USERDATA");
			if (isPopulated(bankUserData, "BANK_USERDATA") && isPopulated(cardToken, "CARD_TOKEN")){
				log.debug("appending BANK_USERDATA to card token");
				// This joins the token and BankUserData with '-', which addCardToken and
				// addBankUserData split apart again. For example, "TOK1" and "BUD9" give
				// "TOK1-BUD9". It only works if the token itself holds no '-'.
				cardToken = cardToken + "-" + bankUserData;
			}
		}
		return cardToken;
	}

	/**
	 * Set the response object with the text data included in the response message.
	 */
	public void setResultText() {
		String [] receiptText = getReceiptData();
		if (receiptText != null){
			result.setText(receiptText);
		}
	}		

	/**
	 *	Builds the miscellaneous data from the response fields listed in the configuration property
	 *	'AddResponseFieldsToMiscData' (comma separated), as field=value pairs.
	 * @return String
	 */
	public String getMiscData() {
		String miscData = null;
		if (!Utils.isNullOrEmpty(addResponseFieldsToMiscData)){
			// A single field is passed with no separator. For a list such as "AUTH_CODE,TERMID",
			// fields are looked up exactly as written, with no trimming.
			if (!addResponseFieldsToMiscData.contains(",")){
				miscData = getMiscData(addResponseFieldsToMiscData, null, null);
			}
			else {
				for (String field: addResponseFieldsToMiscData.split(",")){
					miscData = getMiscData(field, miscData, ",");
				}
			}
		}
		
		return miscData;
	}

	/**
	 *	Appends field=value for the given response field to the miscellaneous data, using the separator
	 *	if data is already present. The data is returned unchanged if the field is not in the response.
	 * @return String
	 */
	public String getMiscData(String field, String miscData, String separator) {
		String value;
		value = getChildText(responseRoot, field);
		// Fields missing from the response are skipped without leaving a separator. For example,
		// "AUTH_CODE,X,TERMID" with X absent gives "AUTH_CODE=123,TERMID=T1".
		if (!Utils.isNullOrEmpty(value)) { // process only if populated
			if (!Utils.isNullOrEmpty(miscData) || !Utils.isNullOrEmpty(separator)) {
				if ((!Utils.isNullOrEmpty(miscData) && miscData.length() > 0) && (!Utils.isNullOrEmpty(separator))) {
					miscData += separator ;
				}
				if (Utils.isNullOrEmpty(miscData)){
					miscData = field + "=" + value;
				}
				else {
					miscData += field + "=" + value; // populate miscData with field and value
				}
			}
			else {
				miscData = field + "=" + value; // populate miscData with field and value
			}
		}
		return miscData;
	}

	/**
	 * Update the RuntimeProperties with details about the Acquirer Transaction and time stamp.
	 */
	public void setLastTransLookupDetails() {
		// This reads the reference set by buildResponse, so it must run after that. save() stores
		// the updated values.
		runtimeProperties.setLastAcquirerReference(result.getAcquirerTransactionReference());
		runtimeProperties.setLastProcessedTimeStamp(getChildText(responseRoot, "TRANS_DATE"),
											 			getChildText(responseRoot, "TRANS_TIME"));
		runtimeProperties.save();		
	}

	public void setCardholderVerificationMethod(int emvCVM) {
		cardholderVerificationMethod=emvCVM;		
	}
	
	/**
	 * Build the response object by extracting the elements from the response message.
	 */
	public void buildResponse() {
		log.debug("Building CardServiceResponse");
		String paymentType = getChildText(responseRoot,"PAYMENT_TYPE");
		String value = getChildText(responseRoot,"TERMID");
		if (isPopulated(value, "TERMID")) {
			result.setTerminalID(value);
		}
		value = getChildText(responseRoot,"CTROUTD");
		if (isPopulated(value, "CTROUTD")) {
			if (Utils.isNullOrEmpty(paymentType)) {
				String paymentTypes = getChildText(responseRoot,"PAYMENT_TYPES");
				if (isPopulated(paymentTypes, "PAYMENT_TYPES")) {
					result.setAcquirerTransactionReference(paymentTypes + "-" + value);
				}
				else{
					result.setAcquirerTransactionReference(value);
				}
			}
			else{
				// This builds the TYPE-CTROUTD reference that addCTROUTD and addPaymentType later
				// split on '-'. For example, "DEBIT" and "555" give "DEBIT-555". With only
				// PAYMENT_TYPES present it gives "CREDIT|DEBIT-555".
				result.setAcquirerTransactionReference(paymentType + "-" + value);
			}
		}
		value = getChildText(responseRoot,"APPROVED_AMOUNT"); 
		if (isPopulated(value, "APPROVED_AMOUNT")) {
			result.setTender(new BigDecimal(value));
		}
		value = getChildText(responseRoot,"TIP_AMOUNT");
		if (isPopulated(value, "TIP_AMOUNT")) {
			result.setGratuity(new BigDecimal(value));
			log.info("gratuity " + result.getGratuity() + " added");
		}
		value = getChildText(responseRoot,"AUTH_CODE");
		if (isPopulated(value, "AUTH_CODE")) 
		{
			result.setAuthorisationCode(value);
		}
		
		String paymentMedia = getChildText(responseRoot,"PAYMENT_MEDIA");
		String apm = getChildText(responseRoot,"APM_TRAN");
		// Cash takes precedence over a wallet and a card. The tender from APPROVED_AMOUNT is
		// replaced by the requested value plus the gratuity read above.
		if (isPopulated(paymentMedia, "PAYMENT_MEDIA") && ("CASH".equals(paymentMedia)))
		{
			log.info("Payment by cash");
			result.setTender(request.getValue().add(result.getGratuity()));
			result.addTenderAllocation(new EPSTender("Cash",result.getTender()));
		}
		else if (isPopulated(apm, "APM_TRAN"))
		{
			// The wallet details copy the tender set from APPROVED_AMOUNT above, so that step must
			// come first.
			setResultWalletDetails(paymentType);
		}
		else
		{
			if (isPopulated(paymentMedia, "PAYMENT_MEDIA") && result.getTender() != null )
			{
				// A tender allocation is added only when both the media and an approved amount are
				// present.
				result.addTenderAllocation(new EPSTender(paymentMedia,result.getTender()));
			}

			setResultCardDetails();
			value = getChildText(responseRoot,"AVAILABLE_BALANCE");
			if (isPopulated(value, "AVAILABLE_BALANCE")){
				log.info("setting balance value " + value);
				result.setBalance(new BigDecimal(value));
			}
		}
		
		String miscData = getMiscData();
		
		if (!Utils.isNullOrEmpty(miscData)){ //set MiscellaneousData if present
			result.setMiscellaneousData(miscData);
		}
	}
}
