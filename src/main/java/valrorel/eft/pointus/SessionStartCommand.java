/*
 * Builds the request that opens a session for the invoice given to the constructor, with an
 * optional training-mode flag from configuration and MAC authentication added last.
 */
package valrorel.eft.pointus;

import valrorel.eft.common.Utils;
import valrorel.eft.interfaces.EPSProperties;

public class SessionStartCommand extends SessionCommand {

    public SessionStartCommand (String invoiceNumber,
                                RuntimeProperties argRuntimeProperties,
                                EPSProperties argConfigProperties,
                                CounterManager argCounterManager) {
        super (invoiceNumber, argRuntimeProperties, argConfigProperties, argCounterManager);
    }

    public void buildRequest () {
        super.initialiseXML ();
        String trainingMode = configProperties.getProperty("TrainingMode");
        addElement (requestRoot, "COMMAND", "START");
        // TRAINING_MODE is sent only when the TrainingMode property is set and non-empty;
        // otherwise the element is left out entirely rather than sent blank.
        if (!Utils.isNullOrEmpty(trainingMode))
        {
            addElement (requestRoot, "TRAINING_MODE", trainingMode);
        }
        addElement (requestRoot, "INVOICE", invoiceNumber);
        addMACAuthentication ();
    }

}
