/*
 * Builds a SET_PARM request that copies device parameters from configuration: host indicator,
 * lane, admin, primary and secondary URLs, merchant ID and terminal ID, in that order, then MAC
 * authentication. Each PARAM_ constant is an element name and each _PROPERTY_KEY constant is the
 * configuration key read for it. Only the host indicator is required; every other value is skipped
 * when null or empty.
 */
package valrorel.eft.pointus;

import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSProperties;

public class SetParmCommand extends DeviceCommand {
    private static final EPSLogger LOG = EPSLogger.getEPSLogger(SetParmCommand.class);
    public static final String PARAM_MERCHANT_ID = "PARM_MID";
    public static final String PARAM_TERMINAL_ID = "PARM_TID";
    public static final String PARAM_HOST_INDICATOR = "PARM_HOST_IND";
    public static final String PARAM_LANE = "PARM_LANE";
    public static final String PARAM_ADMIN_URL = "PARM_ADMINURL";
    public static final String PARAM_PRIMARY_URL = "PARM_PRIMURL";
    public static final String PARAM_SECONDARY_URL = "PARM_SCNDURL";
    /**
     * Compared with the configured host indicator to decide whether a missing lane is worth
     * logging.
     */
    public static final String VANTIV_HOST = "VANTIV";

    public static final String MERCHANT_ID_PROPERTY_KEY = "MerchantID";
    public static final String TERMINAL_ID_PROPERTY_KEY = "TerminalID";
    public static final String HOST_INDICATOR_PROPERTY_KEY = "HostIndicator";
    public static final String ADMIN_URL_PROPERTY_KEY = "AdminURL";
    public static final String PRIMARY_URL_PROPERTY_KEY = "PrimaryURL";
    public static final String SECONDARY_URL_PROPERTY_KEY = "SecondaryURL";
    public static final String LANE_PROPERTY_KEY = "Lane";

    public SetParmCommand (RuntimeProperties argRuntimeProperties,
                           EPSProperties argConfigProperties,
                           CounterManager argCounterManager) {
        super (argRuntimeProperties, argConfigProperties, argCounterManager);
    }

    public void buildRequest () {
        super.initialiseXML ();
        addElement (requestRoot, "COMMAND", "SET_PARM");
        String merchantID = configProperties.getProperty(MERCHANT_ID_PROPERTY_KEY);
        String terminalID = configProperties.getProperty(TERMINAL_ID_PROPERTY_KEY);
        String hostIndicator = configProperties.getProperty(HOST_INDICATOR_PROPERTY_KEY);

        // Without a host indicator the build stops here, so the request holds only what
        // initialiseXML and COMMAND added: no parameters and no MAC authentication.
        if (Utils.isNullOrEmpty(hostIndicator))
        {
            LOG.error("Host indicator is required but is not defined in pointus.properties");
            return;
        }

        addElement(requestRoot, PARAM_HOST_INDICATOR, hostIndicator);

        String laneID = configProperties.getProperty(LANE_PROPERTY_KEY);
        if (!Utils.isNullOrEmpty(laneID))
        {
            addElement(requestRoot, PARAM_LANE, laneID);
        }
        else
        {
            // A missing lane is only logged, and only for the VANTIV host; the build carries on
            // and the request goes out without PARM_LANE. The match is exact and case-sensitive.
            if (VANTIV_HOST.equals(hostIndicator))
            {
                LOG.error("VANTIV host processor requires the Lane parameter but is missing from configuration");
            }
        }

        String adminURL = configProperties.getProperty(ADMIN_URL_PROPERTY_KEY);
        if (!Utils.isNullOrEmpty(adminURL))
        {
            addElement(requestRoot, PARAM_ADMIN_URL, adminURL);
        }
        
        String primaryUrl = configProperties.getProperty(PRIMARY_URL_PROPERTY_KEY);
        if (!Utils.isNullOrEmpty(primaryUrl))
        {
            addElement(requestRoot, PARAM_PRIMARY_URL, primaryUrl);
        }
        
        String secondaryUrl = configProperties.getProperty(SECONDARY_URL_PROPERTY_KEY);
        if (!Utils.isNullOrEmpty(secondaryUrl))
        {
            addElement(requestRoot, PARAM_SECONDARY_URL, secondaryUrl);
        }

        // Merchant and terminal IDs are read before the host check but appended last, after the
        // URLs.
        if(!Utils.isNullOrEmpty(merchantID))
        {
            addElement(requestRoot, PARAM_MERCHANT_ID, merchantID);
        }

        if(!Utils.isNullOrEmpty(terminalID))
        {
            addElement(requestRoot, PARAM_TERMINAL_ID, terminalID);
        }

        // Added after all parameter elements, so it follows whichever subset was sent.
        addMACAuthentication();
    }

}
