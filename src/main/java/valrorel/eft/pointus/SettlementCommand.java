/*
 * Builds a SETTLE request: the inherited XML setup, then COMMAND SETTLE, then MAC authentication,
 * with no other fields. Construction and reply handling come unchanged from BatchCommand.
 */
package valrorel.eft.pointus;

import valrorel.eft.interfaces.EPSProperties;

public class SettlementCommand extends BatchCommand {

    public SettlementCommand (RuntimeProperties argRuntimeProperties,
                              EPSProperties argConfigProperties,
                              CounterManager argCounterManager) {
        super (argRuntimeProperties, argConfigProperties, argCounterManager);
    }

    public void buildRequest () {
        super.initialiseXML ();
        addElement (requestRoot, "COMMAND", "SETTLE");
        addMACAuthentication ();
    }

}
