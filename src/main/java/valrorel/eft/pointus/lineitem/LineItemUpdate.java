package valrorel.eft.pointus.lineitem;

import java.math.BigDecimal;
import java.util.List;

import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSTender;

/**
 * Data transfer object (DTO) that encapsulates details of a line item update command.
 * It holds list of products and list of tenders.
 */
public class LineItemUpdate {

	List<EPSProduct> products;
	List<EPSTender> tenders;
	BigDecimal runningTotal;
	BigDecimal runningTotalTax;

	public LineItemUpdate(List<EPSProduct> products, BigDecimal argRunningTotal,
			BigDecimal argRunningTotalTax, List<EPSTender> argTenders) {
		this.products = products;
		// Null running totals become zero, so both totals are never null. The product and tender
		// lists are kept as given and may be null.
		this.runningTotal = argRunningTotal != null ? argRunningTotal
				: new BigDecimal(0d);
		this.runningTotalTax = argRunningTotalTax != null ? argRunningTotalTax
				: new BigDecimal(0d);
		this.tenders = argTenders;
	}

	public List<EPSTender> getTenders() {
		return tenders;
	}
}
