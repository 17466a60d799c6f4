/*
 * Builds an OVERRIDE line-item request: the constructor captures the product, its line number and
 * the running basket totals, and buildRequest writes them as XML under requestRoot.
 * sendRequestGetResponse simply defers to the inherited exchange. buildRequest must run before
 * sending, because it is what fills the request.
 */
package valrorel.eft.pointus;

import java.math.BigDecimal;

import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;

public class LineItemOverrideCommand extends LineItemCommand {

	private EPSProduct product;
	private int lineNumber;
	
	public LineItemOverrideCommand(EPSProduct argProduct, int argLineNumber, BigDecimal argTotalValue, BigDecimal argTotalTax,
			RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties, CounterManager argCounterManager) {

		super(argRuntimeProperties, argConfigProperties, argCounterManager);
		
		product = argProduct;
		lineNumber = argLineNumber;
		
		totalValue = argTotalValue;
		totalTax = argTotalTax;
		
	}

	@Override
	public void buildRequest() {

		super.initialiseXML();

		addElement(requestRoot, "COMMAND", "OVERRIDE");

		XMLElement lineItems = addElement(requestRoot,"LINE_ITEMS");
		XMLElement merchandise = addElement(lineItems, "MERCHANDISE");

		addElement(merchandise, "LINE_ITEM_ID", lineNumber + "");
		// intValue truncates the quantity, so a fractional quantity such as 1.5 is sent as 1.
		addElement(merchandise, "QUANTITY", product.getQuantity().intValue() + "");
		addElement(merchandise, "UNIT_PRICE", product.getUnitPrice() + "");
		addElement(merchandise, "EXTENDED_PRICE", product.getValue() + "");
		
		addElement(requestRoot,"RUNNING_TAX_AMOUNT", totalTax + "");
		// The running totals are written as the caller gave them; concatenating a null total
		// produces the text "null".
		addElement(requestRoot,"RUNNING_TRANS_AMOUNT", totalValue + "");
		
		addMACAuthentication();
				
	}

	@Override
	public XMLElement sendRequestGetResponse() {

		return super.sendRequestGetResponse();
		
	}
}
