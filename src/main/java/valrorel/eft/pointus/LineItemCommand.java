/*
 * Abstract base for line-item commands: it holds the running total and tax that subclasses send,
 * and adds FUNCTION_TYPE LINE_ITEM to every request after the parent's initial XML.
 */
package valrorel.eft.pointus;

import java.math.BigDecimal;

import valrorel.eft.interfaces.EPSProperties;

public abstract class LineItemCommand extends PointCommand {
    protected BigDecimal totalValue;
    protected BigDecimal totalTax;

    public LineItemCommand(RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties, CounterManager argCounterManager) {
        super(argRuntimeProperties, argConfigProperties, argCounterManager);
    }

    @Override
    public void initialiseXML() {
        super.initialiseXML();
        addElement(requestRoot, "FUNCTION_TYPE", "LINE_ITEM");
    }
}
