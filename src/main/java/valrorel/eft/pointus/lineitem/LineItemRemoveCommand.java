/*
 * Builds a REMOVE line-item request for one line number, with the running tax and transaction
 * totals given to the constructor and MAC authentication added last. When removeOfferLineItem is
 * set, the request names both a merchandise line and the offer line that follows it; otherwise it
 * names just the single line ID.
 */
package valrorel.eft.pointus.lineitem;

import java.math.BigDecimal;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.pointus.CounterManager;
import valrorel.eft.pointus.RuntimeProperties;

public class LineItemRemoveCommand extends LineItemCommand {
	protected final int lineNumber;
	protected final boolean removeOfferLineItem;
	protected final BigDecimal discount;
	
	protected static final EPSLogger LOG = EPSLogger.getEPSLogger(LineItemRemoveCommand.class);
	public LineItemRemoveCommand(int argLineNumber,
			BigDecimal argTotalValue, BigDecimal argTotalTax,
			RuntimeProperties argRuntimeProperties,
			EPSProperties argConfigProperties, CounterManager argCounterManager,
			boolean removeOfferLineItem, BigDecimal discount) {
		super(argRuntimeProperties, argConfigProperties, argCounterManager);

		lineNumber=argLineNumber;
		totalValue=argTotalValue;
		totalTax=argTotalTax;
		
		this.removeOfferLineItem = removeOfferLineItem;
		this.discount = discount;
	}

	public void buildRequest() {
		super.initialiseXML();
		addElement(requestRoot, "COMMAND", "REMOVE");

		// Offer mode takes the offer to be on the next line: for lineNumber 4, MERCHANDISE gets
		// LINE_ITEM_ID 4 and OFFER gets 5.
		if (removeOfferLineItem) {
			XMLElement lineItems = addElement(requestRoot, "LINE_ITEMS");
			XMLElement merchandise = addElement(lineItems, "MERCHANDISE");
			addElement(merchandise, "LINE_ITEM_ID", ""+lineNumber);
			XMLElement offer = addElement(lineItems, "OFFER");
			addElement(offer, "LINE_ITEM_ID", ""+(lineNumber+1));
			if (discount != null) {
				addElement(offer, "OFFER_AMOUNT", ""+discount);
			} else {
				// A missing discount is only logged, so the request is still built without an
				// OFFER_AMOUNT.
				LOG.error("Removing an OFFER line item requires the offer amount but is missing");
			}
		} else {
			addElement(requestRoot, "LINE_ITEM_ID", ""+lineNumber);
		}
		// The totals are turned into text by string concatenation, so a null total is written as
		// the text "null".
		addElement(requestRoot, "RUNNING_TAX_AMOUNT", ""+totalTax);
		addElement(requestRoot, "RUNNING_TRANS_AMOUNT", ""+totalValue);
		addMACAuthentication();
	}
	
	public boolean isRemoveOfferLineItem() {
		return removeOfferLineItem;
	}

	public BigDecimal getDiscount() {
		return discount;
	}
}
