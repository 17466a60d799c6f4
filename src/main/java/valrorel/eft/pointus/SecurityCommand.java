/*
 * Base class for security commands: initialiseXML adds FUNCTION_TYPE SECURITY after the superclass
 * setup, and isSuccessful reports whether the result code equals ResultCode.OK.
 */
package valrorel.eft.pointus;

import valrorel.eft.interfaces.EPSProperties;

public abstract class SecurityCommand extends PointCommand
{
  public SecurityCommand( RuntimeProperties argRuntimeProperties,
                          EPSProperties argConfigProperties,
                          CounterManager argCounterManager )
  {
    super( argRuntimeProperties, argConfigProperties, argCounterManager );
  }

  public boolean isSuccessful( )
  {
    // Because OK and SUCCESS are both -1, either one counts as success; any other code, including
    // UNKNOWN at 0, counts as failure.
    return (resultCode == ResultCode.OK);
  }

  protected void initialiseXML( )
  {
    super.initialiseXML();
    addElement(requestRoot, "FUNCTION_TYPE", "SECURITY");
  }

  public void buildResponse( )
  {
    // TODO: implement support if needed
  }
}
