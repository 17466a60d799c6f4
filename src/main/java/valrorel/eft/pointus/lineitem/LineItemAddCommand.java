package valrorel.eft.pointus.lineitem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.pointus.CounterManager;
import valrorel.eft.pointus.RuntimeProperties;

/**
 * Handle a CCV Point LINE_ITEM ADD command.
 */
public class LineItemAddCommand extends LineItemCommand
{
    /**
     * Key passed to Text.translate for the description of the tenders header line.
     */
    public static final String TXT_TENDER_HEADER = "TXT_TENDER_HEADER"; 
    private List<EPSProduct> products;
    private final List<EPSTender> tenders;
    /**
     * Added, plus one, to each tender's own line item id, except the header and blank separator
     * lines, which keep theirs.
     */
    private final int tenderLineItemIdAddend;
    
    /**
     * Constructor supplying a product List.
     * @param products                  product details
     * @param argTotalValue             transaction total
     * @param argTotalTax               tax element of transaction total
     * @param argRuntimeProperties      runtime properties
     * @param argConfigProperties       configuration properties
     * @param argTenders                a list of tenders captured by POS
     * @param argTenderLineItemIdAddend lineItemId offset of the tenders
     * (ensures no conflict with product lineItemId values)
     * @param argCounterManager         the counter manager
     */
    public LineItemAddCommand(
        final List<EPSProduct> products,
        BigDecimal argTotalValue,
        BigDecimal argTotalTax,
        RuntimeProperties argRuntimeProperties,
        EPSProperties argConfigProperties, 
        final List<EPSTender> argTenders,
        final int argTenderLineItemIdAddend, 
        final CounterManager argCounterManager)
    {
        super(argRuntimeProperties, argConfigProperties, argCounterManager);
        this.products = products;
        this.totalValue = argTotalValue;
        this.totalTax = argTotalTax;
        this.tenders = argTenders;
        this.tenderLineItemIdAddend = argTenderLineItemIdAddend;
    }
    
    /**
     * Constructor supplying a single product.
     * @param product                   product details
     * @param argTotalValue             transaction total
     * @param argTotalTax               tax element of transaction total
     * @param argRuntimeProperties      runtime properties
     * @param argConfigProperties       configuration properties
     * @param argTenders                a list of tenders captured by POS
     * @param argTenderLineItemIdAddend lineItemId offset of the tenders
     * (ensures no conflict with product lineItemId values)
     * @param argCounterManager         the counter manager
     */
    public LineItemAddCommand(
        final EPSProduct product,
        BigDecimal argTotalValue,
        BigDecimal argTotalTax,
        RuntimeProperties argRuntimeProperties,
        EPSProperties argConfigProperties,
        final List<EPSTender> argTenders, 
        final int argTenderLineItemIdAddend, 
        final CounterManager argCounterManager)
    {
        // Delegates with a new list so the product can be added below; the list constructor keeps
        // the caller's list as given.
        this(
            new ArrayList<EPSProduct>(), argTotalValue, argTotalTax, 
            argRuntimeProperties, argConfigProperties, argTenders, 
            argTenderLineItemIdAddend, argCounterManager);
        products.add(product);
    }
    
    /**
     * Build the XML request.
     */
    public void buildRequest()
    {
        // Puts FUNCTION_TYPE LINE_ITEM in place before COMMAND and the running totals.
        super.initialiseXML();
        
        addElement(requestRoot, "COMMAND", "ADD"); //$NON-NLS-1$ //$NON-NLS-2$
        addElement(requestRoot, "RUNNING_TAX_AMOUNT", ""+totalTax); //$NON-NLS-1$
        addElement(requestRoot, "RUNNING_TRANS_AMOUNT", ""+totalValue); //$NON-NLS-1$
        
        XMLElement lineItems = addElement(requestRoot, "LINE_ITEMS"); //$NON-NLS-1$

        for (int i = 0; i < products.size(); i++)
        {
            final EPSProduct product = products.get(i);
            
            final XMLElement merchandise = addElement(
                lineItems, "MERCHANDISE"); //$NON-NLS-1$
    
            addElement(merchandise, "LINE_ITEM_ID",    //$NON-NLS-1$
                ""+product.getLineItem()); //$NON-NLS-1$
            
            // dummy products (line item ids from 900000) carry no further details
            if (product.getLineItem() < 900000)
            {
                BigDecimal unitPrice = product.getUnitPrice();
                
                // Extra decimals are cut, not rounded: with 2dp, 1.239 becomes 1.23 and -1.239
                // becomes -1.23. Only the unit price is cut here; EXTENDED_PRICE is sent as given.
                if (unitPrice.scale() > EFTLink.getMonetaryDP())
                {
                    log.info("unit price " + product.getUnitPrice() + 
                        " invalid for Point - setting to " + 
                        EFTLink.getMonetaryDP() + "dp");
    
                    unitPrice = unitPrice.setScale(
                        EFTLink.getMonetaryDP(), BigDecimal.ROUND_DOWN);
                }
                
                addElement(merchandise, "UNIT_PRICE",   //$NON-NLS-1$
                    ""+unitPrice); //$NON-NLS-1$
    
                addElement(merchandise, "DESCRIPTION",   //$NON-NLS-1$
                    product.getDescription() == null ? "" : //$NON-NLS-1$
                        product.getDescription()); //$NON-NLS-1$
                
                // Reference kept so the text can be replaced by the original value when a discount
                // or override applies.
                XMLElement extendedPrice = addElement(merchandise, "EXTENDED_PRICE",   //$NON-NLS-1$
                    ""+product.getValue()); //$NON-NLS-1$
                
                int quantity;
                
                try
                {
                    // setScale(0) throws when the quantity has a non-zero fraction, e.g. 1.5,
                    // while 2.0 gives 2. Any exception falls back to 1. The sign is dropped, so -2
                    // is sent as 2.
                    quantity = product.getQuantity().setScale(0).abs().intValue();
                }
                catch (Exception e)
                {
                    log.info("quantity " + product.getQuantity() + 
                        " invalid for Point - setting to 1");
                
                    quantity = 1;
                }
                
                addElement(merchandise, "QUANTITY",   //$NON-NLS-1$
                    ""+quantity); //$NON-NLS-1$
                
                // price override and line item discounts
                if (product.getOriginalValue() != null &&
                    product.getValue().compareTo(product.getOriginalValue()) != 0)
                {   
                    // set extended price on the merchandise line to be the original price
                    extendedPrice.setText(product.getOriginalValue() + "");
                    
                	// enter a line item coupon offer for the discount amount
                	XMLElement offer = addElement(
                        lineItems, "OFFER");
                
                	addElement(offer, "TYPE", "OTHER_COUPON"); //$NON-NLS-1$ //$NON-NLS-2$
            
                	// Uses the product id plus one, so product line item ids need a gap of at
                	// least two to avoid clashes.
                	addElement(offer, "LINE_ITEM_ID",      //$NON-NLS-1$ //$NON-NLS-2$
                        (product.getLineItem() + 1) + ""); //$NON-NLS-1$
                
                	addElement(offer, "DESCRIPTION",       //$NON-NLS-1$ //$NON-NLS-2$
                        Text.translate("TXT_DISCOUNT_DESCRIPTION"));
                
                	// Always positive. Original 10.00 with value 8.00 gives 2.00, and a raise to
                	// 12.00 also gives 2.00.
                	addElement(offer, "OFFER_AMOUNT",      //$NON-NLS-1$ //$NON-NLS-2$
                        product.getOriginalValue().
                            subtract(product.getValue()).abs() + "");
                
                	// Links the offer to the merchandise line it discounts.
                	addElement(offer, "OFFER_LINE_ITEM",   //$NON-NLS-1$ //$NON-NLS-2$
                        product.getLineItem() + "");
                
                	addElement(offer, "FONT_COL_VALUE",    //$NON-NLS-1$ //$NON-NLS-2$
                        "FF0000"); //$NON-NLS-1$
                }
            }
        }
        
        // add tenders captured by POS as dummy products
        if (tenders != null && !tenders.isEmpty())
        {
            // Each tender becomes a MERCHANDISE line with no UNIT_PRICE or QUANTITY.
            for (EPSTender tender : tenders) 
            {   
                final XMLElement dummyMerchandise = addElement(
                    lineItems, "MERCHANDISE"); //$NON-NLS-1$
                
                BigDecimal tenderAmt = tender.getValue();
                
                // Same truncation as the unit price, e.g. 5.005 becomes 5.00 at 2dp.
                if (tenderAmt.scale() > EFTLink.getMonetaryDP())
                {
                    log.info("tender amount " + tender.getValue() + 
                        " invalid for Point - setting to " + 
                        EFTLink.getMonetaryDP() + "dp");
        
                    tenderAmt = tenderAmt.setScale(
                        EFTLink.getMonetaryDP(), BigDecimal.ROUND_DOWN);
                }

                // offset the line item id to prevent tender and product
                // lineItemId values clashing
                int lineItem = tender.getLineItem();
                
                if (!"BlankLineSeparatorID".equals(tender.getId()) &&
                    !"TendersHeaderID".equals(tender.getId()))
                {
                	lineItem = lineItem + tenderLineItemIdAddend + 1;
                }
                
                addElement(dummyMerchandise, "LINE_ITEM_ID", 
                	"" + lineItem); //$NON-NLS-1$
                
                // Created empty; a blank separator line keeps the empty description and gets no
                // price.
                XMLElement description = addElement(dummyMerchandise, "DESCRIPTION"); //$NON-NLS-1$
                
                if ("TendersHeaderID".equals(tender.getId()))
                {
                	description.setText(Text.translate(TXT_TENDER_HEADER));
                	// The header line carries no EXTENDED_PRICE.
                	continue;
                }
                
                if (!"BlankLineSeparatorID".equals(tender.getId()))
                {
                	description.setText(tender.getId() == null ? "" : tender.getId()); //$NON-NLS-1$

                    addElement(dummyMerchandise, "EXTENDED_PRICE", //$NON-NLS-1$
                        tenderAmt.toString());
                }
            }
        }
        
        // Comes after every element, so any new element must be added above this call.
        addMACAuthentication();
    }
}
