/*
 * Runs one stored-value card request against a payment terminal session. processSVCRequest first
 * opens a session when no products are displayed, finishing any earlier one first if sale state
 * notifications arrive. If the shared result is still successful, it then dispatches on the
 * request action to one payment command. Afterwards it finishes the session or sends a line item
 * update, flags a cancel by the POS and keeps the merchant receipt. The result field is shared
 * state: session and line item steps mark it unavailable, and each payment send replaces it with
 * the command's own result. Protected factory methods create every command, so a subclass can
 * substitute them.
 */
package valrorel.eft.svc;

import java.math.BigDecimal;
import java.util.List;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.pointus.CounterManager;
import valrorel.eft.pointus.PaymentCommand;
import valrorel.eft.pointus.PointUSCore;
import valrorel.eft.pointus.ResultCode;
import valrorel.eft.pointus.RuntimeProperties;
import valrorel.eft.pointus.SessionFinishCommand;
import valrorel.eft.pointus.SessionStartCommand;
import valrorel.eft.pointus.lineitem.LineItemAddCommand;
import valrorel.eft.pointus.lineitem.LineItemDummyProduct;

/**
 * Deals with SVC requests
 */
public class SVCHelper
{
	/**
	 * Shared with every command built by the factory methods below.
	 */
	protected final RuntimeProperties runtimeProperties;
	protected final EPSProperties configProperties;
	protected final CounterManager counterManager;

	private static final EPSLogger log = EPSLogger.getEPSLogger(SVCHelper.class);
	/**
	 * Starts successful and persists across calls to processSVCRequest until a payment send
	 * replaces it with that command's result object.
	 */
	private EPSResult result = new EPSResult(true);

	/**
	 * Stays null until a payment command has been sent.
	 */
	private String[] merchantReceipt;

	/**
	 * Holds the last command sent. It stays null, or keeps its previous value, when the action is
	 * not handled or an unload has a qualifier other than 3.
	 */
	private PaymentCommand paymentCommand = null;

	/**
	 * stores the given properties and counter manager
	 *
	 * @param argConfigProperties EPSProperties
	 */
	public SVCHelper(RuntimeProperties argRuntimeProperties,
		EPSProperties argConfigProperties,
		CounterManager argCounterManager)
	{
		runtimeProperties = argRuntimeProperties;
		configProperties = argConfigProperties;
		counterManager = argCounterManager;
	}

	/**
	 * returns merchantReceipt field
	 * @return String[]
	 */
	public String[] getMerchantReceipt()
	{
		// Null when no payment command has run on this helper.
		return merchantReceipt;
	}

	/**
	 * Process a SVC Request
	 *
	 * @param request EPSRequest
	 * @param displayedProducts List
	 * @param host EPSHost
	 * @param receivingSaleStateNotifications transaction type
	 * @param argTenderLineItemIdAddend
	 * @param argTenders
	 * @return EPSResult
	 */
	public EPSResult processSVCRequest(EPSRequest request, List displayedProducts,
		EPSHost host, boolean receivingSaleStateNotifications,
		List<EPSTender> argTenders, int argTenderLineItemIdAddend)
	{
		log.info("processSVCrequest start ");
		if (receivingSaleStateNotifications)
		{
			log.info("receiving sale state notifications");
		}
		else
		{
			log.info("not receiving sale state notifications");
		}

		// displayedProducts must be non-null. For example, with an empty list and notifications
		// on, the order is finish, start, payment, and no finish afterwards. With notifications
		// off, it is start, payment, finish.
		if (displayedProducts.size() == 0)
		{
			if (receivingSaleStateNotifications)
			{
				log.info("processSVCrequest no displayedProducts attempting session close");

				sendSessionFinishRequest();
			}
			else
			{
				log.info("no session Finish as we are not receiving sale state notifications");
			}

			sendSessionStartRequest(request);
		}

		// A start or finish that reports no session or a busy device sets error 3 and clears
		// success, so the payment is skipped and that result is returned.
		if (result.isSuccessful())
		{
			sendSvcRequest(request, displayedProducts, host, receivingSaleStateNotifications, argTenders, argTenderLineItemIdAddend);
		}

		log.info("processSVCrequest end");

		return result;
	}

	/**
	 * Send a SvcRequest
	 *
	 * @param request EPSRequest
	 * @param displayedProducts List
	 * @param host EPSHost
	 * @param receivingSaleStateNotifications boolean
	 */
	private void sendSvcRequest(EPSRequest request, List displayedProducts,
		EPSHost host, boolean receivingSaleStateNotifications, List<EPSTender> argTenders, int argTenderLineItemIdAddend)
	{
		// dispatch on the request action; other actions are not handled
		switch (request.getAction())
		{
		// Each handled action builds its own command, stores it in paymentCommand and replaces
		// result.
		case 15:
			sendPaymentAddRequest(request, host);
			break;
		case 16:
			// Only qualifier 3 sends an unload. Any other qualifier sends nothing for this action.
			if (request.getActionQualifier() == 3)
			{
				sendPaymentUnloadRequest(request, host);
			}
			break;
		case 17:
			sendBalanceRequest(request, host);
			break;
		case 24:
			sendActivateRequest(request, host);
			break;
		case 26:
			sendDeActivateRequest(request, host);
			break;
		default:
			break;
		}

		// Mirrors the session handling in processSVCRequest: the session opened there is finished
		// here only when notifications are off.
		if (displayedProducts.size() == 0)
		{
			if (!receivingSaleStateNotifications)
			{
				sendSessionFinishRequest();
			}
			else
			{
				log.info("No need to session Finish as line display manager will try and handle it");
			}
		}
		else
		{
			// products are displayed, so send a line item update
			log.info("processSVCrequest displayedProducts present so updating");

			// Sent instead of a session finish; a busy device or missing session marks the result
			// unavailable.
			sendLineItemAddRequest(argTenders, argTenderLineItemIdAddend);
		}

		// flag the result when the payment was cancelled by the POS
		if (PointUSCore.isCancelledByPos(paymentCommand))
		{
			log.info("processSVCrequest isCancelledByPos");
			result.setErrorCode(6);
		}

		// Guards against an action that created no command, in which case the receipt keeps its
		// earlier value.
		if (paymentCommand != null)
		{
			merchantReceipt = paymentCommand.getMerchantReceipt();
		}
	}

	/**
	 * send a Start Session request to POIN
	 *
	 * @param request EPSRequest
	 */
	private void sendSessionStartRequest(EPSRequest request)
	{
		log.info("processSVCrequest sessionStart txnNo " + request.getTransactionNumber());
		SessionStartCommand sessionStartCommand = getSessionStartCommand(request);
		sessionStartCommand.sendRequestGetResponse();

		// Both checks map to error 3 with success cleared. Any other result code leaves result
		// untouched, so processing continues.
		if (sessionStartCommand.getResultCode() == ResultCode.ERROR_NO_SESSION)
		{
			log.info("no session on start - returning unavailable");

			result.setErrorCode(3);
			result.setSuccessful(false);
		}

		if (sessionStartCommand.getResultCode() == ResultCode.DEVICE_BUSY)
		{
			log.info("device busy on start - returning unavailable");

			result.setErrorCode(3);
			result.setSuccessful(false);
		}
	}

	/**
	 * sends a line item add request to the POIN
	 */
	private void sendLineItemAddRequest(List<EPSTender> argTenders, int argTenderLineItemIdAddend)
	{
		// Always uses a dummy product with a total of 10.00 and tax of 0.66, whatever the
		// transaction holds.
		LineItemAddCommand lineItemAddCommand = getLineItemAddCommand(new LineItemDummyProduct(), new BigDecimal("10.00"),
				new BigDecimal("0.66"), runtimeProperties, configProperties,
				argTenders, argTenderLineItemIdAddend);

		lineItemAddCommand.sendRequestGetResponse();

		// Same mapping as for session start: busy device or no session gives error 3,
		// unsuccessful.
		if (lineItemAddCommand.getResultCode() == ResultCode.DEVICE_BUSY)
		{
			log.info("device busy on lineItemAddCommand - returning unavailable");

			result.setErrorCode(3);
			result.setSuccessful(false);
		}

		if (lineItemAddCommand.getResultCode() == ResultCode.ERROR_NO_SESSION)
		{
			log.info("no session on lineItemAddCommand - returning unavailable");

			result.setErrorCode(3);
			result.setSuccessful(false);
		}
	}

	/**
	 * sends a session finish request to the POIN
	 */
	private void sendSessionFinishRequest()
	{
		log.info("processSVCrequest no displayedProducts - sessionFinish");
		log.info("session Finish");

		SessionFinishCommand sessionFinishCommand = getSessionFinishCommand();
		sessionFinishCommand.sendRequestGetResponse();

		// A finish that fails this way after a payment overwrites that payment's success on the
		// result the caller receives.
		if (sessionFinishCommand.getResultCode() == ResultCode.DEVICE_BUSY)
		{
			log.info("device busy on finish - returning unavailable");

			result.setErrorCode(3);
			result.setSuccessful(false);
		}

		if (sessionFinishCommand.getResultCode() == ResultCode.ERROR_NO_SESSION)
		{
			log.info("no session on finish - returning unavailable");

			result.setErrorCode(3);
			result.setSuccessful(false);
		}
	}

	/**
	 * sends a svcBalanceRequest to the POIN
	 *
	 * @param request EPSRequest
	 */
	private void sendBalanceRequest(EPSRequest request, EPSHost host)
	{
		log.info("svc balance");
		paymentCommand = getPaymentBalanceCommand(request, runtimeProperties, configProperties);

		// A non-null document means a response was obtained. Any error code except 3 on the
		// command's result lets the host display its text.
		if (paymentCommand.sendRequestGetResponse() != null)
		{
			// When the balance is null, the result code is shown in its place. For example,
			// response text "OK" with no balance and code 5 displays "OK 5".
			if (paymentCommand.getResult().getErrorCode() != 3)
			{
				// show the balance, or the result code when there is none
				host.display(paymentCommand.getResponseText() +
					" " + (paymentCommand.getResult().getBalance() == null
					? ("" + paymentCommand.getResultCode())
					: paymentCommand.getResult().getBalance()));
			}
		}
		else
		{
			log.info("SVCHelper communication error");
			result.setErrorCode(10);
		}

		// Replaces the shared result even after a communication error, so the caller sees the
		// command's own result.
		result = paymentCommand.getResult();
	}

	/**
	 * sends a cardActivateRequest to the POIN
	 *
	 * @param request EPSRequest
	 */
	private void sendActivateRequest(EPSRequest request, EPSHost host)
	{
		log.info("card activate");
		paymentCommand = getPaymentActivateCommand(request);
		// Unlike the balance path, this uses the two-argument display with true, and a missing
		// balance leaves only the response text and a trailing space.
		if (paymentCommand.sendRequestGetResponse() != null)
		{
			if (paymentCommand.getResult().getErrorCode() != 3)
			{
				host.display(paymentCommand.getResponseText() +
					" " + (paymentCommand.getResult().getBalance() == null
					? ""
					: paymentCommand.getResult().getBalance()), true);
			}
		}
		else
		{
			log.info("SVCHelper communication error - cardActivate");
			result.setErrorCode(10);
		}

		result = paymentCommand.getResult();
	}

	/**
	 * sends a cardStopRequest to the POIN
	 *
	 * @param request EPSRequest
	 */
	private void sendDeActivateRequest(EPSRequest request, EPSHost host)
	{
		log.info("card stop");
		// The deactivate command also treats a voided result as success and reads any cashback
		// amount into its result.
		paymentCommand = getPaymentDeactivateCommand(request);
		if (paymentCommand.sendRequestGetResponse() != null)
		{
			if (paymentCommand.getResult().getErrorCode() != 3)
			{
				host.display(paymentCommand.getResponseText() +
					" " + (paymentCommand.getResult().getBalance() == null
					? ""
					: paymentCommand.getResult().getBalance()), true);
			}
		}
		else
		{
			log.info("SVCHelper communication error - cardStop");
			result.setErrorCode(10);
		}

		result = paymentCommand.getResult();
	}

	/**
	 * sends a giftCardAddRequest to the POIN
	 *
	 * @param request EPSRequest
	 */
	private void sendPaymentAddRequest(EPSRequest request, EPSHost host)
	{
		log.info("svc add");
		// Same display and result handling as activation, but for an add-value command carrying
		// the request value.
		paymentCommand = getPaymentAddCommand(request);
		if (paymentCommand.sendRequestGetResponse() != null)
		{
			if (paymentCommand.getResult().getErrorCode() != 3)
			{
				host.display(paymentCommand.getResponseText() +
					" " + (paymentCommand.getResult().getBalance() == null
					? ""
					: paymentCommand.getResult().getBalance()), true);
			}
		}
		else
		{
			log.info("SVCHelper communication error - cardAdd");
			result.setErrorCode(10);
		}

		result = paymentCommand.getResult();
	}

	/**
	 * sends a giftCardUnloadRequest to the POIN
	 *
	 * @param request EPSRequest
	 */
	private void sendPaymentUnloadRequest(EPSRequest request, EPSHost host)
	{
		log.info("svc deduct");
		paymentCommand = getPaymentUnloadCommand(request);

		// Unlike the other payment sends, nothing is shown on the host here, only the
		// communication error is logged.
		if (paymentCommand.sendRequestGetResponse() == null)
		{
			log.info("SVCHelper communication error - cardDeduct");
			result.setErrorCode(10);
		}

		// The command's result carries any cashback read from the response.
		result = paymentCommand.getResult();
	}

	// protected factory methods, overridable by subclasses

	protected LineItemAddCommand getLineItemAddCommand(EPSProduct product,
		BigDecimal argTotalValue, BigDecimal argTotalTax,
		RuntimeProperties argRuntimeProperties,
		EPSProperties argConfigProperties, List<EPSTender> argTenders,
		int argTenderLineItemIdAddend)
	{
		// Builds from the fixed dummy product, 10.00 and 0.66 and the helper's own properties, so
		// the product, value, tax and property arguments do not change the command.
		return new LineItemAddCommand(new LineItemDummyProduct(), new BigDecimal("10.00"),
			new BigDecimal("0.66"), runtimeProperties, configProperties,
			argTenders, argTenderLineItemIdAddend, counterManager);
	}

	protected PaymentActivateCommand getPaymentActivateCommand(EPSRequest request)
	{
		return new PaymentActivateCommand(request, runtimeProperties, configProperties, counterManager);
	}

	protected PaymentAddCommand getPaymentAddCommand(EPSRequest request)
	{
		return new PaymentAddCommand(request, runtimeProperties, configProperties, counterManager);
	}

	protected PaymentCommand getPaymentBalanceCommand(EPSRequest request,
		RuntimeProperties argRuntimeProperties,
		EPSProperties argConfigProperties)
	{
		// The property arguments are not used; the helper's fields and counter manager are passed
		// instead.
		return new PaymentBalanceCommand(request, runtimeProperties, configProperties, counterManager);
	}

	protected PaymentDeactivateCommand getPaymentDeactivateCommand(EPSRequest request)
	{
		return new PaymentDeactivateCommand(request, runtimeProperties, configProperties, counterManager);
	}

	protected PaymentUnloadCommand getPaymentUnloadCommand(EPSRequest request)
	{
		return new PaymentUnloadCommand(request, runtimeProperties, configProperties, counterManager);
	}

	protected SessionFinishCommand getSessionFinishCommand()
	{
		return new SessionFinishCommand(runtimeProperties, configProperties, counterManager);
	}

	protected SessionStartCommand getSessionStartCommand(EPSRequest argRequest)
	{
		// The transaction number is passed to the session start as text.
		return new SessionStartCommand(argRequest.getTransactionNumber() + "",
			runtimeProperties, configProperties, counterManager);
	}
}
