package valrorel.eft.pointus.lineitem;

import java.math.BigDecimal;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.pointus.CounterManager;
import valrorel.eft.pointus.PointCommand;
import valrorel.eft.pointus.RuntimeProperties;

/**
 * Prepare a CCV Point LINE_ITEM command.
 */
public abstract class LineItemCommand extends PointCommand
{
    /**
     * Set by subclasses; LineItemAddCommand sends them as RUNNING_TRANS_AMOUNT and
     * RUNNING_TAX_AMOUNT.
     */
    protected BigDecimal totalValue;
    protected BigDecimal totalTax;

    /**
     * Constructor.
     * @param argRuntimeProperties      RuntimeProperties
     * @param argConfigProperties       EPSProperties
     * @param argCounterManager         CounterManager 
     */
    public LineItemCommand(
        RuntimeProperties argRuntimeProperties,
        EPSProperties argConfigProperties, 
        final CounterManager argCounterManager)
    {
        super(argRuntimeProperties, argConfigProperties, argCounterManager);
    }
    
    /**
     * Initialise the XML request.
     */
    @Override
    public void initialiseXML()
    {
        super.initialiseXML();
        // Every LINE_ITEM request gets this element straight after the base setup, before any
        // subclass content.
        addElement(requestRoot, "FUNCTION_TYPE", "LINE_ITEM");
    }
}
