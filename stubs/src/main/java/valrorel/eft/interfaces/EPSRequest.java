// Stand-in for the payment host's EPSRequest: written from the PointUS core's calls.
package valrorel.eft.interfaces;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class EPSRequest {
	private int action;
	private int actionQualifier;
	private long transactionNumber;
	private BigDecimal value;
	private EPSCard card;
	private EPSWallet wallet;
	private EPSOriginalTransaction originalTransaction;
	private boolean customerNotPresent;
	private final Map<String, String> miscellaneousData = new HashMap<>();

	public EPSRequest(int action) {
		this.action = action;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getActionQualifier() {
		return actionQualifier;
	}

	public void setActionQualifier(int actionQualifier) {
		this.actionQualifier = actionQualifier;
	}

	public long getTransactionNumber() {
		return transactionNumber;
	}

	public void setTransactionNumber(long transactionNumber) {
		this.transactionNumber = transactionNumber;
	}

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
	}

	public EPSCard getCard() {
		return card;
	}

	public void setCard(EPSCard card) {
		this.card = card;
	}

	public EPSWallet getWallet() {
		return wallet;
	}

	public EPSOriginalTransaction getOriginalTransaction() {
		return originalTransaction;
	}

	public void setOriginalTransaction(EPSOriginalTransaction originalTransaction) {
		this.originalTransaction = originalTransaction;
	}

	public boolean isCustomerNotPresent() {
		return customerNotPresent;
	}

	public void setCustomerNotPresent(boolean customerNotPresent) {
		this.customerNotPresent = customerNotPresent;
	}

	public String getMiscellaneousData(String key) {
		return miscellaneousData.get(key);
	}

	public void putMiscellaneousData(String key, String value) {
		miscellaneousData.put(key, value);
	}
}
