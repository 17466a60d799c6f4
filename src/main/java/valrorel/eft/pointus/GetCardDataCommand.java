package valrorel.eft.pointus;

import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * Get card detail
 */
public class GetCardDataCommand
        extends DeviceCommand
{
    /**
     * Both stay null until an OK response has been read.
     */
    private String accountNumber;
    private String track2;

    /**
     * Constructor
     *
     * @param argRuntimeProperties  run time properties
     * @param argConfigProperties   configuration properties
     * @param argCounterManager     for counters
     */
    public GetCardDataCommand(RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties, CounterManager argCounterManager)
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
        addElement(requestRoot, "COMMAND", "GET_CARD_DATA");
        // The three prompt lines come from the translation table.
        addElement(requestRoot, "DISPLAY_TEXT1", Text.translate("TXT_DISPLAY_TEXT_1"));
        addElement(requestRoot, "DISPLAY_TEXT2", Text.translate("TXT_DISPLAY_TEXT_2"));
        addElement(requestRoot, "DISPLAY_TEXT3", Text.translate("TXT_DISPLAY_TEXT_3"));
        addElement(requestRoot, "CARD_INPUT_METHOD", "SWIPE");
        addMACAuthentication();
    }

    /**
     * gets the account number read from the sale card
     * @return  account number
     */
    public String getAccountNumber()
    {
        return accountNumber;
    }

    /**
     * gets the sale card's track 2
     * @return track2
     */
    public String getTrack2()
    {
        return track2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public XMLElement sendRequestGetResponse()
    {
        XMLElement resultDoc = super.sendRequestGetResponse();

        if (responseRoot != null)
        {
            // Fields change only on an OK result. On any other result, values from an earlier call
            // on this object stay in place.
            if (resultCode == ResultCode.OK)
            {
                // Get the tree value
                accountNumber = getChildText(responseRoot, "ACCT_NUM");
                if (returningTrack2)
                {
                    track2 = getChildText(responseRoot, "CARD_TRACK2");
                }
                else
                {
                    // Cleared so that getTrack2() returns null, not a track from an earlier read,
                    // when track 2 is not being returned.
                    track2 = null;
                }
            }
        }
        return resultDoc;
    }
}
