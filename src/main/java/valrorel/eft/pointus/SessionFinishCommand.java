/*
 * Builds the request that ends a session: FUNCTION_TYPE SESSION, COMMAND FINISH, then MAC
 * authentication.
 */
package valrorel.eft.pointus;

import valrorel.eft.interfaces.EPSProperties;

public class SessionFinishCommand extends SessionCommand {

    public SessionFinishCommand (RuntimeProperties argRuntimeProperties,
                                 EPSProperties argConfigProperties,
                                 CounterManager argCounterManager) {
        super (argRuntimeProperties, argConfigProperties, argCounterManager);
    }

    public void buildRequest () {
        // Resolves to SessionCommand.initialiseXML, so the SESSION function type is added before
        // the command.
        super.initialiseXML ();
        addElement (requestRoot, "COMMAND", "FINISH");
        addMACAuthentication ();
        // Cleared once the request is built; this constructor never takes an invoice.
        this.invoiceNumber = null;
    }

}
