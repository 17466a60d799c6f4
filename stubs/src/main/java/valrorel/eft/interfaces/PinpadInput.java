// Stand-in for the payment host's PinpadInput: written from the PointUS core's calls.
package valrorel.eft.interfaces;

import java.util.ArrayList;
import java.util.List;

public class PinpadInput {
	private final int id;
	private final List<String> choices = new ArrayList<>();
	private String value;

	public PinpadInput(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/** The choices offered, mutable. */
	public List<String> getChoices() {
		return choices;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
