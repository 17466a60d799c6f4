/*
 * Zero-valued placeholder product whose line item ids come from one static counter that all
 * instances share, counting down from 999999; reset restores that starting value.
 */
package valrorel.eft.pointus;

import java.math.BigDecimal;

import valrorel.eft.interfaces.EPSProduct;

public class LineItemDummyProduct extends EPSProduct {
    private static final int INITIAL_LINE_ITEM_ID = 999999;
    private static int lineItemId = INITIAL_LINE_ITEM_ID;
    
    public LineItemDummyProduct() {
        super("0", BigDecimal.ZERO, BigDecimal.ZERO);
        this.setLineItem(lineItemId--);
    }
    
    public static void reset() {
        lineItemId = INITIAL_LINE_ITEM_ID;
    }
}
