/*
 * Holds, in final fields, a product with whether it was discounted and the discount amount. The
 * constructor stores the three values as given, so any of them may be null.
 */
package valrorel.eft.pointus;

import java.math.BigDecimal;

import valrorel.eft.interfaces.EPSProduct;

public class PointUSProduct {

	private final EPSProduct product;
	private final boolean discounted;
	private final BigDecimal discount;

	public PointUSProduct(final EPSProduct product, final boolean discounted, final BigDecimal discount) {

		this.product = product;
		this.discounted = discounted;
		this.discount = discount;
	}

	public boolean isDiscounted() {
		return discounted;
	}

	public EPSProduct getProduct() {
		return product;
	}
	
	public BigDecimal getDiscount() {
		return discount;
	}

}
