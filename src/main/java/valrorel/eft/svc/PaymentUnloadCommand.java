package valrorel.eft.svc;

import java.math.BigDecimal;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.pointus.CounterManager;
import valrorel.eft.pointus.PaymentCommand;
import valrorel.eft.pointus.ResultCode;
import valrorel.eft.pointus.RuntimeProperties;

/**
 * Initiates a PaymentRequest Unload (Deduct)
 */

public class PaymentUnloadCommand extends PaymentCommand
{
	/**
	 * Constructor
	 *
	 * @param argRequest the primary system request
	 */
	public PaymentUnloadCommand(EPSRequest argRequest,
		RuntimeProperties argRuntimeProperties,
		EPSProperties argConfigProperties,
		CounterManager argCounterManager)
	{
		super(argRequest, argRuntimeProperties, argConfigProperties, argCounterManager);
	}

	/**
	 * Builds the request
	 *
	 */
	public void buildRequest()
	{
		super.initialiseXML();
		// Sends GIFT_CLOSE with no TRANS_AMOUNT, so the request carries no amount of its own.
		addElement(requestRoot, "COMMAND", "GIFT_CLOSE");
		addElement(requestRoot, "PAYMENT_TYPE", getPaymentType());
		addElement(requestRoot, "MANUAL_ENTRY", "FALSE");
		addMACAuthentication();
	}

	/**
	 * builds the response, then sets the cashBackDetails
	 */
	public void buildResponse()
	{
		super.buildResponse();
		// Cashback is read after the base response is built, so it is set on the result last.
		setResultCashBackDetails();
	}

	/**
	 * gets the result card Category from the response, sets it in the result (class variable)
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
	 * align result cashBack from the response (called from buildResponse)
	 */
	public void setResultCashBackDetails()
	{
		String value = getChildText(responseRoot, "CASHBACK_AMNT");
		// Only parsed once isPopulated accepts it; a non-numeric string would make the BigDecimal
		// constructor throw NumberFormatException.
		if (isPopulated(value, "CASHBACK_AMNT"))
		{
			result.setCashback(new BigDecimal(value));
		}
	}

	/**
	 * returns the paymentType
	 */
	public String getPaymentType()
	{
		return "GIFT";
	}

	/**
	 * sends the request and builds the response
	 */
	public XMLElement sendRequestGetResponse()
	{
		XMLElement resultDoc = super.sendRequestGetResponse();
		if (responseRoot != null)
		{
			// Declines still build the response, which also fills cashback; other codes leave the
			// result as the base command set it.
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
			result.setErrorCode(10);
		}
		return resultDoc;
	}


}
