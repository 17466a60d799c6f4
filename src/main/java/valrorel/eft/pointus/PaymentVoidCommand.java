/*
 * Builds a VOID request that names the original transaction by its acquirer reference, read as
 * TYPE-CTROUTD. It marks the result successful when the device answers VOIDED or APPROVED. The
 * payment type comes from the reference prefix, then from a card category, then from the request
 * action.
 */
package valrorel.eft.pointus;

import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.opi.messages.xml.XMLElement;

public class PaymentVoidCommand extends PaymentCommand {

	public PaymentVoidCommand(EPSRequest argRequest, RuntimeProperties argRuntimeProperties,
			EPSProperties  argConfigProperties, CounterManager argCounterManager) {
		super(argRequest, argRuntimeProperties, argConfigProperties, argCounterManager);
	}

	@Override
	public void buildRequest() {
		super.initialiseXML();

		EPSOriginalTransaction originalTransaction = request.getOriginalTransaction();
		String ctroutd = null;
		if (originalTransaction != null && originalTransaction.getAcquirerTransactionReference() != null) {
			
			// Only a dash after the first character splits the reference. "GIFT-555" sends CTROUTD
			// "555", while "555" or "-555" is sent whole. No original transaction or reference
			// means no CTROUTD element.
			int splitPos = originalTransaction.getAcquirerTransactionReference().indexOf('-');
			
			if (splitPos > 0) {
				ctroutd = originalTransaction.getAcquirerTransactionReference().substring(splitPos + 1);
			}
			else {
				ctroutd = originalTransaction.getAcquirerTransactionReference();
			}
		}
		this.addElement(requestRoot, "COMMAND", "VOID");
		this.addElement(requestRoot, "PAYMENT_TYPE", getPaymentType());
		if (ctroutd != null){
			this.addElement(requestRoot, "CTROUTD", ctroutd);
		}

		this.addMACAuthentication();
	}

	@Override
	public String getPaymentType() {

		String paymentType = null;
		EPSOriginalTransaction originalTransaction = request.getOriginalTransaction();

		// Derive the original payment type from the acquirer's transaction reference.
		if (originalTransaction != null) {

			String reference = originalTransaction.getAcquirerTransactionReference();
			int splitPos = reference == null ? -1 : reference.indexOf('-');

			// The prefix here is not trimmed. A card category of 2 gives DEBIT; otherwise the
			// fallback below decides.
			if (splitPos > 0) {
				paymentType = originalTransaction.getAcquirerTransactionReference().substring(0, splitPos);
			}
			else  if (originalTransaction.getCard() != null
						&& originalTransaction.getCard().getCategory() == 2){
				paymentType = "DEBIT";	
			}
			else {
				this.log.warn("unknown card type - assuming CREDIT");
			}
		} else {
			this.log.warn("Missing original transaction in reversal/void request from POS");
		}

		if (paymentType == null) {
			// When all else fails, use GIFT for gift actions and CREDIT otherwise.
			paymentType = (request.getAction() == 23
					|| request.getAction() == 22
					|| request.getAction() == 27
					|| request.getAction() == 25)
					? "GIFT"
					: "CREDIT";
		}

		return paymentType;
	}

	@Override
	public XMLElement sendRequestGetResponse() {

		XMLElement resultDoc = super.sendRequestGetResponse();

		if (responseRoot != null) {
			// Other result codes leave the success flag untouched here.
			if ((resultCode == ResultCode.VOIDED || resultCode == ResultCode.APPROVED)) {
				result.setSuccessful(true);
			}
		}
		return resultDoc;
	}

}
