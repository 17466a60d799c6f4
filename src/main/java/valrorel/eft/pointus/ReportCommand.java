/*
 * Base for report commands. It adds FUNCTION_TYPE REPORT after the common XML setup, starts the
 * report lines as an empty array, and leaves buildResponse empty for subclasses.
 */
package valrorel.eft.pointus;

import java.text.SimpleDateFormat;
import java.util.Date;

import valrorel.eft.interfaces.EPSProperties;

public abstract class ReportCommand extends PointCommand {
	protected String[] report = new String[0];

	public static final String SALE = "SALE";

	public static final String CREDIT = "CREDIT";

	public static final String REFUND = "REFUND";

	protected SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
	
	public ReportCommand(RuntimeProperties argRuntimeProperties, EPSProperties  argConfigProperties,
			CounterManager argCounterManager) {
		super(argRuntimeProperties, argConfigProperties, argCounterManager);
	}

	public String[] getReport() {
		return this.report;
	}

	public void setReport(String[] report) {
		this.report = report;
	}

	@Override
	public void initialiseXML() {
		super.initialiseXML();
		this.addElement(this.requestRoot, "FUNCTION_TYPE", "REPORT");
	}
	
	/**
	 * Synchronized because the shared SimpleDateFormat is not thread-safe. It formats the current
	 * time as dd/MM/yy HH:mm:ss.
	 */
	protected synchronized String dateHeader() {
		return dateFormat.format(new Date());
	}

	public void buildResponse() {
	}


}
