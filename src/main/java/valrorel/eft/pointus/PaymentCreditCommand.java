/*
 * Builds a CREDIT request from the payment request, sends it, and reads the reply into the shared
 * result. buildRequest adds its elements in a fixed order. CTROUTD comes from a wallet account ID,
 * or else from the part of the original acquirer reference after its first dash.
 * sendRequestGetResponse turns the result code into success or error code 10, and parses the reply
 * body only for approved, captured or declined outcomes.
 */
package valrorel.eft.pointus;

import valrorel.eft.common.Utils;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSWallet;
import valrorel.eft.opi.messages.xml.XMLElement;

public class PaymentCreditCommand extends PaymentCommand {

	public PaymentCreditCommand(EPSRequest argRequest, RuntimeProperties argRuntimeProperties,
			EPSProperties  argConfigProperties, CounterManager argCounterManager) {
		super(argRequest, argRuntimeProperties, argConfigProperties, argCounterManager);
	}

	@Override
	public void buildRequest() {
		super.initialiseXML();
		this.addElement(requestRoot, "COMMAND", "CREDIT");
		this.addAmount();
		this.addPaymentType();
		this.addBankUserData();
		this.addCardToken();
		this.addCardEXP();
		this.addCTROUTD();
		this.addManualEntry();
		this.addTaxAmount();
		this.addTaxIndicator();
		this.addCustomerCode();
		this.addMACAuthentication();
	}
	
	public void buildResponse(){
		super.buildResponse();
		setResultDCCTender();
	}

	@Override
	public XMLElement sendRequestGetResponse() {

		XMLElement resultDoc = super.sendRequestGetResponse();
		
		if (responseRoot != null) {
			switch (resultCode) {
			// Approved and captured both count as success. Declined replies are still parsed so
			// their details reach the result. A timeout or a missing reply sets error code 10 and
			// leaves the body unread.
			case ResultCode.APPROVED:
			case ResultCode.CAPTURED:
				result.setSuccessful(true);
				buildResponse();
				break;
			case ResultCode.DECLINED:
				result.setSuccessful(false);
				buildResponse();
				break;
			case ResultCode.COMM_ERROR_CONNECTION_TIMEOUT:
				result.setErrorCode(10);
				break;

			default:
				break;
			}
		} else {
			result.setErrorCode(10);
		}
		
		return resultDoc;
	}
	
	
	public void addCTROUTD(){
		String ctroutd = null;
		
		EPSWallet wallet = this.request.getWallet();
		if (wallet !=null && !Utils.isNullOrEmpty(wallet.getWalletAccountId())){
			ctroutd = wallet.getWalletAccountId();
		}
		else {
			// Without a wallet account, CTROUTD comes from the original reference. Alternative
			// payment types always send it; CREDIT sends it only when AddCtroutdToCreditRefunds is
			// true (default false). Example: reference "CREDIT-9876" gives type "CREDIT" and
			// CTROUTD "9876", sent only with the flag on.
			boolean addCtroutd = this.configProperties.getBoolean("AddCtroutdToCreditRefunds", false);
			
			String paymentType = this.getOriginalPaymentType();
			if (!Utils.isNullOrEmpty(paymentType)) {
				if (isAlternativePaymentMethod(paymentType) || (paymentType.equals("CREDIT") && addCtroutd)) {
					ctroutd = getOriginalAcquirerTransactionReference();
				}
			}			
		}
		if (ctroutd != null && !ctroutd.isEmpty()) {
			this.addElement(requestRoot, "CTROUTD", ctroutd);

		}
	}
	/**
	 * Returns the trimmed text before the first dash of the original acquirer reference. It
	 * returns null when there is no original transaction or no dash. A leading dash yields an
	 * empty string, which addCTROUTD skips.
	 */
	protected String getOriginalPaymentType(){
		String paymentType = null;
		EPSOriginalTransaction originalTransaction = this.request.getOriginalTransaction();
		if (originalTransaction != null) {
			String transRef = originalTransaction.getAcquirerTransactionReference();
			if (transRef !=null && !transRef.isEmpty() && transRef.contains("-")){
				paymentType = transRef.substring(0, transRef.indexOf("-")).trim();
			}
			
		}
		return paymentType;
	}
	protected String getOriginalAcquirerTransactionReference(){
		String ctroutd = null;
		EPSOriginalTransaction originalTransaction = this.request.getOriginalTransaction();
		if (originalTransaction != null) {
			String transRef = originalTransaction.getAcquirerTransactionReference();
			if (transRef !=null && !transRef.isEmpty() && transRef.contains("-")){
				ctroutd = transRef.substring(transRef.indexOf("-") + 1).trim();
			}
			
		}
		return ctroutd;		
	}
}
