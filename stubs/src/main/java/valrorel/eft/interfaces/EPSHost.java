// Stand-in for the payment host's callback interface: written from the PointUS core's calls.
package valrorel.eft.interfaces;

import valrorel.eft.opi.messages.OPISession;

public interface EPSHost {
	void display(String text);

	void display(String text, boolean important);

	void display(String text, boolean important, int level);

	void print(String[] lines);

	DeviceResponse deviceAccess(DeviceRequest request);

	OPISession getSession();
}
