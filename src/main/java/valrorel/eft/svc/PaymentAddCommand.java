package valrorel.eft.svc;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.pointus.CounterManager;
import valrorel.eft.pointus.PaymentCommand;
import valrorel.eft.pointus.ResultCode;
import valrorel.eft.pointus.RuntimeProperties;

/**
 * Initiates a PaymentRequest AddValue
 */

public class PaymentAddCommand extends PaymentCommand
{
	/**
	 * Constructor
	 *
	 * @param argRequest the primary system request
	 */
	public PaymentAddCommand(EPSRequest argRequest,
		RuntimeProperties argRuntimeProperties,
		EPSProperties argConfigProperties,
		CounterManager argCounterManager)
	{
		super(argRequest, argRuntimeProperties, argConfigProperties, argCounterManager);
	}

	/**
	 * build the request
	 *
	 */
	public void buildRequest()
	{
		super.initialiseXML();
		// Same shape as activate: a fixed MANUAL_ENTRY of FALSE and the request value as
		// TRANS_AMOUNT.
		addElement(requestRoot, "COMMAND", "ADD_VALUE");
		addElement(requestRoot, "PAYMENT_TYPE", getPaymentType());
		addElement(requestRoot, "TRANS_AMOUNT", request.getValue() + "");
		addElement(requestRoot, "MANUAL_ENTRY", "FALSE");
		addMACAuthentication();
	}

	/**
	 * Gets the card category from the payment response
	 * define the card category
	 */
	protected void setResultCardCategory()
	{
		String paymentMedia = getChildText(responseRoot, "PAYMENT_MEDIA");
		// Constant-first equals stays false when PAYMENT_MEDIA is missing.
		if ("GIFT".equals(paymentMedia))
		{
			// gift card category
			result.getCard().setCategory(8);
		}
	}

	/**
	 * Returns the payment type of this command
	 */
	public String getPaymentType()
	{
		return "GIFT";
	}

	/**
	 * send the request and build the response
	 */
	public XMLElement sendRequestGetResponse()
	{
		XMLElement resultDoc = super.sendRequestGetResponse();
		if (responseRoot != null)
		{
			// Declines still build the response so its details reach the result; other codes skip
			// buildResponse and leave successful unset here.
			switch (resultCode)
			{
			case ResultCode.CAPTURED:
			case ResultCode.APPROVED:
			case ResultCode.COMPLETED:
				result.setSuccessful(true);
				buildResponse();
				break;
			case ResultCode.DECLINED:
				result.setSuccessful(false);
				buildResponse();
				break;
			default:
				break;
			}
		}
		else
		{
			// Error code 10 marks a missing response; SVCHelper uses the same code for a
			// communication error.
			result.setErrorCode(10);
		}
		return resultDoc;
	}


}
