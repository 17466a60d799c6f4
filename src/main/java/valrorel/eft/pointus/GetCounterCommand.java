/*
 * Asks the device for its counter value and keeps it for the caller. buildRequest builds an ADMIN
 * GET_COUNTER request that carries the MAC label. sendRequestGetResponse sends it through the
 * parent class and, on an OK result, parses the COUNTER child into the counter field, which
 * getCounter then returns.
 */
package valrorel.eft.pointus;

import valrorel.eft.common.Utils;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * Gets the counter from the PED
 */
public class GetCounterCommand
        extends PointCommand
{
    /**
     * Stays 0 until a response with a valid counter arrives; a later missing or invalid value
     * keeps the last good one.
     */
    private long counter;

    /**
     * Constructor
     *
     * @param argRuntimeProperties  run time properties
     * @param argConfigProperties   configuration properties
     * @param argCounterManager     for counters
     */
    public GetCounterCommand(RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties, CounterManager argCounterManager)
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
        addElement(requestRoot, "FUNCTION_TYPE", "ADMIN");
        addElement(requestRoot, "COMMAND", "GET_COUNTER");
        // Only the MAC label is added here; this request does not call addMACAuthentication.
        addElement(requestRoot, "MAC_LABEL", runtimeProperties.getMacLabel());
    }

    /**
     * gets the counter from the PED
     * @return  counter
     */
    public long getCounter()
    {
        return counter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public XMLElement sendRequestGetResponse()
    {
        XMLElement resultDoc = super.sendRequestGetResponse();

        if (resultCode == ResultCode.OK)
        {
            // Get the tree value
            String counterStr = getChildText(responseRoot, "COUNTER");
            // A missing or empty COUNTER element, or one that is not a whole number such as "12a",
            // is logged and leaves counter unchanged; surrounding spaces, as in " 42 ", are
            // trimmed before parsing.
            if (!Utils.isNullOrEmpty(counterStr))
            {
                log.info("Counter from the PED is " + counterStr);
                try
                {
                    counter = Long.parseLong(counterStr.trim());
                }
                catch (NumberFormatException nfex)
                {
                    log.error("Got an invalid counter value from Point - " + counterStr);
                }
            }
            else
            {
                log.warn("No counter field in the response from Point");
            }
        }
        return resultDoc;
    }
}
