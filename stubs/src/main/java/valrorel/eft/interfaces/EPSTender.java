// Stand-in for the payment host's EPSTender: written from the PointUS core's calls.
package valrorel.eft.interfaces;

import java.math.BigDecimal;

public class EPSTender {
	private final String id;
	private final BigDecimal value;
	private final String currencyCode;
	private final BigDecimal exchangeRate;
	private int lineItem;

	public EPSTender(String id, BigDecimal value) {
		this(id, value, null, null);
	}

	public EPSTender(String id, BigDecimal value, String currencyCode, BigDecimal exchangeRate) {
		this.id = id;
		this.value = value;
		this.currencyCode = currencyCode;
		this.exchangeRate = exchangeRate;
	}

	public String getId() {
		return id;
	}

	public BigDecimal getValue() {
		return value;
	}

	public int getLineItem() {
		return lineItem;
	}

	public void setLineItem(int lineItem) {
		this.lineItem = lineItem;
	}
}
