/*
 * Sends a SAF QUERY request with MAC authentication and, after a successful response, fills the
 * transaction list from the returned records. buildRequest relies on the SafCommand setup that
 * adds FUNCTION_TYPE SAF, then adds COMMAND QUERY and the MAC authentication.
 * sendRequestGetResponse uses RECORD_COUNT to decide whether populateTransactionList runs.
 */
package valrorel.eft.pointus;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;

public class SafQueryCommand extends SafCommand
{
  private static final EPSLogger LOG =
      EPSLogger.getEPSLogger(SafQueryCommand.class);

  public SafQueryCommand( RuntimeProperties argRuntimeProperties,
                          EPSProperties argConfigProperties,
                          CounterManager argCounterManager )
  {
    super( argRuntimeProperties, argConfigProperties, argCounterManager );
  }

  public void buildRequest( )
  {
    super.initialiseXML();
    addElement(requestRoot, "COMMAND", "QUERY");
    addMACAuthentication();
  }

  public XMLElement sendRequestGetResponse( )
  {
    XMLElement xmlElement = super.sendRequestGetResponse();

    if (resultCode == ResultCode.OK)
    {
      // If the response has no RECORD_COUNT, no records are read, even when RECORDS is present.
      if (getRecordCount() != null)
      {
        int recordCount = 0;
        
        try
        {
          // Example: "0" skips reading records, " 2 " parses to 2 and reads them, and "abc" goes
          // to the catch below, where the records are read anyway.
          recordCount = Integer.parseInt(getRecordCount().trim());
          LOG.debug("RECORD_COUNT = "+recordCount);

          if (recordCount > 0)
          {
            populateTransactionList();
          }
        }
        catch (NumberFormatException nfex)
        {
          LOG.warn("Invalid RECORD_COUNT : " + getRecordCount());
          // a malformed record count may still come with records, so read them anyway
          populateTransactionList();
        }
      }
    }
    else
    {
      // Nothing is populated on any result other than OK, so getTransactions keeps whatever it
      // held before.
      LOG.warn("SAF query failed");
    }

    return xmlElement;
  }
}
