// Stand-in for the payment host's sale-state session (the current sale's lines and totals): written from the PointUS core's calls.
package valrorel.eft.opi.messages;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSTender;

public class OPISaleStateNotificationSession extends OPISession {
	private final List<EPSProduct> products = new ArrayList<>();
	private final List<EPSTender> tenders = new ArrayList<>();
	private BigDecimal runningTotal;
	private BigDecimal runningTotalTax;

	public List<EPSProduct> getProducts() {
		return products;
	}

	public List<EPSTender> getTenders() {
		return tenders;
	}

	public BigDecimal getRunningTotal() {
		return runningTotal;
	}

	public void setRunningTotal(BigDecimal runningTotal) {
		this.runningTotal = runningTotal;
	}

	public BigDecimal getRunningTotalTax() {
		return runningTotalTax;
	}

	public void setRunningTotalTax(BigDecimal runningTotalTax) {
		this.runningTotalTax = runningTotalTax;
	}
}
