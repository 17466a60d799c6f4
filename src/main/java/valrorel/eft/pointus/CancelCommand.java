package valrorel.eft.pointus;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * Cancel last transaction
 */
public class CancelCommand
        extends PointCommand
{
    /**
     * Constructor
     *
     * @param argRuntimeProperties  run time properties
     * @param argConfigProperties   configuration properties
     * @param argCounterManager     for counters
     */
    public CancelCommand(RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties, CounterManager argCounterManager)
    {
        super(argRuntimeProperties, argConfigProperties, argCounterManager);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void buildRequest()
    {
        super.initialiseXML();
        // Sent as SECONDARYPORT rather than a normal function type, which matches the switch to
        // the secondary port in sendRequestGetResponse.
        addElement(requestRoot, "FUNCTION_TYPE", "SECONDARYPORT");
        addElement(requestRoot, "COMMAND", "CANCEL");
        addMACAuthentication();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public XMLElement sendRequestGetResponse()
    {
        // the cancel is sent over the secondary port, then the main port is restored
        mainPortNumber = secondaryPortNumber;
        XMLElement resultDoc = super.sendRequestGetResponse();

        if (responseRoot != null)
        {
        }
        // Puts the main port back after the exchange, whether or not a response arrived, so later
        // commands on this object use the normal port.
        mainPortNumber = portNumber;

        return resultDoc;
    }
}
