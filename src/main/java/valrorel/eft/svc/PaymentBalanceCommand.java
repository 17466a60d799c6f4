package valrorel.eft.svc;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.pointus.CounterManager;
import valrorel.eft.pointus.PaymentCommand;
import valrorel.eft.pointus.ResultCode;
import valrorel.eft.pointus.RuntimeProperties;

/**
 * Initiates a PaymentRequest Balance
 */
public class PaymentBalanceCommand extends PaymentCommand
{
	/**
	 * Constructor
	 *
	 * @param request the primary system request
	 */
	public PaymentBalanceCommand(EPSRequest request,
			RuntimeProperties argRuntimeProperties,
			EPSProperties argConfigProperties,
			CounterManager argCounterManager)
	{
		super(request, argRuntimeProperties, argConfigProperties, argCounterManager);
	}

	/**
	 * builds the XML request which will be sent to the POI
	 *
	 */
	public void buildRequest()
	{
		super.initialiseXML();
		addElement(requestRoot, "COMMAND", "BALANCE");
		addElement(requestRoot, "PAYMENT_TYPE", getPaymentType());
		// Unlike the other gift commands, no amount is sent, and manual entry comes from
		// addManualEntry rather than a fixed FALSE.
		addManualEntry();
		addMACAuthentication();
	}

	/**
	 * Get the card category from the payment response
	 * set result card Category
	 * if the card category is gift then the category is 8
	 */
	protected void setResultCardCategory()
	{
		String paymentMedia = getChildText(responseRoot, "PAYMENT_MEDIA");
		// Constant-first equals stays false when PAYMENT_MEDIA is missing.
		if ("GIFT".equals(paymentMedia))
		{
			result.getCard().setCategory(8);
		}
	}

	/**
	 * Returns the specific paymentType applicable to the payment Command
	 *
	 * @return String
	 */
	public String getPaymentType()
	{
		return "GIFT";
	}

	/**
	 * Sends the request and performs response
	 *
	 * @return XMLElement
	 */
	public XMLElement sendRequestGetResponse()
	{
		XMLElement resultDoc = super.sendRequestGetResponse();
		if (responseRoot != null)
		{
			// Declines also build the response so the balance details reach the result; unlisted
			// codes do neither.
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
			// When no response arrives the result carries error code 10 and nothing is built from
			// it.
			result.setErrorCode(10);
		}

		return resultDoc;
	}
}
