/*
 * Builds a REMOVE line-item request in one of two shapes: a bare LINE_ITEM_ID, or a LINE_ITEMS
 * block that names the merchandise line and the offer line after it. The constructor fixes the
 * line number, running totals, offer flag and discount, and buildRequest turns them into XML.
 * sendRequestGetResponse returns the inherited exchange's result unchanged.
 */
package valrorel.eft.pointus;

import java.math.BigDecimal;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;

public class LineItemRemoveCommand extends LineItemCommand {
	
	private final int lineNumber;
	private final boolean removeOfferLineItem;
	private final BigDecimal discount;
	private static final EPSLogger LOG = EPSLogger.getEPSLogger(LineItemRemoveCommand.class);
	
	public LineItemRemoveCommand(int argLineNumber, BigDecimal argTotalValue, BigDecimal argTotalTax,
			RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties, CounterManager argCounterManager, 
			boolean removeOfferLineItem, BigDecimal discount) {

		super(argRuntimeProperties, argConfigProperties, argCounterManager);

		lineNumber = argLineNumber;
		
		totalValue = argTotalValue;
		totalTax = argTotalTax;
		
		this.removeOfferLineItem = removeOfferLineItem;
		this.discount = discount;
		
	}

	@Override
	public void buildRequest() {

		super.initialiseXML();
		
		addElement(requestRoot, "COMMAND", "REMOVE");
		
		if(removeOfferLineItem){
			//build a more complex line_items block when removing a single merchandise item that has an OFFER
			//Note : THIS ONLY SUPPORTS A SINGLE OFFER
			XMLElement lineItems = addElement(requestRoot,"LINE_ITEMS");
			XMLElement merchandise = addElement(lineItems, "MERCHANDISE");
			
			addElement(merchandise, "LINE_ITEM_ID", lineNumber + "");
			//Ordering of elements is important
			XMLElement offer = addElement(lineItems, "OFFER");
			addElement(offer, "LINE_ITEM_ID", (lineNumber+1) + "");
			if(discount!=null){
				addElement(offer, "OFFER_AMOUNT", discount +"");
			}else{
				// A missing discount is only logged; the OFFER element is still sent, just without
				// an OFFER_AMOUNT child.
				LOG.error("Removing an OFFER line item requires the offer amount but is missing");
			}
			
		}else{
			addElement(requestRoot,"LINE_ITEM_ID", lineNumber + "");
		}
		
		addElement(requestRoot,"RUNNING_TAX_AMOUNT", totalTax + "");
		addElement(requestRoot,"RUNNING_TRANS_AMOUNT", totalValue + "");
		
		addMACAuthentication();
				
	}

	@Override
	public XMLElement sendRequestGetResponse() {
		
		XMLElement resultDoc = super.sendRequestGetResponse();
		if (responseRoot != null) {
		}
		return resultDoc;
		
	}

	/**
	 * These are read-only views of the constructor's offer flag and discount; both fields are
	 * final.
	 */
	public boolean isRemoveOfferLineItem() {
		return removeOfferLineItem;
	}

	public BigDecimal getDiscount() {
		return discount;
	}	
}
