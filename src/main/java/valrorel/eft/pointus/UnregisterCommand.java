/*
 * Builds an UNREGISTER request naming a MAC label and carrying a random four-digit entry code, and
 * after a successful reply removes that label from the runtime properties. getEntryCode exposes
 * the code generated at construction.
 */
package valrorel.eft.pointus;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;

public class UnregisterCommand extends SecurityCommand {
    private String entryCode;
    private String macLabel;

    public UnregisterCommand (String macLabel,
                              RuntimeProperties argRuntimeProperties,
                              EPSProperties argConfigProperties,
                              CounterManager argCounterManager){
        super (argRuntimeProperties, argConfigProperties, argCounterManager);
        this.macLabel = macLabel;
        try {
            // nextInt(9999) gives 0 to 9998; for example 42 becomes "42", and "0000".substring(2)
            // prepends "00" to give "0042".
            entryCode = String.valueOf (randomGenerator.nextInt (9999));
            // left-pad the entry code to four digits
            if (entryCode.length () < 4) { 
                entryCode = "0000".substring (entryCode.length ()) + entryCode;
            }
        } catch (Exception e) {
            // If generation throws, entryCode stays null and buildRequest adds ENTRY_CODE with
            // that null.
            log.error ("failed to instantiate UnregisterCommand", e);
        } 
    }

    public void buildRequest () {
        super.initialiseXML ();
        addElement (requestRoot, "COMMAND", "UNREGISTER");
        addElement (requestRoot, "MAC_LABEL", macLabel);
        addElement (requestRoot, "ENTRY_CODE", entryCode);
    }

    public String getEntryCode () {
        return entryCode;
    }

    public XMLElement sendRequestGetResponse () {
        XMLElement xmlElement = super.sendRequestGetResponse ();
        if (isSuccessful ()) {
            // The label is cleared locally only when isSuccessful is true, so an unsuccessful
            // unregister leaves it recorded.
            runtimeProperties.clearMacLabel (macLabel);
        }
        return xmlElement;
    }

}
