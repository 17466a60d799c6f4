/*
 * Base for session-level commands: every request built through it is marked FUNCTION_TYPE SESSION,
 * and a reply counts as successful only by its RESULT element. Subclasses add their COMMAND after
 * calling initialiseXML.
 */
package valrorel.eft.pointus;

import valrorel.eft.interfaces.EPSProperties;

public abstract class SessionCommand extends PointCommand {

    public SessionCommand (RuntimeProperties argRuntimeProperties,
                           EPSProperties argConfigProperties,
                           CounterManager argCounterManager) {
        super (argRuntimeProperties, argConfigProperties, argCounterManager);
    }

    public SessionCommand (String argInvoiceNumber,
                           RuntimeProperties argRuntimeProperties,
                           EPSProperties argConfigProperties,
                           CounterManager argCounterManager) {
        super (argInvoiceNumber, argRuntimeProperties, argConfigProperties, argCounterManager);
    }

    public boolean isSuccessful () {
        // False when no response was parsed; putting the literal first means a null RESULT text
        // gives false rather than an exception, and the match is case-sensitive.
        return (responseRoot != null) && ("OK".equals (getChildText (responseRoot, "RESULT")));
    }

    protected void initialiseXML () {
        super.initialiseXML ();
        addElement (requestRoot, "FUNCTION_TYPE", "SESSION");
    }

}
