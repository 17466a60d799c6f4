package valrorel.eft.pointus.lineitem;

import java.math.BigDecimal;

import valrorel.eft.interfaces.EPSProduct;

/**
 * LineItemDummyProduct represents an EPSProduct object. 
 * It will be used by POS if it has only a total value to add to the line item
 * record, i.e. no specific EPSProduct object.
 */
public class LineItemDummyProduct extends EPSProduct
{
    private static final int INITIAL_LINE_ITEM_ID = 999999;
    
    /**
     * Static, so one count is shared by all instances until reset is called.
     */
    private static int lineItemId = INITIAL_LINE_ITEM_ID;
  
    /**
     * Constructor.
     */
    public LineItemDummyProduct()
    {
        super("0", BigDecimal.ZERO, BigDecimal.ZERO);
        
        // Post-decrement, so the first product gets 999999, then 999998, and so on.
        setLineItem(lineItemId--);
    }
    
    /**
     * Reset the lineItemId count to the initial value.
     */
    public static void reset()
    {
        // The next dummy product created gets 999999 again.
        lineItemId = INITIAL_LINE_ITEM_ID;
    }
}
