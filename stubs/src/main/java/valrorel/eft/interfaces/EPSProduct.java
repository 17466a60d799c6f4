// Stand-in for the payment host's EPSProduct (a sale line): written from the PointUS core's calls.
package valrorel.eft.interfaces;

import java.math.BigDecimal;

public class EPSProduct {
	private final String id;
	private int lineItem;
	private String description;
	private BigDecimal quantity;
	private BigDecimal unitPrice;
	private BigDecimal value;
	private BigDecimal originalValue;

	public EPSProduct(String id, BigDecimal quantity, BigDecimal unitPrice) {
		this.id = id;
		this.quantity = quantity;
		this.unitPrice = unitPrice;
	}

	public String getId() {
		return id;
	}

	public int getLineItem() {
		return lineItem;
	}

	public void setLineItem(int lineItem) {
		this.lineItem = lineItem;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public BigDecimal getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(BigDecimal unitPrice) {
		this.unitPrice = unitPrice;
	}

	/** The extended price: as set, else quantity × unit price. */
	public BigDecimal getValue() {
		if (value == null && quantity != null && unitPrice != null) {
			return quantity.multiply(unitPrice);
		}
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
	}

	/** The price before a discount; null when there was none. */
	public BigDecimal getOriginalValue() {
		return originalValue;
	}

	public void setOriginalValue(BigDecimal originalValue) {
		this.originalValue = originalValue;
	}
}
