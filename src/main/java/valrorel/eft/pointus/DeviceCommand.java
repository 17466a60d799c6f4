package valrorel.eft.pointus;

import valrorel.eft.interfaces.EPSProperties;

/**
 * base class for device command related to Point
 */
public abstract class DeviceCommand
        extends PointCommand
{
    /**
     * Constructor
     *
     * @param argRuntimeProperties  run time properties
     * @param argConfigProperties   configuration properties
     * @param argCounterManager     for counters
     */
    public DeviceCommand(RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties, CounterManager argCounterManager)
    {
        super(argRuntimeProperties, argConfigProperties, argCounterManager);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initialiseXML()
    {
        super.initialiseXML();
        // Every device command is tagged DEVICE here, after the parent has set up requestRoot.
        // Subclasses reach this through super.initialiseXML().
        addElement(requestRoot, "FUNCTION_TYPE", "DEVICE");
    }
}
