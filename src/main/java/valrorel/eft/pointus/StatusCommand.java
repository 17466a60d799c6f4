/*
 * Queries the device's status over its secondary port. buildRequest sends FUNCTION_TYPE
 * SECONDARYPORT with COMMAND STATUS; sendRequestGetResponse points mainPortNumber at
 * secondaryPortNumber for the exchange, stores the SECONDARY_DATA text of any reply in status,
 * then sets mainPortNumber to portNumber. getStatus yields nothing until sendRequestGetResponse
 * has run.
 */
package valrorel.eft.pointus;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;

public class StatusCommand extends PointCommand {
    /**
     * Null until a reply with a parsed response root arrives; holds the raw text, not a number.
     */
    private String status;

    public StatusCommand (RuntimeProperties argRuntimeProperties,
                          EPSProperties argConfigProperties,
                          CounterManager argCounterManager) {
        super (argRuntimeProperties, argConfigProperties, argCounterManager);
    }

    public void buildRequest () {
        // Extends PointCommand directly, so this setup adds no SESSION function type;
        // SECONDARYPORT is the only function type this class adds.
        super.initialiseXML ();
        addElement (requestRoot, "FUNCTION_TYPE", "SECONDARYPORT");
        addElement (requestRoot, "COMMAND", "STATUS");
        addMACAuthentication ();
    }

    /**
     * Named int codes for device states; status is a String, so matching one of these means
     * parsing that text first. Values jump from 2 to 10.
     */
    public static final int STATUS_RESPONSE_CANCELLED_REBOOTING            = 0;
    public static final int STATUS_RESPONSE_NOT_ALLOWED                    = 1;
    public static final int STATUS_RESPONSE_NO_TRANSACTION                 = 2;
    public static final int STATUS_RESPONSE_NO_SESSION_IDLE                = 10;
    public static final int STATUS_RESPONSE_IN_SESSION_IDLE                = 11;
    public static final int STATUS_RESPONSE_IN_SESSION_LINE_ITEM           = 12;
    public static final int STATUS_RESPONSE_IN_SESSION_PAYMENT             = 13;
    public static final int STATUS_RESPONSE_POSTING_PAYMENT                = 14;
    public static final int STATUS_RESPONSE_POSTING_REPORT                 = 15;
    public static final int STATUS_RESPONSE_CAPTURING_VOID                 = 16;
    public static final int STATUS_RESPONSE_POSTING_VOID                   = 17;
    public static final int STATUS_RESPONSE_CAPTURING_REFUND               = 18;
    public static final int STATUS_RESPONSE_POSTING_REFUND                 = 19;
    public static final int STATUS_RESPONSE_CAPTURING_GIFT                 = 20;
    public static final int STATUS_RESPONSE_POSTING_GIFT                   = 21;
    public static final int STATUS_RESPONSE_REGISTER                       = 22;
    public static final int STATUS_RESPONSE_SAF_QUERY                      = 23;
    public static final int STATUS_RESPONSE_SAF_REMOVAL                    = 24;
    public static final int STATUS_RESPONSE_CAPTURING_DEV_MAIL             = 25;
    public static final int STATUS_RESPONSE_CAPTURING_DEV_CUST_QUESTION    = 26;
    public static final int STATUS_RESPONSE_CAPTURING_DEV_SURVEY           = 27;
    public static final int STATUS_RESPONSE_CAPTURING_DEV_LOYALTY          = 28;
    public static final int STATUS_RESPONSE_CAPTURING_DEV_SIGNATURE        = 29;
    public static final int STATUS_RESPONSE_CAPTURING_DEV_CHARITY          = 30;
    public static final int STATUS_RESPONSE_CAPTURING_DEV_VERSION          = 31;
    public static final int STATUS_RESPONSE_CAPTURING_DEV_CUST_BUTTON      = 32;

    /**
     * Returns the last value stored; a call that yields no response root leaves any earlier value
     * unchanged.
     */
    public String getStatus () {
        return status;
    }

    public XMLElement sendRequestGetResponse () {
        // the status request goes to the secondary port, then the main port is restored
        mainPortNumber = secondaryPortNumber;
        XMLElement resultDoc = super.sendRequestGetResponse ();
        if (responseRoot != null) {
            status = getChildText(responseRoot, "SECONDARY_DATA");
        }

        // Restores from portNumber rather than from a saved copy, so whatever mainPortNumber held
        // before this call is replaced by portNumber.
        mainPortNumber = portNumber;
        return resultDoc;
    }

}
