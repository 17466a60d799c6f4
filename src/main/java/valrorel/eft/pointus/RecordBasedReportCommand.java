package valrorel.eft.pointus;

import java.util.ArrayList;
import java.util.List;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * Base class for EFTLink REPORT commands. This class is intended to handle
 * responses from EFTLink for REPORT types that return records.
 *
 */
public abstract class RecordBasedReportCommand extends ReportCommand {

	public RecordBasedReportCommand(RuntimeProperties argRuntimeProperties, EPSProperties  argConfigProperties,
			CounterManager argCounterManager) {
		super(argRuntimeProperties, argConfigProperties, argCounterManager);
	}

	@Override
	public XMLElement sendRequestGetResponse() {

		XMLElement resultDoc = super.sendRequestGetResponse();

		if (responseRoot != null) {
			XMLElement records = responseRoot.getChild("RECORDS");
			if (records != null) {
				//With a record based report, some implementations of
				// EFTLink will return succes (ie. 0), yet still return a list of records.
				if (resultCode == 0) {
					this.log.info("report data is present, assuming success");
					resultCode = ResultCode.OK;
				}
				List recordList = records.getChildren("RECORD");
				if (resultCode == ResultCode.OK) {
					//only build the lines if successful
					if (recordList.size() > 0) {
						// Each record becomes a blank separator line, then its first child
						// unindented and the remaining children indented by two spaces.
						ArrayList reportLines = new ArrayList();
						for (int i = 0; i < recordList.size(); i++) {
							XMLElement record = (XMLElement) recordList.get(i);
							List recordEntries = record.getChildren();
							XMLElement recordEntry = (XMLElement) recordEntries.get(0);
							reportLines.add("");
							reportLines.add(recordEntry.getName() + " " + recordEntry.getText());
							for (int j = 1; j < recordEntries.size(); j++) {
								recordEntry = (XMLElement) recordEntries.get(j);
								reportLines.add("  " + recordEntry.getName() + " " + recordEntry.getText());
							}
						}
						// report starts as an empty array, so toArray allocates a new array sized
						// to the line count. With no records, report keeps its previous value.
						this.report = ((String[]) reportLines.toArray(report));
					}
				}
			}
		}		
		
		return resultDoc; 
	}
}
