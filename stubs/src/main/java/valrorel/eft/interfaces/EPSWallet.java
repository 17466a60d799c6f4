// Stand-in for the payment host's EPSWallet (alternative payment methods): written from the PointUS core's calls.
package valrorel.eft.interfaces;

import java.math.BigDecimal;

public class EPSWallet {
	public enum WalletType {
		ALIPAY, WECHAT_PAY, KLARNA, PAYPAL, VENMO, UNKNOWN
	}

	public enum EntryMode {
		SCAN
	}

	private WalletType walletType;
	private WalletType name;
	private String walletAccountId;
	private EntryMode walletAccountEntryMode;
	private BigDecimal foreignCurrencyAmount;

	public WalletType getWalletType() {
		return walletType;
	}

	public void setWalletType(WalletType walletType) {
		this.walletType = walletType;
	}

	public WalletType getName() {
		return name;
	}

	public void setName(WalletType name) {
		this.name = name;
	}

	public String getWalletAccountId() {
		return walletAccountId;
	}

	public void setWalletAccountId(String walletAccountId) {
		this.walletAccountId = walletAccountId;
	}

	public void setWalletAccountEntryMode(EntryMode walletAccountEntryMode) {
		this.walletAccountEntryMode = walletAccountEntryMode;
	}

	public void setForeignCurrencyAmount(BigDecimal foreignCurrencyAmount) {
		this.foreignCurrencyAmount = foreignCurrencyAmount;
	}
}
