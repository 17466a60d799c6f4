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
 * Initiates a PaymentRequest DeActivate
 */
public class PaymentDeactivateCommand extends PaymentCommand
{
	/**
	 * Constructor
	 *
	 * @param argRequest the primary system request
	 */
	public PaymentDeactivateCommand(EPSRequest argRequest,
			RuntimeProperties argRuntimeProperties,
			EPSProperties argConfigProperties,
			CounterManager argCounterManager)
	{
		super(argRequest, argRuntimeProperties, argConfigProperties, argCounterManager);
	}

	/**
	 * builds the request
	 *
	 */
	public void buildRequest()
	{
		super.initialiseXML();
		// No TRANS_AMOUNT is sent for a deactivate.
		addElement(requestRoot, "COMMAND", "DEACTIVATE");
		addElement(requestRoot, "PAYMENT_TYPE", getPaymentType());
		addElement(requestRoot, "MANUAL_ENTRY", "FALSE");
		addMACAuthentication();
	}

	/**
	 * builds the response, then sets result cash back details from XML
	 */
	public void buildResponse()
	{
		super.buildResponse();
		// Cashback is read after the base response is built, so it is set on the result last.
		setResultCashBackDetails();
	}

	/**
	 * set result card category based on response
	 */
	protected void setResultCardCategory()
	{
		String paymentMedia = getChildText(responseRoot, "PAYMENT_MEDIA");
		if ("GIFT".equals(paymentMedia))
		{
			// gift card category
			result.getCard().setCategory(8);
		}
	}

	/**
	* set result cash back details from the response
	*/
	public void setResultCashBackDetails()
	{
		String value = getChildText(responseRoot, "CASHBACK_AMNT");
		// Only parsed once isPopulated accepts it; a non-numeric string would make the BigDecimal
		// constructor throw NumberFormatException. For example "5.00" gives 5.00 with scale 2.
		if (isPopulated(value, "CASHBACK_AMNT"))
		{
			result.setCashback(new BigDecimal(value));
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
	 * sends request and gets response
	 */
	public XMLElement sendRequestGetResponse()
	{
		XMLElement resultDoc = super.sendRequestGetResponse();
		if (responseRoot != null)
		{
			switch (resultCode)
			{
			case ResultCode.CAPTURED:
			case ResultCode.APPROVED:
			// VOIDED counts as success here only; the other gift commands treat it like any
			// unlisted code.
			case ResultCode.VOIDED:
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
