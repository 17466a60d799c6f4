/*
 * Builds a line-item request whose COMMAND element is REMOVEALL, with no line ID or running
 * totals, and adds MAC authentication last. Sending goes through the inherited
 * sendRequestGetResponse, and its result document is returned unchanged.
 */
package valrorel.eft.pointus.lineitem;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.pointus.CounterManager;
import valrorel.eft.pointus.RuntimeProperties;

public class LineItemRemoveAllCommand extends LineItemCommand {
	public LineItemRemoveAllCommand(RuntimeProperties argRuntimeProperties,
			EPSProperties argConfigProperties, CounterManager argCounterManager) {
		super(argRuntimeProperties, argConfigProperties, argCounterManager);
	}

	public void buildRequest() {
		super.initialiseXML();
		addElement(requestRoot, "COMMAND", "REMOVEALL");
		addMACAuthentication();
	}

	@Override
	public XMLElement sendRequestGetResponse() {
		XMLElement resultDoc = super.sendRequestGetResponse();
		if (responseRoot != null) {
		}
		return resultDoc;
	}
}
