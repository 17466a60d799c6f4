/*
 * Requests a day summary report from the device and frames the returned lines for display.
 * buildRequest fills the request XML with a DAYSUMMARY command capped at 100 records and adds MAC
 * authentication. sendRequestGetResponse lets the parent send it and fill the report array, then
 * wraps any non-empty report in header lines.
 */
package valrorel.eft.pointus;

import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * provides a daily summary report
 */
public class DailySummaryCommand
        extends RecordBasedReportCommand
{
    /**
     * Constructor
     *
     * @param argRuntimeProperties  run time properties
     * @param argConfigProperties   configuration properties
     * @param argCounterManager     for counters
     */
    public DailySummaryCommand(RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties, CounterManager argCounterManager)
    {
        super(argRuntimeProperties, argConfigProperties, argCounterManager);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void buildRequest()
    {
        super.initialiseXML();
        addElement(requestRoot, "COMMAND", "DAYSUMMARY");
        addElement(requestRoot, "MAX_NUM_RECORDS_RETURNED", "100");
        // SEARCHFIELDS and RESPONSEFIELDS hold empty elements that only name the field to search
        // on and the columns to return.
        XMLElement searchFields = addElement(requestRoot, "SEARCHFIELDS", null);
        addElement(searchFields, "REQUEST_COMMAND", null);

        XMLElement responseFields = addElement(requestRoot, "RESPONSEFIELDS", null);
        addElement(responseFields, "COMMAND", null);
        addElement(responseFields, "TRANS_AMOUNT", null);

        addMACAuthentication();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public XMLElement sendRequestGetResponse()
    {
        XMLElement resultDoc = super.sendRequestGetResponse();
        // An empty report is left as is, with no header lines. Five report lines become nine:
        // blank, title and date header at 0 to 2, the report at 3 to 7, and a blank at 8.
        if (report.length > 0)
        {
            String[] temp = report;
            report = new String[report.length + 4];
            System.arraycopy(temp, 0, report, 3, temp.length);
            report[0] = "";
            report[1] = Text.translate("TXT_DAILY_SUMMARY_REPORT");
            report[2] = dateHeader();
            report[report.length - 1] = "";
        }
        return resultDoc;
    }
}
