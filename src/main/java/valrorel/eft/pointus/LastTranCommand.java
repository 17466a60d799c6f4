/*
 * Asks the payment device for its last transaction with a LAST_TRAN command and turns the reply
 * into a recovered EPSResult plus a printable report. sendRequestGetResponse drives the work: it
 * prunes the response children into reportableData and decides the outcome. For accepted outcomes
 * it then reads the cardholder verification method, loads receipt data, builds the report and
 * calls buildResponse. buildResponse fills recoveredPaymentResult field by field from
 * responseRoot, setting the tender before the card or wallet details because both read it back.
 * Any other outcome, or no response at all, replaces the result with a fresh EPSResult(10).
 */
package valrorel.eft.pointus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import valrorel.eft.common.Utils;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.interfaces.EPSWallet;
import valrorel.eft.opi.messages.xml.XMLElement;

public class LastTranCommand extends ReportCommand {
    /**
     * Starts as an unsuccessful EPSResult from the constructor, so the getter returns a non-null
     * object before any response; sendRequestGetResponse either fills it in or replaces it.
     */
    protected EPSResult recoveredPaymentResult;
    
    /**
     * Stays 0 unless the INVOICE field parses as a long.
     */
    protected long recoveredTransactionNumber;
    /**
     * Null until a response arrives; it then holds the response's child elements minus those
     * removed by filterData.
     */
    protected List<XMLElement> reportableData;
    
    /**
     * Built by setRecoveredTimeStamp from TRANS_DATE and TRANS_TIME; null if both are missing.
     */
    private String recoveredTimeStamp;
    /**
     * Keeps CVM_UNSPECIFIED unless EMV_CVM is PIN or SIGNATURE.
     */
    private int cardholderVerificationMethod = CVM_UNSPECIFIED;
    
    public LastTranCommand(RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties, CounterManager argCounterManager) {
        super(argRuntimeProperties, argConfigProperties, argCounterManager);
        recoveredPaymentResult = new EPSResult(false);
    }
    
    @Override
    public void buildRequest() {
        super.initialiseXML();
        addElement(requestRoot, "COMMAND", "LAST_TRAN");
        addMACAuthentication();
    }
    
    /**
     * Writes a blank line, the translated title, the date header and another blank line, then one
     * "NAME text" line per remaining response element in response order, then a closing blank
     * line. It reads reportableData.get(0) before the loop, so it needs at least one element; an
     * empty list throws IndexOutOfBoundsException.
     */
    private void buildReport() {
        List<String> reportLines = new ArrayList<>();
        
        reportLines.add("");
        reportLines.add(Text.translate("TXT_LAST_TRANSACTION_REPORT"));
        reportLines.add(dateHeader());
        reportLines.add("");
        

        XMLElement reportEntry = reportableData.get(0);

        reportLines.add(reportEntry.getName() + " " + reportEntry.getText());
        
        for (int j = 1; j < reportableData.size(); j++) {
            reportEntry = reportableData.get(j);
            reportLines.add(reportEntry.getName() + " " + reportEntry.getText());
        }
        

        reportLines.add("");
        setReport(reportLines.toArray(report));
    }
    
    /**
     * True when either the given status or the command's own resultCode is CAPTURED or APPROVED.
     * Because sendRequestGetResponse may have forced resultCode to OK, success then rests on the
     * numeric STATUS_CODE or RESULT_CODE unless resultCode was already CAPTURED or APPROVED.
     */
    private boolean isSuccess(int statusCode) {
        return statusCode == ResultCode.CAPTURED 
                || statusCode == ResultCode.APPROVED
                || resultCode == ResultCode.CAPTURED 
                || resultCode == ResultCode.APPROVED;
    }
    
    /**
     * Order matters here: setResultTender runs before the card and wallet setters, which read the
     * tender back to create a tender allocation or a foreign currency amount.
     */
    @Override
    public void buildResponse() {
        setResultSuccess();
        setResultTerminalID(getChildText(responseRoot, "TERMID"));
        setResultAcquirerTransactionReference();
        setRecoveredTransactionNumber(getChildText(responseRoot, "INVOICE"));
        setResultAuthCode(getChildText(responseRoot, "AUTH_CODE"));
        setResultMiscellaneousData(getMiscData());
        setResultTender(getResultTender());
        setResultText();
        setRecoveredTimeStamp();
        
        // A populated APM_TRAN marks an alternative payment method, whose PAYMENT_TYPE selects the
        // wallet; otherwise the card fields are read.
        if (isPopulated(getChildText(responseRoot, "APM_TRAN"),"APM_TRAN")) {
            setResultWalletDetails(getChildText(responseRoot, "PAYMENT_TYPE"));
        } else { // regular card
            setResultCardDetails();
        }
    }

    public void setResultSuccess() {
        recoveredPaymentResult.setSuccessful(isSuccess(getStatus()));
    }
    
    /**
     * Checks STATUS_CODE and then RESULT_CODE, and each numeric one overwrites status, so
     * RESULT_CODE wins when both are numeric. For example STATUS_CODE 4 with RESULT_CODE 5 gives
     * 5, while STATUS_CODE 4 with RESULT_CODE missing gives 4, and -1 comes back when neither is
     * numeric.
     */
    protected int getStatus() {
        int status = -1;
        String[] fields = {"STATUS_CODE", "RESULT_CODE"};
        
        for (String field : fields) {
            String statusCode = getChildText(responseRoot, field);
            if (! Utils.isNullOrEmpty(statusCode) && isNumeric(statusCode)) {
                status = Integer.parseInt(statusCode);
            } else {
                log.debug("field: " + field + "missing in response");
            }
        }
        
        return status;
    }
    
    private void setResultTerminalID(String terminalID) {
        if(isPopulated(terminalID, "TERMID")) {
            recoveredPaymentResult.setTerminalID(terminalID);
        }
    }

    /**
     * Builds a fresh EPSCard from the response fields, replacing any card already on the result.
     */
    public void setResultCardDetails() {
        String paymentMedia = getChildText(responseRoot, "PAYMENT_MEDIA");
        
        // The PAYMENT_MEDIA tender allocation needs the tender, which buildResponse sets earlier
        // through setResultTender; without a tender, no allocation is added.
        if (isPopulated(paymentMedia,"PAYMENT_MEDIA") && recoveredPaymentResult.getTender() != null) {            
            recoveredPaymentResult.addTenderAllocation(new EPSTender(paymentMedia, recoveredPaymentResult.getTender()));
        }
        
        log.debug("retrieving card payment information from the response.");
        recoveredPaymentResult.setCard(new EPSCard());
        
        if(isPopulated(paymentMedia, "PAYMENT_MEDIA")) {
            recoveredPaymentResult.getCard().setName(paymentMedia);
        }        

        // EMBOSSED_ACCT_NUM is preferred and ACCT_NUM is read only when it is not populated; the
        // PAN is set only if the chosen value is non-empty.
        String value = getChildText(responseRoot, "EMBOSSED_ACCT_NUM");
        
        if (! isPopulated(value, "EMBOSSED_ACCT_NUM")) {
            value = getChildText(responseRoot, "ACCT_NUM");
        }
        
        if (! Utils.isNullOrEmpty(value)) {
            recoveredPaymentResult.getCard().setPan(value);
        }

        value = getToken();
        if (! Utils.isNullOrEmpty(value)) {
            recoveredPaymentResult.getCard().setToken(value);
        }
        
        value = getChildText(responseRoot, "CARDHOLDER");
        if (isPopulated(value, "CARDHOLDER")) {
            recoveredPaymentResult.getCard().setCardholder(value);
        }
        
        // Expiry is taken only when tokenExpiryDate is set and both parts are populated, and the
        // joined string must be exactly four characters. A two-character month plus a
        // two-character year passes, while a one-character month with a four-character year gives
        // five characters and is dropped.
        if (tokenExpiryDate) {
            String cardExp = getChildText(responseRoot, "CARD_EXP_MONTH");
            
            if (isPopulated(cardExp, "CARD_EXP_MONTH")) {
                value = getChildText(responseRoot, "CARD_EXP_YEAR");
                if (isPopulated(value, "CARD_EXP_YEAR")) {
                    cardExp = cardExp + value;
                    if (cardExp.length() == 4) {
                        recoveredPaymentResult.getCard().setExpiryMMYY(cardExp);
                    }
                }
            }
        }
        
        // Runs after the PAN and token are set, because a category is only assigned when one of
        // them exists.
        setResultCardCategory();
                
        value = getChildText(responseRoot, "CARD_ENTRY_MODE");
        if (isPopulated(value, "CARD_ENTRY_MODE")) {
            recoveredPaymentResult.getCard().setEntryMode(PointUSUtils.toEftlinkCardEntryMode(value));
        }
    }

    /**
     * Maps PAYMENT_TYPE CREDIT, DEBIT and GIFT to their category codes and any other non-empty
     * value to 0. Nothing is set when the type is empty, no card exists, or the card has neither
     * PAN nor token.
     */
    protected void setResultCardCategory() {
        String paymentType = getChildText(responseRoot, "PAYMENT_TYPE");

        if (! Utils.isNullOrEmpty(paymentType)
                && (recoveredPaymentResult.getCard() != null)
                && ((recoveredPaymentResult.getCard().getPan() != null)
                        || (recoveredPaymentResult.getCard().getToken() != null))) {
            
            switch (paymentType) {
                case "CREDIT":
                    recoveredPaymentResult.getCard().setCategory(1);
                    break;
                case "DEBIT":
                    recoveredPaymentResult.getCard().setCategory(2);
                    break;
                case "GIFT":
                    recoveredPaymentResult.getCard().setCategory(8);
                    break;
                default:
                    recoveredPaymentResult.getCard().setCategory(0);
            }
        }
    }
    
    /**
     * Returns CARD_TOKEN, which may be null or empty. When includeBankUserDataWithCardToken is set
     * and both fields are populated, the bank data is appended after a hyphen, so token TOK with
     * data UD gives TOK-UD.
     */
    public String getToken() {
        String cardToken = getChildText(responseRoot, "CARD_TOKEN");
        
        if (includeBankUserDataWithCardToken) {
            String bankUserData = getChildText(responseRoot, "BANK_USERDATA");
            
            if (isPopulated(bankUserData, "BANK_USERDATA") && isPopulated(cardToken, "CARD_TOKEN")) {
                log.debug("appending BANK_USERDATA to card token");
                cardToken += "-" + bankUserData;
            }
        }

        return cardToken;
    }
    
    /**
     * Retrieves alternative payment method data from the response.
     * Adds it to the recovered result.
     */
    protected void setResultWalletDetails(String paymentType) {
        // retrieve payment information from response
        log.debug("Adding eWallet details to response.");
        // A new wallet replaces any earlier one; name and wallet type are both set from the same
        // WalletType, and unrecognised types map to UNKNOWN.
        recoveredPaymentResult.setWallet(new EPSWallet());

        if (isPopulated(paymentType, "PAYMENT_TYPE")) {
            switch (paymentType) {
                case "ALIPAY":
                    recoveredPaymentResult.getWallet().setName(EPSWallet.WalletType.ALIPAY);
                    recoveredPaymentResult.getWallet().setWalletType(EPSWallet.WalletType.ALIPAY);
                    break;
                case "KLARNA":
                    recoveredPaymentResult.getWallet().setName(EPSWallet.WalletType.KLARNA);
                    recoveredPaymentResult.getWallet().setWalletType(EPSWallet.WalletType.KLARNA);
                    break;
                case "WECHAT":
                    recoveredPaymentResult.getWallet().setName(EPSWallet.WalletType.WECHAT_PAY);
                    recoveredPaymentResult.getWallet().setWalletType(EPSWallet.WalletType.WECHAT_PAY);
                    break;
                case "PAYPAL":
                    recoveredPaymentResult.getWallet().setName(EPSWallet.WalletType.PAYPAL);
                    recoveredPaymentResult.getWallet().setWalletType(EPSWallet.WalletType.PAYPAL);
                    break;
                case "VENMO":
                    recoveredPaymentResult.getWallet().setName(EPSWallet.WalletType.VENMO);
                    recoveredPaymentResult.getWallet().setWalletType(EPSWallet.WalletType.VENMO);
                    break;
                default:
                    recoveredPaymentResult.getWallet().setName(EPSWallet.WalletType.UNKNOWN);
                    recoveredPaymentResult.getWallet().setWalletType(EPSWallet.WalletType.UNKNOWN);
                    log.warn("Unexpected wallet type");
            }

            // A card carrying the wallet name is created only when PAYMENT_TYPE is populated;
            // otherwise this method leaves the result with a wallet but no card.
            recoveredPaymentResult.setCard(new EPSCard());
            EPSWallet wallet = recoveredPaymentResult.getWallet();
            recoveredPaymentResult.getCard().setName(wallet.getName().toString(), true);
        }
        
        // set payment details
        recoveredPaymentResult.getWallet().setWalletAccountEntryMode(EPSWallet.EntryMode.SCAN);
        // Entry mode is SCAN for every wallet. The foreign currency amount copies the tender set
        // earlier by setResultTender and is skipped when the response had no amount.
        if (recoveredPaymentResult.getTender() != null) {
            recoveredPaymentResult.getWallet().setForeignCurrencyAmount(recoveredPaymentResult.getTender());
        }
        
        // CTROUTD doubles as the wallet account id.
        String value = getChildText(responseRoot, "CTROUTD");
        if (isPopulated(value, "CTROUTD")) {
            recoveredPaymentResult.getWallet().setWalletAccountId(value);
        }
    }
    
    /**
     * Returns the configured response fields as field=value pairs,
     * comma separated when several fields are configured,
     * or null if none of them is present.
     */
    public String getMiscData() {
        // Without a comma, the one field is looked up with no separator. A list is folded field by
        // field, so fields A,B with A=1 and B=2 give A=1,B=2, and with A missing they give just
        // B=2.
        String miscData = null;

        if (! Utils.isNullOrEmpty(addResponseFieldsToMiscData)) {
            // single value
            if (! addResponseFieldsToMiscData.contains(",")) {
                miscData = getMiscData(addResponseFieldsToMiscData, null, null);
            } else {
                for (String field : addResponseFieldsToMiscData.split(",")) {
                    miscData = getMiscData(field, miscData, ",");
                }
            }
        }
        return miscData;
    }
    
    /**
     * Appends field=value when the field has a non-empty value, putting the separator only between
     * entries. An empty value returns miscData unchanged, which may still be null.
     */
    public String getMiscData(String field, String miscData, String separator) {
        String value = getChildText(responseRoot, field);
        
        if (! Utils.isNullOrEmpty(value)) {
            if (Utils.isNullOrEmpty(miscData)) { // first insert
                miscData = field + "=" + value;
            } else {
                
                if (! Utils.isNullOrEmpty(miscData)
                        && miscData.length() > 0
                        && ! Utils.isNullOrEmpty(separator)) {
                    miscData += separator;
                }
                miscData += field + "=" + value;
            }
        }

        return miscData;
    }
  
    /**
     * Leaves the result's misc data untouched when nothing was collected.
     */
    public void setResultMiscellaneousData(String miscData) {
        if (! Utils.isNullOrEmpty(miscData)) {
            recoveredPaymentResult.setMiscellaneousData(miscData);
        }
    }
    
    /**
     * Adds one named entry; an empty value adds nothing.
     */
    public void setResultMiscellaneousData(String name, String value) {
        if(! Utils.isNullOrEmpty(value)) {
            recoveredPaymentResult.putMiscellaneousData(name, value);
        }
    }    
    
    private void setResultAuthCode(String authCode) {
        if(isPopulated(authCode, "AUTH_CODE")) {
            recoveredPaymentResult.setAuthorisationCode(authCode);
        }
    }
       
    /**
     * APPROVED_AMOUNT wins and TRANS_AMOUNT is the fallback; the return may be null or empty when
     * both are absent.
     */
    public String getResultTender() {
        String amount = getChildText(responseRoot, "APPROVED_AMOUNT");
        if (Utils.isNullOrEmpty(amount)) {
            amount = getChildText(responseRoot, "TRANS_AMOUNT");
        }
        
        return amount;
    }
    
    /**
     * new BigDecimal throws NumberFormatException if the amount text is not a decimal number,
     * which ends buildResponse before the card or wallet details are read.
     */
    public void setResultTender(String amount) {
        if (! Utils.isNullOrEmpty(amount)) {
            recoveredPaymentResult.setTender(new BigDecimal(amount));
        } else {
            log.warn("Both APPROVED_AMOUNT and TRANS_AMOUNT are missing from the response");
        }
    }
    
    /**
     * Builds the reference as type-CTROUTD, so CREDIT and 123 give CREDIT-123. The type comes from
     * PAYMENT_TYPE, then PAYMENT_TYPES, and CTROUTD is used alone when neither is populated;
     * without CTROUTD no reference is set.
     */
    private void setResultAcquirerTransactionReference() {
        String paymentType = getChildText(responseRoot, "PAYMENT_TYPE");
        String ctroutd = getChildText(responseRoot, "CTROUTD");
        
        if (isPopulated(ctroutd, "CTROUTD")) {
            if (isPopulated(paymentType, "PAYMENT_TYPE") ) {
                recoveredPaymentResult.setAcquirerTransactionReference(paymentType + "-" + ctroutd);
            } else {
                // fall back to the PAYMENT_TYPES field
                paymentType = getChildText(responseRoot, "PAYMENT_TYPES");
                
                if (isPopulated(paymentType, "PAYMENT_TYPES") ) {
                    recoveredPaymentResult.setAcquirerTransactionReference(paymentType + "-" + ctroutd);
                } else {
                    recoveredPaymentResult.setAcquirerTransactionReference(ctroutd);
                }
            }
        } else {
            log.error("missing CTROUTD tracking reference");
        }
    }
    
    /**
     * Copies the receipt text for this payment into the recovered result.
     */
    private void setResultText() {
        // Receipt data comes from setReceiptData, which sendRequestGetResponse calls before
        // buildResponse; without it the text stays unset.
        if(receiptData != null && receiptData.getText() != null) {
            recoveredPaymentResult.setText(receiptData.getText());
        }
    }
    
    public EPSResult getRecoveredPaymentResult() {
        return recoveredPaymentResult;
    }
    
    /**
     * A non-numeric INVOICE is logged and leaves the previous number, which is 0 by default.
     */
    public void setRecoveredTransactionNumber(String invoice) {
        if(isPopulated(invoice, "INVOICE")) {
            try {
                this.recoveredTransactionNumber = Long.parseLong(invoice);
            } catch (NumberFormatException e) {
                log.error("invalid invoice number");
            }
        }
    }
    
    public long getRecoveredTransactionNumber() {
        return recoveredTransactionNumber;
    }
    
    /**
     * Filter the LastTran result object for report data.
     * 
     * @param reportableData - the child elements of the response
     * @return pruned list of elements
     */
    private List<XMLElement> filterData(List<XMLElement> reportableData) {
        // Walks from the end so that removing index i never shifts an element not yet visited. It
        // removes, in place, every name starting with RESULT plus RESPONSE_TEXT and
        // TERMINATION_STATUS.
        for (int i = reportableData.size() - 1; i >= 0; i--) {
            XMLElement line = reportableData.get(i);

            if ((line.getName().startsWith("RESULT")) 
                    || line.getName().equals("RESPONSE_TEXT")
                    || line.getName().equals("TERMINATION_STATUS")) {
                
                reportableData.remove(i);
            }
        }
        
        return reportableData;
    }

    protected String getRecoveredTimeStamp() {
        return recoveredTimeStamp;
    }

    /**
     * Joins date and time with a hyphen, so DATE and TIME give DATE-TIME; either one alone is used
     * as is, and neither leaves null.
     */
    protected void setRecoveredTimeStamp() {
        String date = getChildText(responseRoot, "TRANS_DATE");
        String time = getChildText(responseRoot, "TRANS_TIME");
        String timeStamp = null;
        
        if (! Utils.isNullOrEmpty(date)) {
            timeStamp = date;
        } else {
            log.warn("TRANS_DATE field is missing from the response");
        }
        
        if (Utils.isNullOrEmpty(time)) {
            log.warn("TRANS_TIME field is missing from the response");
        } else {
            if (! Utils.isNullOrEmpty(timeStamp)) {
                timeStamp += "-" + time;
            } else {
                timeStamp = time;
            }
        }
        
        this.recoveredTimeStamp = timeStamp;
    }

    /**
     * @param emvCVM the EMV_CVM value from the response
     */
    public void setCardholderVerificationMethod(String emvCVM) {
        // Empty input leaves the current method; values other than PIN and SIGNATURE are logged
        // and also leave it unchanged.
        if (! Utils.isNullOrEmpty(emvCVM)) {
            switch (emvCVM) {
                case "PIN":
                    setCardholderVerificationMethod(CVM_PIN);
                    break;
                case "SIGNATURE":
                    setCardholderVerificationMethod(CVM_SIGNATURE);
                    break;
                default:
                    log.error("Unsupported validation method <" + emvCVM + ">");
            }
        }
    }
    
    /**
     * @param emvCVM the cardholder verification method code
     */
    public void setCardholderVerificationMethod(int emvCVM) {
        this.cardholderVerificationMethod = emvCVM;
    }
    
    public int getCardholderVerificationMethod() {
        return cardholderVerificationMethod;
    }
    
    @Override
    public XMLElement sendRequestGetResponse() {
        // The superclass call sends the request; the rest of this method reads responseRoot and
        // resultCode as that call leaves them.
        XMLElement resultDoc = super.sendRequestGetResponse();
        
        if (responseRoot != null) {
            // This pruned child list feeds both the report and the success override below.
            reportableData = filterData(responseRoot.clone().getChildren());
            
            // Any report data overrides the reported code with OK, except DEVICE_BUSY and
            // SESSION_IN_PROGRESS, so a reply with data but an unlisted code still goes through
            // the parsing branch.
            if (reportableData.size() > 0 && resultCode != ResultCode.DEVICE_BUSY && resultCode != ResultCode.SESSION_IN_PROGRESS) {
                log.info("report data is present, assuming success");
                resultCode = ResultCode.OK;
            }
            
            switch (resultCode) {
                case ResultCode.OK:
                case ResultCode.CAPTURED:
                case ResultCode.APPROVED:
                case ResultCode.DECLINED:
                case ResultCode.VOIDED:
                    setCardholderVerificationMethod(getChildText(responseRoot, "EMV_CVM"));
                    
                    // Must come before buildResponse because setResultText copies receipt text
                    // from it.
                    setReceiptData();
                    
                    buildReport();
                    
                    buildResponse();
                    
                    break;
                case ResultCode.DEVICE_BUSY:
                case ResultCode.SESSION_IN_PROGRESS:
                    // No break: the busy cases log and fall through to the default, which replaces
                    // the result with EPSResult(10).
                    log.warn("Device is busy or in progress");
                default:
                    recoveredPaymentResult = new EPSResult(10);
            }
        } else {
            // A missing response gets the same replacement result as an unaccepted code.
            recoveredPaymentResult = new EPSResult(10);
        }
        
        return resultDoc;
    }
}
