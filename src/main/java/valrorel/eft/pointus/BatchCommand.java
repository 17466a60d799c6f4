package valrorel.eft.pointus;

import valrorel.eft.interfaces.EPSProperties;

/**
 * base class for admin command related to Point batch
 */
public abstract class BatchCommand
        extends PointCommand
{
    /**
     * Constructor
     *
     * @param argRuntimeProperties  run time properties
     * @param argConfigProperties   configuration properties
     * @param argCounterManager     for counters
     */
    public BatchCommand(RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties, CounterManager argCounterManager)
    {
        super(argRuntimeProperties, argConfigProperties, argCounterManager);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialiseXML()
    {
        super.initialiseXML();
        // The parent setup runs first so requestRoot exists before FUNCTION_TYPE is added, which
        // tags every request built here as a batch function.
        addElement(requestRoot, "FUNCTION_TYPE", "BATCH");
    }
}
