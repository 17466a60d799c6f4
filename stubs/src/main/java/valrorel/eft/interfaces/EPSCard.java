// Stand-in for the payment host's EPSCard: written from the PointUS core's calls.
package valrorel.eft.interfaces;

public class EPSCard {
	private int category;
	private String token;
	private String pan;
	private String expiryMMYY;
	private String name;
	private String cardholder;
	private int entryMode;
	private String track2;

	public EPSCard() {
	}

	public EPSCard(String pan) {
		this.pan = pan;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public boolean hasExpirydate() {
		return expiryMMYY != null && expiryMMYY.length() == 4;
	}

	public String getExpiryMMYY() {
		return expiryMMYY;
	}

	public void setExpiryMMYY(String expiryMMYY) {
		this.expiryMMYY = expiryMMYY;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The flag's meaning is not known from the core; it is ignored. */
	public void setName(String name, boolean flag) {
		this.name = name;
	}

	public void setCardholder(String cardholder) {
		this.cardholder = cardholder;
	}

	public int getEntryMode() {
		return entryMode;
	}

	public void setEntryMode(int entryMode) {
		this.entryMode = entryMode;
	}

	public void setTrack2(String track2) {
		this.track2 = track2;
	}
}
