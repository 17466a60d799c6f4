// Stand-in for the payment host's EPSOriginalTransaction: written from the PointUS core's calls.
package valrorel.eft.interfaces;

public class EPSOriginalTransaction {
	private String acquirerTransactionReference;
	private String authorisationCode;
	private EPSCard card;

	public EPSOriginalTransaction() {
	}

	public EPSOriginalTransaction(EPSResult result) {
		acquirerTransactionReference = result.getAcquirerTransactionReference();
		authorisationCode = result.getAuthorisationCode();
		card = result.getCard();
	}

	public String getAcquirerTransactionReference() {
		return acquirerTransactionReference;
	}

	public void setAcquirerTransactionReference(String acquirerTransactionReference) {
		this.acquirerTransactionReference = acquirerTransactionReference;
	}

	public String getAuthorisationCode() {
		return authorisationCode;
	}

	public void setAuthorisationCode(String authorisationCode) {
		this.authorisationCode = authorisationCode;
	}

	public EPSCard getCard() {
		return card;
	}

	public void setCard(EPSCard card) {
		this.card = card;
	}
}
