// Stand-in for the payment host's DeviceResponse: written from the PointUS core's calls.
package valrorel.eft.interfaces;

public class DeviceResponse {
	private boolean successful;
	private boolean cancelled;
	private boolean unsupported;
	private String operatorInput;
	private int operatorInputInt;
	private boolean operatorInputBoolean;
	private PinpadInput[] pinpadInputList;
	private EPSCard card;

	public DeviceResponse(boolean successful) {
		this.successful = successful;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean isUnsupported() {
		return unsupported;
	}

	public void setUnsupported(boolean unsupported) {
		this.unsupported = unsupported;
	}

	public String getOperatorInput() {
		return operatorInput;
	}

	public void setOperatorInput(String operatorInput) {
		this.operatorInput = operatorInput;
	}

	/** For a menu: the 1-based index of the chosen label. */
	public int getOperatorInputInt() {
		return operatorInputInt;
	}

	public void setOperatorInputInt(int operatorInputInt) {
		this.operatorInputInt = operatorInputInt;
	}

	public boolean getOperatorInputBoolean() {
		return operatorInputBoolean;
	}

	public void setOperatorInputBoolean(boolean operatorInputBoolean) {
		this.operatorInputBoolean = operatorInputBoolean;
	}

	public PinpadInput[] getPinpadInputList() {
		return pinpadInputList;
	}

	public void setPinpadInputList(PinpadInput[] pinpadInputList) {
		this.pinpadInputList = pinpadInputList;
	}

	public EPSCard getCard() {
		return card;
	}

	public void setCard(EPSCard card) {
		this.card = card;
	}
}
