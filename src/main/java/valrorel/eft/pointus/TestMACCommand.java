/*
 * Builds a TEST_MAC request: the inherited XML setup, COMMAND TEST_MAC, then MAC authentication,
 * with nothing else; construction and reply handling come unchanged from SecurityCommand.
 */
package valrorel.eft.pointus;

import valrorel.eft.interfaces.EPSProperties;

public class TestMACCommand extends SecurityCommand {

    public TestMACCommand (RuntimeProperties argRuntimeProperties,
                           EPSProperties argConfigProperties,
                           CounterManager argCounterManager) {
        super (argRuntimeProperties, argConfigProperties, argCounterManager);
    }

    public void buildRequest () {
        super.initialiseXML ();
        addElement (requestRoot, "COMMAND", "TEST_MAC");
        addMACAuthentication ();
    }

}
