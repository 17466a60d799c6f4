/*
 * Sends a TOKEN_QUERY with MAC authentication and no transaction request. On an APPROVED reply it
 * copies the returned card token into a new card on the result, plus the account number when
 * present.
 */
package valrorel.eft.pointus;

import valrorel.eft.common.Utils;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;

public class PaymentTokenCommand extends PaymentCommand {

	public PaymentTokenCommand(RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties,
			CounterManager argCounterManager) {
		super(null /* no request */, argRuntimeProperties, argConfigProperties, argCounterManager);
	}

	@Override
	public void buildRequest() {
		super.initialiseXML();
		this.addElement(requestRoot, "COMMAND", "TOKEN_QUERY");
		this.addMACAuthentication();
	}

	@Override
	public XMLElement sendRequestGetResponse() {

		XMLElement resultDoc = super.sendRequestGetResponse();

		if (responseRoot != null) {
			switch (resultCode) {
			case ResultCode.APPROVED:
				buildResponse();
				break;
			}
		}
		return resultDoc;
	}

	@Override
	public void buildResponse() {

		// Success needs a non-empty CARD_TOKEN even when the code is APPROVED. Without one, only
		// an error is logged and the result gets no card.
		String value = getToken();
		
		if (Utils.isNullOrEmpty(value)) {
			this.log.error("Missing CARD_TOKEN");
		}
		else {
			result.setSuccessful(true);
	
			result.setCard(new EPSCard());
			result.getCard().setToken(value);
	
			value = getChildText(responseRoot, "ACCT_NUM");
			if (isPopulated(value, "ACCT_NUM")) {
				result.getCard().setPan(value);
				
			}
		}	
	}

	@Override
	public String getPaymentType() {
		// No payment type is supplied for a token query.
		return null;
	}
}
