/*
 * Sends an AUTH payment request and maps the reply onto the shared result. buildRequest writes the
 * command, amount, payment type, bank data, tax details and customer code, and adds MAC
 * authentication last. sendRequestGetResponse then interprets resultCode.
 */
package valrorel.eft.pointus;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.opi.messages.xml.XMLElement;

public class PaymentAuthCommand extends PaymentCommand {

	public PaymentAuthCommand(EPSRequest argRequest, RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties,
			CounterManager argCounterManager) {
		super(argRequest, argRuntimeProperties, argConfigProperties, argCounterManager);
	}
	
	@Override
	public void buildRequest() {

		super.initialiseXML();

		addElement(requestRoot, "COMMAND", "AUTH");
		addAmount();
		addPaymentType();
		
		addBankUserData();
		addTaxAmount();
		addTaxIndicator();
		addCustomerCode();

		addMACAuthentication();
	}

	@Override
	public XMLElement sendRequestGetResponse() {

		XMLElement resultDoc = super.sendRequestGetResponse();
		if (responseRoot != null) {
			// Captured and approved both count as success. Only those codes and declined call
			// buildResponse, so any other code leaves the result's success flag and fields
			// untouched here.
			switch(resultCode){
				// approved result codes
				case ResultCode.CAPTURED:
				case ResultCode.APPROVED:
					result.setSuccessful(true);
					buildResponse();
					break;
				// declined
				case ResultCode.DECLINED:
					result.setSuccessful(false);
					buildResponse();
					break;
				default:
					break;
			}
		} else {
			// something went wrong in processing - see resultText for messages
			result.setErrorCode(10);// communication error
		}

		return resultDoc;
		
	}
}
