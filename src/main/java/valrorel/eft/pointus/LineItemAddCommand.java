/*
 * Sends a line-item ADD request that shows products and tenders on the device, together with the
 * running tax and transaction totals. Products and tenders become MERCHANDISE entries under
 * LINE_ITEMS, and discounted products gain a matching OFFER entry. MAC authentication is added
 * after all line items.
 */
package valrorel.eft.pointus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.opi.messages.xml.XMLElement;

public class LineItemAddCommand extends LineItemCommand {
    public static final String TXT_TENDER_HEADER = "TXT_TENDER_HEADER";
    
    private List<EPSProduct> products;
    private final List<EPSTender> tenders;
    /**
     * Added, together with 1, to the line item id of each tender other than the header and the
     * blank separator.
     */
    private final int tenderLineItemIdAddend;

    public LineItemAddCommand(List<EPSProduct> products, BigDecimal argTotalValue, BigDecimal argTotalTax, RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties, List<EPSTender> argTenders, int argTenderLineItemIdAddend,
            CounterManager argCounterManager) {
        super(argRuntimeProperties, argConfigProperties, argCounterManager);
        this.products = products;
        this.totalValue = argTotalValue;
        this.totalTax = argTotalTax;
        this.tenders = argTenders;
        this.tenderLineItemIdAddend = argTenderLineItemIdAddend;
    }
    
    public LineItemAddCommand(EPSProduct product, BigDecimal argTotalValue, BigDecimal argTotalTax, RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties, List<EPSTender> argTenders, int argTenderLineItemIdAddend, CounterManager argCounterManager) {
        // Delegates with a new ArrayList so that the single product can be added to a list this
        // command owns.
        this(new ArrayList<EPSProduct>(), argTotalValue, argTotalTax, argRuntimeProperties, argConfigProperties, argTenders, argTenderLineItemIdAddend, argCounterManager);
        products.add(product);
    }
    
    @Override
    public void buildRequest() {
        super.initialiseXML();
        addElement(requestRoot, "COMMAND", "ADD");
        addElement(requestRoot, "RUNNING_TAX_AMOUNT", "" + totalTax);
        addElement(requestRoot, "RUNNING_TRANS_AMOUNT", "" + totalValue);
        
        XMLElement lineItems = addElement(requestRoot, "LINE_ITEMS");
        for (int i = 0; i < products.size(); i++) {
            EPSProduct product = products.get(i);
            XMLElement merchandise = addElement(lineItems, "MERCHANDISE");
            addElement(merchandise, "LINE_ITEM_ID", "" + product.getLineItem());
            // Ids of 900000 and above get only a LINE_ITEM_ID. LineItemDummyProduct ids count down
            // from 999999, so dummy products take this branch.
            if (product.getLineItem() >= 900000) continue;
            BigDecimal unitPrice = product.getUnitPrice();
            // Prices with more decimals than EFTLink allows are cut, not rounded: with 2 places,
            // 1.239 becomes 1.23.
            if (unitPrice.scale() > EFTLink.getMonetaryDP()) {
                log.info("unit price " + product.getUnitPrice() + " invalid for Point - setting to " + EFTLink.getMonetaryDP() + "dp");
                unitPrice = unitPrice.setScale(EFTLink.getMonetaryDP(), BigDecimal.ROUND_DOWN);
            }
            addElement(merchandise, "UNIT_PRICE", "" + unitPrice);
            addElement(merchandise, "DESCRIPTION", "" + (product.getDescription() == null ? "" : product.getDescription()));
            XMLElement extendedPrice = addElement(merchandise, "EXTENDED_PRICE", "" + product.getValue());
            int quantity;
            try {
                // setScale(0) throws ArithmeticException for a fractional quantity. So 2.0 gives
                // 2, -3 gives 3 through abs, and 1.5 falls back to 1.
                quantity = product.getQuantity().setScale(0).abs().intValue();
            }
            catch (Exception e) {
                log.info("quantity " + product.getQuantity() + " invalid for Point - setting to 1");
                quantity = 1;
            }
            addElement(merchandise, "QUANTITY", "" + quantity);
            // When the current value differs from the original, EXTENDED_PRICE shows the original
            // price and an OFFER carries the difference. The offer's id is one above the product's
            // and it links back through OFFER_LINE_ITEM, so original 10.00 with value 8.50 gives
            // an offer of 1.50.
            if (product.getOriginalValue() != null && product.getValue().compareTo(product.getOriginalValue()) != 0) {
                extendedPrice.setText("" + product.getOriginalValue());
                XMLElement offer = addElement(lineItems, "OFFER");
                addElement(offer, "TYPE", "OTHER_COUPON");
                addElement(offer, "LINE_ITEM_ID", "" + (product.getLineItem() + 1));
                addElement(offer, "DESCRIPTION", Text.translate("TXT_DISCOUNT_DESCRIPTION"));
                addElement(offer, "OFFER_AMOUNT", "" + product.getOriginalValue().subtract(product.getValue()).abs());
                addElement(offer, "OFFER_LINE_ITEM", "" + product.getLineItem());
                addElement(offer, "FONT_COL_VALUE", "FF0000");
            }
        }
        if (tenders != null && !tenders.isEmpty()) {
            for (EPSTender tender : tenders) {
                XMLElement dummyMerchandise = addElement(lineItems, "MERCHANDISE");
                BigDecimal tenderAmt = tender.getValue();
                // Tender amounts are cut to the monetary places in the same way as unit prices.
                if (tenderAmt.scale() > EFTLink.getMonetaryDP()) {
                    log.info("tender amount " + tender.getValue() + " invalid for Point - setting to " + EFTLink.getMonetaryDP() + "dp");
                    tenderAmt = tenderAmt.setScale(EFTLink.getMonetaryDP(), BigDecimal.ROUND_DOWN);
                }
                int lineItem = tender.getLineItem();
                // The header and separator keep their own line item ids, while other tenders are
                // shifted, so id 2 with addend 10 becomes 13.
                if (!"BlankLineSeparatorID".equals(tender.getId()) && !"TendersHeaderID".equals(tender.getId())) {
                    lineItem += this.tenderLineItemIdAddend + 1;
                }
                addElement(dummyMerchandise, "LINE_ITEM_ID", "" + lineItem);
                XMLElement description = addElement(dummyMerchandise, "DESCRIPTION");
                // The header gets translated text and no price; the separator keeps an empty
                // DESCRIPTION element and no price.
                if ("TendersHeaderID".equals(tender.getId())) {
                    description.setText(Text.translate(TXT_TENDER_HEADER));
                    continue;
                }
                if ("BlankLineSeparatorID".equals(tender.getId())) continue;
                // Every other tender shows its id as the description and its cut amount as
                // EXTENDED_PRICE.
                description.setText(tender.getId() == null ? "" : tender.getId());
                addElement(dummyMerchandise, "EXTENDED_PRICE", tenderAmt.toString());
            }
        }
        addMACAuthentication();
    }
    
    @Override
    public XMLElement sendRequestGetResponse() {
        XMLElement resultDoc = super.sendRequestGetResponse();
        if (responseRoot != null) {
        }
        return resultDoc;
    }
}
