// Stand-in for the payment host's EPSResult: written from the PointUS core's calls.
package valrorel.eft.interfaces;

import java.awt.Point;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EPSResult {
	private boolean successful;
	private int errorCode;
	private String operatorMessage;
	private String[] text;
	private EPSCard card;
	private EPSCard loyaltyCard;
	private Point[] signature;
	private String miscellaneousData;
	private final Map<String, String> miscellaneousMap = new LinkedHashMap<>();
	private BigDecimal tender;
	private final List<EPSTender> tenderAllocation = new ArrayList<>();
	private EPSTender dccTender;
	private String acquirerTransactionReference;
	private String terminalID;
	private String authorisationCode;
	private BigDecimal gratuity = BigDecimal.ZERO; // not null: a cash payment adds it to the amount
	private BigDecimal balance;
	private BigDecimal cashback;
	private String customerReference;
	private EPSWallet wallet;

	public EPSResult(boolean successful) {
		this.successful = successful;
	}

	public EPSResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/** A short description of the error code; null when there is none. */
	public String getErrorDescription() {
		switch (errorCode) {
		case 0: return null;
		case 2: return "Error: exception";
		case 3: return "Error: device busy";
		case 4: return "Error: session not open";
		case 6: return "Error: cancelled";
		case 8: return "Error: invalid request";
		case 9: return "Error: bad response";
		case 10: return "Error: communications";
		default: return "Error " + errorCode;
		}
	}

	public String getOperatorMessage() {
		return operatorMessage;
	}

	public void setOperatorMessage(String operatorMessage) {
		this.operatorMessage = operatorMessage;
	}

	public String[] getText() {
		return text;
	}

	public void setText(String[] text) {
		this.text = text;
	}

	public void setText(String text) {
		this.text = text == null ? null : new String[] { text };
	}

	public EPSCard getCard() {
		return card;
	}

	public void setCard(EPSCard card) {
		this.card = card;
	}

	public EPSCard getLoyaltyCard() {
		return loyaltyCard;
	}

	public void setLoyaltyCard(EPSCard loyaltyCard) {
		this.loyaltyCard = loyaltyCard;
	}

	public Point[] getSignature() {
		return signature;
	}

	public void setSignature(Point[] signature) {
		this.signature = signature;
	}

	/** The whole miscellaneous data, "FIELD=value[,FIELD=value]", with the put entries appended; null when there is none. */
	public String getMiscellaneousData() {
		StringBuilder sb = new StringBuilder(miscellaneousData == null ? "" : miscellaneousData);
		for (Map.Entry<String, String> e : miscellaneousMap.entrySet()) {
			sb.append(sb.length() > 0 ? "," : "").append(e.getKey()).append('=').append(e.getValue());
		}
		return miscellaneousData == null && miscellaneousMap.isEmpty() ? null : sb.toString();
	}

	public void setMiscellaneousData(String miscellaneousData) {
		this.miscellaneousData = miscellaneousData;
	}

	public String getMiscellaneousData(String key) {
		if (miscellaneousMap.containsKey(key)) {
			return miscellaneousMap.get(key);
		}
		if (miscellaneousData != null) {
			for (String field : miscellaneousData.split(",")) {
				int eq = field.indexOf('=');
				if (eq > 0 && field.substring(0, eq).equals(key)) {
					return field.substring(eq + 1);
				}
			}
		}
		return null;
	}

	public void putMiscellaneousData(String key, String value) {
		miscellaneousMap.put(key, value);
	}

	public BigDecimal getTender() {
		return tender;
	}

	public void setTender(BigDecimal tender) {
		this.tender = tender;
	}

	public List<EPSTender> getTenderAllocation() {
		return tenderAllocation;
	}

	public void addTenderAllocation(EPSTender allocation) {
		tenderAllocation.add(allocation);
	}

	public void setDCCTender(EPSTender dccTender) {
		this.dccTender = dccTender;
	}

	public String getAcquirerTransactionReference() {
		return acquirerTransactionReference;
	}

	public void setAcquirerTransactionReference(String acquirerTransactionReference) {
		this.acquirerTransactionReference = acquirerTransactionReference;
	}

	public void setTerminalID(String terminalID) {
		this.terminalID = terminalID;
	}

	public String getAuthorisationCode() {
		return authorisationCode;
	}

	public void setAuthorisationCode(String authorisationCode) {
		this.authorisationCode = authorisationCode;
	}

	public BigDecimal getGratuity() {
		return gratuity;
	}

	public void setGratuity(BigDecimal gratuity) {
		this.gratuity = gratuity;
	}

	public BigDecimal getBalance() {
		return balance;
	}

	public void setBalance(BigDecimal balance) {
		this.balance = balance;
	}

	public BigDecimal getCashback() {
		return cashback;
	}

	public void setCashback(BigDecimal cashback) {
		this.cashback = cashback;
	}

	public void setCustomerReference(String customerReference) {
		this.customerReference = customerReference;
	}

	public EPSWallet getWallet() {
		return wallet;
	}

	public void setWallet(EPSWallet wallet) {
		this.wallet = wallet;
	}
}
