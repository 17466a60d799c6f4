/*
 * Builds a REMOVE request for the SAF number range from begin to end, with MAC authentication. It
 * logs a warning when the reply code is not OK and does not set the result's success itself.
 */
package valrorel.eft.pointus;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;

public class RemoveSafTransactionCommand extends SafCommand {
	private static final EPSLogger LOG = EPSLogger.getEPSLogger(RemoveSafTransactionCommand.class);
	public static final String REMOVE_SAF_COMMAND = "REMOVE";
	public static final String SAF_NUM_BEGIN_ELEMENT = "SAF_NUM_BEGIN";
	public static final String SAF_NUM_END_ELEMENT = "SAF_NUM_END";
	
	private int safNumBegin = 0;
	private int safNumEnd = 0;

	public RemoveSafTransactionCommand(int argSafNumBegin, int argSafNumEnd, RuntimeProperties argRuntimeProperties,
			EPSProperties  argConfigProperties, CounterManager argCounterManager) {
		this(argRuntimeProperties, argConfigProperties, argCounterManager);
		this.safNumBegin = argSafNumBegin;
		this.safNumEnd = argSafNumEnd;
	}
	
	/**
	 * This constructor leaves both bounds at 0, so the request names the range 0 to 0.
	 */
	public RemoveSafTransactionCommand(RuntimeProperties argRuntimeProperties, EPSProperties  argConfigProperties,
			CounterManager argCounterManager) {
		super(argRuntimeProperties, argConfigProperties, argCounterManager);
	}

	@Override
	public void buildRequest() {
		super.initialiseXML();

		this.addElement(this.requestRoot, "COMMAND", REMOVE_SAF_COMMAND);
		//SAF_NUM_END must be >= than SAF_NUM_BEGIN
		if (this.safNumEnd < this.safNumBegin) {
			LOG.warn("SAF_NUM_END is less than SAF_NUM_BEGIN. Setting SAF_NUM_END to SAF_NUM_BEGIN");
			this.safNumEnd = this.safNumBegin;
		}
		this.addElement(this.requestRoot, SAF_NUM_BEGIN_ELEMENT, ""	+ this.safNumBegin);
		this.addElement(this.requestRoot, SAF_NUM_END_ELEMENT, "" + this.safNumEnd);
		this.addMACAuthentication();
	}

	
	/**
	 * Sends the REMOVE SAF request and logs a warning when the result code is not -1.
	 */
	@Override
	public XMLElement sendRequestGetResponse() {
		
		XMLElement resultDoc = super.sendRequestGetResponse(); 
		
		// Only a warning is logged; the reply is returned unchanged either way.
		if (resultCode != ResultCode.OK) {
			LOG.warn("SAF remove request failed");
		}
		return resultDoc;
	}
}
