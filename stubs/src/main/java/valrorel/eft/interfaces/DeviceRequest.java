// Stand-in for the payment host's DeviceRequest (dialogs, printing, pin-pad requests): written from the PointUS core's calls.
package valrorel.eft.interfaces;

import java.awt.Point;
import java.io.File;

public class DeviceRequest {
	private final int action;
	private String[] text;
	private String[] labels;
	private int timeout;
	private PinpadInput[] pinpadInputList;
	private Point[] signature;
	private File imageFile;
	private EPSCard card;

	public DeviceRequest(int action) {
		this.action = action;
	}

	public DeviceRequest(int action, String text) {
		this(action);
		setText(text);
	}

	public DeviceRequest(int action, String[] text) {
		this(action);
		this.text = text;
	}

	public int getAction() {
		return action;
	}

	/** The text lines; empty when there is no text. */
	public String[] getText() {
		return text == null ? new String[0] : text;
	}

	/** The text lines joined with newlines; null when there is no text. */
	public String getTextAsString() {
		return text == null ? null : String.join("\n", text);
	}

	public void setText(String text) {
		this.text = text == null ? null : new String[] { text };
	}

	public String[] getLabels() {
		return labels;
	}

	public void setLabels(String[] labels) {
		this.labels = labels;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public PinpadInput[] getPinpadInputList() {
		return pinpadInputList;
	}

	public void setPinpadInputList(PinpadInput[] pinpadInputList) {
		this.pinpadInputList = pinpadInputList;
	}

	public void setSignature(Point[] signature) {
		this.signature = signature;
	}

	public void setImageFile(File imageFile) {
		this.imageFile = imageFile;
	}

	public EPSCard getCard() {
		return card;
	}

	public void setCard(EPSCard card) {
		this.card = card;
	}
}
